/*
 * Full-screen player that shows video in a SurfaceView under a drawn overlay of transport
 * controls, and turns touches and remote-control keys into Listener calls. The host sends playback
 * state in through setSnapshot, switches the screen on and off with showPlayer and hidePlayer, and
 * gets surface lifecycle and control requests back through the Listener. Touch points are
 * converted into the 1600x900 design space, so they can be tested against the same fixed
 * rectangles the inner PlayerChrome draws at. While the screen is active and playing, the controls
 * hide 3.5 seconds after being shown; a paused snapshot keeps them on screen.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quatetix.cast.cast.CastSnapshot;

public final class PlayerScreen extends FrameLayout {
    /**
     * Callbacks to the host, each guarded against a null listener at the call site; onSeek
     * receives an absolute position in milliseconds, and the key handlers keep onVolume values
     * within 0 to 100.
     */
    public interface Listener {
        void onSurfaceReady(SurfaceView surfaceView);
        void onSurfaceDestroyed(SurfaceView surfaceView);
        void onTogglePlay();
        void onStop();
        void onToggleMute();
        void onSeek(long positionMs);
        void onVolume(int volume);
        void onBack();
    }

    /**
     * Hit rectangles in design coordinates, shared with the drawing code; SEEK spans y 780 to 812,
     * much taller than the 792 to 798 track drawn in drawProgress, so the thin bar is easier to
     * grab.
     */
    private static final RectF BACK = new RectF(72, 44, 120, 92);
    private static final RectF SEEK = new RectF(72, 780, 1528, 812);
    private static final RectF PLAY = new RectF(760, 830, 840, 900);
    private static final RectF STOP = new RectF(852, 832, 908, 888);
    private static final RectF MUTE = new RectF(934, 834, 986, 886);
    private static final RectF CENTER_PLAY = new RectF(738, 388, 862, 512);
    private final Listener listener;
    /**
     * Bound to the main looper so hideTask runs on the UI thread, where the view state it reads
     * and changes lives.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerChrome chrome;
    private SurfaceView surfaceView;
    private StageLayout overlayStage;
    private boolean active;
    private boolean controlsVisible;
    private boolean draggingSeek;
    /**
     * Design-space position of the last ACTION_DOWN, used on ACTION_UP to tell a tap from a drag.
     */
    private float downX;
    private float downY;
    private CastSnapshot snapshot = CastSnapshot.initial();
    /**
     * The state is checked again when the task fires, because the snapshot or active flag may have
     * changed since it was posted.
     */
    private final Runnable hideTask = () -> {
        if (active && controlsVisible && snapshot.isPlaying()) hideControls();
    };

    public PlayerScreen(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setKeepScreenOn(true);
        // If the SurfaceView cannot be created the screen is still built with surfaceView null, so
        // getSurfaceView can return null and later uses check for it.
        try {
            surfaceView = new SurfaceView(context);
            surfaceView.setZOrderMediaOverlay(false);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    if (listener != null) listener.onSurfaceReady(surfaceView);
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    if (listener != null) listener.onSurfaceDestroyed(surfaceView);
                }
            });
            LayoutParams sl = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            sl.gravity = Gravity.CENTER;
            addView(surfaceView, sl);
        } catch (Throwable t) {
            surfaceView = null;
            com.quatetix.cast.CrashLog.warn(context, "player.surface.init", t);
        }
        // The chrome sits inside a StageLayout at the fixed design size, so its drawing
        // coordinates match the hit rectangles; both stay GONE until showPlayer.
        chrome = new PlayerChrome(context);
        chrome.setVisibility(GONE);
        overlayStage = new StageLayout(context);
        overlayStage.setTransparentBackground(true);
        overlayStage.addView(chrome, new LayoutParams(StageLayout.DESIGN_W, StageLayout.DESIGN_H));
        overlayStage.setVisibility(GONE);
        LayoutParams cl = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(overlayStage, cl);
    }

    public SurfaceView getSurfaceView() { return surfaceView; }

    /**
     * Null snapshots are ignored, so the field is never null. While active, a paused snapshot pins
     * the controls up with no timer, and a switch from paused to playing with controls already up
     * starts the hide timer; for example, wasPlaying false, the new snapshot playing and
     * controlsVisible true lead to scheduleHide.
     */
    public void setSnapshot(CastSnapshot snapshot) {
        if (snapshot == null) return;
        boolean wasPlaying = this.snapshot.isPlaying();
        this.snapshot = snapshot;
        chrome.setSnapshot(snapshot);
        if (active) {
            if (!snapshot.isPlaying()) showControls(false);
            else if (!wasPlaying && controlsVisible) scheduleHide();
        }
        chrome.invalidate();
    }

    public void showPlayer() {
        active = true;
        setVisibility(VISIBLE);
        if (overlayStage != null) overlayStage.setVisibility(VISIBLE);
        showControls(true);
        requestFocus();
    }

    public void hidePlayer() {
        active = false;
        controlsVisible = false;
        // Drops any pending hide so it cannot act after the screen is switched off.
        handler.removeCallbacks(hideTask);
        chrome.setVisibility(GONE);
        if (overlayStage != null) overlayStage.setVisibility(GONE);
    }

    public boolean isPlayerActive() { return active; }

    /**
     * Any pending hide is always cancelled first; with autoHide false, or while paused, the
     * controls stay until something else schedules a hide.
     */
    private void showControls(boolean autoHide) {
        controlsVisible = true;
        if (overlayStage != null) overlayStage.setVisibility(VISIBLE);
        chrome.setVisibility(VISIBLE);
        chrome.invalidate();
        handler.removeCallbacks(hideTask);
        if (autoHide && snapshot.isPlaying()) scheduleHide();
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideTask);
        // A hide is never queued while inactive or paused.
        if (!active || !snapshot.isPlaying()) return;
        handler.postDelayed(hideTask, 3500);
    }

    /**
     * Only the chrome goes GONE; the overlay stage stays visible. While paused or inactive the
     * call does nothing.
     */
    private void hideControls() {
        if (active && snapshot.isPlaying()) {
            controlsVisible = false;
            chrome.setVisibility(GONE);
            handler.removeCallbacks(hideTask);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int designW = StageLayout.DESIGN_W, designH = StageLayout.DESIGN_H;
        float scale = Math.min((float) w / designW, (float) h / designH);
        int fw = Math.round(designW * scale);
        int fh = Math.round(designH * scale);
        LayoutParams lp = new LayoutParams(fw, fh);
        lp.gravity = Gravity.CENTER;
        if (surfaceView != null) surfaceView.setLayoutParams(lp);
        LayoutParams lp2 = new LayoutParams(fw, fh);
        lp2.gravity = Gravity.CENTER;
        if (overlayStage != null) overlayStage.setLayoutParams(lp2);
    }

    /**
     * Inverse of the letterbox mapping from onSizeChanged. With a 1920x1200 view, s = 1.2 and l =
     * 0, so screen x 960 maps to design x 800.
     */
    private float designX(float sx) {
        float s = Math.min((float) getWidth() / StageLayout.DESIGN_W, (float) getHeight() / StageLayout.DESIGN_H);
        float l = (getWidth() - StageLayout.DESIGN_W * s) / 2f;
        return (sx - l) / s;
    }

    /**
     * With a 1920x1200 view, t = (1200 - 1080) / 2 = 60, so screen y 600 maps to (600 - 60) / 1.2
     * = 450.
     */
    private float designY(float sy) {
        float s = Math.min((float) getWidth() / StageLayout.DESIGN_W, (float) getHeight() / StageLayout.DESIGN_H);
        float t = (getHeight() - StageLayout.DESIGN_H * s) / 2f;
        return (sy - t) / s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed while inactive, so they reach views behind this one.
        if (!active) return false;
        float dx = designX(event.getX());
        float dy = designY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = dx;
                downY = dy;
                // A seek drag starts only when the controls are already visible; on a hidden
                // overlay the first touch just reveals them on release.
                if (controlsVisible && SEEK.contains(dx, dy)) {
                    draggingSeek = true;
                    // The controls stay up while dragging; the release starts the hide timer again.
                    showControls(false);
                    seekToTouch(dx);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingSeek) seekToTouch(dx);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (draggingSeek) showControls(true);
                draggingSeek = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (draggingSeek) { draggingSeek = false; showControls(true); return true; }
                // Movement under 30 design units counts as a tap; larger movements without a seek
                // drag do nothing.
                if (Math.hypot(dx - downX, dy - downY) < 30) {
                    // While the controls are hidden, a tap only reveals them and never triggers
                    // the button under the finger.
                    if (!controlsVisible) showControls(true);
                    else if (BACK.contains(dx, dy)) { if (listener != null) listener.onBack(); }
                    else if (PLAY.contains(dx, dy) || (CENTER_PLAY.contains(dx, dy) && !snapshot.isPlaying())) {
                        if (listener != null) listener.onTogglePlay();
                        showControls(true);
                    } else if (STOP.contains(dx, dy)) { if (listener != null) listener.onStop(); }
                    else if (MUTE.contains(dx, dy)) { if (listener != null) listener.onToggleMute(); showControls(true); }
                    else {
                        // A tap on an empty area hides the controls while playing; while paused it
                        // keeps them up with no timer.
                        if (!snapshot.isPlaying()) showControls(false);
                        else hideControls();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Maps the touch x within SEEK to a share of the duration; for example, dx 800 gives (800 -
     * 72) / 1456 = 0.5, so a 600000 ms duration seeks to 300000. A zero or negative duration skips
     * the seek.
     */
    private void seekToTouch(float dx) {
        if (snapshot.durationMs <= 0) return;
        float frac = Ui.clamp((dx - SEEK.left) / SEEK.width(), 0f, 1f);
        if (listener != null) listener.onSeek((long) (snapshot.durationMs * frac));
        chrome.invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While inactive, keys go to the default handling.
        if (!active) return super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // The first confirm press reveals the controls; later presses toggle play.
            if (!controlsVisible) {
                showControls(true);
            } else {
                if (listener != null) listener.onTogglePlay();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            showControls(true);
            // Seeks 10 seconds back from the snapshot position, floored at 0.
            if (listener != null) listener.onSeek(Math.max(0, snapshot.positionMs - 10000));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showControls(true);
            if (listener != null) listener.onSeek(snapshot.positionMs + 10000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            showControls(true);
            // Volume moves in steps of 5 within 0 to 100; for example, 98 becomes 100.
            if (listener != null) listener.onVolume(Math.min(100, snapshot.volume + 5));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            showControls(true);
            if (listener != null) listener.onVolume(Math.max(0, snapshot.volume - 5));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes a queued hideTask, so it does not run after the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() { handler.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }

    /**
     * A null source gives an empty string; otherwise the text is cut with a trailing ellipsis to
     * fit width pixels measured with the given paint.
     */
    private static String ellipsize(String source, Paint paint, float width) {
        if (source == null) return "";
        return android.text.TextUtils.ellipsize(
                source,
                new android.text.TextPaint(paint),
                width,
                android.text.TextUtils.TruncateAt.END).toString();
    }

    /**
     * Draws the overlay in design coordinates. It is neither focusable nor clickable, so keys and
     * touches are handled by PlayerScreen.
     */
    private final class PlayerChrome extends AuroraScreen {
        PlayerChrome(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
        }

        @Override
        protected void drawBackdrop(Canvas canvas) {
            // A dark band at the top (0 to 190) fades downward and another at the bottom (700 to
            // 900) darkens toward the edge, keeping the header and transport text readable over
            // video.
            canvas.drawRect(0, 0, StageLayout.DESIGN_W, 190, vertical(0xB8000000, 0x00000000, 0, 190));
            canvas.drawRect(0, 700, StageLayout.DESIGN_W, StageLayout.DESIGN_H,
                    vertical(0x00000000, 0xE0000000, 700, StageLayout.DESIGN_H));
        }

        private Paint vertical(int top, int bottom, float y0, float y1) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0, y0, 0, y1, top, bottom, Shader.TileMode.CLAMP));
            return p;
        }

        @Override
        protected void drawContent(Canvas canvas, float elapsed) {
            boolean playing = snapshot.isPlaying();
            // Teal accent while playing, gold while paused.
            int accent = playing ? Ui.TEAL : Ui.GOLD;
            Paint titlePaint = Ui.medium(23, Ui.TEXT);
            // A null or empty title is replaced by a fixed label, then cut to 820 design units.
            canvas.drawText(ellipsize(snapshot.title == null || snapshot.title.isEmpty() ? "投屏播放" : snapshot.title,
                    titlePaint, 820), 142, 66, titlePaint);
            Paint clientPaint = Ui.regular(11.5f, 0xFF9BAABE);
            String client = snapshot.clientName == null || snapshot.clientName.isEmpty() ? "无线投屏" : snapshot.clientName;
            canvas.drawText("来自 " + client + "  ·  " + (playing ? "正在投屏" : "已暂停"), 143, 88, clientPaint);
            RectF pill = new RectF(1400, 48, 1528, 84);
            canvas.drawRoundRect(pill, 18, 18, Ui.paint(Ui.alpha(accent, 28)));
            canvas.drawRoundRect(pill, 18, 18, Ui.stroke(Ui.alpha(accent, 70), 1));
            canvas.drawCircle(pill.left + 18, pill.centerY(), 3.6f, Ui.paint(accent));
            Paint statusPaint = Ui.medium(11.5f, Ui.alpha(accent, 245));
            canvas.drawText(playing ? "正在投屏" : "已暂停", pill.left + 30, pill.centerY() + 4, statusPaint);
            // Drawn at BACK, the same rectangle the touch handler tests.
            Ui.glass(canvas, BACK, 15, 0x99101928, 0x77070D16, 0x30FFFFFF, 0);
            Ui.backIcon(canvas, BACK.centerX(), BACK.centerY() + 1, 21, 0xFFEAF3FF);
            drawProgress(canvas);
            drawTransport(canvas);
            if (!playing) drawPaused(canvas);
        }

        private void drawProgress(Canvas canvas) {
            long pos = snapshot.positionMs;
            long dur = snapshot.durationMs;
            // Progress is clamped to 0..1, and a zero duration shows an empty bar. 1456 is SEEK's
            // width, so the fill end matches seekToTouch; for example, pos 150000 and dur 600000
            // give p 0.25 and fillEnd 72 + 364 = 436.
            float p = dur > 0 ? Ui.clamp((float) pos / dur, 0, 1) : 0;
            canvas.drawRoundRect(new RectF(72, 792, 1528, 798), 3, 3, Ui.paint(0x4DFFFFFF));
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new LinearGradient(72, 0, 1528, 0, 0xFF27DFBB, 0xFF8CFFE5, Shader.TileMode.CLAMP));
            float fillEnd = 72 + p * 1456;
            canvas.drawRoundRect(new RectF(72, 792, fillEnd, 798), 3, 3, fill);
            Paint knob = Ui.paint(0xFFE8FFF9);
            knob.setShadowLayer(10, 0, 0, Ui.alpha(Ui.TEAL, 150));
            canvas.drawCircle(fillEnd, 795, 5.5f, knob);
            Paint time = Ui.medium(12, 0xFFC7D5E4);
            canvas.drawText(Ui.time(pos), 72, 824, time);
            time = Ui.medium(12, 0xFF8698AC);
            Ui.textRight(canvas, Ui.time(dur), 1528, 824, time);
        }

        private void drawTransport(Canvas canvas) {
            boolean playing = snapshot.isPlaying();
            // The play button is a circle of radius 30 around (800, 870), inside the larger PLAY
            // hit rectangle.
            RectF play = new RectF(770, 840, 830, 900);
            Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
            button.setColor(Ui.TEAL);
            canvas.drawCircle(play.centerX(), play.centerY(), 30, button);
            if (playing) Ui.pauseIcon(canvas, play.centerX(), play.centerY(), 22, 0xFF05241E);
            else Ui.playIcon(canvas, play.centerX() + 1, play.centerY(), 22, 0xFF05241E);
            Ui.glass(canvas, STOP, 24, 0x33FFFFFF, 0x14FFFFFF, 0x33FFFFFF, 0);
            Ui.stopIcon(canvas, 880, 860, 18, 0xFFE0EAF5);
            Ui.glass(canvas, MUTE, 22, 0x26FFFFFF, 0x0FFFFFFF, 0x2AFFFFFF, 0);
            Ui.volumeIcon(canvas, 960, 860, 21, 0xFFDCE8F5);
            Paint volume = Ui.medium(10.5f, 0xFF6C8096);
            Ui.spaced(volume, .16f);
            // Shows MUTED when muted, otherwise the snapshot volume.
            canvas.drawText(snapshot.muted ? "MUTED" : "VOL " + snapshot.volume, 1012, 866, volume);
        }

        private void drawPaused(Canvas canvas) {
            // The circle at (800, 450) with radius 62 exactly covers CENTER_PLAY (738 to 862 on
            // both axes), so a tap on it toggles play.
            canvas.drawCircle(800, 450, 62, Ui.paint(0x66000000));
            canvas.drawCircle(800, 450, 62, Ui.stroke(0x50FFFFFF, 1.2f));
            Ui.playIcon(canvas, 805, 450, 38, 0xCCFFFFFF);
            Ui.textCenter(canvas, "已暂停", 800, 548, Ui.medium(13, 0xB3FFFFFF));
        }
    }
}
