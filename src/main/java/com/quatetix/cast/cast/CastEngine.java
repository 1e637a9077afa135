/*
 * Runs a cast receiver. A background thread finds a LAN address and starts the HTTP server, and
 * starts the SSDP server only when a real LAN address was found, while a progress poll runs on the
 * main thread every 500 ms. Media arrives through setTransportUri (UPnP or web) or through the
 * transfer callbacks (phone upload), which fill shared volatile snapshot fields. play() then posts
 * to the main thread, creates the ExoPlayer lazily and loads or resumes the item. Player callbacks
 * and most control methods update those same fields and call notifyListener, which builds a
 * CastSnapshot and delivers it on the main thread.
 */
package com.quatetix.cast.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.quatetix.cast.CrashLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * 投屏核心引擎：接收标准投屏（UPnP）与手机扫码投送，驱动 ExoPlayer 播放，并向界面推送状态快照。
 *
 * 播放器操作都投递到主线程执行；网络检测与局域网服务在独立线程启动。
 */
public final class CastEngine {

    /**
     * Receives each snapshot; notifyListener always calls it on the main looper, directly or
     * through a post.
     */
    public interface Listener {
        void onSnapshot(CastSnapshot s);
    }

    // 媒体阶段
    private static final int PHASE_IDLE = 0;    // 待命
    /**
     * Set when a new URI or transfer arrives and when play() is requested, before the player
     * reports readiness.
     */
    private static final int PHASE_BUFFER = 1;
    private static final int PHASE_PLAYING = 2; // 对外上报“播放中”
    private static final int PHASE_PAUSED = 3;  // 对外上报“暂停”；后台冻结时也用这个阶段
    /**
     * While in this phase, the player callbacks never switch to PLAYING; only play(), resumeNow or
     * setTransportUri replace it.
     */
    private static final int PHASE_ERROR = 4;

    /** 局域网客户端记录（按 IP 区分） */
    private static final class Client {
        final String ip;
        final String name;
        /**
         * Wall-clock ms of the last contact; lastClientName picks the newest and activeClients
         * drops entries older than five minutes.
         */
        final long seenAt;
        Client(String ip, String name, long seenAt) {
            this.ip = ip;
            this.name = name;
            this.seenAt = seenAt;
        }
    }

    /**
     * Always the application context (see constructor), so it does not tie the engine to an
     * Activity's lifetime.
     */
    private final Context context;
    /**
     * Player calls, progressTick and resumeWatchdog all run through this handler; release()
     * removes every queued callback and message.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final EventManager events = new EventManager();
    /**
     * The same EventManager instance is shared with LanServer and shut down in release().
     */
    private final SoapHandler soap = new SoapHandler(this, events);
    private final LanServer lanServer;
    private SsdpServer ssdp;
    private Listener listener;

    /**
     * Stays null until the first successful ensurePlayer; it goes back to null only after a failed
     * creation or in release().
     */
    private ExoPlayer player;
    private SurfaceView surfaceView;

    private final String uuid;
    private final String friendlyName;
    /**
     * Empty until startServices runs, then the LAN address or the loopback fallback; it is written
     * on the start thread and read elsewhere, hence volatile.
     */
    private volatile String ip = "";
    private volatile String lanIface = "";
    private volatile int httpPort;
    private volatile boolean serverRunning;
    private volatile boolean networkReady;
    private volatile boolean released;
    // 因界面转入后台而被自动暂停；回到前台时据此自动续播
    private boolean pausedByBackground;
    /**
     * Set when resumePlayback finds no surface; attachSurfaceView then resumes, and resumeNow
     * clears it so the deferred resume runs at most once.
     */
    private boolean resumeAfterSurface;
    private volatile boolean surfaceReady;
    /**
     * Set when a surface is detached while a player exists; resumeNow then clears the stale
     * surface before binding the current one.
     */
    private volatile boolean surfaceLost;

    // 上报用快照字段
    private volatile int phase = PHASE_IDLE;
    private volatile String title = "";
    private volatile String source = "";
    private volatile String clientName = "";
    private volatile String mime = "";
    private volatile String mediaUri = "";
    private volatile long positionMs;
    private volatile long durationMs;
    /**
     * Range 0–100, restored from preferences in the constructor and applied as volume / 100, e.g.
     * 70 → 0.7f.
     */
    private volatile int volume = 70;
    private volatile boolean muted;
    private volatile String error = "";
    /**
     * -1 means no upload in progress; 0 to 1 while receiving.
     */
    private volatile float transferProgress = -1f;
    private volatile String transferName = "";

    /**
     * Keyed by client IP; every access synchronizes on this map.
     */
    private final Map<String, Client> clients = new HashMap<>();

    /**
     * Fixed at construction and reported as startedAtMs in every snapshot.
     */
    private final long startedAt = System.currentTimeMillis();

    // ---- 生命周期：启动/停止 ----

    public CastEngine(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences sp =
                this.context.getSharedPreferences("aurora_cast", Context.MODE_PRIVATE);
        // The uuid is persisted on first run so the device keeps the same identity across
        // restarts; an existing value is written back unchanged.
        String saved = sp.getString("uuid", null);
        this.uuid = saved != null ? saved : "uuid:" + UUID.randomUUID().toString();
        sp.edit().putString("uuid", uuid).apply();
        this.volume = sp.getInt("volume", 70);
        // Computed once from the device model; it does not change while the engine lives.
        this.friendlyName = buildFriendlyName();
        this.lanServer = new LanServer(this.context, this, soap, events);
    }

    public void setListener(Listener l) {
        this.listener = l;
    }

    /** 启动投屏服务。网络检测与服务启动在子线程，结果回推快照。 */
    public void start() {
        try {
        // Errors inside startServices are handled there; this try only catches failures to create
        // the thread or to post the poll.
        new Thread(this::startServices, "aurora-start").start();
        // 播放器不在这里创建，而是在真正要播放时惰性创建（ensurePlayer）。
        // 开启常驻进度轮询。
        main.post(progressTick);
        } catch (Throwable t) {
            CrashLog.warn(context, "engine.start", t);
            error = "投屏服务初始化失败";
            notifyListener();
        }
    }

    private void startServices() {
        // release() may have run before this thread started; return without starting anything.
        if (released) return;
        try {
            NetUtils.Addr addr = NetUtils.findLanAddress();
            if (addr != null) {
                ip = addr.ip;
                lanIface = addr.iface != null ? addr.iface : "";
                lanServer.setIp(ip);
                networkReady = true;
            } else {
                // Without a LAN the server still binds on loopback; networkReady stays false,
                // which also suppresses SSDP below.
                ip = "127.0.0.1";
                lanServer.setIp(ip);
                networkReady = false;
                error = "未检测到局域网，请先连接 Wi-Fi 或手机热点";
            }
            // 无论有无网络都先起 HTTP；启动失败在这里兜住，只记录错误态。
            try {
                lanServer.start();
                // The port is read only after start; snapshot builds portalUrl from ip and this
                // port only while serverRunning is true.
                httpPort = lanServer.getPort();
                serverRunning = true;
                if (networkReady) {
                    // Discovery is started only with a real LAN address.
                    ssdp = new SsdpServer(context, this);
                    ssdp.start();
                }
            } catch (Throwable serverErr) {
                CrashLog.warn(context, "services.start", serverErr);
                serverRunning = false;
                error = "局域网服务启动失败，请检查网络后重试";
            }
            // release() may have run while the servers were starting and seen ssdp still null;
            // stopping both here keeps nothing running after release.
            if (released) {
                try { lanServer.stop(); } catch (Throwable ignored) {}
                if (ssdp != null) try { ssdp.stop(); } catch (Throwable ignored) {}
                return;
            }
            // A single notification carries the final network and server state, including any
            // error set above.
            notifyListener();
        } catch (Throwable t) {
            CrashLog.warn(context, "services", t);
            error = "投屏服务启动异常，请重启应用重试";
            notifyListener();
        }
    }

    // ---- ExoPlayer ----

    /**
     * 惰性创建播放器 —— 只在真的要放内容时才调。
     * 返回 false 表示创建失败（已记录错误态），调用方直接放弃即可。
     */
    private boolean ensurePlayer() {
        // Idempotent: once the player exists, later calls return true without rebuilding it.
        if (player != null) return true;
        try {
            // Connect timeout is 15 s and read timeout 30 s; redirects between http and https are
            // followed.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent("CastKing/0.3.9")
                    .setConnectTimeoutMs(15_000)
                    .setReadTimeoutMs(30_000)
                    .setAllowCrossProtocolRedirects(true);
            // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
            // initialise.
            DefaultRenderersFactory renderers = new DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true);
            player = new ExoPlayer.Builder(context, renderers)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                    .build();
            // The second argument true makes ExoPlayer manage audio focus itself.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
            player.setHandleAudioBecomingNoisy(true);
            // WAKE_MODE_NETWORK keeps the wake and Wi-Fi locks held during playback.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            // Volume and mute changes made while the player was null only updated the fields; they
            // are applied here.
            player.setVolume(muted ? 0f : volume / 100f);
            try {
                if (surfaceView != null) player.setVideoSurfaceView(surfaceView);
            } catch (Throwable ignored) {
                // 绑定表面只影响显示，失败不能影响声音/控制命令
            }

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (released) return;
                    // Setting position to duration lets togglePlay's end check (within 800 ms)
                    // restart from 0 on the next play.
                    if (state == Player.STATE_ENDED) {
                        // 播完：进度停在结尾，转为暂停
                        positionMs = durationMs;
                        if (phase == PHASE_PLAYING) phase = PHASE_PAUSED;
                        notifyListener();
                    } else if (state == Player.STATE_READY && player != null
                            && player.getPlayWhenReady()
                            && phase != PHASE_ERROR) {
                        phase = PHASE_PLAYING;
                        notifyListener();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    if (released || player == null) return;
                    // Stopping while BUFFERING keeps PLAYING, so buffering stalls are not reported
                    // as a pause; only READY-and-not-playing becomes PAUSED.
                    if (isPlaying) {
                        if (phase != PHASE_ERROR) phase = PHASE_PLAYING;
                    } else if (phase == PHASE_PLAYING
                            && player.getPlaybackState() == Player.STATE_READY) {
                        phase = PHASE_PAUSED;
                    }
                    notifyListener();
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    if (released) return;
                    phase = PHASE_ERROR;
                    CastEngine.this.error = friendlyError(error);
                    notifyListener();
                }
            });
            return true;
        } catch (Throwable t) {
            // 创建播放组件失败 —— 只记录，不让进程崩
            CrashLog.warn(context, "player.init", t);
            // build() may have succeeded before a later step threw; the partial player is released
            // so the next call starts from scratch.
            if (player != null) {
                try { player.release(); } catch (Throwable ignored) {}
                player = null;
            }
            phase = PHASE_ERROR;
            error = "播放组件初始化失败，当前车机可能不支持该视频播放";
            notifyListener();
            return false;
        }
    }

    /** 把播放错误转成用户看得懂的人话 */
    private String friendlyError(PlaybackException e) {
        if (e == null) return "播放失败，请检查视频格式";
        // Network failures, decoder problems and bad HTTP status map to specific messages; any
        // other code, e.g. a parsing error, gets the generic one.
        int code = e.errorCode;
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) {
            return "无法访问视频地址，请确保手机与车机在同一网络";
        }
        if (code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            return "当前车机不支持该视频编码";
        }
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return "视频源拒绝访问，可能已过期";
        }
        return "播放失败，请检查视频链接或格式";
    }

    /** UI 侧交付表面视图 */
    public void attachSurfaceView(SurfaceView sv) {
        // A null view is ignored; surfaceReady becomes true even if binding below fails.
        if (sv == null) return;
        this.surfaceView = sv;
        surfaceReady = true;
        try {
            if (player != null) player.setVideoSurfaceView(sv);
        } catch (Throwable ignored) {
            // 绑定失败只影响画面显示，不影响继续投屏
        }
        // Completes a resume that resumePlayback deferred because no surface existed yet.
        if (resumeAfterSurface) resumeNow();
    }

    /** UI 侧表面视图销毁时解绑，并记下表面已丢失，续播时重新绑定 */
    public void detachSurfaceView(SurfaceView sv) {
        if (sv == null) return;
        // The reference is cleared only for the same view, so a newer view attached before the old
        // one is destroyed is kept.
        if (surfaceView == sv) surfaceView = null;
        surfaceReady = false;
        try {
            if (player != null) {
                // surfaceLost is recorded only when a player exists; without one there is nothing
                // bound to clear.
                surfaceLost = true;
                player.clearVideoSurfaceView(sv);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * 界面 onPause 时调用：正在播放则暂停并记下，Player 本身保留，
     * 服务器等子系统继续工作。
     */
    public void suspendPlayback() {
        if (released || player == null) return;
        try {
            // Only PLAYING is suspended; BUFFER or PAUSED leaves pausedByBackground false, so
            // resumePlayback will not start anything.
            if (phase == PHASE_PLAYING) {
                pausedByBackground = true;
                player.pause();
                phase = PHASE_PAUSED;
                notifyListener();
            }
        } catch (Throwable t) {
            CrashLog.warn(context, "player.suspend", t);
        }
    }

    /**
     * 界面 onResume 时调用（与 suspendPlayback 成对）：
     * 只续播由“后台暂停”造成的停播；用户主动暂停不动。
     */
    public void resumePlayback() {
        if (released || !pausedByBackground) return;
        // The flag is consumed first, so each background pause allows at most one automatic resume
        // even when a check below returns early.
        pausedByBackground = false;
        // If a user stop or new media changed the phase meanwhile, nothing is resumed.
        if (player == null || phase != PHASE_PAUSED) return;
        if (mediaUri.isEmpty()) return;   // 无媒体不续播
        if (!surfaceReady) {
            // 视频表面尚未就绪：等 attachSurfaceView 回调后再续播
            resumeAfterSurface = true;
            return;
        }
        resumeNow();
    }

    /** 必须在绑定当前 Surface 之后调用，保证播放请求带着有效视频显示目标。 */
    private void resumeNow() {
        // Cleared before the checks so a deferred resume never fires twice.
        resumeAfterSurface = false;
        if (released || player == null || phase != PHASE_PAUSED) return;
        try {
            if (surfaceLost) {
                surfaceLost = false;
                try {
                    // 旧表面已被释放：先显式解绑，再绑定当前表面
                    player.setVideoSurface(null);
                } catch (Throwable ignored) {}
            }
            if (surfaceView != null) player.setVideoSurfaceView(surfaceView);
            // After an error or stop the player is idle; prepare keeps the current item and
            // position.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                // 播放器已回到 idle：补一次 prepare，保留原位置接着播放
                player.prepare();
            }
            player.play();
            phase = PHASE_PLAYING;
            // 清掉上一次失败留下的错误说明；若续播再次失败，Exo 会写入新原因。
            error = "";
            notifyListener();
            // 延迟检查一次续播是否真正生效
            main.removeCallbacks(resumeWatchdog);
            main.postDelayed(resumeWatchdog, 3000);
        } catch (Throwable t) {
            // 续播失败：阶段保持可恢复，下次操作时再试
            CrashLog.warn(context, "player.resume", t);
        }
    }

    /**
     * 后台返回后的续播守护：阶段为播放中但播放器并未在播（也未在缓冲）时，
     * 用同一播放器补一次播放，必要时补 prepare。
     */
    private final Runnable resumeWatchdog = this::recoverAfterResume;

    private void recoverAfterResume() {
        // A user pause or stop within the 3 s changes the phase and cancels the recovery.
        if (released || player == null || phase != PHASE_PLAYING) return;
        try {
            int state = player.getPlaybackState();
            if (player.isPlaying() || state == Player.STATE_BUFFERING) return;
            // ENDED restarts from 0; IDLE is prepared; otherwise (e.g. READY but not playing) it
            // seeks to the last polled position and prepares again.
            if (state == Player.STATE_ENDED) {
                player.seekTo(0L);
            } else if (state == Player.STATE_IDLE) {
                player.prepare();
            } else {
                // 其余状态：从当前位置重新装载
                player.seekTo(Math.max(0, positionMs));
                player.prepare();
            }
            player.play();
        } catch (Throwable t) {
            CrashLog.warn(context, "player.resume.recover", t);
        }
    }

    // ---- 标准投屏（UPnP）动作 ----

    public void setTransportUri(String uri, String name, String mime, String srcLabel) {
        // A null or empty URI changes nothing and sends no notification.
        if (uri == null || uri.isEmpty()) return;
        mediaUri = uri;
        // A blank or null name falls back to a title derived from the URI.
        title = (name == null || name.trim().isEmpty()) ? guessTitle(uri) : name.trim();
        this.mime = mime == null ? "" : mime;
        source = srcLabel == null ? "无线投屏" : srcLabel;
        // If no client is known yet, the most recently seen one is used.
        if (clientName.isEmpty()) clientName = lastClientName();
        // Only fields are reset here; the player is not touched until play().
        phase = PHASE_BUFFER;
        positionMs = 0;
        durationMs = 0;
        error = "";
        notifyListener();
    }

    private String guessTitle(String uri) {
        try {
            String u = uri;
            int q = u.indexOf('?');
            if (q > 0) u = u.substring(0, q);
            int slash = u.lastIndexOf('/');
            if (slash >= 0) u = u.substring(slash + 1);
            u = LanServer.urlDecode(u);
            int dot = u.lastIndexOf('.');
            if (dot > 0) u = u.substring(0, dot);
            return u.isEmpty() ? "无线投屏" : u;
        } catch (Exception e) {
            return "无线投屏";
        }
    }

    /** @return 是否有可播媒体 */
    public boolean play() {
        // Fields are captured now so a later setTransportUri or stop cannot change what this
        // queued request loads.
        String uri = mediaUri;
        String mime = this.mime;
        String title = this.title;
        // Returns false only when there is no media; true means the request was queued, not that
        // playback started.
        if (uri.isEmpty()) return false;
        // BUFFER is set at once but not notified; the posted task notifies when it finishes.
        phase = PHASE_BUFFER;
        error = "";
        main.post(() -> {
            if (released) return;
            if (!ensurePlayer()) return;
            try {
                Uri current = null;
                if (player.getCurrentMediaItem() != null
                        && player.getCurrentMediaItem().localConfiguration != null) {
                    current = player.getCurrentMediaItem().localConfiguration.uri;
                }
                // A match with the loaded item's URI means Pause then Play. Playback continues
                // without a reload and keeps its position; after an error the player is idle and
                // is prepared again.
                boolean sameMedia = current != null && uri.equals(current.toString());
                if (sameMedia) {
                    // 同一媒体：Pause → Play 续播（无缝）
                    if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
                    if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                } else {
                    MediaItem.Builder b = new MediaItem.Builder().setUri(uri);
                    // The MIME hint is set only when supplied; otherwise ExoPlayer infers the type
                    // from the URI.
                    if (mime != null && !mime.isEmpty()) b.setMimeType(mime);
                    b.setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build());
                    player.setMediaItem(b.build());
                    player.prepare();
                }
                player.play();
                // PLAYING is reported right after play(); onPlayerError later overrides it if
                // loading fails.
                phase = PHASE_PLAYING;
                error = "";
                notifyListener();
            } catch (Throwable t) {
                // 播放启动失败：记下来，但不让进程死掉
                CrashLog.warn(context, "player.play", t);
                phase = PHASE_ERROR;
                error = "无法开始播放，请重试";
                notifyListener();
            }
        });
        return true;
    }

    /** 网页投送：设置媒体后立即播放 */
    public void playNetwork(final String url, final String name, final String mime) {
        // Both calls run on the caller's thread, so play() already sees the new mediaUri.
        setTransportUri(url, name, mime, "网页投送");
        play();
    }

    public void pause() {
        main.post(() -> {
            try { if (player != null) player.pause(); } catch (Throwable ignored) {}
            // Phase becomes PAUSED even when no player exists yet.
            phase = PHASE_PAUSED;
            notifyListener();
        });
    }

    public void togglePlay() {
        // Reads phase on the calling thread; BUFFER, IDLE and ERROR all fall through to play().
        if (phase == PHASE_PLAYING) {
            pause();
        } else if (phase == PHASE_PAUSED) {
            // 播完之后再点播放 → 从头再放
            if (durationMs > 0 && positionMs >= durationMs - 800) seekTo(0);
            main.post(() -> {
                if (!ensurePlayer()) return;   // 播放器创建失败：直接返回
                try { player.play(); } catch (Throwable ignored) {}
                phase = PHASE_PLAYING;
                notifyListener();
            });
        } else {
            play();
        }
    }

    public void stop() {
        main.post(() -> {
            try {
                if (player != null) {
                    // Clearing items means the next play() finds no current URI and loads the new
                    // item instead of resuming.
                    player.stop();
                    player.clearMediaItems();
                }
            } catch (Throwable ignored) {}
            phase = PHASE_IDLE;
            mediaUri = "";
            title = "";
            source = "";
            // clientName is cleared so the next setTransportUri fills it from lastClientName.
            clientName = "";
            mime = "";
            positionMs = 0;
            durationMs = 0;
            transferProgress = -1f;
            transferName = "";
            error = "";
            notifyListener();
        });
    }

    public void seekTo(long ms) {
        // Negative targets clamp to 0; positionMs is updated at once so snapshots show the target
        // before the next poll, but only when a player exists.
        final long target = Math.max(0, ms);
        main.post(() -> {
            try { if (player != null) { player.seekTo(target); positionMs = target; } } catch (Throwable ignored) {}
        });
    }

    public void setVolume(int v) {
        // Clamped, e.g. 150 → 100 and -5 → 0; setting a volume also unmutes.
        volume = Math.max(0, Math.min(100, v));
        muted = false;
        context.getSharedPreferences("aurora_cast", Context.MODE_PRIVATE)
                .edit().putInt("volume", volume).apply();
        // The lambda reads volume when it runs, so only the newest value reaches the player.
        main.post(() -> { if (player != null) player.setVolume(volume / 100f); });
        notifyListener();
    }

    public void setMuted(boolean mute) {
        muted = mute;
        // Muting sets player volume to 0 while the stored level stays, so unmuting restores it.
        main.post(() -> { if (player != null) player.setVolume(muted ? 0f : volume / 100f); });
        notifyListener();
    }

    public void toggleMuted() {
        setMuted(!muted);
    }

    // ---- 手机扫码投送：文件接收 ----

    /** 接收开始 */
    public void onTransferStart(String name, String clientIp) {
        // A null name gives an empty transfer name but a default title.
        transferName = name == null ? "" : name;
        transferProgress = 0f;
        phase = PHASE_BUFFER;
        title = name == null ? "手机投送" : name;
        source = "手机扫码投送";
        // clientIp must not be null; an empty value skips client tracking, and "Portal" maps to
        // the phone-upload label in guessClient.
        if (!clientIp.isEmpty()) noteClient(clientIp, "Portal");
        error = "";
        main.post(() -> {
            // Current playback pauses while a new file arrives; the phase is already BUFFER.
            if (player != null && player.isPlaying()) player.pause();
        });
        notifyListener();
    }

    /** 接收进度（0~1） */
    public void onTransferProgress(float p, String name) {
        // Clamped, e.g. 1.3 → 1 and -0.2 → 0; a null name keeps the previous one.
        transferProgress = Math.max(0f, Math.min(1f, p));
        if (name != null) transferName = name;
        notifyListener();
    }

    /** 接收完成 —— 立即接上播放 */
    public void onTransferComplete(String uri, String name, String mime) {
        // Transfer state is cleared before setTransportUri notifies, so that snapshot already
        // reports no transfer.
        transferProgress = -1f;
        transferName = "";
        setTransportUri(uri, name, mime, "手机扫码投送");
        play();
    }

    /** 接收失败 */
    public void onTransferFailed(String message) {
        transferProgress = -1f;
        transferName = "";
        // The message is stored as is; the player is not touched.
        error = message;
        phase = PHASE_ERROR;
        notifyListener();
    }

    // ---- 内部错误上报 ----

    /** 记录内部错误；已有错误说明时不覆盖。 */
    public void reportInternalError(String message) {
        // The first error wins; a later internal error only triggers a notification.
        if (error == null || error.isEmpty()) error = message;
        notifyListener();
    }

    // ---- 客户端指纹 ----

    /** 记录一次与本机通信的客户端 */
    public void noteClient(String clientIp, String userAgent) {
        // Empty, loopback and this device's own IP are not counted as clients.
        if (clientIp == null || clientIp.isEmpty() || "127.0.0.1".equals(clientIp)) return;
        if (clientIp.equals(ip)) return; // 自己
        // 本机自身发出的请求（UA 以 CastKing 开头）不算客户端
        if (userAgent != null && userAgent.startsWith("CastKing")) return;
        String name = guessClient(userAgent);
        boolean changed;
        synchronized (clients) {
            Client prev = clients.get(clientIp);
            // A new IP or a changed name counts as a change; seeing the same client again only
            // refreshes seenAt.
            changed = prev == null || !prev.name.equals(name);
            clients.put(clientIp, new Client(clientIp, name, System.currentTimeMillis()));
            // Only the first sighting of a client fills clientName, and only while media is
            // active.
            if (prev == null && clientName.isEmpty() && phase != PHASE_IDLE) {
                clientName = name;
            }
        }
        // 节流：300ms 内最多通知一次
        if (changed) {
            long now = System.currentTimeMillis();
            // Changes within 300 ms of the last notification are dropped, not deferred; the next
            // notification's snapshot still includes them.
            if (now - lastClientNotify > 300) {
                lastClientNotify = now;
                notifyListener();
            }
        }
    }

    /**
     * Written only by noteClient; it throttles client-change notifications.
     */
    private long lastClientNotify;

    private String lastClientName() {
        // The client with the largest seenAt wins; with no clients the result is empty.
        synchronized (clients) {
            Client latest = null;
            for (Client c : clients.values()) {
                if (latest == null || c.seenAt > latest.seenAt) latest = c;
            }
            return latest == null ? "" : latest.name;
        }
    }

    /** 5 分钟内活跃客户端数（同时清掉过期记录） */
    private int activeClients() {
        long now = System.currentTimeMillis();
        // The threshold is 5 × 60 × 1000 = 300000 ms; expired entries are removed through the
        // iterator while counting.
        long threshold = now - 5 * 60 * 1000;
        synchronized (clients) {
            int n = 0;
            for (Iterator<Map.Entry<String, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue().seenAt < threshold) it.remove();
                else n++;
            }
            return n;
        }
    }

    private static String guessClient(String ua) {
        if (ua == null) return "局域网设备";
        // Order matters: iPhone and iPad user agents contain "Mac OS X", so they are checked
        // before the Mac test.
        String u = ua.toLowerCase();
        if (u.contains("iphone")) return "iPhone";
        if (u.contains("ipad")) return "iPad";
        if (u.contains("macintosh") || u.contains("mac os")) return "Mac";
        if (u.contains("windows")) return "Windows";
        if (u.contains("android")) return "Android 手机";
        if (u.contains("portal")) return "手机扫码投送";
        return "局域网设备";
    }

    // ---- 快照与通知 ----

    private String buildFriendlyName() {
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        String lower = model.toLowerCase();
        // 真机型号直接用于设备名；模拟器 / 无信息时回落到通用名
        boolean generic = model.isEmpty() || lower.equals("android") || lower.equals("aosp")
                || lower.equals("unknown") || lower.contains("sdk");
        if (generic) model = "车载大屏";
        if (model.length() > 22) model = model.substring(0, 22);
        return "投屏王 · " + model;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getLanIp() {
        return ip;
    }

    public String getLanInterface() {
        return lanIface;
    }

    public int getHttpPort() {
        return httpPort;
    }

    /**
     * Fields are read one by one, not atomically; activeClients also prunes expired clients as a
     * side effect.
     */
    public CastSnapshot snapshot() {
        CastSnapshot.Builder b = new CastSnapshot.Builder();
        b.serverRunning = serverRunning;
        b.networkReady = networkReady;
        b.ip = ip;
        b.port = httpPort;
        b.portalUrl = serverRunning ? "http://" + ip + ":" + httpPort + "/" : "";
        b.deviceName = friendlyName;
        b.error = error == null ? "" : error;
        b.phase = phase;
        b.title = title;
        b.source = source;
        b.clientName = clientName;
        b.mime = mime;
        b.mediaUri = mediaUri;
        b.positionMs = positionMs;
        b.durationMs = durationMs;
        b.volume = volume;
        b.muted = muted;
        b.clients = activeClients();
        b.transferProgress = transferProgress;
        b.transferName = transferName;
        b.startedAtMs = startedAt;
        return b.build();
    }

    /** 每 500ms 在主线程读一次播放进度，不触发状态刷新。 */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (released) return;
            try {
                if (player != null) {
                    // A negative position is ignored, and so is a duration ≤ 0, which covers
                    // C.TIME_UNSET while the length is unknown.
                    long p = player.getCurrentPosition();
                    long d = player.getDuration();
                    if (p >= 0) positionMs = p;
                    if (d > 0) durationMs = d;
                }
            } catch (Throwable ignored) {
                // 读不到位置：本轮跳过，下跳再读
            }
            // Reposts even without a player, so polling continues until release() removes it.
            main.postDelayed(this, 500);
        }
    };

    private void notifyListener() {
        if (released) return;
        Listener l = listener;
        if (l == null) return;
        CastSnapshot s = snapshot();
        // The snapshot is built on the caller's thread; off the main thread only delivery is
        // posted, and it is skipped if released by then.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            l.onSnapshot(s);
        } else {
            main.post(() -> { if (!released) l.onSnapshot(s); });
        }
    }

    public void release() {
        // released is set first so callbacks, the start thread and pending posts all stop;
        // removing every message cancels progressTick and resumeWatchdog.
        released = true;
        main.removeCallbacksAndMessages(null);
        if (ssdp != null) ssdp.stop();
        lanServer.stop();
        events.shutdown();
        if (player != null) {
            try {
                player.clearVideoSurface();
                player.release();
            } catch (Throwable ignored) {}
            player = null;
        }
        // With the listener gone, no snapshot can be delivered after release.
        listener = null;
    }
}
