/*
 * Four Robolectric tests drive the app's built-in phone portal over plain HTTP. Each starts a
 * fresh activity through the AppHarness rule. One checks the page and an upload served back whole
 * and in byte ranges, then playing; one checks play links and control actions against /api/status;
 * one checks that empty and cut-off uploads fail and show on the cast screen; and one decodes the
 * cast screen's QR bitmap with ZXing and expects the portal's base URL.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.base;
import static com.quatetix.cast.AppHarness.engine;
import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.get;
import static com.quatetix.cast.AppHarness.http;
import static com.quatetix.cast.AppHarness.key;
import static com.quatetix.cast.AppHarness.run;
import static com.quatetix.cast.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The phone page reached by the QR code sends files and links and remote-controls playback. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void pageUploadIsServedBackWithRangesAndPlays() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);
        String page = get(base).text();
        // The page must name the form ids, the API paths and the X-File-Name header, so its script
        // and the server stay in step.
        for (String part : new String[]{"id=\"upload\"", "id=\"link\"", "id=\"controls\"", "/api/upload",
                "X-File-Name", "/api/play", "/api/control", "/api/status"}) {
            assertTrue(part, page.contains(part));
        }

        // The duration is checked later as 60 000 ms.
        byte[] wav = MediaServer.wav(60);
        Map<String, String> headers = new HashMap<>();
        // URLEncoder writes spaces as '+', so they are turned back into %20 to keep the space. The
        // title asserted below is the name without its extension.
        headers.put("X-File-Name", URLEncoder.encode("海边 日落.wav", "UTF-8").replace("+", "%20"));
        headers.put("X-File-Type", "audio/wav");
        JSONObject answer = new JSONObject(http("POST", base + "api/upload", headers, wav).text());
        assertTrue(answer.toString(), answer.getBoolean("ok"));
        assertEquals("海边 日落", answer.getString("title"));
        String url = answer.getString("url");
        assertTrue(url, url.startsWith(base + "media/"));

        assertArrayEquals(wav, get(url).body);
        // A range of 100-199 is inclusive, so exactly 100 bytes come back with status 206.
        AppHarness.Response slice = http("GET", url, Map.of("Range", "bytes=100-199"), null);
        assertEquals(206, slice.status);
        assertEquals("bytes 100-199/" + wav.length, slice.header("content-range"));
        assertArrayEquals(Arrays.copyOfRange(wav, 100, 200), slice.body);
        // A suffix range asks for the last 100 bytes: for a 1000-byte file the answer is "bytes
        // 900-999/1000".
        AppHarness.Response tail = http("GET", url, Map.of("Range", "bytes=-100"), null);
        assertEquals("bytes " + (wav.length - 100) + "-" + (wav.length - 1) + "/" + wav.length, tail.header("content-range"));
        assertArrayEquals(Arrays.copyOfRange(wav, wav.length - 100, wav.length), tail.body);

        // An upload starts playing by itself; the duration shows that the uploaded file, not other
        // media, is loaded.
        waitUntil("upload plays", 15_000, () -> engine.snapshot().durationMs == 60_000);
        assertEquals("海边 日落", engine.snapshot().title);
        assertEquals(url, engine.snapshot().mediaUri);
        assertTrue("player opens", field(activity, "playerVisible"));
    }

    @Test
    public void linksAndRemoteControlChangeTheStatus() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);
        // A non-HTTP link is refused with this exact JSON and nothing starts. Because the whole
        // text is compared, field order and spacing matter.
        assertEquals("{\"ok\":false,\"error\":\"无效的视频链接\"}", get(base + "api/play?url=ftp%3A%2F%2Fx%2Fa.mp4").text());
        assertEquals(CastSnapshot.PHASE_IDLE, engine.snapshot().phase);

        try (MediaServer media = new MediaServer(engine.getLanIp())) {
            get(base + "api/play?title=%E6%96%B0%E9%97%BB&url=" + URLEncoder.encode(media.url("long.wav"), "UTF-8"));
            waitUntil("link plays", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING && engine.snapshot().durationMs > 0);
            assertEquals("新闻", status(base).getString("title"));

            get(base + "api/control?action=pause");
            waitUntil("paused", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PAUSED);
            assertTrue(status(base).getBoolean("paused"));
            get(base + "api/control?action=seek&value=30");
            run(300);
            assertEquals(30_000, status(base).getLong("position"));
            get(base + "api/control?action=volume&value=25");
            assertEquals(25, status(base).getInt("volume"));
            get(base + "api/control?action=mute");
            assertTrue(status(base).getBoolean("muted"));
        }
    }

    @Test
    public void emptyAndCutOffUploadsFail() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        // Enter is expected to open the cast screen, whose snapshot the end of this test reads.
        key(activity, KeyEvent.KEYCODE_ENTER);
        // A request with no headers and an empty body must be refused as having no file content.
        assertEquals("{\"ok\":false,\"error\":\"缺少文件内容\"}", http("POST", base + "api/upload", null, new byte[0]).text());

        // A raw socket is used because an HTTP client would set Content-Length to the bytes
        // actually sent. Here the header promises 100000 bytes, 1000 are sent, and shutdownOutput
        // ends the stream early while the answer can still be read.
        URL u = new URL(base + "api/upload");
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /api/upload HTTP/1.1\r\nX-File-Name: clip.wav\r\nContent-Length: 100000\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[1000]);
            out.flush();
            socket.shutdownOutput();
            String answer = AppHarness.Response.read(socket.getInputStream()).text();
            assertEquals("{\"ok\":false,\"error\":\"文件不完整\"}", answer);
        }
        // After the failure the cast screen must show the error phase and message, and a negative
        // transferProgress means no transfer is shown.
        run(600);
        CastSnapshot shown = field(field(activity, "cast"), "snapshot");
        assertEquals(CastSnapshot.PHASE_ERROR, shown.phase);
        assertEquals("文件不完整", shown.error);
        assertFalse(shown.transferProgress >= 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void castScreenQrCodeOpensThePortal() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        run(600);
        key(activity, KeyEvent.KEYCODE_ENTER);
        Bitmap qr = field(field(activity, "cast"), "qrBitmap");
        // A white 40-pixel border is added on each side as the quiet zone. Any pixel more than
        // half opaque becomes black and every other pixel white, so only opacity counts. For a
        // 200-pixel code the image is 280 by 280, and pixel (x, y) goes to index (y + 40) * 280 +
        // x + 40.
        int border = 40;
        int size = qr.getWidth() + 2 * border;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (Color.alpha(qr.getPixel(x, y)) > 128) pixels[(y + border) * size + x + border] = 0xFF000000;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        // The decoded text must equal the base URL exactly.
        assertEquals(base, new QRCodeReader().decode(image).getText());
    }

    private static JSONObject status(String base) throws Exception {
        return new JSONObject(get(base + "api/status").text());
    }
}
