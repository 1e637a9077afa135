/*
 * Tracks UPnP GENA event subscriptions for three service types and pushes state to each subscriber
 * as raw NOTIFY requests. subscribe stores a Sub under a fresh SID and queues an initial event
 * carrying the current snapshot. notifyState then drops expired subs and queues one event for each
 * remaining sub, with a body chosen by that sub's service. All sends run one after another on a
 * single daemon thread, which also owns each sub's SEQ counter, while renew and unsubscribe touch
 * only the shared map. shutdown empties the map and stops the thread, and any send queued after
 * that is rejected and ignored.
 */
package com.quatetix.cast.cast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** GENA event subscriptions. Subscriptions expire after 30 minutes by default. */
public final class EventManager {
    /**
     * Values are in seconds; parseTimeout clamps any requested value into 60..86400 and uses 1800
     * when none is readable.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 1800L;
    private static final long MIN_TIMEOUT_SECONDS = 60L;
    private static final long MAX_TIMEOUT_SECONDS = 86400L;

    private final ConcurrentHashMap<String, Sub> subs = new ConcurrentHashMap<>();
    /**
     * With a single thread, sends are serialized, so a slow callback, bounded by the 1800 ms
     * connect and read timeouts, delays every later send.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aurora-gena");
        t.setDaemon(true);
        return t;
    });

    /**
     * The sub is stored and its SID returned even if the initial send cannot be queued. fallbackIp
     * is the only host a callback URL may name; any other callback is replaced by a port-0 URL on
     * that host.
     */
    public String subscribe(String service, String callbackHeader, String timeoutHeader, String fallbackIp, CastSnapshot current) {
        String callback = parseCallback(callbackHeader, fallbackIp);
        long timeout = parseTimeout(timeoutHeader);
        // For example, "Second-300" gives 300 s, so the sub expires 300000 ms from now.
        long expiresAt = System.currentTimeMillis() + timeout * 1000L;
        String sid = "uuid:" + UUID.randomUUID();
        Sub sub = new Sub(sid, service, callback, expiresAt);
        subs.put(sid, sub);
        try {
            executor.execute(() -> sendInitial(sub, current));
        } catch (Throwable ignored) {
            // event manager may be shutting down
        }
        return sid;
    }

    public boolean renew(String sid) {
        Sub existing = subs.get(sid);
        if (existing == null) return false;
        // Renewal always resets the sub to the 1800 s default, whatever timeout was asked for at
        // subscribe.
        existing.expiresAt = System.currentTimeMillis() + DEFAULT_TIMEOUT_SECONDS * 1000L;
        return true;
    }

    public boolean unsubscribe(String sid) {
        return subs.remove(sid) != null;
    }

    /**
     * Expired subs are pruned only here. Until the next call they still appear in
     * debugSubscriptions and can still be renewed.
     */
    public void notifyState(CastSnapshot s) {
        long now = System.currentTimeMillis();
        Iterator<Sub> it = subs.values().iterator();
        while (it.hasNext()) {
            Sub sub = it.next();
            if (sub.expiresAt < now) {
                it.remove();
                continue;
            }
            String body;
            if ("urn:schemas-upnp-org:service:AVTransport:1".equals(sub.service)) {
                body = DlnaXml.propertySet(DlnaXml.avtLastChange(s));
            } else if ("urn:schemas-upnp-org:service:RenderingControl:1".equals(sub.service)) {
                body = DlnaXml.propertySet(DlnaXml.rcsLastChange(s));
            } else if ("urn:schemas-upnp-org:service:ConnectionManager:1".equals(sub.service)) {
                body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SourceProtocolInfo></SourceProtocolInfo><SinkProtocolInfo>"
                        + DlnaXml.esc(DlnaXml.sinkProtocolInfo()) + "</SinkProtocolInfo><CurrentConnectionIDs>0</CurrentConnectionIDs></e:property></e:propertyset>";
            } else {
                // A sub with an unknown service type gets no events from here, although
                // sendInitial still sends it the ConnectionManager body.
                continue;
            }
            try {
                executor.execute(() -> send(sub, body));
            } catch (Throwable ignored) {
                // event manager may be shutting down
            }
        }
    }

    /**
     * Any service other than AVTransport and RenderingControl gets the ConnectionManager body.
     */
    private void sendInitial(Sub sub, CastSnapshot current) {
        String body;
        if ("urn:schemas-upnp-org:service:AVTransport:1".equals(sub.service)) {
            body = DlnaXml.propertySet(DlnaXml.avtLastChange(current));
        } else if ("urn:schemas-upnp-org:service:RenderingControl:1".equals(sub.service)) {
            body = DlnaXml.propertySet(DlnaXml.rcsLastChange(current));
        } else {
            body = "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><SourceProtocolInfo></SourceProtocolInfo><SinkProtocolInfo>"
                    + DlnaXml.esc(DlnaXml.sinkProtocolInfo()) + "</SinkProtocolInfo><CurrentConnectionIDs>0</CurrentConnectionIDs></e:property></e:propertyset>";
        }
        send(sub, body);
    }

    private void send(Sub sub, String body) {
        // SEQ starts at 0 for each subscription and rises by one per attempted send, even if the
        // send fails; a renewal keeps it.
        int seq = sub.seq++;
        // HttpURLConnection refuses the NOTIFY method, so the request is written on a socket.
        try (Socket socket = new Socket()) {
            // When the callback URL names no port, http defaults to 80. getFile keeps both path
            // and query, and "/" is used when it is empty.
            URL url = new URL(sub.callback);
            int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), 1800);
            socket.setSoTimeout(1800);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            String head = "NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\n"
                    + "HOST: " + url.getHost() + ":" + port + "\r\n"
                    + "CONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\n"
                    + "SID: " + sub.sid + "\r\nSEQ: " + seq + "\r\nCONTENT-LENGTH: " + bytes.length
                    + "\r\nCONNECTION: close\r\n\r\n";
            OutputStream os = socket.getOutputStream();
            os.write(head.getBytes(StandardCharsets.UTF_8));
            os.write(bytes);
            os.flush();
            // Reading the response makes the request complete. Failures are swallowed and never
            // retried.
            socket.getInputStream().read();
        } catch (Throwable ignored) {
        }
    }

    public void shutdown() {
        subs.clear();
        executor.shutdownNow();
    }

    private static long parseTimeout(String timeoutHeader) {
        long timeout = DEFAULT_TIMEOUT_SECONDS;
        if (timeoutHeader != null) {
            // Keeps only digits, so "Second-300" becomes 300 while "infinite" yields none and
            // keeps 1800. A digit run too long for a long throws and also keeps 1800.
            String digits = timeoutHeader.replaceAll("[^0-9]", "");
            try {
                if (!digits.isEmpty()) timeout = Long.parseLong(digits);
            } catch (Exception ignored) {
                // keep default timeout
            }
        }
        // For example, "Second-5" is raised to 60 and "Second-100000" is lowered to 86400.
        return Math.max(MIN_TIMEOUT_SECONDS, Math.min(timeout, MAX_TIMEOUT_SECONDS));
    }

    private static String parseCallback(String callbackHeader, String fallbackIp) {
        // This fallback is returned for missing, malformed, non-http or foreign-host callbacks; it
        // points at port 0 on fallbackIp.
        String fallback = "http://" + fallbackIp + ":0/";
        if (callbackHeader == null || callbackHeader.isEmpty()) {
            return fallback;
        }
        String candidate = callbackHeader.trim();
        if (candidate.startsWith("<")) {
            int end = candidate.indexOf('>');
            if (end > 0) candidate = candidate.substring(1, end).trim();
        }
        try {
            URL url = new URL(candidate);
            String host = url.getHost();
            if (!"http".equalsIgnoreCase(url.getProtocol()) || host == null || fallbackIp == null) {
                return fallback;
            }
            // URL.getHost returns IPv6 literals in brackets, so the brackets are stripped before
            // the host is compared with fallbackIp.
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            // Event callbacks are only delivered back to the subscribing client.
            if (!host.equalsIgnoreCase(fallbackIp.trim())) {
                return fallback;
            }
            return candidate;
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Each line holds the service, the callback URL and the milliseconds until expiry, which is
     * negative for expired subs not yet pruned.
     */
    public List<String> debugSubscriptions() {
        List<String> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Sub s : subs.values()) {
            out.add(String.format(Locale.US, "%s %s %d", s.service, s.callback, s.expiresAt - now));
        }
        return out;
    }

    private static final class Sub {
        final String sid;
        final String service;
        final String callback;
        volatile long expiresAt;
        /**
         * Read and incremented only inside send, which runs on the executor thread.
         */
        int seq;

        Sub(String sid, String service, String callback, long expiresAt) {
            this.sid = sid;
            this.service = service;
            this.callback = callback;
            this.expiresAt = expiresAt;
        }
    }
}
