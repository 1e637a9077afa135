/*
 * JUnit rule and static helpers for Robolectric tests of MainActivity. launch builds activities
 * and records them so after() can take each one down. run, waitUntil and advance move the main
 * looper's clock, either in step with real time or all at once. key and tap dispatch input and
 * then idle the looper so posted work runs. http and Response talk to the app's LAN server over a
 * raw socket, and field reads private state by reflection.
 */
package com.quatetix.cast;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.quatetix.cast.cast.CastEngine;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives MainActivity as Android would, with the main looper kept in step with the wall clock. As
 * a rule it destroys what it launched, so the next test finds the LAN ports free.
 */
public final class AppHarness extends ExternalResource {
    /**
     * Every controller that launch has made, in order, so after() can destroy them.
     */
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    public ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume, so it is live on return.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    public MainActivity start() {
        return launch().get();
    }

    @Override
    protected void after() {
        for (ActivityController<MainActivity> controller : launched) {
            // Activities that a test already destroyed are skipped; the rest go through pause,
            // stop and destroy in lifecycle order.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper for ms of real time, moving Android's clock along with it. */
    public static void run(long ms) {
        // Each step sleeps about 5 ms and then idles the looper by the measured gap, at least 1
        // ms, so the clock never stands still. run(20) is therefore about four such steps.
        long end = System.nanoTime() + ms * 1_000_000L;
        long last = System.nanoTime();
        while (System.nanoTime() < end) {
            sleep(5);
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(1_000_000L, now - last)));
            last = now;
        }
    }

    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any looper run, so one that is already true returns at
        // once. Otherwise it is polled after every 20 ms run() until timeoutMs of wall time has
        // passed, and then fail() throws.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            run(20);
        }
    }

    /** Moves Android's clock on by ms at once, running everything that falls due. */
    public static void advance(long ms) {
        // No wall time passes, so this drives posted and delayed looper work but gives other
        // threads no time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // Searches the runtime class and then each superclass, so inherited private fields are
        // found; the most derived declaring class wins.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                // The cast is unchecked, so a wrong T shows up as a ClassCastException at the
                // caller.
                return (T) f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                // Any access failure other than a missing field ends the search as an error.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static CastEngine engine(MainActivity activity) {
        return field(activity, "engine");
    }

    /** The portal URL once the LAN server is up, e.g. http://192.168.233.1:8899/. */
    public static String base(MainActivity activity) {
        CastEngine engine = engine(activity);
        // Waits up to 10 s of real time for serverRunning, then reads the URL from a fresh
        // snapshot.
        waitUntil("LAN server", 10_000, () -> engine.snapshot().serverRunning);
        return engine.snapshot().portalUrl;
    }

    public static void key(MainActivity activity, int keyCode) {
        // Sends down then up, like a real press, then idles so handlers posted by the key run
        // before returning.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap at window coordinates (the stage is 1600x900 at scale 1 here). */
    public static void tap(MainActivity activity, float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The up event is stamped 50 ms after the down, so the pair reads as a short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One HTTP/1.1 exchange over a plain socket, so any method (SUBSCRIBE, NOTIFY...) can be sent. */
    public static Response http(String method, String url, Map<String, String> headers, byte[] body)
            throws Exception {
        URL u = new URL(url);
        // Connection: close makes the server end the stream, which is how Response.read knows the
        // reply is complete. The 15 s timeout turns a stalled server into an exception.
        try (Socket socket = new Socket(u.getHost(), u.getPort())) {
            socket.setSoTimeout(15_000);
            // getFile() keeps the query string, so a path such as api/play?url=... arrives intact.
            StringBuilder head = new StringBuilder(method + " " + u.getFile() + " HTTP/1.1\r\nHost: "
                    + u.getHost() + ":" + u.getPort() + "\r\nConnection: close\r\n");
            if (headers != null) headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            // Extra headers come first, in map order; Content-Length is sent only when there is a
            // body.
            if (body != null) head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (body != null) out.write(body);
            out.flush();
            return Response.read(socket.getInputStream());
        }
    }

    public static Response get(String url) throws Exception {
        return http("GET", url, null, null);
    }

    public static final class Response {
        public int status;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        static Response read(InputStream in) throws Exception {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads to the end of the stream, then splits at the first blank line into head and
            // body.
            int n;
            while ((n = in.read(buffer)) > 0) all.write(buffer, 0, n);
            byte[] data = all.toByteArray();
            int split = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String[] lines = new String(data, 0, split, StandardCharsets.UTF_8).split("\r\n");
            Response r = new Response();
            // The status code is the second token of the status line; for example, HTTP/1.1 200 OK
            // gives 200.
            r.status = Integer.parseInt(lines[0].split(" ")[1]);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    // Names are stored lower-case so header() matches any case; a repeated header
                    // keeps its last value.
                    r.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.US),
                            lines[i].substring(colon + 1).trim());
                }
            }
            // The body is every byte after the CRLFCRLF, taken verbatim.
            r.body = new byte[data.length - split - 4];
            System.arraycopy(data, split + 4, r.body, 0, r.body.length);
            return r;
        }

        private static int indexOf(byte[] data, byte[] needle) {
            outer:
            for (int i = 0; i + needle.length <= data.length; i++) {
                for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
                return i;
            }
            // A reply with no blank line after the head fails the test.
            throw new AssertionError("no HTTP header end");
        }
    }
}
