/*
 * Asks a remote endpoint whether this device's address is authorized, repeats the check, and
 * reports each outcome to a listener on the main thread. start calls check, which runs one HTTP
 * request on a single background thread and posts the result back to applyStatus. An "ok" cancels
 * any pending expiry and rechecks after 60 s. Anything else reports "no", arms a one-time expiry
 * callback 120 s later and retries every 10 s. stop clears running, removes both queued callbacks
 * and shuts the executor down.
 */
package com.quatetix.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MacAuthManager {
    public interface Listener {
        void onAuthStatus(String status);
        void onAuthExpired();
    }

    private static final String ENDPOINT = "https://auth.example/tv/yz.php?mac=";
    private static final long OK_RECHECK_MS = 60_000L;
    private static final long NO_RETRY_MS = 10_000L;
    private static final long EXIT_DELAY_MS = 120_000L;

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable exitTask;
    private final Runnable nextCheck;

    private String mac;
    private boolean running;
    /**
     * True while a request is in flight, so a check arriving meanwhile returns without starting
     * another.
     */
    private boolean checking;
    /**
     * Keeps repeated failures from pushing back the expiry deadline: only the first "no" after
     * start or after an "ok" starts the 120 s countdown.
     */
    private boolean exitScheduled;
    private String lastStatus = "checking";

    public MacAuthManager(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.mac = MacAddress.get(this.context);
        // Both callbacks test running, so one that was already posted does nothing once stop has
        // run.
        this.exitTask = () -> {
            if (running) {
                listener.onAuthExpired();
            }
        };
        this.nextCheck = () -> {
            if (running) {
                check();
            }
        };
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        listener.onAuthStatus("checking");
        check();
    }

    public void stop() {
        running = false;
        exitScheduled = false;
        main.removeCallbacks(exitTask);
        main.removeCallbacks(nextCheck);
        io.shutdownNow();
    }

    private void check() {
        if (!running || checking) {
            return;
        }
        // An empty or fallback address is looked up again with the cache cleared. If it is still
        // unusable, "no" is applied without any request, which arms the expiry and a 10 s retry.
        if (mac == null || mac.isEmpty() || "不可用".equals(mac)) {
            mac = MacAddress.refresh(context);
        }
        if (mac == null || mac.isEmpty() || "不可用".equals(mac)) {
            applyStatus("no");
            return;
        }
        checking = true;
        io.execute(() -> {
            String status = "no";
            try {
                String encoded = URLEncoder.encode(mac, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT + encoded).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.setRequestProperty("User-Agent", "CastKing/0.3.5 Android");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Only HTTP 200 with a body equal to "ok", ignoring case and surrounding
                // whitespace, yields "ok". Other codes or bodies, timeouts of 6 s to connect or
                // read, and exceptions all give "no".
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String body = read(connection.getInputStream()).trim();
                    if ("ok".equalsIgnoreCase(body)) {
                        status = "ok";
                    }
                }
            } catch (Throwable ignored) {
                status = "no";
            }
            String finalStatus = status;
            checking = false;
            // The result is handed back to the main looper so listener calls and scheduling stay
            // on one thread; running is tested again because stop may have run during the request.
            main.post(() -> {
                if (running) {
                    applyStatus(finalStatus);
                }
            });
        });
    }

    private void applyStatus(String status) {
        if (!running) {
            return;
        }
        lastStatus = status;
        // Timeline example: the first "no" at 0 s posts exitTask for 120 s, later failures at 10 s
        // intervals leave it in place, and an "ok" at 50 s removes it and resets exitScheduled.
        if ("ok".equals(status)) {
            exitScheduled = false;
            main.removeCallbacks(exitTask);
            listener.onAuthStatus("ok");
            scheduleNext(OK_RECHECK_MS);
            return;
        }
        listener.onAuthStatus("no");
        if (!exitScheduled) {
            exitScheduled = true;
            main.removeCallbacks(exitTask);
            main.postDelayed(exitTask, EXIT_DELAY_MS);
        }
        scheduleNext(NO_RETRY_MS);
    }

    private void scheduleNext(long delay) {
        // Removing first keeps at most one pending nextCheck in the queue.
        main.removeCallbacks(nextCheck);
        main.postDelayed(nextCheck, delay);
    }

    private String read(InputStream input) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int total = 0;
            int read;
            // The body is capped at 4096 bytes, and a chunk that takes the total past it is
            // dropped whole; e.g. after four 1024-byte chunks total is 4096 and kept, and a fifth
            // makes it 5120 and ends the loop.
            while ((read = in.read(buffer)) > 0) {
                total += read;
                if (total > 4096) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public String getLastStatus() {
        // Starts as "checking" and, once a result is applied, holds "ok" or "no".
        return lastStatus;
    }
}
