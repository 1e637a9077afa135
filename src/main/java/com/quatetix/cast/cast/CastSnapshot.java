/*
 * Holds one view of the cast service's server, network, playback, volume and transfer state, built
 * only through the nested Builder. A caller derives a new snapshot by copying an old one into a
 * Builder, changing the public fields it needs and calling build. Because every field is final,
 * snapshots built earlier stay unchanged.
 */
package com.quatetix.cast.cast;

/** Snapshot of all shared service state. Immutable. */
public final class CastSnapshot {
    /**
     * These are the phase codes stored in phase; nothing here checks that a built snapshot holds
     * one of these five values.
     */
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_BUFFER = 1;
    public static final int PHASE_PLAYING = 2;
    public static final int PHASE_PAUSED = 3;
    public static final int PHASE_ERROR = 4;

    public final boolean serverRunning;
    public final boolean networkReady;
    public final String ip;
    public final int port;
    public final String portalUrl;
    public final String deviceName;
    public final String error;

    public final int phase;
    public final String title;
    public final String source;
    public final String clientName;
    public final String mime;
    public final String mediaUri;
    public final long positionMs;
    public final long durationMs;
    public final int volume;
    public final boolean muted;
    public final int clients;

    public final float transferProgress;
    public final String transferName;

    public final long startedAtMs;

    /**
     * Copies every Builder field once, so edits made to the Builder after build do not reach this
     * snapshot.
     */
    private CastSnapshot(Builder b) {
        serverRunning = b.serverRunning;
        networkReady = b.networkReady;
        ip = b.ip;
        port = b.port;
        portalUrl = b.portalUrl;
        deviceName = b.deviceName;
        error = b.error;
        phase = b.phase;
        title = b.title;
        source = b.source;
        clientName = b.clientName;
        mime = b.mime;
        mediaUri = b.mediaUri;
        positionMs = b.positionMs;
        durationMs = b.durationMs;
        volume = b.volume;
        muted = b.muted;
        clients = b.clients;
        transferProgress = b.transferProgress;
        transferName = b.transferName;
        startedAtMs = b.startedAtMs;
    }

    /**
     * Returns the Builder defaults: idle phase, empty strings, volume 70, zero counters,
     * transferProgress -1 and the fixed default deviceName.
     */
    public static CastSnapshot initial() {
        return new Builder().build();
    }

    /**
     * Turns a null mediaUri into "". The Builder's fields are public and can be set to null; an
     * empty URI is returned as is.
     */
    public String sourceUri() {
        return mediaUri == null ? "" : mediaUri;
    }

    /**
     * Only PHASE_PLAYING and PHASE_PAUSED count as casting, so a snapshot in PHASE_BUFFER gives
     * false here and from isPlaying.
     */
    public boolean isCasting() {
        return phase == PHASE_PLAYING || phase == PHASE_PAUSED;
    }

    public boolean isPlaying() {
        return phase == PHASE_PLAYING;
    }

    public static final class Builder {
        public boolean serverRunning;
        public boolean networkReady;
        public String ip = "";
        public int port;
        public String portalUrl = "";
        public String deviceName = "投屏王";
        public String error = "";
        public int phase = PHASE_IDLE;
        public String title = "";
        public String source = "";
        public String clientName = "";
        public String mime = "";
        public String mediaUri = "";
        public long positionMs;
        public long durationMs;
        public int volume = 70;
        public boolean muted;
        public int clients;
        /**
         * -1 stays the value until a caller sets a progress.
         */
        public float transferProgress = -1f;
        public String transferName = "";
        public long startedAtMs;

        public Builder() {
        }

        /**
         * A null source leaves every field at its default, so new Builder(null).build() matches
         * initial().
         */
        public Builder(CastSnapshot s) {
            if (s == null) return;
            serverRunning = s.serverRunning;
            networkReady = s.networkReady;
            ip = s.ip;
            port = s.port;
            portalUrl = s.portalUrl;
            deviceName = s.deviceName;
            error = s.error;
            phase = s.phase;
            title = s.title;
            source = s.source;
            clientName = s.clientName;
            mime = s.mime;
            mediaUri = s.mediaUri;
            positionMs = s.positionMs;
            durationMs = s.durationMs;
            volume = s.volume;
            muted = s.muted;
            clients = s.clients;
            transferProgress = s.transferProgress;
            transferName = s.transferName;
            startedAtMs = s.startedAtMs;
        }

        public CastSnapshot build() {
            return new CastSnapshot(this);
        }
    }
}
