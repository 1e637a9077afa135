/*
 * Stand-in for the maker's website and the live channels' stream sources, which can't be had here.
 * Over HTTPS it serves the live catalog (live_channels.json beside this file) at
 * /tv/live_channels.json and live HLS streams that it makes itself: /hls/NAME/index.m3u8 is a
 * sliding playlist of one-second fragmented-MP4 segments of 8 kHz 16-bit PCM ('sowt'), a quiet tone
 * per channel. /hls/missing/... and /hls/gone/... answer 404; /hls/stall/... never answers.
 * Usage: java stubs/site/SiteStub.java PORT KEYSTORE.p12 (store password "changeit").
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteStub {
    public static final String CATALOG = "stubs/site/live_channels.json";
    private static final int RATE = 8000;
    private static final int SEGMENT_MS = 1000;
    private static final int WINDOW = 6;
    private static final int SAMPLES_PER_SEGMENT = 5;

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "site-stub");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean running = true;

    private SiteStub(int port, String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SiteStub start(int port, String keystore) throws Exception {
        return new SiteStub(port, keystore);
    }

    public void stop() {
        running = false;
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("site stub on port " + args[0]);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.equals("/tv/live_channels.json")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(Paths.get(CATALOG)));
            } else if (parts.length != 4 || !parts[1].equals("hls") || parts[2].equals("missing") || parts[2].equals("gone")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (parts[2].equals("stall")) {
                for (int i = 0; i < 600 && running; i++) Thread.sleep(100);
            } else if (parts[3].equals("index.m3u8")) {
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist(System.currentTimeMillis() / SEGMENT_MS));
            } else if (parts[3].equals("init.mp4")) {
                send(exchange, 200, "video/mp4", init());
            } else if (parts[3].endsWith(".m4s")) {
                long n = Long.parseLong(parts[3].substring(0, parts[3].length() - 4));
                send(exchange, 200, "video/iso.segment", segment(n, 200 + Math.abs(parts[2].hashCode()) % 400));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Live playlist: the newest WINDOW segments up to segment number now, no end tag. */
    private static byte[] playlist(long now) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n");
        sb.append("#EXT-X-MEDIA-SEQUENCE:").append(now - WINDOW + 1).append("\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        for (long n = now - WINDOW + 1; n <= now; n++) sb.append("#EXTINF:1.000,\n").append(n).append(".m4s\n");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** ftyp + moov with one sound track whose sample entry is little-endian 16-bit PCM ('sowt'). */
    private static byte[] init() throws IOException {
        byte[] ftyp = box("ftyp", concat(ascii("iso6"), ints(0), ascii("iso6"), ascii("mp41")));
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] mvhd = full("mvhd", 0, 0, concat(ints(0, 0, 1000, 0, 0x10000), shorts(0x100, 0), ints(0, 0), matrix,
                ints(0, 0, 0, 0, 0, 0, 2)));
        byte[] tkhd = full("tkhd", 0, 3, concat(ints(0, 0, 1, 0, 0, 0, 0), shorts(0, 0, 0x100, 0), matrix, ints(0, 0)));
        byte[] mdhd = full("mdhd", 0, 0, concat(ints(0, 0, RATE, 0), shorts(0x55C4, 0)));
        byte[] hdlr = full("hdlr", 0, 0, concat(ints(0), ascii("soun"), ints(0, 0, 0), ascii("SoundHandler\0")));
        byte[] sowt = box("sowt", concat(new byte[6], shorts(1), shorts(0, 0), ints(0), shorts(1, 16, 0, 0),
                ints(RATE << 16)));
        byte[] stbl = box("stbl", concat(full("stsd", 0, 0, concat(ints(1), sowt)), full("stts", 0, 0, ints(0)),
                full("stsc", 0, 0, ints(0)), full("stsz", 0, 0, ints(0, 0)), full("stco", 0, 0, ints(0))));
        byte[] dinf = box("dinf", full("dref", 0, 0, concat(ints(1), full("url ", 0, 1, new byte[0]))));
        byte[] minf = box("minf", concat(full("smhd", 0, 0, ints(0)), dinf, stbl));
        byte[] trak = box("trak", concat(tkhd, box("mdia", concat(mdhd, hdlr, minf))));
        byte[] mvex = box("mvex", full("trex", 0, 0, ints(1, 1, 0, 0, 0)));
        return concat(ftyp, box("moov", concat(mvhd, trak, mvex)));
    }

    /** moof + mdat for segment n: SAMPLES_PER_SEGMENT samples of PCM at the given tone. */
    private static byte[] segment(long n, int hz) throws IOException {
        int frames = RATE * SEGMENT_MS / 1000;
        int perSample = frames / SAMPLES_PER_SEGMENT;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream(frames * 2);
        for (long i = n * frames; i < (n + 1) * frames; i++) {
            short v = (short) (Math.sin(2 * Math.PI * hz * (i % RATE) / RATE) * 1500);
            pcm.write(v & 0xff);
            pcm.write((v >> 8) & 0xff);
        }
        ByteArrayOutputStream trun = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(trun);
        t.writeInt(SAMPLES_PER_SEGMENT);
        t.writeInt(0); // data offset, filled in below
        for (int i = 0; i < SAMPLES_PER_SEGMENT; i++) {
            t.writeInt(perSample);
            t.writeInt(perSample * 2);
        }
        byte[] trunBody = trun.toByteArray();
        byte[] tfdt = full("tfdt", 1, 0, longs(n * frames));
        byte[] traf = box("traf", concat(full("tfhd", 0, 0x020000, ints(1)), tfdt, full("trun", 0, 0x000301, trunBody)));
        byte[] moof = box("moof", concat(full("mfhd", 0, 0, ints((int) n + 1)), traf));
        int dataOffset = moof.length + 8;
        // The trun body sits at the end of moof; its data offset is the second int of that body.
        int at = moof.length - trunBody.length + 4;
        moof[at] = (byte) (dataOffset >>> 24);
        moof[at + 1] = (byte) (dataOffset >>> 16);
        moof[at + 2] = (byte) (dataOffset >>> 8);
        moof[at + 3] = (byte) dataOffset;
        return concat(moof, box("mdat", pcm.toByteArray()));
    }

    private static byte[] box(String type, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 8);
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(body.length + 8);
        data.write(ascii(type));
        data.write(body);
        return out.toByteArray();
    }

    private static byte[] full(String type, int version, int flags, byte[] body) throws IOException {
        return box(type, concat(ints((version << 24) | flags), body));
    }

    private static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int v : values) data.writeInt(v);
        return out.toByteArray();
    }

    private static byte[] shorts(int... values) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (int v : values) data.writeShort(v);
        return out.toByteArray();
    }

    private static byte[] longs(long value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DataOutputStream(out).writeLong(value);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
