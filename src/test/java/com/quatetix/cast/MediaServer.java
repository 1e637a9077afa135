/*
 * Serves a generated sine-tone WAV over HTTP on a given host and a free port. Requests run on a
 * cached thread pool. handle builds the bytes on the fly with byteAt, so the long file is never
 * held in memory. wav builds a whole file in memory the same way. flakyUp is the one piece of
 * state a test changes.
 */
package com.quatetix.cast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executors;

/**
 * The casting phone's side in tests: serves WAV files on the stand-in LAN. /long.wav is ten
 * minutes long (Robolectric's audio track takes sound faster than real time) and honours Range;
 * /flaky.wav answers 404 until flakyUp is set, then like /long.wav.
 */
public final class MediaServer implements AutoCloseable {
    private static final int LONG_SECONDS = 600;
    private final HttpServer server;
    private final String host;
    /**
     * Written by the test thread and read by the handler threads, hence volatile.
     */
    public volatile boolean flakyUp;

    public MediaServer(String host) throws Exception {
        this.host = host;
        // Port 0 takes a free port, which url then reads back; the backlog is 16.
        server = HttpServer.create(new InetSocketAddress(host, 0), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String name) {
        return "http://" + host + ":" + server.getAddress().getPort() + "/" + name;
    }

    private void handle(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            String path = exchange.getRequestURI().getPath();
            // && binds tighter than ||, so /long.wav is always found and /flaky.wav only once
            // flakyUp is set.
            boolean found = path.equals("/long.wav") || path.equals("/flaky.wav") && flakyUp;
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // 44 header bytes plus 600 s × 8000 samples × 2 bytes gives 9,600,044 bytes.
            long length = 44L + LONG_SECONDS * 16000L;
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start of a bytes=N- range is read, and the body always runs to the end:
            // bytes=1000- gets a 206 with Content-Range bytes 1000-9600043/9600044 and a body of
            // 9,599,044 bytes.
            if (range != null && range.startsWith("bytes=")) {
                start = Long.parseLong(range.substring(6, range.indexOf('-')));
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, length - start);
            byte[] head = header(LONG_SECONDS * 8000);
            byte[] chunk = new byte[16000];
            // Chunks of 16000 bytes hold one second of sound each; the last chunk is cut to what
            // is left.
            for (long offset = start; offset < length; ) {
                int n = (int) Math.min(chunk.length, length - offset);
                for (int i = 0; i < n; i++) chunk[i] = byteAt(head, offset + i);
                out.write(chunk, 0, n);
                offset += n;
            }
        } catch (Exception ignored) {
            // The player closed the connection.
        }
    }

    private static byte byteAt(byte[] head, long offset) {
        if (offset < head.length) return head[(int) offset];
        // Past the header, each 16-bit sample takes two bytes, with the low byte at the even
        // offset. Offset 46 is sample 1, and sin(0.2) × 2000 truncates to 397, so that byte is
        // 0x8D.
        long sample = (offset - head.length) / 2;
        short value = (short) (Math.sin(sample * 0.2) * 2000);
        return (byte) ((offset - head.length) % 2 == 0 ? value : value >> 8);
    }

    /** A whole 8 kHz mono 16-bit WAV of the given length. */
    public static byte[] wav(int seconds) {
        byte[] head = header(seconds * 8000);
        // seconds × 16000 data bytes follow the 44-byte header.
        byte[] all = new byte[head.length + seconds * 16000];
        for (int i = 0; i < all.length; i++) all[i] = byteAt(head, i);
        return all;
    }

    private static byte[] header(int samples) {
        // A 44-byte little-endian PCM header: the RIFF size is 36 plus the data size, then format
        // 1, one channel, 8000 Hz, 16000 bytes per second, block align 2 and 16 bits, and finally
        // the data size, samples × 2.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        return b.array();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
