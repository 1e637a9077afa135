/*
 * Builds, as plain strings, the XML texts a UPnP MediaRenderer exchanges: the device description,
 * the three service descriptions (SCPDs), SOAP responses and faults, DIDL-Lite metadata and GENA
 * LastChange event bodies. scpd and arguments generate the SCPDs from compact row tables, so
 * adding an action or state variable means adding a row rather than writing XML. The
 * snapshot-based methods read a CastSnapshot and map its phase, source URI, title, duration,
 * volume and mute onto UPnP terms. avtLastChange reuses transportState, actions, didl and time for
 * those values. Text from outside passes through esc, while fixed table values and URNs are
 * inserted unescaped.
 */
package com.quatetix.cast.cast;

import java.util.Locale;

/** XML documents of the UPnP MediaRenderer: descriptions, SOAP envelopes, DIDL-Lite and GENA bodies. */
public final class DlnaXml {
    /**
     * Service type URNs; service() writes each one into its entry in the device description.
     */
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";

    /** Formats the engine's ExoPlayer (with HLS) plays. */
    private static final String[] SINK_MIMES = {
            "video/mp4", "video/x-matroska", "video/webm", "video/quicktime", "video/mp2t", "video/x-flv",
            "video/3gpp", "application/x-mpegURL", "application/vnd.apple.mpegurl",
            "audio/mpeg", "audio/mp4", "audio/aac", "audio/wav", "audio/x-wav", "audio/flac", "audio/ogg"};

    /** Action rows: "Name|in:Var,in:Var|out:Var,out:Var". */
    private static final String[] AVT_ACTIONS = {
            "SetAVTransportURI|InstanceID:A_ARG_TYPE_InstanceID,CurrentURI:AVTransportURI,CurrentURIMetaData:AVTransportURIMetaData|",
            "SetNextAVTransportURI|InstanceID:A_ARG_TYPE_InstanceID,NextURI:NextAVTransportURI,NextURIMetaData:NextAVTransportURIMetaData|",
            "Play|InstanceID:A_ARG_TYPE_InstanceID,Speed:TransportPlaySpeed|",
            "Pause|InstanceID:A_ARG_TYPE_InstanceID|",
            "Stop|InstanceID:A_ARG_TYPE_InstanceID|",
            "Seek|InstanceID:A_ARG_TYPE_InstanceID,Unit:A_ARG_TYPE_SeekMode,Target:A_ARG_TYPE_SeekTarget|",
            "Next|InstanceID:A_ARG_TYPE_InstanceID|",
            "Previous|InstanceID:A_ARG_TYPE_InstanceID|",
            "SetPlayMode|InstanceID:A_ARG_TYPE_InstanceID,NewPlayMode:CurrentPlayMode|",
            "GetTransportInfo|InstanceID:A_ARG_TYPE_InstanceID|CurrentTransportState:TransportState,"
                    + "CurrentTransportStatus:TransportStatus,CurrentSpeed:TransportPlaySpeed",
            "GetCurrentTransportActions|InstanceID:A_ARG_TYPE_InstanceID|Actions:CurrentTransportActions",
            "GetDeviceCapabilities|InstanceID:A_ARG_TYPE_InstanceID|PlayMedia:PossiblePlaybackStorageMedia,"
                    + "RecMedia:PossibleRecordStorageMedia,RecQualityModes:PossibleRecordQualityModes",
            "GetTransportSettings|InstanceID:A_ARG_TYPE_InstanceID|PlayMode:CurrentPlayMode,"
                    + "RecQualityMode:CurrentRecordQualityMode",
            "GetMediaInfo|InstanceID:A_ARG_TYPE_InstanceID|NrTracks:NumberOfTracks,MediaDuration:CurrentMediaDuration,"
                    + "CurrentURI:AVTransportURI,CurrentURIMetaData:AVTransportURIMetaData,NextURI:NextAVTransportURI,"
                    + "NextURIMetaData:NextAVTransportURIMetaData,PlayMedium:PlaybackStorageMedium,"
                    + "RecordMedium:RecordStorageMedium,WriteStatus:RecordMediumWriteStatus",
            "GetPositionInfo|InstanceID:A_ARG_TYPE_InstanceID|Track:CurrentTrack,TrackDuration:CurrentTrackDuration,"
                    + "TrackMetaData:CurrentTrackMetaData,TrackURI:CurrentTrackURI,RelTime:RelativeTimePosition,"
                    + "AbsTime:AbsoluteTimePosition,RelCount:RelativeCounterPosition,AbsCount:AbsoluteCounterPosition"};
    /** State variable rows: "Name:type"; only LastChange-style variables send events. */
    private static final String[] AVT_VARS = {
            "TransportState:string", "TransportStatus:string", "PlaybackStorageMedium:string",
            "RecordStorageMedium:string", "PossiblePlaybackStorageMedia:string", "PossibleRecordStorageMedia:string",
            "CurrentPlayMode:string", "TransportPlaySpeed:string", "RecordMediumWriteStatus:string",
            "CurrentRecordQualityMode:string", "PossibleRecordQualityModes:string", "NumberOfTracks:ui4",
            "CurrentTrack:ui4", "CurrentTrackDuration:string", "CurrentMediaDuration:string",
            "CurrentTrackMetaData:string", "CurrentTrackURI:string", "AVTransportURI:string",
            "AVTransportURIMetaData:string", "NextAVTransportURI:string", "NextAVTransportURIMetaData:string",
            "RelativeTimePosition:string", "AbsoluteTimePosition:string", "RelativeCounterPosition:i4",
            "AbsoluteCounterPosition:i4", "CurrentTransportActions:string", "LastChange:string",
            "A_ARG_TYPE_SeekMode:string", "A_ARG_TYPE_SeekTarget:string", "A_ARG_TYPE_InstanceID:ui4"};
    /**
     * Same row format as AVT_ACTIONS; the trailing bar on the Select and Set rows leaves an empty
     * out-list.
     */
    private static final String[] RCS_ACTIONS = {
            "ListPresets|InstanceID:A_ARG_TYPE_InstanceID|CurrentPresetNameList:PresetNameList",
            "SelectPreset|InstanceID:A_ARG_TYPE_InstanceID,PresetName:A_ARG_TYPE_PresetName|",
            "GetVolume|InstanceID:A_ARG_TYPE_InstanceID,Channel:A_ARG_TYPE_Channel|CurrentVolume:Volume",
            "SetVolume|InstanceID:A_ARG_TYPE_InstanceID,Channel:A_ARG_TYPE_Channel,DesiredVolume:Volume|",
            "GetMute|InstanceID:A_ARG_TYPE_InstanceID,Channel:A_ARG_TYPE_Channel|CurrentMute:Mute",
            "SetMute|InstanceID:A_ARG_TYPE_InstanceID,Channel:A_ARG_TYPE_Channel,DesiredMute:Mute|"};
    /**
     * Volume is the one row here that scpd gives an allowedValueRange of 0 to 100.
     */
    private static final String[] RCS_VARS = {
            "PresetNameList:string", "LastChange:string", "Volume:ui2", "Mute:boolean",
            "A_ARG_TYPE_Channel:string", "A_ARG_TYPE_InstanceID:ui4", "A_ARG_TYPE_PresetName:string"};
    /**
     * A leading empty in-list (the double bar) yields actions that have only out arguments.
     */
    private static final String[] CM_ACTIONS = {
            "GetProtocolInfo||Source:SourceProtocolInfo,Sink:SinkProtocolInfo",
            "GetCurrentConnectionIDs||ConnectionIDs:CurrentConnectionIDs",
            "GetCurrentConnectionInfo|ConnectionID:A_ARG_TYPE_ConnectionID|RcsID:A_ARG_TYPE_RcsID,"
                    + "AVTransportID:A_ARG_TYPE_AVTransportID,ProtocolInfo:A_ARG_TYPE_ProtocolInfo,"
                    + "PeerConnectionManager:A_ARG_TYPE_ConnectionManager,PeerConnectionID:A_ARG_TYPE_ConnectionID,"
                    + "Direction:A_ARG_TYPE_Direction,Status:A_ARG_TYPE_ConnectionStatus"};
    /**
     * scpd marks SourceProtocolInfo, SinkProtocolInfo and CurrentConnectionIDs as evented here;
     * A_ARG_TYPE_ProtocolInfo is excluded by its prefix.
     */
    private static final String[] CM_VARS = {
            "SourceProtocolInfo:string", "SinkProtocolInfo:string", "CurrentConnectionIDs:string",
            "A_ARG_TYPE_ConnectionStatus:string", "A_ARG_TYPE_ConnectionManager:string",
            "A_ARG_TYPE_Direction:string", "A_ARG_TYPE_ProtocolInfo:string", "A_ARG_TYPE_ConnectionID:i4",
            "A_ARG_TYPE_AVTransportID:i4", "A_ARG_TYPE_RcsID:i4"};

    /**
     * No instances; every member is static.
     */
    private DlnaXml() {
    }

    /**
     * Root device description. URLBase is built from ip and port, so each service's relative SCPD,
     * control and event URLs resolve against this server. ip, uuid and friendlyName are escaped,
     * so a name like A & B is written as A &amp; B.
     */
    public static String deviceDescription(String ip, int port, String uuid, String friendlyName) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:dlna=\"urn:schemas-dlna-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<URLBase>http://" + esc(ip) + ":" + port + "/</URLBase>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>" + esc(friendlyName) + "</friendlyName>"
                + "<manufacturer>Quatetix</manufacturer><modelName>CastKing</modelName>"
                + "<modelNumber>0.3.9</modelNumber><UDN>" + esc(uuid) + "</UDN>"
                + "<dlna:X_DLNADOC>DMR-1.50</dlna:X_DLNADOC>"
                + "<iconList><icon><mimetype>image/png</mimetype><width>120</width><height>120</height>"
                + "<depth>32</depth><url>/icon.png</url></icon></iconList><serviceList>"
                + service(AVT, "AVTransport", "avt") + service(RCS, "RenderingControl", "rcs")
                + service(CM, "ConnectionManager", "cm")
                + "</serviceList></device></root>";
    }

    /**
     * One serviceList entry, where path picks the three URLs: for example, "avt" gives
     * /desc/avt.xml, /ctrl/avt and /evt/avt. type and id go in unescaped, and the callers here
     * pass only constants.
     */
    private static String service(String type, String id, String path) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id
                + "</serviceId><SCPDURL>/desc/" + path + ".xml</SCPDURL><controlURL>/ctrl/" + path
                + "</controlURL><eventSubURL>/evt/" + path + "</eventSubURL></service>";
    }

    public static String avtScpd() {
        return scpd(AVT_ACTIONS, AVT_VARS);
    }

    public static String rcsScpd() {
        return scpd(RCS_ACTIONS, RCS_VARS);
    }

    public static String cmScpd() {
        return scpd(CM_ACTIONS, CM_VARS);
    }

    /**
     * Turns action and variable rows into an SCPD document. Each action row is split on the bar
     * into name, in-list and out-list, and each variable row on the colon into name and dataType.
     */
    private static String scpd(String[] actions, String[] vars) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">")
                .append("<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        for (String row : actions) {
            // The limit -1 keeps trailing empty fields, so
            // "Pause|InstanceID:A_ARG_TYPE_InstanceID|" splits into three parts with parts[2]
            // empty. The default split would drop that field, and reading parts[2] would then
            // throw.
            String[] parts = row.split("\\|", -1);
            sb.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            arguments(sb, parts[1], "in");
            arguments(sb, parts[2], "out");
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        for (String row : vars) {
            String[] parts = row.split(":");
            // sendEvents is yes for LastChange, for CurrentConnectionIDs and for any name ending
            // in ProtocolInfo that does not start with A_ARG. Because && binds tighter than ||,
            // the prefix test limits only the ProtocolInfo case.
            boolean events = "LastChange".equals(parts[0]) || "CurrentConnectionIDs".equals(parts[0])
                    || parts[0].endsWith("ProtocolInfo") && !parts[0].startsWith("A_ARG");
            sb.append("<stateVariable sendEvents=\"").append(events ? "yes" : "no").append("\"><name>")
                    .append(parts[0]).append("</name><dataType>").append(parts[1]).append("</dataType>");
            // Volume gets the range 0 to 100 in steps of 1.
            if ("Volume".equals(parts[0])) {
                sb.append("<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange>");
            }
            sb.append("</stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }

    /**
     * Appends one argument element per "name:variable" pair, with the given direction.
     */
    private static void arguments(StringBuilder sb, String list, String direction) {
        // An empty list has to return here: "".split(",") yields one empty string, and splitting
        // that on the colon would leave no nv[1].
        if (list.isEmpty()) return;
        for (String arg : list.split(",")) {
            String[] nv = arg.split(":");
            sb.append("<argument><name>").append(nv[0]).append("</name><direction>").append(direction)
                    .append("</direction><relatedStateVariable>").append(nv[1])
                    .append("</relatedStateVariable></argument>");
        }
    }

    /**
     * Wraps out arguments in an <action>Response element bound to serviceType; for example, action
     * GetVolume gives u:GetVolumeResponse. innerXml is inserted as is, and null yields an empty
     * response element.
     */
    public static String soapResponse(String serviceType, String action, String innerXml) {
        return envelope("<u:" + action + "Response xmlns:u=\"" + serviceType + "\">"
                + (innerXml == null ? "" : innerXml) + "</u:" + action + "Response>");
    }

    /**
     * UPnP error fault with a fixed s:Client faultcode. Only description is escaped; code is
     * written as its decimal number.
     */
    public static String soapFault(int code, String description) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + esc(description) + "</errorDescription></UPnPError></detail></s:Fault>");
    }

    /**
     * SOAP 1.1 envelope shared by responses and faults, with the encodingStyle attribute on
     * Envelope.
     */
    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    /**
     * Escapes the five XML special characters, so the text can go in element content or a
     * double-quoted attribute; for example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. null gives
     * an empty string, and every other character is copied unchanged.
     */
    public static String esc(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** H:MM:SS, as SoapHandler.parseTime reads it; negative times give 0:00:00. */
    public static String time(long ms) {
        // Negative ms is clamped before dividing; for example, 3723456 ms gives s = 3723, printed
        // as 1:02:03. Hours are neither padded nor capped, so 100 hours prints as 100:00:00.
        // Locale.US keeps ASCII digits whatever the default locale is.
        long s = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    /** DIDL-Lite item of the current media. */
    public static String didl(CastSnapshot s) {
        // A missing or empty mime becomes the wildcard, which also puts the item in the video
        // class below.
        String mime = s.mime == null || s.mime.isEmpty() ? "*" : s.mime;
        // The class follows the mime prefix: audio/mpeg gives musicTrack, image/png gives photo,
        // and anything else, including application/x-mpegURL, gives videoItem.
        String upnpClass = mime.startsWith("audio/") ? "object.item.audioItem.musicTrack"
                : mime.startsWith("image/") ? "object.item.imageItem.photo" : "object.item.videoItem";
        // The res element carries protocolInfo http-get:*:<mime>:* and a duration from time(); for
        // example, video/mp4 at 90000 ms gives http-get:*:video/mp4:* and 0:01:30. Title, mime and
        // source URI are escaped.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + esc(s.title) + "</dc:title>"
                + "<upnp:class>" + upnpClass + "</upnp:class><res protocolInfo=\"http-get:*:" + esc(mime)
                + ":*\" duration=\"" + time(s.durationMs) + "\">" + esc(s.sourceUri()) + "</res></item></DIDL-Lite>";
    }

    /**
     * Maps the snapshot phase onto the UPnP TransportState. Any phase other than buffering,
     * playing or paused reports STOPPED, or NO_MEDIA_PRESENT when the source URI is empty.
     */
    public static String transportState(CastSnapshot s) {
        switch (s.phase) {
            case CastSnapshot.PHASE_BUFFER: return "TRANSITIONING";
            case CastSnapshot.PHASE_PLAYING: return "PLAYING";
            case CastSnapshot.PHASE_PAUSED: return "PAUSED_PLAYBACK";
            default: return s.sourceUri().isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
        }
    }

    /**
     * CurrentTransportActions for the same phases as transportState. While buffering only Stop is
     * offered; outside the three listed phases the list is Play if a source is loaded, and empty
     * otherwise.
     */
    public static String actions(CastSnapshot s) {
        switch (s.phase) {
            case CastSnapshot.PHASE_BUFFER: return "Stop";
            case CastSnapshot.PHASE_PLAYING: return "Pause,Stop,Seek";
            case CastSnapshot.PHASE_PAUSED: return "Play,Stop,Seek";
            default: return s.sourceUri().isEmpty() ? "" : "Play";
        }
    }

    /**
     * Comma-separated SinkProtocolInfo with one http-get entry per SINK_MIMES entry, in array
     * order. A comma goes before every entry except the first.
     */
    public static String sinkProtocolInfo() {
        StringBuilder sb = new StringBuilder();
        for (String mime : SINK_MIMES) {
            if (sb.length() > 0) sb.append(',');
            sb.append("http-get:*:").append(mime).append(":*");
        }
        return sb.toString();
    }

    /** GENA body; lastChange is escaped as the LastChange value. */
    public static String propertySet(String lastChange) {
        // esc is applied to the whole Event document, so the markup built by avtLastChange or
        // rcsLastChange arrives as text. DIDL inside AVTransportURIMetaData is therefore escaped
        // twice: once by val and once here.
        return "<e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>"
                + esc(lastChange) + "</LastChange></e:property></e:propertyset>";
    }

    /**
     * AVTransport LastChange Event for instance 0, built from one snapshot. The same URI and
     * metadata fill both the transport fields and the current-track fields. NumberOfTracks is 0
     * when there is no URI and 1 otherwise.
     */
    public static String avtLastChange(CastSnapshot s) {
        String uri = s.sourceUri();
        // Metadata is built only when a title is set; with an empty title, both metadata fields
        // stay empty.
        String meta = s.title.isEmpty() ? "" : didl(s);
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/AVT/\"><InstanceID val=\"0\">"
                + val("TransportState", transportState(s)) + val("TransportStatus", "OK")
                + val("CurrentTransportActions", actions(s)) + val("AVTransportURI", uri)
                + val("AVTransportURIMetaData", meta) + val("CurrentTrackURI", uri)
                + val("CurrentTrackMetaData", meta) + val("NumberOfTracks", uri.isEmpty() ? "0" : "1")
                + val("CurrentMediaDuration", time(s.durationMs)) + val("CurrentTrackDuration", time(s.durationMs))
                + "</InstanceID></Event>";
    }

    /**
     * RenderingControl LastChange Event for the Master channel. Mute is written as 1 or 0, and
     * neither value passes through esc.
     */
    public static String rcsLastChange(CastSnapshot s) {
        return "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\">"
                + "<Volume channel=\"Master\" val=\"" + s.volume + "\"/>"
                + "<Mute channel=\"Master\" val=\"" + (s.muted ? "1" : "0") + "\"/></InstanceID></Event>";
    }

    /**
     * Empty element with the escaped value in its val attribute; for example,
     * val("TransportState", "PLAYING") gives <TransportState val="PLAYING"/>.
     */
    private static String val(String name, String value) {
        return "<" + name + " val=\"" + esc(value) + "\"/>";
    }
}
