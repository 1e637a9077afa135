package com.quatetix.cast.cast;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class SsdpServer {
    private static final String TAG = "AuroraCast";
    private static final String GROUP = "239.255.255.250";
    private static final int PORT = 1900;
    /**
     * Sent in the BOOTID.UPNP.ORG header of every reply and notify; as a static final it stays 1
     * for the life of the process.
     */
    private static final int BOOT_ID = 1;

    private final Context context;
    private final CastEngine engine;
    /**
     * Volatile because start and stop write it on the caller's thread while both worker loops read
     * it; clearing it ends both loops.
     */
    private volatile boolean running;
    /**
     * One socket serves receiving, unicast replies and multicast notifies, so its
     * outgoing-interface setting is state shared by every sender.
     */
    private MulticastSocket socket;
    private Thread receiver;
    private Thread advertiser;
    private WifiManager.MulticastLock lock;

    public SsdpServer(Context context, CastEngine engine) {
        this.context = context.getApplicationContext();
        this.engine = engine;
    }

    public void start() {
        // Repeated start calls are no-ops; running is set before setup so the failure path through
        // stop clears it again.
        if (running) return;
        running = true;
        try {
            acquireLock();
            // Created unbound so address reuse can be enabled before bind, letting other SSDP
            // listeners on the device share port 1900.
            socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), PORT));
            socket.setTimeToLive(4);
            NetworkInterface nif = selectedInterface();
            if (nif != null) {
                // If the interface cannot be set, sends go out through the system's default
                // multicast interface.
                try { socket.setNetworkInterface(nif); } catch (Throwable ignored) {}
            }
            joinGroups(nif);
            receiver = new Thread(this::receiveLoop, "aurora-ssdp-rx");
            receiver.setDaemon(true);
            receiver.start();
            advertiser = new Thread(this::advertiseLoop, "aurora-ssdp-tx");
            advertiser.setDaemon(true);
            advertiser.start();
            // Announces at once instead of waiting for the advertiser's first two-second sleep.
            sendAlive();
        } catch (Throwable t) {
            Log.w(TAG, "SSDP unavailable", t);
            // stop copes with a null socket, lock or threads, so it can tear down whatever part of
            // setup succeeded.
            stop();
        }
    }

    /**
     * Android may drop incoming multicast on Wi-Fi unless a MulticastLock is held. It is not
     * reference counted, so the single release in stop frees it. Any failure is only logged and
     * startup carries on without the lock.
     */
    private void acquireLock() {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                lock = wm.createMulticastLock("aurora-cast-ssdp");
                lock.setReferenceCounted(false);
                lock.acquire();
            } else {
                Log.w(TAG, "SSDP: WifiManager unavailable, continuing without multicast lock");
            }
        } catch (Throwable t) {
            Log.w(TAG, "SSDP: multicast lock failed", t);
        }
    }

    /**
     * Order: the engine's LAN interface if it is up, else the first up, non-loopback interface
     * holding the engine's LAN IPv4 address, else null.
     */
    private NetworkInterface selectedInterface() {
        try {
            String lanInterface = engine.getLanInterface();
            if (lanInterface != null && !lanInterface.isEmpty()) {
                NetworkInterface nif = NetworkInterface.getByName(lanInterface);
                if (nif != null && nif.isUp()) return nif;
            }
            String selectedIp = engine.getLanIp();
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null || !nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && selectedIp != null && selectedIp.equals(addr.getHostAddress())) {
                        return nif;
                    }
                }
            }
        } catch (Throwable ignored) {}
        // Also reached when any lookup throws, so callers must handle null.
        return null;
    }

    /**
     * Builds a candidate list with the preferred interface first, then every up, non-loopback,
     * multicast-capable interface whose name does not start with rmnet, tun or p2p. contains keeps
     * the preferred one from being added twice, and each candidate is joined separately.
     */
    private void joinGroups(NetworkInterface preferred) {
        try {
            InetAddress group = InetAddress.getByName(GROUP);
            List<NetworkInterface> candidates = new ArrayList<>();
            if (preferred != null) candidates.add(preferred);
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null || !nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
                String name = nif.getName();
                if (name.startsWith("rmnet") || name.startsWith("tun") || name.startsWith("p2p")) continue;
                if (!candidates.contains(nif)) candidates.add(nif);
            }
            boolean joined = false;
            for (NetworkInterface nif : candidates) {
                try {
                    socket.joinGroup(new InetSocketAddress(group, PORT), nif);
                    joined = true;
                } catch (Throwable ignored) {}
            }
            // Reached without returning only if the list was empty or every join threw.
            if (joined) return;
        } catch (Throwable ignored) {}
        // No per-interface join worked: fall back to the default interface.
        try {
            socket.joinGroup(InetAddress.getByName(GROUP));
        } catch (Throwable ignored) {}
    }

    private void receiveLoop() {
        byte[] buf = new byte[8192];
        while (running) {
            try {
                // A new packet is made each time because receive shrinks the packet's length to
                // the datagram it read, while the 8192-byte buffer itself is reused.
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                String text = new String(pkt.getData(), pkt.getOffset(), pkt.getLength(),
                        StandardCharsets.UTF_8).trim();
                // Only search requests are handled; NOTIFY traffic, including this server's own
                // looped-back announcements, is dropped here.
                if (!text.regionMatches(true, 0, "M-SEARCH", 0, 8)) continue;
                String st = header(text, "ST");
                if (st == null) continue;
                // Quotes are stripped, so ST: "ssdp:all" and ST: ssdp:all behave the same.
                st = st.replace("\"", "").trim();
                List<Target> matches = targetsFor(st);
                if (matches.isEmpty()) continue;
                String localIp = findLocalAddressFor(pkt.getAddress());
                String location = locationFor(pkt.getAddress());
                // No reply is sent when the engine's HTTP port is not positive or no local address
                // can be found.
                if (location == null) continue;
                NetworkInterface selected = interfaceForIp(localIp);
                if (selected != null) {
                    // Replies leave through the interface that owns the address named in LOCATION,
                    // so the requester gets a reachable URL.
                    try { socket.setNetworkInterface(selected); } catch (Throwable ignored) {}
                }
                for (Target target : matches) {
                    byte[] out = response(target, location).getBytes(StandardCharsets.UTF_8);
                    // Each reply is unicast to the sender's own address and port, one datagram per
                    // matching target.
                    DatagramPacket reply = new DatagramPacket(out, out.length, pkt.getAddress(), pkt.getPort());
                    socket.send(reply);
                }
            } catch (Throwable t) {
                // A receive on a socket closed by stop lands here; once running is false the loop
                // exits.
                if (!running) break;
                // The short pause stops repeated errors from spinning the thread, and continue
                // skips the interface restore below.
                try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                continue;
            }
            // Restore the preferred outgoing interface after replying.
            try {
                // The preferred interface is recomputed each time rather than stored, so it
                // reflects the engine's current LAN choice.
                NetworkInterface nif = selectedInterface();
                if (nif != null) socket.setNetworkInterface(nif);
            } catch (Throwable ignored) {}
        }
    }

    private void advertiseLoop() {
        while (running) {
            // Interruption by stop ends the sleep and the loop; the two-second period is far below
            // the 1800-second max-age sent.
            try { Thread.sleep(2000); } catch (InterruptedException ignored) { break; }
            if (running) sendAlive();
        }
    }

    private List<Target> targetsFor(String st) {
        List<Target> all = allTargets();
        // ssdp:all gets all six targets. Any other ST must equal a target's ST ignoring case, e.g.
        // an AVTransport:1 search yields just that service.
        if ("ssdp:all".equalsIgnoreCase(st)) return all;
        List<Target> matches = new ArrayList<>();
        for (Target target : all) {
            if (target.st.equalsIgnoreCase(st)) matches.add(target);
        }
        if (matches.isEmpty() && "upnp:rootdevice".equalsIgnoreCase(st)) {
            matches.add(new Target("upnp:rootdevice", "upnp:rootdevice"));
        }
        return matches;
    }

    /**
     * Yields six targets in a fixed order, built fresh each call so the current engine UUID is
     * used. The key picks the USN form: "upnp:rootdevice" and "uuid" are special, and every other
     * key falls through to the uuid::ST form.
     */
    private List<Target> allTargets() {
        List<Target> out = new ArrayList<>();
        String uuid = engine.getUuid();
        out.add(new Target("upnp:rootdevice", "upnp:rootdevice"));
        out.add(new Target(uuid, "uuid"));
        out.add(new Target("urn:schemas-upnp-org:device:MediaRenderer:1",
                "urn:schemas-upnp-org:device:MediaRenderer:1"));
        out.add(new Target("urn:schemas-upnp-org:service:AVTransport:1",
                "urn:schemas-upnp-org:service:AVTransport:1"));
        out.add(new Target("urn:schemas-upnp-org:service:RenderingControl:1",
                "urn:schemas-upnp-org:service:RenderingControl:1"));
        out.add(new Target("urn:schemas-upnp-org:service:ConnectionManager:1",
                "urn:schemas-upnp-org:service:ConnectionManager:1"));
        return out;
    }

    /**
     * With an engine UUID U, the root device gives U::upnp:rootdevice, the uuid target gives U
     * alone, and AVTransport gives U::urn:schemas-upnp-org:service:AVTransport:1.
     */
    private String usn(Target target) {
        String uuid = engine.getUuid();
        if ("upnp:rootdevice".equals(target.key)) return uuid + "::upnp:rootdevice";
        if ("uuid".equals(target.key)) return uuid;
        return uuid + "::" + target.st;
    }

    /**
     * Builds an HTTP-over-UDP 200 reply with CRLF line ends and a closing blank line; EXT is an
     * intentionally empty header, and DATE is taken fresh for each reply.
     */
    private String response(Target target, String location) {
        String date = httpDate();
        return "HTTP/1.1 200 OK\r\n" +
                "CACHE-CONTROL: max-age=1800\r\n" +
                "DATE: " + date + "\r\n" +
                "EXT:\r\n" +
                "LOCATION: " + location + "\r\n" +
                "SERVER: Android/10 UPnP/1.0 CastKing/0.2\r\n" +
                "ST: " + target.st + "\r\n" +
                "USN: " + usn(target) + "\r\n" +
                "BOOTID.UPNP.ORG: " + BOOT_ID + "\r\n" +
                "CONFIGID.UPNP.ORG: 1\r\n" +
                "\r\n";
    }

    private void sendAlive() {
        sendNotify(true);
    }

    private void sendByeBye() {
        sendNotify(false);
    }

    /**
     * For each local IPv4 address, sets the outgoing interface and sends one NOTIFY per target, so
     * two addresses give twelve datagrams per round. LOCATION uses that address, so listeners on
     * each network see a URL they can reach. Byebye messages omit CACHE-CONTROL, LOCATION and
     * SERVER, and any exception silently ends the round.
     */
    private void sendNotify(boolean alive) {
        try {
            InetAddress group = InetAddress.getByName(GROUP);
            List<NotifyTarget> targets = notifyTargets();
            if (targets.isEmpty()) return;
            // Captured before the loop changes the socket's interface, then set back once all
            // sends are done.
            NetworkInterface previous = selectedInterface();
            String nts = alive ? "ssdp:alive" : "ssdp:byebye";
            for (NotifyTarget target : targets) {
                try {
                    // A null interface leaves whatever interface the socket last used.
                    if (target.networkInterface != null) socket.setNetworkInterface(target.networkInterface);
                } catch (Throwable ignored) {}
                for (Target renderer : allTargets()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("NOTIFY * HTTP/1.1\r\n");
                    sb.append("HOST: ").append(GROUP).append(":").append(PORT).append("\r\n");
                    if (alive) {
                        sb.append("CACHE-CONTROL: max-age=1800\r\n");
                        sb.append("LOCATION: http://").append(target.ip).append(":")
                          .append(engine.getHttpPort()).append("/dd.xml\r\n");
                        sb.append("SERVER: Android/10 UPnP/1.0 CastKing/0.2\r\n");
                    }
                    sb.append("NT: ").append(renderer.st).append("\r\n");
                    sb.append("NTS: ").append(nts).append("\r\n");
                    sb.append("USN: ").append(usn(renderer)).append("\r\n");
                    sb.append("BOOTID.UPNP.ORG: ").append(BOOT_ID).append("\r\n");
                    sb.append("CONFIGID.UPNP.ORG: 1\r\n\r\n");
                    byte[] packet = sb.toString().getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(packet, packet.length, group, PORT));
                }
            }
            if (previous != null) {
                socket.setNetworkInterface(previous);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Lists one entry per distinct IPv4 address on up, non-loopback, multicast interfaces, using
     * the same name filter as joinGroups. Link-local 169.254.x.x addresses are skipped.
     */
    private List<NotifyTarget> notifyTargets() {
        List<NotifyTarget> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null || !nif.isUp() || nif.isLoopback() || !nif.supportsMulticast()) continue;
                String name = nif.getName();
                if (name.startsWith("rmnet") || name.startsWith("tun") || name.startsWith("p2p")) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address)) continue;
                    String ip = addr.getHostAddress();
                    if (ip == null || ip.startsWith("169.254.")) continue;
                    if (seen.contains(ip)) continue;
                    seen.add(ip);
                    out.add(new NotifyTarget(ip, nif));
                }
            }
            String selected = engine.getLanIp();
            // The engine's LAN IP is added only if the scan missed it, paired with
            // selectedInterface, which may be null.
            if (selected != null && !selected.isEmpty() && !seen.contains(selected)) {
                out.add(new NotifyTarget(selected, selectedInterface()));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private String locationFor(InetAddress sender) {
        String fallback = engine.getLanIp();
        int port = engine.getHttpPort();
        if (port <= 0) return null;
        String learned = findLocalAddressFor(sender);
        if (learned != null && !learned.isEmpty()) fallback = learned;
        if (fallback == null || fallback.isEmpty()) return null;
        return "http://" + fallback + ":" + port + "/dd.xml";
    }

    /**
     * Maps a dotted IPv4 string back to the up, non-loopback interface that owns it, or null for
     * empty, unknown or failing input.
     */
    private NetworkInterface interfaceForIp(String ip) {
        if (ip == null || ip.isEmpty()) return null;
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null || !nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && ip.equals(addr.getHostAddress())) return nif;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private String findLocalAddressFor(InetAddress sender) {
        if (sender == null) return null;
        try {
            byte[] raw = sender.getAddress();
            // Only IPv4 senders are matched; an IPv6 sender gives null.
            if (raw.length != 4) return null;
            int target = toInt(raw);
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            String fallback = null;
            for (NetworkInterface nif : Collections.list(all)) {
                if (nif == null || !nif.isUp() || nif.isLoopback()) continue;
                for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                    InetAddress addr = ia.getAddress();
                    if (!(addr instanceof Inet4Address)) continue;
                    byte[] local = addr.getAddress();
                    int prefix = ia.getNetworkPrefixLength();
                    if (prefix <= 0 || prefix > 32) continue;
                    // E.g. prefix 24 gives 0xFFFFFFFF shifted left by 8, which is 0xFFFFFF00, so
                    // only the first three octets are compared.
                    int mask = (int) (0xFFFFFFFFL << (32 - prefix));
                    if ((toInt(local) & mask) == (target & mask)) {
                        return addr.getHostAddress();
                    }
                    // Otherwise remember the first address in the same /24 as the sender.
                    if (fallback == null && local[0] == raw[0] && local[1] == raw[1] && local[2] == raw[2]) {
                        fallback = addr.getHostAddress();
                    }
                }
            }
            return fallback;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Packs four bytes big-endian into an int; the & 0xff undoes sign extension, since byte 192
     * reads as -64 in Java.
     */
    private static int toInt(byte[] raw) {
        return ((raw[0] & 0xff) << 24) | ((raw[1] & 0xff) << 16)
                | ((raw[2] & 0xff) << 8) | (raw[3] & 0xff);
    }

    /**
     * Returns the first matching header value with the name compared ignoring case, splitting on
     * CRLF, LF or CR. The request line has no colon and is skipped, and the value starts after the
     * first colon, so "st:ssdp:all" yields "ssdp:all".
     */
    private static String header(String text, String wanted) {
        for (String line : text.split("\\r\\n|\\n|\\r")) {
            String trimmed = line.trim();
            int colon = trimmed.indexOf(':');
            if (colon <= 0) continue;
            if (trimmed.substring(0, colon).trim().equalsIgnoreCase(wanted)) {
                return trimmed.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String httpDate() {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // across threads. US locale keeps day and month names in English.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(new Date());
    }

    public void stop() {
        running = false;
        // Byebye goes out before the socket is closed, since sending needs it.
        try { if (socket != null) sendByeBye(); } catch (Throwable ignored) {}
        // Closing the socket also unblocks the receiver's pending receive so its loop can see
        // running is false.
        if (socket != null) try { socket.close(); } catch (Throwable ignored) {}
        socket = null;
        if (lock != null) { try { lock.release(); } catch (Throwable ignored) {} }
        lock = null;
        if (receiver != null) { receiver.interrupt(); receiver = null; }
        // The interrupt ends the advertiser's sleep. Once the fields are cleared, start can run
        // again.
        if (advertiser != null) { advertiser.interrupt(); advertiser = null; }
    }

    /**
     * Pairs an address used as the LOCATION host with the interface its notifies are sent through.
     */
    private static final class NotifyTarget {
        final String ip;
        final NetworkInterface networkInterface;
        NotifyTarget(String ip, NetworkInterface networkInterface) {
            this.ip = ip;
            this.networkInterface = networkInterface;
        }
    }

    /**
     * st is the value sent as ST or NT, and key selects how usn builds the USN.
     */
    private static final class Target {
        final String st;
        final String key;
        Target(String st, String key) { this.st = st; this.key = key; }
    }
}
