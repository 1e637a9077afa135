/*
 * Runs a TV-style casting UI from a single activity. It builds a layered view tree: a player
 * surface, a black cover over it, a stage holding the home and cast screens plus an ad web layer,
 * and a live screen on top. It then starts a CastEngine and an authorization manager. Engine state
 * arrives as CastSnapshot objects, both through the listener callback and a 500 ms polling tick.
 * applySnapshot uses each snapshot's phase and media URI to open, close or swap the player. The
 * transition methods share the castVisible, playerVisible, liveActive, playerReturnToCast and
 * autoPlayerSuppressed flags, which must stay in step with the views actually shown.
 */
package com.quatetix.cast;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;
import com.quatetix.cast.ui.CastScreen;
import com.quatetix.cast.ui.HomeScreen;
import com.quatetix.cast.ui.ImmersiveApi30;
import com.quatetix.cast.ui.LiveScreen;
import com.quatetix.cast.ui.PlayerScreen;
import com.quatetix.cast.ui.StageLayout;

/**
 * Receives engine snapshots through CastEngine.Listener, and polls for them from a handler bound
 * to the main looper.
 */
public final class MainActivity extends Activity implements CastEngine.Listener {

    private CastEngine engine;
    private MacAuthManager macAuth;
    private StageLayout stage;
    private HomeScreen home;
    private CastScreen cast;
    private PlayerScreen player;
    private LiveScreen live;
    private View playerCover;
    private FrameLayout adLayer;
    private WebView adWebView;
    /**
     * Set by the ad WebView client and reset by loadAd; setAdVisible reveals the WebView only
     * while this is true.
     */
    private boolean adLoaded;
    /**
     * Once a main-frame error sets this, onPageFinished no longer reveals the ad until loadAd
     * clears it.
     */
    private boolean adError;
    /**
     * Set by enterCast or showCastAfterPlayer and cleared by exitCast or enterLive; exitPlayer
     * reads it to choose between the cast screen and home.
     */
    private boolean castVisible;
    private boolean playerVisible;
    /**
     * While true, applySnapshot drops every snapshot except a playing one with a non-empty URI,
     * which ends live mode.
     */
    private boolean liveActive;
    /**
     * Captured from castVisible when the player opens, so exitPlayer can go back to the screen the
     * player covered.
     */
    private boolean playerReturnToCast;
    /**
     * Stops applySnapshot from auto-opening the player after the user backed out or stopped. It is
     * cleared on a new media URI, on an idle phase, or when a new cast ends live mode.
     */
    private boolean autoPlayerSuppressed;
    /**
     * Limits reportUiError to one warning per activity instance.
     */
    private boolean uiErrorReported;
    /**
     * Last applied snapshot; screens that become visible outside the normal update path are filled
     * from it.
     */
    private CastSnapshot latest = CastSnapshot.initial();
    /**
     * Starts empty, not null, so the equals comparison in applySnapshot works; a differing URI
     * marks a new cast request.
     */
    private String lastMediaUri = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final String SITE_URL = "https://www.site.example/tv";
    private static final String AD_URL = SITE_URL + "/ad.html";

    /**
     * Cast screen controls go straight to the engine; back leaves through exitCast, which also
     * stops the engine.
     */
    private final CastScreen.Listener castListener = new CastScreen.Listener() {
        @Override public void onBack() { exitCast(); }
        @Override public void onTogglePlay() { if (engine != null) engine.togglePlay(); }
        @Override public void onStop() { if (engine != null) engine.stop(); }
        @Override public void onSeek(long positionMs) { if (engine != null) engine.seekTo(positionMs); }
        @Override public void onVolume(int level) { if (engine != null) engine.setVolume(level); }
        @Override public void onToggleMute() { if (engine != null) engine.toggleMuted(); }
    };

    private final HomeScreen.Listener homeListener = new HomeScreen.Listener() {
        @Override public void onEnterCast() { enterCast(); }
        @Override public void onEnterLive() { enterLive(); }
        @Override public void onOpenWebsite() { openWebsite(); }
    };

    /**
     * Unlike the cast screen, both back and stop close the player with exitPlayer(true), which
     * stops the engine and suppresses auto-reopen. The surface callbacks keep the engine bound to
     * whichever SurfaceView currently exists.
     */
    private final PlayerScreen.Listener playerListener = new PlayerScreen.Listener() {
        @Override public void onBack() { exitPlayer(true); }
        @Override public void onTogglePlay() { if (engine != null) engine.togglePlay(); }
        @Override public void onStop() { exitPlayer(true); }
        @Override public void onSeek(long positionMs) { if (engine != null) engine.seekTo(positionMs); }
        @Override public void onVolume(int level) { if (engine != null) engine.setVolume(level); }
        @Override public void onToggleMute() { if (engine != null) engine.toggleMuted(); }
        @Override public void onSurfaceReady(SurfaceView view) { if (engine != null) engine.attachSurfaceView(view); }
        @Override public void onSurfaceDestroyed(SurfaceView view) { if (engine != null) engine.detachSurfaceView(view); }
    };

    /**
     * A second path for snapshots alongside onSnapshot. It reschedules itself every 500 ms even
     * after an error, and stops only when the activity is finishing or destroyed, or when handler
     * callbacks are removed.
     */
    private final Runnable uiTick = new Runnable() {
        @Override public void run() {
            if (isFinishing() || isDestroyed()) return;
            try { if (engine != null) applySnapshot(engine.snapshot()); }
            catch (Throwable t) { reportUiError("uiTick", t); }
            handler.postDelayed(this, 500);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}

        enterImmersiveSafely();

        // A stored crash record replaces the whole UI with the report screen; its retry button
        // clears the record and recreates the activity.
        if (CrashLog.hasCrash(this)) {
            showCrashScreen("上次启动遇到问题");
            return;
        }

        // On any startup failure the error is logged first, then the partly built engine and views
        // are released, and the crash screen replaces the content.
        try {
            setup();
        } catch (Throwable t) {
            CrashLog.write(this, "startup", t);
            cleanupAfterFailure();
            showCrashScreen("启动遇到问题");
        }
    }

    /**
     * setupAdLayer adds into stage, so it must run after stage exists. The surface is attached
     * before engine.start so the engine has an output before any cast arrives.
     */
    private void setup() {
        FrameLayout root = new FrameLayout(this);
        root.setClipChildren(false);

        player = new PlayerScreen(this, playerListener);
        playerCover = new View(this);
        playerCover.setBackgroundColor(0xFF000000);
        playerCover.setFocusable(false);
        playerCover.setClickable(false);

        stage = new StageLayout(this);
        FrameLayout screens = new FrameLayout(this);
        screens.setClipChildren(false);

        home = new HomeScreen(this, homeListener);
        cast = new CastScreen(this, castListener);
        // Adding cast before home makes home draw above it at launch; both use the fixed design
        // size that StageLayout works in.
        screens.addView(cast, new FrameLayout.LayoutParams(StageLayout.DESIGN_W, StageLayout.DESIGN_H));
        screens.addView(home, new FrameLayout.LayoutParams(StageLayout.DESIGN_W, StageLayout.DESIGN_H));

        stage.addView(screens, new FrameLayout.LayoutParams(StageLayout.DESIGN_W, StageLayout.DESIGN_H));
        // The cast screen starts transparent and gone; enterCast animates it in from this state.
        cast.setAlpha(0f);
        cast.setVisibility(View.GONE);

        // If setup fails, adLayer stays null and setAdVisible and loadAd both return early.
        setupAdLayer();

        // 叠放顺序：播放器 → 播放器前黑屏 → 舞台（首页/投屏页/广告）→ 直播页。
        root.addView(player, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The black cover sits above the player view, hiding the video surface whenever the player
        // UI is not shown; only enterPlayer hides it.
        root.addView(playerCover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(stage, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added last so it draws above the stage; exitLive serves as its close callback.
        live = new LiveScreen(this, this::exitLive);
        live.setVisibility(View.GONE);
        root.addView(live, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Runs after setContentView, once the WebView is part of the attached tree.
        loadAd();

        engine = new CastEngine(this);
        engine.setListener(this);
        // enterPlayer attaches again on every open; this first attach covers playback that starts
        // before any player UI appears.
        engine.attachSurfaceView(player.getSurfaceView());
        engine.start();

        // Posted so focus is requested after the first layout pass.
        home.post(home::requestFocus);
        handler.post(uiTick);

        // 授权状态显示在首页；授权失效时提示并退出。
        macAuth = new MacAuthManager(this, new MacAuthManager.Listener() {
            @Override public void onAuthStatus(String status) {
                if (home != null) home.setAuthStatus(status);
            }
            // Does nothing if the activity is already closing. Otherwise it shows a best-effort
            // toast, then finishes this activity and those below it in the task with the same
            // affinity.
            @Override public void onAuthExpired() {
                if (isFinishing() || isDestroyed()) return;
                try { Toast.makeText(MainActivity.this,
                        "MAC 未授权，程序即将退出", Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                finishAffinity();
            }
        });
        // Started last, once the home screen exists to receive status text.
        macAuth.start();
    }

    /**
     * Mirrors the engine teardown in onDestroy for a half-built setup. Nulling the views makes
     * every later method that checks for null return without touching them.
     */
    private void cleanupAfterFailure() {
        // Cancels uiTick along with any pending ad timeout or cast cleanup lambda.
        handler.removeCallbacksAndMessages(null);
        try {
            if (engine != null) {
                engine.detachSurfaceView(player == null ? null : player.getSurfaceView());
                engine.release();
            }
        } catch (Throwable ignored) {}
        engine = null;
        stage = null;
        home = null;
        cast = null;
        player = null;
        playerCover = null;
        live = null;
    }

    /**
     * Snapshots that are null or arrive after finishing are dropped.
     */
    @Override public void onSnapshot(CastSnapshot snapshot) {
        if (isFinishing() || isDestroyed() || snapshot == null) return;
        applySnapshot(snapshot);
    }

    /**
     * Order: store and fan out the snapshot; handle live mode; clear suppression on a new URI or
     * idle phase; if the player is shown, close it on idle or fall back to cast on error;
     * otherwise open it for a playing phase with a URI. Example: the user backs out of URI A
     * (suppressed). The engine then reports playing with URI B, so the URI check clears
     * suppression and the player opens.
     */
    private void applySnapshot(CastSnapshot snapshot) {
        try {
        latest = snapshot;
        if (home != null) home.setSnapshot(snapshot);
        if (cast != null) cast.setSnapshot(snapshot);
        if (player != null) player.setSnapshot(snapshot);

        // A null URI counts as empty, so it never opens the player and matches the initial
        // lastMediaUri.
        String uri = snapshot.mediaUri == null ? "" : snapshot.mediaUri;
        if (liveActive) {
            // 直播中：保持直播页面展示，不自动切到播放器 UI。
            // 新投屏请求来了（phase 2 播放中且 URI 非空）才退出直播。
            if (snapshot.phase == CastSnapshot.PHASE_PLAYING && !uri.isEmpty()) {
                // exitLive shows the ad again; the rest of this method then reaches enterPlayer,
                // which hides it.
                exitLive();
                autoPlayerSuppressed = false;
            } else {
                return;
            }
        }
        if (!uri.equals(lastMediaUri)) {
            lastMediaUri = uri;
            // 新的投屏请求：允许重新自动弹出播放器。
            autoPlayerSuppressed = false;
        }
        // phase 0：空闲
        if (snapshot.phase == CastSnapshot.PHASE_IDLE) {
            autoPlayerSuppressed = false;
        }
        // While the player is showing, other phases change nothing here; only idle and error move
        // the UI.
        if (playerVisible) {
            if (snapshot.phase == CastSnapshot.PHASE_IDLE) {
                // Idle means the engine is already stopped, so the player closes without another
                // stop call and without suppressing a later reopen.
                exitPlayer(false);
            } else if (snapshot.phase == CastSnapshot.PHASE_ERROR) {
                // On error the player gives way to the cast screen, which marks itself suppressed
                // so the same errored state cannot reopen the player.
                showCastAfterPlayer();
            }
            return;
        }
        if (autoPlayerSuppressed) return;
        if (snapshot.phase == CastSnapshot.PHASE_PLAYING && !uri.isEmpty()) enterPlayer();
        } catch (Throwable t) {
            reportUiError("snapshot", t);
        }

    }

    /**
     * Only the first UI error of an instance is written, so a failure that repeats on every tick
     * is logged once.
     */
    private void reportUiError(String where, Throwable t) {
        if (uiErrorReported) return;
        uiErrorReported = true;
        CrashLog.warn(this, where, t);
    }

    private void openWebsite() {
        openExternal(SITE_URL);
    }

    /**
     * startActivity throws when no app handles the view intent; the URL is then shown in a toast
     * instead.
     */
    private void openExternal(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Throwable t) {
            CrashLog.warn(this, "openExternal", t);
            try { Toast.makeText(this, "请访问 " + url, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Stops casting and sets suppression so engine snapshots cannot open the player over the live
     * page. Home is restored under it, so exitLive only has to hide the live view.
     */
    private void enterLive() {
        if (liveActive || live == null) return;
        try {
            // exitPlayer(true) already stops the engine; the stop call below covers the case where
            // the player was not open.
            if (playerVisible) exitPlayer(true);
            setAdVisible(false);
            autoPlayerSuppressed = true;
            // 停止投屏引擎
            if (engine != null) engine.stop();
            castVisible = false;
            if (cast != null) cast.setVisibility(View.GONE);
            if (playerCover != null) playerCover.setVisibility(View.VISIBLE);
            if (home != null) {
                home.setVisibility(View.VISIBLE);
                home.setAlpha(1f);
                home.setScaleX(1f);
                home.setScaleY(1f);
            }
            // Raising stage first and then live keeps live as the topmost child of root.
            if (stage != null) stage.bringToFront();
            liveActive = true;
            live.setVisibility(View.VISIBLE);
            live.bringToFront();
            live.open();
            live.requestFocus();
        } catch (Throwable t) { reportUiError("enterLive", t); }
    }

    /**
     * Clearing liveActive first makes a second call, from a back press or from a new cast in
     * applySnapshot, return at once.
     */
    private void exitLive() {
        if (!liveActive) return;
        liveActive = false;
        try {
            if (live != null) { live.close(); live.setVisibility(View.GONE); }
            if (cast != null) cast.setVisibility(View.GONE);
            if (home != null) {
                home.setVisibility(View.VISIBLE);
                home.setAlpha(1f);
                home.setScaleX(1f);
                home.setScaleY(1f);
                home.bringToFront();
                home.requestFocus();
            }
            if (playerCover != null) playerCover.setVisibility(View.VISIBLE);
            if (stage != null) stage.bringToFront();
            // The ad shows only with the home screen, so returning home restores it.
            setAdVisible(true);
        } catch (Throwable t) { reportUiError("exitLive", t); }
    }

    /**
     * Requires both the player and its cover; castVisible is recorded so exitPlayer can return to
     * the cast screen.
     */
    private void enterPlayer() {
        if (playerVisible || player == null || playerCover == null) return;
        try {
            playerVisible = true;
            setAdVisible(false);
            playerReturnToCast = castVisible;
            player.setSnapshot(latest);
            // Rebinds the engine to the player surface on each open, in case a surface callback
            // detached it.
            if (engine != null) engine.attachSurfaceView(player.getSurfaceView());
            // Hiding the black cover uncovers the video surface beneath it.
            playerCover.setVisibility(View.GONE);
            player.setVisibility(View.VISIBLE);
            player.bringToFront();
            player.showPlayer();
            player.requestFocus();
        } catch (Throwable t) { reportUiError("enterPlayer", t); }
    }

    /**
     * stopEngine separates a user close (stop and suppress reopen) from the idle path in
     * applySnapshot, where the engine has already stopped. The cast screen is restored only if it
     * was open when the player started and is still flagged visible; otherwise home returns.
     */
    private void exitPlayer(boolean stopEngine) {
        if (!playerVisible) return;
        playerVisible = false;
        try {
            if (stopEngine) {
                autoPlayerSuppressed = true;
                if (engine != null) engine.stop();
            }
            if (player != null) player.hidePlayer();
            if (playerCover != null) {
                playerCover.setVisibility(View.VISIBLE);
                // Cover and stage go back above the player view so the hidden surface stays
                // covered.
                playerCover.bringToFront();
            }
            if (stage != null) stage.bringToFront();

            if (playerReturnToCast && castVisible && cast != null && home != null) {
                cast.setVisibility(View.VISIBLE);
                cast.setAlpha(1f);
                cast.setScaleX(1f);
                cast.setScaleY(1f);
                cast.setTranslationX(0f);
                cast.bringToFront();
                home.setVisibility(View.GONE);
                cast.requestFocus();
            } else {
                if (cast != null) cast.setVisibility(View.GONE);
                if (home != null) {
                    home.setVisibility(View.VISIBLE);
                    home.setAlpha(1f);
                    home.setScaleX(1f);
                    home.setScaleY(1f);
                    home.bringToFront();
                    home.requestFocus();
                }
            }
            // The ad is shown exactly when home is the restored screen.
            setAdVisible(!(playerReturnToCast && castVisible));
        } catch (Throwable t) { reportUiError("exitPlayer", t); }
    }

    /**
     * Used for the error phase. It hides the player without stopping the engine and forces the
     * cast screen, even if the player was opened from home.
     */
    private void showCastAfterPlayer() {
        if (playerVisible) {
            playerVisible = false;
            if (player != null) player.hidePlayer();
        }
        try {
            autoPlayerSuppressed = true;
            // Makes a later exitPlayer return to the cast screen.
            playerReturnToCast = true;
            if (playerCover != null) {
                playerCover.setVisibility(View.VISIBLE);
                playerCover.bringToFront();
            }
            if (stage != null) stage.bringToFront();
            castVisible = true;
            if (cast != null) {
                cast.setVisibility(View.VISIBLE);
                cast.setAlpha(1f);
                cast.setScaleX(1f);
                cast.setScaleY(1f);
                cast.setTranslationX(0f);
                cast.setSnapshot(latest);
                cast.bringToFront();
                cast.requestFocus();
            }
            if (home != null) home.setVisibility(View.GONE);
            setAdVisible(false);
        } catch (Throwable t) { reportUiError("showCastAfterPlayer", t); }
    }

    /**
     * Cast slides in from 72 units to the right at 98.5% scale over 420 ms. Home fades out over
     * 300 ms while growing to 102.5%, and is set GONE at 310 ms, just after its fade ends.
     */
    private void enterCast() {
        if (playerVisible || castVisible || cast == null || home == null) return;
        castVisible = true;
        try {
            setAdVisible(false);
            if (stage != null) stage.bringToFront();
            cast.setVisibility(View.VISIBLE);
            cast.bringToFront();
            cast.setSnapshot(latest);
            cast.setAlpha(0f);
            cast.setTranslationX(72f);
            cast.setScaleX(0.985f);
            cast.setScaleY(0.985f);
            cast.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(420)
                    .setInterpolator(new DecelerateInterpolator(1.6f))
                    .start();
            home.animate()
                    .alpha(0f)
                    .scaleX(1.025f)
                    .scaleY(1.025f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            cast.postDelayed(() -> {
                // Skips the hide if exitCast ran during the animation; otherwise it would remove
                // the home screen the user had just returned to.
                if (!castVisible) return;
                home.setVisibility(View.GONE);
                cast.requestFocus();
            }, 310);
        } catch (Throwable t) { reportUiError("enterCast", t); }
    }

    /**
     * With the player showing, back closes the player instead. Otherwise leaving cast always stops
     * the engine and suppresses auto-play, so a cast still in progress cannot pull the player back
     * up.
     */
    private void exitCast() {
        if (playerVisible) { exitPlayer(true); return; }
        if (!castVisible || cast == null || home == null) return;
        castVisible = false;
        autoPlayerSuppressed = true;
        if (engine != null) engine.stop();
        try {
            home.setVisibility(View.VISIBLE);
            home.bringToFront();
            home.setAlpha(0f);
            home.setScaleX(1.025f);
            home.setScaleY(1.025f);
            // Reverses enterCast: home shrinks back from 102.5% over 360 ms while cast slides out
            // over 280 ms.
            home.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(360)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .start();
            cast.animate()
                    .alpha(0f)
                    .translationX(72f)
                    .scaleX(0.985f)
                    .scaleY(0.985f)
                    .setDuration(280)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            home.requestFocus();
            setAdVisible(true);
            // After the slide-out, cast is hidden and its transform reset, unless enterCast
            // reopened it in the meantime.
            handler.postDelayed(() -> {
                if (!castVisible) {
                    cast.setVisibility(View.GONE);
                    cast.setTranslationX(0f);
                    cast.setScaleX(1f);
                    cast.setScaleY(1f);
                }
            }, 300);
        } catch (Throwable t) { reportUiError("exitCast", t); }
    }

    /**
     * Back unwinds one layer at a time: the live page's own handling, then live, player and cast.
     * Only from home does it stop the engine and pass back to the activity.
     */
    @Override public void onBackPressed() {
        if (liveActive) {
            if (live != null && live.handleBack()) return;
            exitLive();
            return;
        }
        if (playerVisible) { exitPlayer(true); return; }
        if (castVisible) { exitCast(); return; }
        if (engine != null) engine.stop();
        super.onBackPressed();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode each time the window regains focus.
        if (hasFocus) enterImmersiveSafely();
    }

    /**
     * API 30 and above go through a separate helper; older versions use sticky immersive system UI
     * flags. Failures are ignored, since the UI works without immersive mode.
     */
    private void enterImmersiveSafely() {
        try {
            Window w = getWindow();
            if (Build.VERSION.SDK_INT >= 30) {
                ImmersiveApi30.apply(w);
            } else {
                w.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces any content with a plain view tree. The log text takes the remaining height through
     * zero height and weight 1, and can be selected and copied.
     */
    private void showCrashScreen(String title) {
        String crash = CrashLog.read(this);
        // Falls back to a placeholder message when no log text is read.
        if (crash == null || crash.isEmpty()) crash = "没有读到崩溃日志。";
        int padding = dp(22);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(5, 7, 13));

        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextColor(Color.rgb(255, 143, 143));
        heading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(heading);

        TextView hint = new TextView(this);
        hint.setText("投屏王遇到兼容性问题。请把下面的信息截图发给开发者，方便定位。\n也可以点「清除记录并重试」重新进入。");
        hint.setTextColor(Color.rgb(156, 170, 188));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        hint.setPadding(0, dp(8), 0, dp(10));
        root.addView(hint);

        TextView t = new TextView(this);
        t.setText(crash);
        t.setTextColor(Color.rgb(194, 208, 224));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        t.setTypeface(Typeface.MONOSPACE);
        t.setTextIsSelectable(true);
        t.setLineSpacing(dp(2), 1.0f);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(9, 14, 22));
        scroll.setPadding(dp(12), dp(10), dp(12), dp(10));
        scroll.addView(t, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.topMargin = dp(6);
        root.addView(scroll, scrollParams);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(12), 0, 0);

        Button copy = new Button(this);
        copy.setText("复制日志");
        copy.setAllCaps(false);
        // An effectively final copy, so the click lambda can capture the possibly replaced text.
        String finalCrash = crash;
        copy.setOnClickListener(v -> {
            try {
                ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cb != null) cb.setPrimaryClip(ClipData.newPlainText("投屏王 crash", finalCrash));
            } catch (Throwable ignored) {}
        });
        buttons.addView(copy);

        Button retry = new Button(this);
        retry.setText("清除记录并重试");
        retry.setAllCaps(false);
        retry.setOnClickListener(v -> {
            CrashLog.clear(this);
            // recreate runs onCreate again, which now finds no crash record and runs setup.
            recreate();
        });
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.leftMargin = dp(10);
        buttons.addView(retry, retryParams);

        root.addView(buttons);
        setContentView(root);
        root.requestFocus();
    }

    /**
     * Converts dp to pixels with rounding; for example, 22 dp at density 2.0 gives 44 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    // ================= 广告层：WebView 加载广告页，其他链接交给外部打开 =================
    private void setupAdLayer() {
        // The ad layer spans the stage at design size but takes no clicks or focus. The WebView
        // stays invisible until its page finishes, behind a transparent, clipped background with
        // rounded corners.
        try {
            adLayer = new FrameLayout(this);
            adLayer.setClipChildren(false);
            adLayer.setClickable(false);
            adLayer.setFocusable(false);
            adLayer.setVisibility(View.VISIBLE);
            adWebView = new WebView(this);
            adWebView.setBackgroundColor(0x00000000);
            adWebView.setVisibility(View.INVISIBLE);
            adWebView.setFocusable(false);
            adWebView.setFocusableInTouchMode(false);
            adWebView.setClipToOutline(true);
            GradientDrawable round = new GradientDrawable();
            round.setColor(0x00000000);
            round.setCornerRadius(dp(21));
            adWebView.setBackground(round);
            WebSettings s = adWebView.getSettings();
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);
            s.setMediaPlaybackRequiresUserGesture(true);
            // 禁止缩放
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            // Both shouldOverrideUrlLoading variants go through handleAdUrl, so the same rule
            // applies whichever one the WebView calls.
            adWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (request == null || request.getUrl() == null) return false;
                    return handleAdUrl(request.getUrl().toString());
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return handleAdUrl(url);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After a main-frame error, a later finish callback for the error page must
                    // not reveal it.
                    if (adError) return;
                    adLoaded = true;
                    if (adWebView != null) adWebView.setVisibility(View.VISIBLE);
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource errors are ignored; only a main-frame failure hides the ad.
                    if (request == null || !request.isForMainFrame()) return;
                    adError = true;
                    adLoaded = false;
                    if (adWebView != null) adWebView.setVisibility(View.INVISIBLE);
                    CrashLog.warn(MainActivity.this, "ad.load", new RuntimeException("ad page error"));
                }
            });
            // Size and margins are in the coordinates of the stage-sized ad layer.
            FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(506, 194);
            wp.leftMargin = 1019;
            wp.topMargin = 493;
            adLayer.addView(adWebView, wp);
            stage.addView(adLayer, new FrameLayout.LayoutParams(StageLayout.DESIGN_W, StageLayout.DESIGN_H));
        } catch (Throwable t) {
            CrashLog.warn(this, "ad.setup", t);
            adLayer = null;
            adWebView = null;
        }
    }

    /**
     * Returns false, letting the WebView load, only for the ad page itself with an optional query
     * or fragment; every other URL opens externally and is blocked here. Example: AD_URL + "?v=2"
     * stays inside, while AD_URL + "x" has no separator and goes out.
     */
    private boolean handleAdUrl(String url) {
        if (url == null) return false;
        if (url.equals(AD_URL) || url.startsWith(AD_URL + "?") || url.startsWith(AD_URL + "#")) return false;
        openExternal(url);
        return true;
    }

    /**
     * Resets both flags so a fresh load can be shown. Twelve seconds later, if no page has
     * finished, the WebView is hidden again.
     */
    private void loadAd() {
        if (adWebView == null) return;
        try {
            adError = false;
            adLoaded = false;
            adWebView.setVisibility(View.INVISIBLE);
            adWebView.loadUrl(AD_URL);
            handler.postDelayed(() -> {
                if (adLoaded || adWebView == null) return;
                adWebView.setVisibility(View.INVISIBLE);
            }, 12000);
        } catch (Throwable t) {
            CrashLog.warn(this, "ad.load", t);
            if (adWebView != null) adWebView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles the whole layer, but reveals the WebView only after a page has loaded, so showing
     * the layer early still leaves the ad hidden.
     */
    private void setAdVisible(boolean visible) {
        if (adLayer == null) return;
        adLayer.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible && adLoaded && adWebView != null) adWebView.setVisibility(View.VISIBLE);
    }

    /**
     * Stops and blanks the page before destroying it, then drops both references so the other ad
     * methods return early.
     */
    private void destroyAd() {
        if (adWebView != null) {
            try {
                adWebView.stopLoading();
                adWebView.loadUrl("about:blank");
                adWebView.removeAllViews();
                adWebView.destroy();
            } catch (Throwable ignored) {}
            adWebView = null;
        }
        adLayer = null;
    }

    /**
     * Pauses the WebView, then both playback paths, before calling super.
     */
    @Override protected void onPause() {
        if (adWebView != null) { try { adWebView.onPause(); } catch (Throwable ignored) {} }
        // 退到后台时暂停播放。
        suspendPlaybackForBackground();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (adWebView != null) { try { adWebView.onResume(); } catch (Throwable ignored) {} }
        // 回到前台时尝试恢复播放。
        resumePlaybackFromBackground();
    }

    /**
     * The live screen pauses before the engine; if the live call throws, the engine call is
     * skipped, and the error is reported at most once.
     */
    private void suspendPlaybackForBackground() {
        try {
            if (live != null) live.suspendPlayback();
            if (engine != null) engine.suspendPlayback();
        } catch (Throwable t) {
            reportUiError("background.pause", t);
        }
    }

    private void resumePlaybackFromBackground() {
        try {
            if (live != null) live.resumePlayback();
            if (engine != null) engine.resumePlayback();
        } catch (Throwable t) {
            reportUiError("background.resume", t);
        }
    }

    /**
     * Removes pending handler work first so uiTick and delayed lambdas cannot run against released
     * objects. It then releases the engine, live screen, auth manager and ad WebView.
     */
    @Override protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (engine != null) {
            try {
                engine.detachSurfaceView(player == null ? null : player.getSurfaceView());
                engine.release();
            } catch (Throwable ignored) {}
        }
        if (live != null) {
            try { live.release(); } catch (Throwable ignored) {}
        }
        if (macAuth != null) {
            try { macAuth.stop(); } catch (Throwable ignored) {}
            macAuth = null;
        }
        destroyAd();
        super.onDestroy();
    }
}
