/*
 * Plays a channel's HLS sources with one lazily built ExoPlayer and moves through the channel's
 * URL list when a source errors, ends or stays connecting too long, reporting each change as an
 * immutable LiveSnapshot. play, retry, nextSourceManual, setMuted and stop post their work to the
 * main handler, so those changes, the player callbacks and both timeout runnables run on the main
 * looper. The status field drives everything: player callbacks move it between CONNECTING and
 * PLAYING, nextSourceOrFail advances sourceIndex or ends in ERROR, and stop sets IDLE so later
 * callbacks are ignored. Background suspend and resume and surface attach and detach coordinate
 * through pausedByBackground, resumeAfterSurface and surfaceLost.
 */
package com.quatetix.cast.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.quatetix.cast.CrashLog;

/**
 * HLS live controller. Each channel may list several source URLs; on timeout,
 * end of stream or error it switches to the next one.
 */
public final class LiveController {
    /**
     * Receives every state change; notifyState delivers it on the main thread.
     */
    public interface Listener { void onLiveSnapshot(LiveSnapshot snapshot); }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Listener listener;
    private ExoPlayer player;
    private SurfaceView surfaceView;
    private LiveChannel channel;
    /**
     * Index into channel.urls of the source being tried; play and retry reset it to 0.
     */
    private int sourceIndex;
    /**
     * One of the LiveSnapshot constants; while it is IDLE the player listener ignores callbacks.
     */
    private int status = LiveSnapshot.IDLE;
    private String error = "";
    private boolean muted;
    private boolean released;
    private boolean pausedByBackground;
    private boolean resumeAfterSurface;
    /**
     * Wall-clock time of the last background pause, compared in resumeNow to decide whether to
     * jump back to the live edge.
     */
    private long pausedAt;
    private volatile boolean surfaceReady;
    /**
     * Set when the surface is cleared while a player exists, so resumeNow first detaches the stale
     * surface before attaching the view again.
     */
    private volatile boolean surfaceLost;
    private static final long SOURCE_TIMEOUT_MS = 6_000L;
    /**
     * Posted SOURCE_TIMEOUT_MS after a source is started or starts buffering; reaching PLAYING
     * cancels it, so it normally only switches away from sources that never got going.
     */
    private final Runnable sourceTimeout = () -> {
        if (released || channel == null) return;
        if (status == LiveSnapshot.CONNECTING || status == LiveSnapshot.PLAYING) {
            nextSourceOrFail("直播源响应较慢，正在自动切换");
        }
    };
    /**
     * Runs 3 s after a resume; if status still claims playback but the player is neither playing
     * nor buffering, it restarts the current source from scratch.
     */
    private final Runnable resumeWatchdog = () -> {
        if (released || player == null) return;
        if (status != LiveSnapshot.PLAYING && status != LiveSnapshot.CONNECTING) return;
        try {
            if (player.isPlaying() || player.getPlaybackState() == Player.STATE_BUFFERING) return;
        } catch (Throwable ignored) { return; }
        startCurrentSource();
    };

    public LiveController(Context context, Listener listener) {
        // Keeps only the application context, so the controller does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setListener(Listener listener) { this.listener = listener; }

    public void attachSurfaceView(SurfaceView view) {
        if (view == null) return;
        surfaceView = view;
        surfaceReady = true;
        try {
            if (player != null) player.setVideoSurfaceView(view);
        } catch (Throwable ignored) { }
        // A resume that was deferred for lack of a surface is completed now.
        if (resumeAfterSurface) resumeNow();
    }

    /**
     * surfaceView is cleared only when it is the view being detached, but surfaceReady drops
     * either way, so a later resume waits for the next attach.
     */
    public void detachSurfaceView(SurfaceView view) {
        if (view == null) return;
        if (surfaceView == view) {
            surfaceView = null;
        }
        surfaceReady = false;
        try {
            if (player != null) {
                surfaceLost = true;
                player.clearVideoSurfaceView(view);
            }
        } catch (Throwable ignored) { }
    }

    /**
     * 隐藏页面后立即暂停；回到前台时若暂停较久则 seek 到 default position，
     * 避免先播放滞后的缓存再追赶直播边缘。
     */
    public void suspendPlayback() {
        // Only pauses while a channel is connecting or playing; pausedAt starts the clock for the
        // live-edge check, and the source timeout is cancelled so the paused source is not treated
        // as a slow one.
        if (released || player == null) return;
        if (status != LiveSnapshot.PLAYING && status != LiveSnapshot.CONNECTING) return;
        pausedByBackground = true;
        pausedAt = System.currentTimeMillis();
        cancelSourceTimeout();
        try {
            player.pause();
        } catch (Throwable ignored) { }
    }

    public void resumePlayback() {
        // Only undoes a pause made by suspendPlayback; the flag is cleared before the player check
        // so it cannot stay set.
        if (released || !pausedByBackground) return;
        pausedByBackground = false;
        if (player == null) return;
        // Without a surface the resume is deferred until attachSurfaceView.
        if (!surfaceReady) { resumeAfterSurface = true; return; }
        resumeNow();
    }

    private void resumeNow() {
        resumeAfterSurface = false;
        if (released || player == null) return;
        // A channel that had failed gets a fresh start from its first source, while IDLE means
        // stop() ran and nothing is resumed.
        if (status == LiveSnapshot.ERROR) { retry(); return; }
        if (status == LiveSnapshot.IDLE) return;
        try {
            // After the surface was cleared the player is given a null surface first, then the
            // current view is attached again.
            if (surfaceLost) {
                surfaceLost = false;
                try { player.setVideoSurface(null); } catch (Throwable ignored) { }
            }
            if (surfaceView != null) player.setVideoSurfaceView(surfaceView);
            // 长时间后台后直接续播会追赶缓存；直播流强制回到当前边缘。
            if (System.currentTimeMillis() - pausedAt > 1_500L) {
                try { if (player.isCurrentMediaItemLive()) player.seekToDefaultPosition(); }
                catch (Throwable ignored) { }
            }
            player.play();
            // suspendPlayback cancelled the source timeout; a source still connecting gets it back
            // (scheduleSourceTimeout posts none while PLAYING).
            scheduleSourceTimeout();
            // Any earlier watchdog is removed, so only one check runs, 3 s after the latest
            // resume.
            main.removeCallbacks(resumeWatchdog);
            main.postDelayed(resumeWatchdog, 3_000L);
        } catch (Throwable exception) {
            CrashLog.warn(context, "live.resume", exception);
        }
    }

    /**
     * Switching channels always starts from the first URL and clears the old error; the listener
     * sees CONNECTING before the player is even built.
     */
    public void play(LiveChannel nextChannel) {
        if (nextChannel == null) return;
        main.post(() -> {
            if (released) return;
            channel = nextChannel;
            sourceIndex = 0;
            error = "";
            status = LiveSnapshot.CONNECTING;
            cancelSourceTimeout();
            notifyState();
            // On failure ensurePlayer has already reported ERROR.
            if (!ensurePlayer()) return;
            startCurrentSource();
        });
    }

    /**
     * Same restart as play but on the current channel; the channel check runs on the caller's
     * thread before posting.
     */
    public void retry() {
        if (channel == null) return;
        main.post(() -> {
            if (released) return;
            sourceIndex = 0;
            error = "";
            status = LiveSnapshot.CONNECTING;
            cancelSourceTimeout();
            notifyState();
            if (ensurePlayer()) startCurrentSource();
        });
    }

    public void nextSourceManual() {
        main.post(() -> {
            if (released || channel == null || channel.urls.isEmpty()) return;
            main.removeCallbacks(sourceTimeout);
            // Wraps around: with 3 URLs, a press at index 2 goes back to index 0, unlike automatic
            // switching, which stops at the last URL.
            sourceIndex = (sourceIndex + 1) % channel.urls.size();
            error = "";
            status = LiveSnapshot.CONNECTING;
            notifyState();
            if (ensurePlayer()) startCurrentSource();
        });
    }

    public void toggleMuted() { setMuted(!muted); }

    public void setMuted(boolean value) {
        // The flag is set at once, so ensurePlayer applies it even when the posted volume change
        // finds no player.
        muted = value;
        main.post(() -> {
            if (player != null) player.setVolume(muted ? 0f : 1f);
            notifyState();
        });
    }

    public void stop() {
        main.post(() -> {
            main.removeCallbacks(sourceTimeout);
            // IDLE stops the player listener from treating the stop as an end or error; the player
            // itself is kept for the next play.
            status = LiveSnapshot.IDLE;
            if (player != null) {
                try { player.stop(); player.clearMediaItems(); } catch (Throwable ignored) { }
            }
            notifyState();
        });
    }

    /**
     * Runs on the calling thread; released makes every later command and posted task return early,
     * and clearing all handler messages drops pending timeouts, the watchdog and delayed source
     * switches.
     */
    public void release() {
        released = true;
        main.removeCallbacksAndMessages(null);
        main.removeCallbacks(sourceTimeout);
        if (player != null) {
            try { player.clearVideoSurface(); player.release(); } catch (Throwable ignored) { }
            player = null;
        }
        listener = null;
        surfaceView = null;
    }

    /**
     * sourceCount is 0 until a channel has been chosen.
     */
    public LiveSnapshot snapshot() {
        return new LiveSnapshot(channel, status, sourceIndex,
            channel == null ? 0 : channel.urls.size(), error, muted);
    }

    /**
     * Builds the player once and reuses it across channels; mute and any attached surface are
     * applied here because they may have been set before the player existed.
     */
    private boolean ensurePlayer() {
        if (player != null) return true;
        try {
            // Cross-protocol redirects let a source move between http and https; these timeouts
            // bound each request on their own, apart from SOURCE_TIMEOUT_MS.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36")
                .setConnectTimeoutMs(7000)
                .setReadTimeoutMs(12000)
                .setAllowCrossProtocolRedirects(true);
            // Decoder fallback lets the player try another decoder when the preferred one fails to
            // initialise.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(true);
            player = new ExoPlayer.Builder(context, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
                .build();
            // Passing true lets the player handle audio focus itself.
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.setHandleAudioBecomingNoisy(true);
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            player.setVolume(muted ? 0f : 1f);
            if (surfaceView != null) player.setVideoSurfaceView(surfaceView);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int playbackState) {
                    // READY only counts as playing while playWhenReady is set, so a paused player
                    // reaching READY keeps its previous status.
                    if (released || status == LiveSnapshot.IDLE) return;
                    if (playbackState == Player.STATE_READY) {
                        if (player != null && player.getPlayWhenReady()) {
                            status = LiveSnapshot.PLAYING;
                            error = "";
                            cancelSourceTimeout();
                            notifyState();
                        }
                    } else if (playbackState == Player.STATE_BUFFERING) {
                        // Buffering moves a playing stream back to CONNECTING and restarts the
                        // timeout, so a stalled source is switched after 6 s.
                        if (status == LiveSnapshot.CONNECTING || status == LiveSnapshot.PLAYING) {
                            status = LiveSnapshot.CONNECTING;
                            // Buffering 阶段也要能超时换路。
                            scheduleSourceTimeout();
                            notifyState();
                        }
                    } else if (playbackState == Player.STATE_ENDED) {
                        if (status == LiveSnapshot.IDLE) return;
                        // A live stream reaching its end is handled like a failure of that source.
                        cancelSourceTimeout();
                        nextSourceOrFail("直播信号已结束");
                    }
                }
                @Override public void onIsPlayingChanged(boolean isPlaying) {
                    if (released || status == LiveSnapshot.IDLE) return;
                    if (isPlaying) {
                        status = LiveSnapshot.PLAYING;
                        error = "";
                        cancelSourceTimeout();
                        notifyState();
                    }
                }
                // Every player error moves to the next source; the text shown comes from
                // friendlyError and the error code.
                @Override public void onPlayerError(PlaybackException playbackException) {
                    if (released || status == LiveSnapshot.IDLE) return;
                    CrashLog.warn(context, "live.play", playbackException);
                    cancelSourceTimeout();
                    nextSourceOrFail(friendlyError(playbackException));
                }
            });
            return true;
        } catch (Throwable exception) {
            CrashLog.warn(context, "live.init", exception);
            status = LiveSnapshot.ERROR;
            error = "播放组件初始化失败";
            notifyState();
            return false;
        }
    }

    /**
     * Stops and clears the previous item first, then clamps the index: with 3 URLs an index of 5
     * plays index 2, and an empty list clamps to 0, whose get throws and ends in ERROR through the
     * catch.
     */
    private void startCurrentSource() {
        if (player == null || channel == null) return;
        try {
            player.stop();
            player.clearMediaItems();
            int index = Math.max(0, Math.min(sourceIndex, channel.urls.size() - 1));
            String url = channel.urls.get(index);
            // The MIME type is forced to HLS, so the URL need not end in .m3u8 for the player to
            // pick an HLS source.
            MediaItem item = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .build();
            player.setMediaItem(item);
            player.prepare();
            player.setPlayWhenReady(true);
            status = LiveSnapshot.CONNECTING;
            error = "";
            scheduleSourceTimeout();
            notifyState();
        } catch (Throwable exception) {
            CrashLog.warn(context, "live.start", exception);
            nextSourceOrFail("无法打开直播源");
        }
    }

    /**
     * Advances only while unused URLs remain: with 3 URLs, failures at index 0 and 1 move on and a
     * failure at index 2 sets ERROR; the reason is kept as error while still connecting, so the UI
     * can show why it switched.
     */
    private void nextSourceOrFail(String reason) {
        if (released) return;
        cancelSourceTimeout();
        if (channel != null && sourceIndex + 1 < channel.urls.size()) {
            sourceIndex++;
            error = reason;
            status = LiveSnapshot.CONNECTING;
            notifyState();
            // The next source starts 350 ms later on the main handler; release drops this pending
            // start, and a stop meanwhile (IDLE) skips it.
            main.postDelayed(() -> {
                if (!released && channel != null && status != LiveSnapshot.IDLE) startCurrentSource();
            }, 350L);
        } else {
            status = LiveSnapshot.ERROR;
            // A null or empty reason falls back to a generic message.
            error = reason == null || reason.isEmpty() ? "暂时无法连接该频道" : reason;
            notifyState();
        }
    }

    /**
     * Network failures, bad HTTP status and decoder failures get separate messages; a null
     * exception or any other code gets the generic one.
     */
    private String friendlyError(PlaybackException exception) {
        if (exception == null) return "直播源暂时不可用";
        int code = exception.errorCode;
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return "网络连接失败，请检查车机网络";
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return "直播源已失效或拒绝访问";
        if (code == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) return "当前车机解码器不支持该频道";
        return "直播源暂时不可用";
    }

    private void scheduleSourceTimeout() {
        main.removeCallbacks(sourceTimeout);
        // Removing first keeps at most one timeout pending, and none is posted while PLAYING.
        if (status != LiveSnapshot.PLAYING) main.postDelayed(sourceTimeout, SOURCE_TIMEOUT_MS);
    }

    private void cancelSourceTimeout() {
        main.removeCallbacks(sourceTimeout);
    }

    /**
     * The snapshot is taken before any thread hop, so a posted delivery reports the state at call
     * time and goes to the listener captured here, even if setListener changes it meanwhile.
     */
    private void notifyState() {
        if (released) return;
        Listener current = listener;
        if (current == null) return;
        LiveSnapshot snapshot = snapshot();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            current.onLiveSnapshot(snapshot);
        } else {
            main.post(() -> { if (!released) current.onLiveSnapshot(snapshot); });
        }
    }
}
