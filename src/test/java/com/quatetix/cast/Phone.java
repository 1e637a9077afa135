/*
 * Plays the part of a casting phone app in tests, all through static helpers with no shared state.
 * search multicasts one SSDP M-SEARCH over UDP and gathers every reply, and header reads a single
 * field out of such a reply. soap wraps an action and its argument XML in a SOAP envelope and
 * posts it through AppHarness.http to the control path for that service. value pulls one element's
 * text back out of a reply. didl builds item metadata, and esc escapes text before it goes inside
 * XML.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.http;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a casting phone app sends: SSDP searches and SOAP actions. */
public final class Phone {
    /**
     * These service type strings are also the SOAPACTION prefix, and soap uses them to pick the
     * control path; any service other than AVT or RCS goes to the cm path.
     */
    public static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    public static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    public static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";

    private Phone() {
    }

    /** Sends an M-SEARCH from the LAN address and collects the answers for a second. */
    public static List<String> search(String lanIp, String st) throws Exception {
        List<String> answers = new ArrayList<>();
        // Binding to the LAN address on port 0 gives an ephemeral port there, so the search leaves
        // from that address and the unicast SSDP replies come back to this socket.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(lanIp, 0))) {
            // MX: 1 asks devices to answer within one second, which matches the receive timeout;
            // the request must end with an empty line.
            byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: " + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getByName("239.255.255.250"), 1900));
            // Each receive waits up to 1000 ms, so collecting stops only after a full second with
            // no packet and can last longer while answers keep coming.
            socket.setSoTimeout(1000);
            // One buffer is reused for every receive, which is why each answer is copied into a
            // String at once; a datagram longer than 4096 bytes is cut short.
            byte[] buffer = new byte[4096];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException end) {
                    return answers;
                }
                answers.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            }
        }
    }

    public static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * args is put into the body unchanged, so any text in it must already be escaped with esc.
     * base must end with a slash because "ctrl/" is appended to it directly.
     */
    public static AppHarness.Response soap(String base, String service, String action, String args)
            throws Exception {
        String path = service.equals(AVT) ? "avt" : service.equals(RCS) ? "rcs" : "cm";
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + service + "\">" + args + "</u:" + action + "></s:Body></s:Envelope>";
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "text/xml; charset=\"utf-8\"");
        headers.put("SOAPACTION", "\"" + service + "#" + action + "\"");
        return http("POST", base + "ctrl/" + path, headers, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of the first element of that name, unescaped once. */
    public static String value(String xml, String element) {
        // The element name goes into the pattern unquoted, so it must be a plain name. Either tag
        // may carry any prefix, the opening tag may have attributes, and DOTALL lets the lazy
        // group span lines. A self-closing element does not match and gives null.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + element + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + element + ">",
                Pattern.DOTALL).matcher(xml);
        if (!m.find()) return null;
        // &amp; is replaced last, so only one level is undone: "&amp;lt;" becomes "&lt;", not "<".
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Builds a single audio item. title, mime and uri are inserted raw, and because soap adds args
     * unchanged, the whole result must be passed through esc again before it is sent as an
     * argument.
     */
    public static String didl(String title, String mime, String uri) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:class>object.item.audioItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + uri + "</res></item></DIDL-Lite>";
    }

    /**
     * & is replaced first so the ampersands of the entities added after it are not doubled:
     * "a<b&c" becomes "a&lt;b&amp;c". Apostrophes are left as they are.
     */
    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
