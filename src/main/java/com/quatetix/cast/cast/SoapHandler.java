/*
 * Turns UPnP SOAP control requests into calls on a CastEngine and returns SOAP response or fault
 * strings. handle takes the action name from the SOAPAction header and records the client. It then
 * flattens the body's elements into a name-to-text map and picks one of three per-service switches
 * by exact service type URN. Mutating actions change the engine and then push a fresh snapshot
 * through EventManager.notifyState; query actions read a snapshot and build reply elements with
 * DlnaXml. The static helpers parse arguments, DIDL titles, MIME types and time strings, and fall
 * back to defaults instead of throwing.
 */
package com.quatetix.cast.cast;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Dispatches UPnP/SOAP control actions for the three DLNA services. */
public final class SoapHandler {
    /**
     * Matches hours:minutes:seconds such as "1:02:03" or "0:00:10.500"; the optional fraction is
     * captured as group 4 but parseTime reads only groups 1 to 3.
     */
    private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(?:\\.(\\d+))?");
    private final CastEngine engine;
    private final EventManager events;

    public SoapHandler(CastEngine engine, EventManager events) {
        this.engine = engine;
        this.events = events;
    }

    /**
     * An empty action name gives fault 401 before the client is noted. Any exception thrown inside
     * a service switch becomes fault 501. A service type that matches none of the three URNs falls
     * through to fault 401.
     */
    public String handle(String serviceType, String soapAction, String body, String clientIp, String clientAgent) {
        String action = actionName(soapAction);
        if (action.isEmpty()) return DlnaXml.soapFault(401, "Invalid Action");
        engine.noteClient(clientIp, clientAgent);
        Map<String, String> args = parseArgs(body);
        try {
            if ("urn:schemas-upnp-org:service:AVTransport:1".equals(serviceType)) return avTransportAction(action, args);
            if ("urn:schemas-upnp-org:service:RenderingControl:1".equals(serviceType)) return renderingControlAction(action, args);
            if ("urn:schemas-upnp-org:service:ConnectionManager:1".equals(serviceType)) return connectionManagerAction(action, args);
        } catch (Exception e) {
            return DlnaXml.soapFault(501, "Action Failed");
        }
        return DlnaXml.soapFault(401, "Invalid Action");
    }

    /**
     * The snapshot taken here serves the query cases; mutating cases take a new snapshot after
     * changing the engine, so subscribers see the updated state.
     */
    private String avTransportAction(String action, Map<String, String> args) {
        CastSnapshot s = engine.snapshot();
        switch (action) {
            case "SetAVTransportURI": {
                String uri = value(args, "CurrentURI");
                String metadata = value(args, "CurrentURIMetaData");
                // value never returns null, so a missing CurrentURI arrives as "" and is rejected
                // here with 402, as is a whitespace-only one.
                if (uri == null || uri.trim().isEmpty()) return DlnaXml.soapFault(402, "Invalid Args");
                String title = extractTitle(metadata);
                String mime = extractMime(metadata, uri);
                // The title and MIME type come from the DIDL metadata, with the MIME falling back
                // to the URI extension; the last argument is a fixed source label.
                engine.setTransportUri(uri.trim(), title, mime, "\u89c6\u9891 App \u6295\u5c4f");
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            }
            // Acknowledged without touching the engine, so no next item is ever queued.
            case "SetNextAVTransportURI":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            case "Play":
                // When the engine refuses to play, the reply is fault 701 and no state event is
                // sent.
                if (!engine.play()) return DlnaXml.soapFault(701, "Transition not available");
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            case "Pause":
                engine.pause();
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            case "Stop":
                engine.stop();
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            case "Seek": {
                // An unparseable Target gives -1, which skips the seek but still sends an event
                // and replies with success; "00:01:30" seeks to 90000 ms.
                long ms = parseTime(value(args, "Target"));
                if (ms >= 0) engine.seekTo(ms);
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            }
            case "GetTransportInfo":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("CurrentTransportState", DlnaXml.transportState(s))
                                + xmlElement("CurrentTransportStatus", "OK")
                                + xmlElement("CurrentSpeed", "1"));
            case "GetCurrentTransportActions":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("Actions", DlnaXml.actions(s)));
            case "GetDeviceCapabilities":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("PlayMedia", "NETWORK")
                                + xmlElement("RecMedia", "NOT_IMPLEMENTED")
                                + xmlElement("RecQualityModes", "NOT_IMPLEMENTED"));
            case "GetTransportSettings":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("PlayMode", "NORMAL") + xmlElement("RecQualityMode", "NOT_IMPLEMENTED"));
            // Reports one track, with DIDL metadata, only when the snapshot title is non-empty;
            // otherwise NrTracks is 0 and the metadata is empty.
            case "GetMediaInfo":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("NrTracks", s.title.isEmpty() ? "0" : "1")
                                + xmlElement("MediaDuration", DlnaXml.time(s.durationMs))
                                + xmlElement("CurrentURI", s.sourceUri())
                                + xmlElement("CurrentURIMetaData", s.title.isEmpty() ? "" : DlnaXml.didl(s))
                                + xmlElement("NextURI", "") + xmlElement("NextURIMetaData", "")
                                + xmlElement("PlayMedium", s.isCasting() ? "NETWORK" : "NONE")
                                + xmlElement("RecordMedium", "NOT_IMPLEMENTED")
                                + xmlElement("WriteStatus", "NOT_IMPLEMENTED"));
            case "GetPositionInfo":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action,
                        xmlElement("Track", s.title.isEmpty() ? "0" : "1")
                                + xmlElement("TrackDuration", DlnaXml.time(s.durationMs))
                                + xmlElement("TrackMetaData", s.title.isEmpty() ? "" : DlnaXml.didl(s))
                                + xmlElement("TrackURI", s.sourceUri())
                                + xmlElement("RelTime", DlnaXml.time(s.positionMs))
                                + xmlElement("AbsTime", DlnaXml.time(s.positionMs))
                                + xmlElement("RelCount", "0") + xmlElement("AbsCount", "0"));
            // These actions are accepted as no-ops with an empty success response.
            case "Next":
            case "Previous":
            case "SetPlayMode":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:AVTransport:1", action, "");
            default:
                return DlnaXml.soapFault(401, "Invalid Action");
        }
    }

    private String renderingControlAction(String action, Map<String, String> args) {
        CastSnapshot s = engine.snapshot();
        switch (action) {
            case "GetVolume":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, xmlElement("CurrentVolume", String.valueOf(s.volume)));
            case "SetVolume": {
                // A missing or non-numeric DesiredVolume parses to -1 and is rejected with 402, as
                // is any negative value; no upper bound is checked here.
                int v = parseInt(value(args, "DesiredVolume"), -1);
                if (v < 0) return DlnaXml.soapFault(402, "Invalid Args");
                engine.setVolume(v);
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, "");
            }
            case "GetMute":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, xmlElement("CurrentMute", s.muted ? "1" : "0"));
            case "SetMute": {
                String m = value(args, "DesiredMute");
                // Only "1" or "true" in any case mutes; any other value, including a missing
                // argument, unmutes.
                engine.setMuted("1".equals(m) || "true".equalsIgnoreCase(m));
                events.notifyState(engine.snapshot());
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, "");
            }
            case "ListPresets":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, xmlElement("CurrentPresetNameList", "FactoryDefaults"));
            case "SelectPreset":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:RenderingControl:1", action, "");
            default:
                return DlnaXml.soapFault(401, "Invalid Action");
        }
    }

    private String connectionManagerAction(String action, Map<String, String> args) {
        switch (action) {
            case "GetProtocolInfo":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:ConnectionManager:1", action,
                        xmlElement("Source", "") + xmlElement("Sink", DlnaXml.sinkProtocolInfo()));
            case "GetCurrentConnectionIDs":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:ConnectionManager:1", action, xmlElement("ConnectionIDs", "0"));
            case "GetCurrentConnectionInfo":
                return DlnaXml.soapResponse("urn:schemas-upnp-org:service:ConnectionManager:1", action,
                        xmlElement("RcsID", "0") + xmlElement("AVTransportID", "0")
                                + xmlElement("ProtocolInfo", "") + xmlElement("PeerConnectionManager", "")
                                + xmlElement("PeerConnectionID", "-1") + xmlElement("Direction", "Input")
                                + xmlElement("Status", "OK"));
            default:
                return DlnaXml.soapFault(401, "Invalid Action");
        }
    }

    /**
     * Only the value is escaped, so callers must pass fixed, well-formed element names.
     */
    private static String xmlElement(String name, String value) {
        return "<" + name + ">" + DlnaXml.esc(value) + "</" + name + ">";
    }

    /**
     * Maps a missing argument to "", so callers never see null from the map.
     */
    private static String value(Map<String, String> args, String name) {
        String v = args.get(name);
        return v == null ? "" : v;
    }

    /**
     * Catches both a bad number and a null value, returning def in either case.
     */
    private static int parseInt(String value, int def) {
        try { return Integer.parseInt(value.trim()); } catch (Exception e) { return def; }
    }

    /**
     * For "\"urn:...:AVTransport:1#Play\"" the text after '#' is "Play\"", and stripping quotes
     * gives "Play"; without '#', the whole header is used with its quotes removed.
     */
    static String actionName(String soapAction) {
        if (soapAction == null) return "";
        int idx = soapAction.indexOf('#');
        String action = idx >= 0 ? soapAction.substring(idx + 1) : soapAction;
        return action.replace("\"", "").trim();
    }

    /**
     * Because the parser is not namespace-aware, node names keep their prefixes (for example
     * "u:SetAVTransportURI") and local strips them. Elements are visited in document order, so the
     * action element itself also becomes an entry holding its concatenated text. On a duplicate
     * name, the first occurrence wins.
     */
    static Map<String, String> parseArgs(String soapXml) {
        Map<String, String> args = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            try {
                // Refuses DOCTYPE declarations where the parser supports the feature; otherwise
                // parsing goes on without that restriction.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // Parser does not support this feature; continue without it.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(soapXml)));
            NodeList nodes = document.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                String name = local(element.getNodeName());
                if ("Body".equals(name) || "Envelope".equals(name)) continue;
                if (!args.containsKey(name)) args.put(name, element.getTextContent());
            }
        } catch (Exception e) {
            // Fallback when the body is not parseable XML: pull out CurrentURI with a regex.
            Matcher m = Pattern.compile("<(?:\\w+:)?CurrentURI[^>]*>(.*?)</(?:\\w+:)?CurrentURI>", Pattern.DOTALL).matcher(soapXml);
            if (m.find()) args.put("CurrentURI", m.group(1).trim());
        }
        return args;
    }

    /**
     * "u:Play" becomes "Play"; a name without a colon is returned unchanged.
     */
    private static String local(String name) {
        if (name == null) return "";
        int idx = name.indexOf(':');
        return idx >= 0 ? name.substring(idx + 1) : name;
    }

    /**
     * Takes the DIDL-Lite text that parseArgs already unescaped. Because parsing is
     * namespace-unaware, "dc:title" is matched literally with its prefix, and a bare "title" is
     * tried next. The first match is trimmed, and any parse failure gives "".
     */
    static String extractTitle(String metadata) {
        if (metadata == null || metadata.isEmpty()) return "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // Parser does not support this feature; continue without it.
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(metadata)));
            NodeList titles = document.getElementsByTagName("dc:title");
            if (titles.getLength() > 0) return titles.item(0).getTextContent().trim();
            titles = document.getElementsByTagName("title");
            if (titles.getLength() > 0) return titles.item(0).getTextContent().trim();
        } catch (Exception ignored) {
            // Unparseable metadata yields an empty title.
        }
        return "";
    }

    /**
     * Looks first at the protocolInfo attribute, whose value is delimited by the first two double
     * quotes after "protocolInfo=". "http-get:*:video/mp4:*" splits into four fields, and field 2
     * "video/mp4" is returned because it contains '/'.
     */
    static String extractMime(String metadata, String uri) {
        if (metadata != null) {
            int protocolInfo = metadata.indexOf("protocolInfo=");
            if (protocolInfo >= 0) {
                int start = metadata.indexOf('"', protocolInfo);
                int end = start >= 0 ? metadata.indexOf('"', start + 1) : -1;
                if (start >= 0 && end > start) {
                    String[] parts = metadata.substring(start + 1, end).split(":");
                    if (parts.length >= 3 && parts[2].contains("/")) return parts[2];
                }
            }
        }
        // Guesses from a substring anywhere in the lowercased URI, including host and query. The
        // order matters: ".m3u8" is tested before ".ts", so a playlist URL is not taken for a
        // transport stream.
        String lower = uri == null ? "" : uri.toLowerCase();
        if (lower.contains(".m3u8")) return "application/x-mpegURL";
        if (lower.contains(".mpd")) return "application/dash+xml";
        if (lower.contains(".mkv")) return "video/x-matroska";
        if (lower.contains(".webm")) return "video/webm";
        if (lower.contains(".mov")) return "video/quicktime";
        if (lower.contains(".flv")) return "video/x-flv";
        if (lower.contains(".ts")) return "video/mp2t";
        if (lower.contains(".m4a")) return "audio/mp4";
        if (lower.contains(".mp3")) return "audio/mpeg";
        // Used when neither the metadata nor any listed extension gives a type, including a null
        // uri.
        return "video/mp4";
    }

    /**
     * A plain digit string counts as seconds, so "90" gives 90000. Otherwise TIME is searched
     * anywhere in the text, so "0:01:30.5" gives (0*3600+1*60+30)*1000 = 90000 with the fraction
     * dropped. Minutes and seconds are not range-checked, so "0:99:00" gives 5940000. No match
     * returns -1.
     */
    static long parseTime(String value) {
        if (value == null) return -1;
        String trimmed = value.trim();
        try {
            // A digit string too long for a long throws here; TIME needs colons, so that input
            // then ends as -1.
            if (trimmed.matches("\\d+")) return Long.parseLong(trimmed) * 1000L;
        } catch (Exception ignored) {}
        Matcher m = TIME.matcher(trimmed);
        if (!m.find()) return -1;
        long h = Long.parseLong(m.group(1));
        long min = Long.parseLong(m.group(2));
        long sec = Long.parseLong(m.group(3));
        return (h * 3600 + min * 60 + sec) * 1000L;
    }
}
