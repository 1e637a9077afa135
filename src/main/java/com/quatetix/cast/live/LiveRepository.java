/*
 * Provides the live catalog in two steps: load synchronously parses the copy saved in app storage,
 * returning an empty catalog when there is none or it has no channels, and refresh downloads the
 * remote JSON on a background thread and reports on the main thread. A download is kept only when
 * it parses to at least one channel; then its raw body becomes the new cache, so the next load
 * returns it. Network and disk reads share readLimited and its size cap, and parseCatalog drops
 * malformed entries instead of failing.
 */
package com.quatetix.cast.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live channel catalog loaded from a remote JSON file and cached locally.
 */
public final class LiveRepository {
    public static final String REMOTE_URL = "https://aurora-cast.example/tv/live_channels.json";
    private static final String CACHE = "live_channels_cache.json";
    /**
     * Upper bound on a catalog body, 2 MiB, applied to both the download and the cached file.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;
    private static final String TAG = "AuroraLive";
    /**
     * One shared worker thread, so overlapping refresh calls run one after another and never write
     * the cache at the same time.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface Callback { void onResult(LiveCatalog catalog, String warning); }

    private LiveRepository() { }

    /**
     * Does file I/O on the caller's thread; a cache that cannot be read or parsed gives the same
     * empty catalog as no cache.
     */
    public static LiveCatalog load(Context context) {
        File cache = new File(context.getFilesDir(), CACHE);
        if (cache.isFile()) {
            LiveCatalog cached = parseCatalog(readFile(cache));
            if (cached != null && !cached.allChannels.isEmpty()) return cached;
        }
        return emptyCatalog();
    }

    /** Always refreshes the official website catalog in the background. */
    public static void refresh(Context context, Callback callback) {
        // Only the application context is captured by the background task.
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            LiveCatalog catalog;
            String warning;
            try {
                HttpURLConnection connection = (HttpURLConnection)
                    new URL(REMOTE_URL).openConnection();
                connection.setConnectTimeout(7000);
                connection.setReadTimeout(7000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("User-Agent", "CastKing/0.3.9 Android");
                connection.setRequestProperty("Accept", "application/json");
                int code = connection.getResponseCode();
                // A non-200 status becomes an exception whose message carries the code, which
                // friendlyError matches; a 404, for example, yields the not-found message.
                if (code != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IllegalStateException("HTTP " + code); }
                String body = readLimited(connection.getInputStream(), MAX_BYTES);
                catalog = parseCatalog(body);
                // A catalog that parses but has no usable channel counts as a failure, so the
                // existing cache is not replaced by an empty list.
                if (catalog == null || catalog.allChannels.isEmpty()) {
                    throw new IllegalStateException("empty catalog");
                }
                writeCache(app, body);
                warning = "";
            } catch (Throwable exception) {
                // On failure the callback gets a null catalog and a message, and the cache is left
                // as it was.
                catalog = null;
                warning = friendlyError(exception);
                Log.w(TAG, "Remote live catalog failed: " + warning, exception);
            }
            final LiveCatalog next = catalog;
            final String message = warning;
            // The callback runs on the main thread once per refresh, with either a catalog and an
            // empty warning or null and a warning.
            MAIN.post(() -> { if (callback != null) callback.onResult(next, message); });
        });
    }

    /**
     * Every field is optional: missing categories, channels or urls give empty lists, and any JSON
     * error returns null.
     */
    private static LiveCatalog parseCatalog(String body) {
        if (body == null) return null;
        try {
            JSONObject root = new JSONObject(body);
            String updated = root.optString("updated", "");
            String source = root.optString("source", "");
            String note = root.optString("note", "");
            JSONArray categoriesJson = root.optJSONArray("categories");
            List<LiveCategory> categories = new ArrayList<>();
            if (categoriesJson != null) {
                for (int c = 0; c < categoriesJson.length(); c++) {
                    JSONObject categoryJson = categoriesJson.optJSONObject(c);
                    if (categoryJson == null) continue;
                    // A category without an id gets one from its position, so the third entry
                    // becomes cat2; its channels then default to ids such as cat2-0.
                    String categoryId = categoryJson.optString("id", "cat" + c);
                    String categoryName = categoryJson.optString("name", "频道");
                    String subtitle = categoryJson.optString("subtitle", "");
                    JSONArray channelsJson = categoryJson.optJSONArray("channels");
                    List<LiveChannel> channels = new ArrayList<>();
                    if (channelsJson != null) {
                        for (int i = 0; i < channelsJson.length(); i++) {
                            JSONObject channelJson = channelsJson.optJSONObject(i);
                            if (channelJson == null) continue;
                            JSONArray urlsJson = channelJson.optJSONArray("urls");
                            List<String> urls = new ArrayList<>();
                            if (urlsJson != null) {
                                for (int j = 0; j < urlsJson.length(); j++) {
                                    // URLs are trimmed and blanks dropped; a channel left with no
                                    // URL is skipped, and so is a category left with no channel,
                                    // so every kept channel has at least one source.
                                    String url = urlsJson.optString(j, "").trim();
                                    if (!url.isEmpty()) urls.add(url);
                                }
                            }
                            if (urls.isEmpty()) continue;
                            channels.add(new LiveChannel(
                                channelJson.optString("id", categoryId + "-" + i),
                                channelJson.optString("name", "频道"),
                                channelJson.optString("short", channelJson.optString("name", "")),
                                channelJson.optString("badge", "TV"),
                                channelJson.optString("subtitle", ""),
                                categoryId,
                                categoryName,
                                urls));
                        }
                    }
                    if (!channels.isEmpty()) {
                        categories.add(new LiveCategory(categoryId, categoryName, subtitle, channels));
                    }
                }
            }
            return new LiveCatalog(updated, source, note, categories);
        } catch (Throwable exception) {
            Log.e(TAG, "Cannot parse live catalog", exception);
            return null;
        }
    }

    /**
     * Writes and syncs a temporary file, then renames it over the cache, so the cache is normally
     * replaced only by a fully written file; if the rename fails the body is written straight to
     * the cache and the temporary file removed, and a failed first write leaves the old cache
     * untouched.
     */
    private static void writeCache(Context context, String body) {
        File target = new File(context.getFilesDir(), CACHE);
        File temp = new File(context.getFilesDir(), CACHE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (Throwable exception) {
            Log.w(TAG, "Cannot write live cache", exception);
            return;
        }
        if (!temp.renameTo(target)) {
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(body.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable exception) {
                Log.w(TAG, "Cannot replace live cache", exception);
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /**
     * Any read error, including a file over the size cap, yields null.
     */
    private static String readFile(File file) {
        try (InputStream input = new FileInputStream(file)) {
            return readAll(input);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static String readAll(InputStream input) throws Exception {
        return readLimited(input, MAX_BYTES);
    }

    /**
     * Closes the stream it is given and fails as soon as the running total passes the limit: with
     * 8 KiB chunks and a 2 MiB limit it stops on the chunk that crosses it instead of reading the
     * rest; the result is decoded as UTF-8 and trimmed.
     */
    private static String readLimited(InputStream input, int limit) throws Exception {
        try (InputStream in = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            int total = 0;
            while ((count = in.read(buffer)) > 0) {
                total += count;
                if (total > limit) throw new IllegalStateException("catalog too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    /**
     * Matches on the exception message text, so only messages containing those markers get a
     * specific text; everything else, including a null message, gets the generic one.
     */
    private static String friendlyError(Throwable exception) {
        String detail = exception == null ? "" : exception.getMessage();
        if (detail != null && detail.contains("HTTP 404")) return "官网频道文件不存在";
        if (detail != null && detail.contains("HTTP 403")) return "官网频道文件无访问权限";
        if (detail != null && detail.contains("timeout")) return "连接官网超时";
        return "无法加载官网频道列表";
    }

    /**
     * Returned instead of null so callers can always read categories and allChannels.
     */
    private static LiveCatalog emptyCatalog() {
        return new LiveCatalog("", "", "", new ArrayList<>());
    }
}
