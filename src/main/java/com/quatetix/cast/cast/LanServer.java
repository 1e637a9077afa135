/*
 * Runs a small HTTP server on the local network that serves a web control page, UPnP/DLNA device
 * and service descriptions, SOAP control, event subscriptions, phone uploads and byte-range media
 * streaming. start binds a port and spawns an accept thread; each accepted socket is handed to a
 * pooled thread that parses one request in handle and routes it by method and path. Playback
 * commands go to the shared engine, SOAP bodies go to the SOAP handler, and subscriptions go to
 * the event manager. Uploaded files land in a private "casts" directory and are streamed back
 * through /media/ URLs built by mediaUrl. Each response closes the connection, so no
 * per-connection state survives between requests.
 */
package com.quatetix.cast.cast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatetix.cast.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LanServer {
    /**
     * JSON string escaping used when status and upload replies are built by hand.
     */
    public static final class Json {
        private Json() {
        }

        public static String quote(String value) {
            if (value == null) return "null";
            StringBuilder sb = new StringBuilder(value.length() + 8);
            sb.append('"');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        // Remaining control characters below 0x20 get a four-digit hex escape;
                        // every other character, including non-ASCII, is copied unchanged.
                        if (ch < 0x20) {
                            sb.append(String.format(Locale.US, "\\u%04x", (int) ch));
                        } else {
                            sb.append(ch);
                        }
                }
            }
            sb.append('"');
            return sb.toString();
        }
    }

    /**
     * First port tried by start, which walks upward through twelve candidates.
     */
    private static final int BASE_PORT = 8899;
    /**
     * Serves both as the per-line limit in readLine and as the cap on the summed length of all
     * header lines.
     */
    private static final int MAX_HEADER_BYTES = 32 * 1024;

    /**
     * Unbounded pool with one task per connection; daemon threads keep the process from being held
     * open, and stop shuts the pool down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "aurora-http");
        t.setDaemon(true);
        return t;
    });
    private final CastEngine engine;
    private final SoapHandler soap;
    private final EventManager events;
    private final File mediaDir;
    /**
     * Guards start against double entry and tells the accept loop when to exit.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Context context;

    /**
     * Set by start once a bind succeeds; port stays 0 until then, which also shows up in mediaUrl.
     */
    private ServerSocket server;
    private int port;
    /**
     * Empty means the address is unknown; mediaUrl then falls back to loopback.
     */
    private volatile String ip = "";
    /**
     * Lazily filled caches for the portal page and the icon; see portal and icon.
     */
    private volatile byte[] portalBytes;
    private volatile byte[] iconBytes;

    public LanServer(Context context, CastEngine engine, SoapHandler soap, EventManager events) {
        this.context = context.getApplicationContext();
        this.engine = engine;
        this.soap = soap;
        this.events = events;
        // Uploads are stored in a "casts" folder under the app's private files directory, created
        // here if absent.
        File dir = new File(this.context.getFilesDir(), "casts");
        if (!dir.exists()) dir.mkdirs();
        this.mediaDir = dir;
        // Old uploads are purged at construction, before any new file is written.
        cleanup();
    }

    public int getPort() {
        return port;
    }

    public void setIp(String ip) {
        // Null is turned into an empty string so the isEmpty check in mediaUrl never meets null.
        this.ip = ip == null ? "" : ip;
    }

    public String getIp() {
        return ip;
    }

    public void start() throws IOException {
        // A second start while already running returns without doing anything.
        if (!running.compareAndSet(false, true)) return;
        IOException last = null;
        // Tries ports 8899 through 8910 and stops at the first one that binds.
        for (int candidate = BASE_PORT; candidate < BASE_PORT + 12; candidate++) {
            try {
                ServerSocket socket = new ServerSocket();
                // The field is assigned before bind so the catch block can close a socket whose
                // bind failed.
                server = socket;
                socket.setReuseAddress(true);
                // Binds every IPv4 interface with a backlog of 32 pending connections.
                socket.bind(new InetSocketAddress("0.0.0.0", candidate), 32);
                port = candidate;
                break;
            } catch (IOException ex) {
                last = ex;
                closeQuietly(server);
                server = null;
            }
        }
        // When all candidates fail, running is cleared so start can be called again, and the last
        // bind error is rethrown.
        if (server == null) {
            running.set(false);
            throw last != null ? last : new IOException("No available port");
        }
        Thread accept = new Thread(this::acceptLoop, "aurora-http-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() {
        // running is cleared before the socket is closed, so the accept call that then fails sees
        // the flag and the loop returns instead of retrying.
        running.set(false);
        closeQuietly(server);
        pool.shutdownNow();
    }

    public String mediaUrl(String fileName) {
        String host = ip.isEmpty() ? "127.0.0.1" : ip;
        return "http://" + host + ":" + port + "/media/" + urlEncode(fileName);
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket socket = server.accept();
                // A 30-minute read timeout frees stalled connections while leaving long media
                // streams room to run.
                socket.setSoTimeout(30 * 60 * 1000);
                pool.execute(() -> handle(socket));
            } catch (Throwable ex) {
                if (!running.get()) return;
                try { Thread.sleep(80); } catch (InterruptedException ignored) { return; }
            }
        }
    }

    /**
     * Handles exactly one request per socket: it reads the request line and headers, reports the
     * client to the engine, then dispatches by method and path.
     */
    private void handle(Socket socket) {
        // try-with-resources closes the client socket once the single response is written,
        // matching the Connection: close header.
        try (Socket client = socket) {
            client.setTcpNoDelay(true);
            BufferedInputStream in = new BufferedInputStream(client.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(client.getOutputStream(), 64 * 1024);

            String requestLine = readLine(in, MAX_HEADER_BYTES);
            if (requestLine == null || requestLine.isEmpty()) return;
            // Expects "METHOD target version"; a line with fewer than three space-separated parts
            // is dropped without any reply.
            String[] first = requestLine.split(" ");
            if (first.length < 3) {
                return;
            }
            String method = first[0].toUpperCase(Locale.US);
            String pathAndQuery = first[1];
            String path = pathAndQuery;
            String query = "";
            int question = pathAndQuery.indexOf('?');
            if (question >= 0) {
                path = pathAndQuery.substring(0, question);
                query = pathAndQuery.substring(question + 1);
            }
            // Only the path is decoded here; query pairs are decoded one by one in parseQuery, so
            // an encoded '&' or '=' inside a value survives.
            path = urlDecode(path);

            Map<String, String> headers = new HashMap<>();
            int headerBytes = 0;
            String line;
            // Header names are lowercased, so every later lookup uses lowercase keys; for a
            // repeated header the last one wins, and lines without a colon are skipped.
            while ((line = readLine(in, MAX_HEADER_BYTES)) != null && !line.isEmpty()) {
                headerBytes += line.length();
                // If the header lines add up to more than the limit, the connection closes without
                // a response.
                if (headerBytes > MAX_HEADER_BYTES) {
                    return;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }

            Map<String, String> queryParams = parseQuery(query);
            String remoteAddress = client.getInetAddress() == null ? "" : client.getInetAddress().getHostAddress();
            String userAgent = headers.containsKey("user-agent") ? headers.get("user-agent") : "";
            // Every request, whatever its route, reports the remote address and user agent to the
            // engine.
            engine.noteClient(remoteAddress, userAgent);

            // GET and HEAD share routes; respond sends the same Content-Length for HEAD but leaves
            // the body out.
            if ("GET".equals(method) || "HEAD".equals(method)) {
                if ("/".equals(path) || "/index.html".equals(path)) {
                    respond(out, method, 200, "text/html; charset=utf-8", portal(), false, null);
                } else if ("/favicon.ico".equals(path)) {
                    respond(out, method, 204, "image/x-icon", new byte[0], false, null);
                } else if ("/icon.png".equals(path)) {
                    respond(out, method, 200, "image/png", icon(), false, null);
                } else if ("/dd.xml".equals(path) || "/description.xml".equals(path)) {
                    // The device description embeds the current ip and bound port, so it depends
                    // on setIp and start having run.
                    respondText(out, method, 200, "text/xml; charset=\"utf-8\"",
                            DlnaXml.deviceDescription(ip, port, engine.getUuid(), engine.getFriendlyName()));
                } else if ("/desc/avt.xml".equals(path)) {
                    respondText(out, method, 200, "text/xml; charset=\"utf-8\"", DlnaXml.avtScpd());
                } else if ("/desc/rcs.xml".equals(path)) {
                    respondText(out, method, 200, "text/xml; charset=\"utf-8\"", DlnaXml.rcsScpd());
                } else if ("/desc/cm.xml".equals(path)) {
                    respondText(out, method, 200, "text/xml; charset=\"utf-8\"", DlnaXml.cmScpd());
                } else if ("/api/status".equals(path)) {
                    respondJson(out, method, statusJson());
                } else if ("/api/health".equals(path)) {
                    respondJson(out, method, "{\"ok\":true,\"app\":\"AuroraCast\"}");
                } else if ("/api/control".equals(path)) {
                    // For example, /api/control?action=seek&value=12.5 seeks to 12.5 seconds, then
                    // returns the fresh status.
                    control(queryParams);
                    respondJson(out, method, statusJson());
                } else if ("/api/play".equals(path)) {
                    String rawUrl = queryParams.get("url");
                    // Accepts "u" as a shorter alias when "url" is absent or empty.
                    if (rawUrl == null || rawUrl.isEmpty()) rawUrl = queryParams.get("u");
                    int rc = playUrl(rawUrl, queryParams.get("title"));
                    // A rejected URL still gets status 200, with ok false and an error message in
                    // the JSON.
                    respondJson(out, method, rc == 0 ? statusJson() : "{\"ok\":false,\"error\":\"无效的视频链接\"}");
                } else if (path.startsWith("/media/")) {
                    serveMedia(out, method, headers, path.substring("/media/".length()));
                } else if (path.startsWith("/evt/")) {
                    respond(out, method, 404, "text/plain", bytes("not found"), false, null);
                } else {
                    respond(out, method, 404, "text/plain; charset=utf-8", bytes("Not found"), false, null);
                }
            } else if ("POST".equals(method)) {
                // A missing or unparsable Content-Length becomes 0, so readBody then reads
                // nothing.
                long length = parseLong(headers.get("content-length"), 0);
                String contentType = headers.get("content-type");
                if ("/ctrl/avt".equals(path) || "/ctrl/rcs".equals(path) || "/ctrl/cm".equals(path)) {
                    byte[] body = readBody(in, length);
                    String xml = new String(body, StandardCharsets.UTF_8);
                    // The service URN comes from the path suffix: avt, rcs, else
                    // ConnectionManager.
                    String service = path.endsWith("avt") ? "urn:schemas-upnp-org:service:AVTransport:1" :
                            path.endsWith("rcs") ? "urn:schemas-upnp-org:service:RenderingControl:1" :
                                    "urn:schemas-upnp-org:service:ConnectionManager:1";
                    // The SOAPACTION header is passed through as received, quotes included, and
                    // the SOAP handler builds the entire XML reply.
                    String action = headers.containsKey("soapaction") ? headers.get("soapaction") : "";
                    String responseXml = soap.handle(service, action, xml, remoteAddress, userAgent);
                    respondText(out, method, 200, "text/xml; charset=\"utf-8\"", responseXml);
                } else if ("/api/upload".equals(path)) {
                    handleUpload(in, out, headers, length, remoteAddress);
                } else if ("/api/control".equals(path)) {
                    byte[] body = readBody(in, length);
                    // Body pairs are merged over the query pairs, so on a duplicate key the body
                    // value wins.
                    queryParams.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                    control(queryParams);
                    respondJson(out, method, statusJson());
                } else if ("/api/play".equals(path)) {
                    byte[] body = readBody(in, length);
                    Map<String, String> bodyParams = parseQuery(new String(body, StandardCharsets.UTF_8));
                    // Here the query string takes priority over the body for url and title, the
                    // reverse of /api/control, and there is no "u" alias.
                    String rawUrl = queryParams.get("url");
                    if (rawUrl == null || rawUrl.isEmpty()) rawUrl = bodyParams.get("url");
                    String title = queryParams.get("title");
                    if (title == null) title = bodyParams.get("title");
                    int rc = playUrl(rawUrl, title);
                    respondJson(out, method, rc == 0 ? statusJson() : "{\"ok\":false,\"error\":\"无效的视频链接\"}");
                } else if (path.startsWith("/evt/")) {
                    // Reads and discards the declared body (up to the readBody cap) before
                    // answering 404.
                    readBody(in, length);
                    respond(out, method, 404, "text/plain", new byte[0], false, null);
                } else {
                    readBody(in, length);
                    respond(out, method, 404, "text/plain", bytes("Not found"), false, null);
                }
            } else if ("SUBSCRIBE".equals(method)) {
                // UPnP eventing: the same suffix rule picks the service whose events are being
                // subscribed to.
                String service = path.endsWith("avt") ? "urn:schemas-upnp-org:service:AVTransport:1" :
                        path.endsWith("rcs") ? "urn:schemas-upnp-org:service:RenderingControl:1" :
                                "urn:schemas-upnp-org:service:ConnectionManager:1";
                String callback = headers.get("callback");
                if (callback != null) {
                    callback = callback.trim();
                    if (callback.startsWith("<") && callback.endsWith(">")) {
                        callback = callback.substring(1, callback.length() - 1);
                    }
                }
                // A SID with no CALLBACK is a renewal; an unknown SID gets 412. Both branches
                // answer a fixed 1800-second timeout whatever was requested.
                if (headers.containsKey("sid") && !headers.containsKey("callback")) {
                    String sid = headers.get("sid");
                    boolean ok = events.renew(sid);
                    Map<String, String> respHeaders = new HashMap<>();
                    respHeaders.put("SID", sid);
                    respHeaders.put("TIMEOUT", "Second-1800");
                    respond(out, method, ok ? 200 : 412, "text/plain", new byte[0], false, respHeaders);
                } else {
                    // A new subscription receives the requested timeout, the caller's address and
                    // the current engine snapshot; the returned SID is echoed in the reply.
                    String sid = events.subscribe(service, callback, headers.get("timeout"), remoteAddress, engine.snapshot());
                    Map<String, String> respHeaders = new HashMap<>();
                    respHeaders.put("SID", sid);
                    respHeaders.put("TIMEOUT", "Second-1800");
                    respond(out, method, 200, "text/plain", new byte[0], false, respHeaders);
                }
            } else if ("UNSUBSCRIBE".equals(method)) {
                String sid = headers.get("sid");
                // 412 means the event manager did not recognise the SID.
                boolean ok = events.unsubscribe(sid);
                respond(out, method, ok ? 200 : 412, "text/plain", new byte[0], false, null);
            } else if ("OPTIONS".equals(method)) {
                // CORS preflight reply; the wildcard Allow-Origin header is added by writeHeaders.
                Map<String, String> optsHeaders = new HashMap<>();
                optsHeaders.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                optsHeaders.put("Access-Control-Allow-Headers", "Content-Type");
                respond(out, method, 204, "text/plain", new byte[0], false, optsHeaders);
            } else {
                // Any other method gets 405.
                respond(out, method, 405, "text/plain", bytes("Method not allowed"), false, null);
            }
        } catch (Throwable ignored) {
            // Errors only end this connection.
        }
    }

    /**
     * Receives a raw request body as the file, not multipart, with the name in X-File-Name
     * (URL-encoded) and the MIME type in X-File-Type, reporting progress to the engine while it
     * writes.
     */
    private void handleUpload(BufferedInputStream in, OutputStream out, Map<String, String> headers,
                              long contentLength, String clientIp) throws IOException {
        // A body of zero or unknown length is refused before anything is written or reported.
        if (contentLength <= 0) {
            respondJson(out, "POST", "{\"ok\":false,\"error\":\"缺少文件内容\"}");
            return;
        }
        String expect = headers.get("expect");
        // Clients that sent Expect: 100-continue hold back the body until this interim status
        // arrives, so it must be flushed before reading.
        if (expect != null && expect.equalsIgnoreCase("100-continue")) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        String rawName = headers.get("x-file-name");
        String fileName = rawName == null ? "手机投送" : urlDecode(rawName);
        if (fileName.isEmpty()) fileName = "手机投送";
        // Path separators are replaced and the name cut to 80 characters; the name is used only
        // for the title and extension, not for the stored path.
        fileName = fileName.replace('/', '_').replace('\\', '_');
        if (fileName.length() > 80) fileName = fileName.substring(0, 80);
        // Extension fallback order: from the file name, then the MIME header, then mp4.
        String ext = extension(fileName);
        if (ext.isEmpty()) ext = extensionFromMime(headers.get("x-file-type"));
        if (ext.isEmpty()) ext = "mp4";

        // The stored file is named from the current millisecond clock, e.g. cast_<millis>.mkv, so
        // client text never decides where on disk it lands.
        String targetName = "cast_" + System.currentTimeMillis();
        // Data goes to a .part file first and is renamed only when complete, so the URL handed out
        // never points at a half-written file.
        File temp = new File(mediaDir, targetName + ".part");
        File target = new File(mediaDir, targetName + "." + ext);
        engine.onTransferStart(trimExtension(fileName), clientIp);
        long read = 0;
        byte[] buffer = new byte[64 * 1024];
        int lastPct = -1;
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            long remaining = contentLength;
            while (remaining > 0) {
                // Each read is bounded by the remaining count, so nothing after the declared body
                // is consumed.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) break;
                fos.write(buffer, 0, n);
                read += n;
                remaining -= n;
                // For example, 3 MiB read of 10 MiB gives pct 30 and reports 0.30; progress goes
                // out only when the whole percent changes, at most 101 times.
                int pct = (int) ((read * 100L) / contentLength);
                if (pct != lastPct) {
                    engine.onTransferProgress(pct / 100f, trimExtension(fileName));
                    lastPct = pct;
                }
            }
            // Forces the data to storage before the rename makes the file visible under its final
            // name.
            fos.getFD().sync();
        } catch (IOException ex) {
            temp.delete();
            engine.onTransferFailed("文件传输中断");
            respondJson(out, "POST", "{\"ok\":false,\"error\":\"文件传输中断\"}");
            return;
        }
        // The stream ended before the declared length; the partial file is deleted and the failure
        // reported.
        if (read < contentLength) {
            temp.delete();
            engine.onTransferFailed("文件不完整");
            respondJson(out, "POST", "{\"ok\":false,\"error\":\"文件不完整\"}");
            return;
        }
        if (!temp.renameTo(target)) {
            temp.delete();
            engine.onTransferFailed("无法保存文件");
            respondJson(out, "POST", "{\"ok\":false,\"error\":\"无法保存文件\"}");
            return;
        }
        String title = trimExtension(fileName);
        String mime = mimeFromExtension(ext);
        String url = mediaUrl(target.getName());
        // The engine is told the file's stream URL, cleaned title and MIME type; the client gets
        // the same title and URL back.
        engine.onTransferComplete(url, title, mime);
        respondJson(out, "POST", "{\"ok\":true,\"title\":" + Json.quote(title) +
                ",\"url\":" + Json.quote(url) + "}");
    }
    /**
     * Returns 0 when the URL was handed to the engine and -1 when it is missing or not http/https;
     * a blank title falls back to a default label.
     */
    private int playUrl(String rawUrl, String title) {
        if (rawUrl == null) return -1;
        String url = rawUrl.trim();
        if (!(url.startsWith("http://") || url.startsWith("https://"))) return -1;
        String t = title == null || title.trim().isEmpty() ? "网页投送" : title.trim();
        engine.playNetwork(url, t, "");
        return 0;
    }

    /**
     * Actions map straight onto engine calls; a missing or unknown action does nothing. A seek
     * value is seconds, so 12.5 becomes 12500 ms, and a volume of 42.9 becomes 42. Bad numbers are
     * ignored.
     */
    private void control(Map<String, String> params) {
        String action = params.get("action");
        if (action == null) return;
        switch (action) {
            case "play":
                engine.play();
                break;
            case "pause":
                engine.pause();
                break;
            case "toggle":
            case "playpause":
                engine.togglePlay();
                break;
            case "stop":
                engine.stop();
                break;
            case "seek":
                try {
                    double d = Double.parseDouble(params.get("value"));
                    engine.seekTo((long) (d * 1000));
                } catch (Exception ignored) {
                }
                break;
            case "volume":
                try {
                    double d = Double.parseDouble(params.get("value"));
                    engine.setVolume((int) d);
                } catch (Exception ignored) {
                }
                break;
            case "mute":
                engine.toggleMuted();
                break;
        }
    }

    /**
     * Builds the status JSON by hand from one engine snapshot: strings go through Json.quote (null
     * stays null), and numbers and booleans are appended raw. "paused" is derived from the phase,
     * not read from a field.
     */
    private String statusJson() {
        CastSnapshot s = engine.snapshot();
        StringBuilder sb = new StringBuilder(320);
        sb.append('{');
        sb.append("\"ok\":true,");
        sb.append("\"phase\":").append(s.phase).append(',');
        sb.append("\"playing\":").append(s.isPlaying()).append(',');
        sb.append("\"paused\":").append(s.phase == CastSnapshot.PHASE_PAUSED).append(',');
        sb.append("\"title\":").append(Json.quote(s.title)).append(',');
        sb.append("\"source\":").append(Json.quote(s.source)).append(',');
        sb.append("\"device\":").append(Json.quote(s.deviceName)).append(',');
        sb.append("\"ip\":").append(Json.quote(s.ip)).append(',');
        sb.append("\"port\":").append(s.port).append(',');
        sb.append("\"position\":").append(s.positionMs).append(',');
        sb.append("\"duration\":").append(s.durationMs).append(',');
        sb.append("\"volume\":").append(s.volume).append(',');
        sb.append("\"muted\":").append(s.muted).append(',');
        sb.append("\"clients\":").append(s.clients).append(',');
        sb.append("\"client\":").append(Json.quote(s.clientName)).append(',');
        sb.append("\"transfer\":").append(s.transferProgress).append(',');
        sb.append("\"transferName\":").append(Json.quote(s.transferName)).append(',');
        sb.append("\"error\":").append(Json.quote(s.error)).append(',');
        sb.append("\"portal\":").append(Json.quote(s.portalUrl));
        sb.append('}');
        return sb.toString();
    }

    /**
     * Serves files from the media directory with optional single byte ranges and DLNA streaming
     * headers.
     */
    private void serveMedia(OutputStream out, String method, Map<String, String> headers, String file) throws IOException {
        int slash = file.lastIndexOf('/');
        // Only the last path segment is used, and the canonical-path prefix check keeps the
        // resolved file inside the media directory.
        String name = slash >= 0 ? file.substring(slash + 1) : file;
        File target = new File(mediaDir, name);
        if (!target.getCanonicalPath().startsWith(mediaDir.getCanonicalPath() + File.separator) ||
                !target.isFile()) {
            respond(out, method, 404, "text/plain", bytes("Not found"), false, null);
            return;
        }
        long length = target.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        String range = headers.get("range");
        // Only the first range of a comma-separated list is honoured.
        if (range != null && range.startsWith("bytes=")) {
            String b = null;
            try {
                String spec = range.substring(6).split(",")[0].trim();
                int dash = spec.indexOf('-');
                if (dash >= 0) {
                    String a = spec.substring(0, dash).trim();
                    b = spec.substring(dash + 1).trim();
                    // Without a first number, "-N" is a suffix range: the last N bytes.
                    if (!a.isEmpty()) start = Long.parseLong(a);
                    else if (!b.isEmpty()) { start = length - Long.parseLong(b); b = ""; }
                }
            } catch (Exception ignored) {
                // An unparsable range spec leaves b null, so the Range header is ignored and the
                // whole file goes out with 200.
                b = null;
            }
            // Worked cases for a 1000-byte file: "bytes=0-99" gives 0..99, "bytes=200-" gives
            // 200..999, and "bytes=-100" sets start 900 and clears b, giving 900..999.
            if (b != null) {
                try {
                    long last = b.isEmpty() ? length - 1 : Long.parseLong(b);
                    // A suffix longer than the file, such as "-5000" on 1000 bytes, gives start
                    // -4000, which is clamped to 0; an end past the file is clamped to the last
                    // byte.
                    if (start < 0) start = 0;
                    if (last >= length) last = length - 1;
                    end = last;
                    if (start <= end && start < length) {
                        partial = true;
                    } else {
                        Map<String, String> rangeErr = new HashMap<>();
                        rangeErr.put("Content-Range", "bytes */" + length);
                        respond(out, method, 416, "text/plain", new byte[0], false, rangeErr);
                        return;
                    }
                } catch (Exception ignored) {
                    // Without a usable end the response is sent as a plain 200.
                }
            }
        }
        // Inclusive span: 0..99 gives 100 bytes; with no range, an empty file gives end -1 and a
        // length of 0.
        long contentLength = end - start + 1;
        String type = mimeFromExtension(extension(target.getName()));
        Map<String, String> mediaHeaders = new HashMap<>();
        mediaHeaders.put("Accept-Ranges", "bytes");
        mediaHeaders.put("Cache-Control", "no-cache");
        // DLNA headers that describe the resource as a byte-seekable stream to renderers.
        mediaHeaders.put("transferMode.dlna.org", "Streaming");
        mediaHeaders.put("contentFeatures.dlna.org",
                "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
        if (partial) {
            mediaHeaders.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        writeHeaders(out, method, partial ? 206 : 200, type, contentLength, mediaHeaders);
        // For HEAD, only the headers with the computed length are sent.
        if ("HEAD".equals(method)) {
            out.flush();
            return;
        }
        try (InputStream fis = new FileInputStream(target)) {
            long skipped = 0;
            // skip may move fewer bytes than asked, so it loops until start is reached or skip
            // makes no progress.
            while (skipped < start) {
                long n = fis.skip(start - skipped);
                if (n <= 0) break;
                skipped += n;
            }
            byte[] buffer = new byte[64 * 1024];
            long remaining = contentLength;
            // Copies exactly contentLength bytes unless the file ends early.
            while (remaining > 0) {
                int n = fis.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) break;
                out.write(buffer, 0, n);
                remaining -= n;
            }
            out.flush();
        }
    }
    /**
     * Loads the bundled portal.html asset once; if that fails, a small inline page is cached in
     * its place, and later calls return whatever was cached.
     */
    private byte[] portal() {
        if (portalBytes == null) {
            try (InputStream is = context.getAssets().open("portal.html")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) out.write(buffer, 0, n);
                portalBytes = out.toByteArray();
            } catch (Exception ex) {
                portalBytes = "<html><body style='background:#080b12;color:#fff;font-family:sans-serif'>投屏王服务已就绪</body></html>".getBytes(StandardCharsets.UTF_8);
            }
        }
        return portalBytes;
    }

    /**
     * Renders the launcher icon as a 120x120 PNG once; on any failure an empty array is cached, so
     * /icon.png then answers 200 with no body.
     */
    private byte[] icon() {
        if (iconBytes == null) {
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                if (bitmap != null) {
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 120, 120, true);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    iconBytes = out.toByteArray();
                    // createScaledBitmap can return the source itself, so the scaled copy is
                    // recycled only when it is a separate object.
                    if (scaled != bitmap) scaled.recycle();
                    bitmap.recycle();
                }
            } catch (Exception ignored) {
            }
            if (iconBytes == null) iconBytes = new byte[0];
        }
        return iconBytes;
    }

    private void respondText(OutputStream out, String method, int code, String type, String body) throws IOException {
        respond(out, method, code, type, bytes(body), false, null);
    }

    private void respondJson(OutputStream out, String method, String body) throws IOException {
        respond(out, method, 200, "application/json; charset=utf-8", bytes(body), false, null);
    }

    /**
     * Content-Length is the body length even for HEAD, where the body itself is left out.
     */
    private void respond(OutputStream out, String method, int code, String type, byte[] body, boolean keepSize,
                         Map<String, String> headers) throws IOException {
        writeHeaders(out, method, code, type, body == null ? 0 : body.length, headers);
        if (!"HEAD".equals(method) && body != null && body.length > 0) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * Writes the status line, the fixed headers and then any extra headers; extras with a null
     * name or value are skipped, and their order follows HashMap iteration.
     */
    private void writeHeaders(OutputStream out, String method, int code, String type, long length,
                              Map<String, String> headers) throws IOException {
        StringBuilder sb = new StringBuilder(256);
        sb.append("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("Server: CastKing/0.2 UPnP/1.0\r\n");
        sb.append("Access-Control-Allow-Origin: *\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                }
            }
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Codes missing from the table fall back to the reason text "OK".
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 412: return "Precondition Failed";
            case 416: return "Range Not Satisfiable";
            default: return "OK";
        }
    }

    private static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads up to the declared length, capped at 64 MiB, and returns fewer bytes if the stream
     * ends first.
     */
    private static byte[] readBody(InputStream in, long length) throws IOException {
        if (length <= 0) return new byte[0];
        if (length > 64L * 1024 * 1024) length = 64L * 1024 * 1024;
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, 64 * 1024));
        byte[] buffer = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (n < 0) break;
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads one byte at a time so the buffered stream stays exactly at the body start for later
     * reads. LF ends the line and CR is dropped anywhere, so "GET / HTTP/1.1\r\n" yields "GET /
     * HTTP/1.1". It returns null only when EOF comes before any byte, and throws once the line
     * exceeds the limit.
     */
    private static String readLine(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        int ch;
        while ((ch = in.read()) != -1) {
            if (ch == '\n') break;
            if (ch != '\r') out.write(ch);
            if (out.size() > limit) throw new IOException("line too long");
        }
        if (ch == -1 && out.size() == 0) return null;
        return out.toString("UTF-8");
    }

    /**
     * Example: "a=1&b&=2&c=" gives {a=1, c=""}, since pairs with no '=' or an empty key are
     * skipped; later duplicates overwrite earlier ones.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            try {
                String key = urlDecode(part.substring(0, eq));
                String value = urlDecode(part.substring(eq + 1));
                map.put(key, value);
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    /**
     * '+' decodes to a space; malformed input such as a bad percent escape is returned unchanged.
     */
    public static String urlDecode(String value) {
        try { return URLDecoder.decode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    public static String urlEncode(String value) {
        // Spaces come out as %20 instead of '+', which suits URL paths such as /media/ names.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (Exception e) { return value; }
    }

    private static long parseLong(String value, long fallback) {
        try { return Long.parseLong(value); } catch (Exception e) { return fallback; }
    }

    /**
     * Examples: "Clip.MP4" gives "mp4", "a.tar.gz" gives "gz", "x." gives "", and "v.m-p_4" gives
     * "mp4"; the result keeps only lowercase letters and digits and at most 5 characters.
     */
    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot >= name.length() - 1) return "";
        String ext = name.substring(dot + 1).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        return ext.length() > 5 ? ext.substring(0, 5) : ext;
    }

    /**
     * Substring checks run in order; null gives "", and any other unmatched type gives mp4.
     */
    private static String extensionFromMime(String mime) {
        if (mime == null) return "";
        if (mime.contains("matroska")) return "mkv";
        if (mime.contains("webm")) return "webm";
        if (mime.contains("quicktime")) return "mov";
        if (mime.contains("mpegurl")) return "m3u8";
        if (mime.contains("video/mpeg")) return "mpg";
        if (mime.contains("3gpp")) return "3gp";
        if (mime.contains("audio/mp4")) return "m4a";
        if (mime.contains("audio/mpeg")) return "mp3";
        return "mp4";
    }

    /**
     * Case-insensitive lookup; null or an unknown extension maps to application/octet-stream.
     */
    public static String mimeFromExtension(String ext) {
        switch ((ext == null ? "" : ext.toLowerCase(Locale.US))) {
            case "mp4":
            case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "avi": return "video/x-msvideo";
            case "mov": return "video/quicktime";
            case "flv": return "video/x-flv";
            case "webm": return "video/webm";
            case "ts": return "video/mp2t";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "mp3": return "audio/mpeg";
            case "m4a":
            case "aac": return "audio/mp4";
            case "wav": return "audio/wav";
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            default: return "application/octet-stream";
        }
    }

    /**
     * Strips the last extension and turns underscores into spaces, e.g. "my_clip.mp4" gives "my
     * clip"; a leading dot is not treated as an extension, and a blank result falls back to a
     * default title.
     */
    private static String trimExtension(String name) {
        int dot = name.lastIndexOf('.');
        String result = dot > 0 ? name.substring(0, dot) : name;
        result = result.replace('_', ' ').trim();
        return result.isEmpty() ? "手机投送" : result;
    }

    /**
     * Deletes anything in the media directory last modified more than 72 hours ago, leftover .part
     * files included; listFiles returns null if the directory cannot be read, and then nothing is
     * deleted.
     */
    private void cleanup() {
        long cutoff = System.currentTimeMillis() - 72L * 60 * 60 * 1000;
        File[] files = mediaDir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.lastModified() < cutoff) file.delete();
        }
    }

    /**
     * Null-tolerant close used on failed binds and in stop, where a close error has no use.
     */
    private static void closeQuietly(ServerSocket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) {}
    }
}
