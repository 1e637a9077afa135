/*
 * Immutable state passed to listeners: the current channel, one of the four status codes, which
 * source out of how many is in use, the last error text and the mute flag.
 */
package com.quatetix.cast.live;

public final class LiveSnapshot {
    public static final int IDLE = 0;
    public static final int CONNECTING = 1;
    public static final int PLAYING = 2;
    public static final int ERROR = 3;

    public final LiveChannel channel;
    public final int status;
    public final int sourceIndex;
    public final int sourceCount;
    public final String error;
    public final boolean muted;

    public LiveSnapshot(LiveChannel channel, int status, int sourceIndex, int sourceCount,
                        String error, boolean muted) {
        this.channel = channel;
        this.status = status;
        this.sourceIndex = sourceIndex;
        this.sourceCount = sourceCount;
        // A null error becomes empty, so readers never need a null check.
        this.error = error == null ? "" : error;
        this.muted = muted;
    }

    public boolean playing() { return status == PLAYING; }
    public boolean connecting() { return status == CONNECTING; }
    public boolean error() { return status == ERROR; }
}
