/*
 * Builds the full-screen cast page as a FrameLayout with two children: a custom-drawn CastCanvas
 * that fills the view, and a rounded TextureView placed exactly over the VIDEO rectangle for video
 * output. Callers push state through setSnapshot. It stores the CastSnapshot, shows the
 * TextureView only while playing or paused outside a transfer, rebuilds the portal QR bitmap when
 * the URL changes, and asks the canvas to redraw. On each draw, the inner canvas reads the outer
 * snapshot, qrBitmap and focus state, then picks a transfer, session or waiting layout on the left
 * and a QR or player panel on the right. Touch and key input are matched against the same fixed
 * rectangles and forwarded to the Listener as back, play, stop, seek, volume and mute requests.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import com.quatetix.cast.CrashLog;
import com.quatetix.cast.cast.CastSnapshot;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** 投屏中心：自绘画布 + TextureView 视频平面。 */
public final class CastScreen extends FrameLayout {

    /**
     * Receives every user request from this screen. Each call site checks for a null listener, so
     * a screen built without one still draws and simply drops the requests.
     */
    public interface Listener {
        void onBack();
        void onTogglePlay();
        void onStop();
        void onSeek(long positionMs);
        void onVolume(int volume);
        void onToggleMute();
    }

    /**
     * Fixed layout rectangles in view pixels, shared by the drawing code and by touch hit-testing.
     * Changing an entry moves both a control's picture and its touch area, but some tracks and
     * labels use their own literal coordinates.
     */
    private static final RectF LEFT = new RectF(72, 140, 972, 760);
    private static final RectF RIGHT = new RectF(996, 140, 1528, 760);
    private static final RectF BACK = new RectF(72, 38, 120, 86);
    private static final RectF VIDEO = new RectF(122, 236, 922, 686);
    /**
     * The tile is 352 px square. The QR bitmap is scaled into its central 280 px square, leaving a
     * 36 px light border on each side.
     */
    private static final RectF QR_TILE = new RectF(1086, 230, 1438, 582);
    /**
     * The left-panel play/stop buttons have duplicates on the right (RIGHT_PLAY, RIGHT_STOP). A
     * tap on either copy triggers the same listener call.
     */
    private static final RectF PLAY_BTN = new RectF(862, 704, 910, 752);
    private static final RectF STOP_BTN = new RectF(920, 708, 960, 748);
    /**
     * The seek hit area is 590 px wide and 22 px tall, while the drawn track is only the 4 px
     * strip from y 724 to 728, so touches slightly above or below the line still hit.
     */
    private static final RectF SEEK_BAR = new RectF(170, 718, 760, 740);
    private static final RectF RIGHT_PLAY = new RectF(1052, 324, 1108, 380);
    private static final RectF RIGHT_STOP = new RectF(1122, 328, 1166, 372);
    private static final RectF RIGHT_MUTE = new RectF(1188, 332, 1224, 368);
    /**
     * The volume bar is 248 px wide. The same rectangle serves as the drawn volume track and the
     * touch area, and touch x maps linearly onto 0–100.
     */
    private static final RectF VOLUME_BAR = new RectF(1240, 346, 1488, 360);
    /**
     * In the playing panel, tapping the mini QR only shows a hint; it sends nothing to the
     * listener.
     */
    private static final RectF MINI_QR = new RectF(1036, 436, 1196, 596);

    private final Listener listener;
    private final CastCanvas canvasView;
    /**
     * Stays null if building the view in the constructor threw, and getTextureView then returns
     * null to callers.
     */
    private TextureView textureView;

    /**
     * Starts from CastSnapshot.initial() so the draw and input code can read fields before the
     * first setSnapshot call.
     */
    private CastSnapshot snapshot = CastSnapshot.initial();
    private Bitmap qrBitmap;
    /**
     * The text last encoded into qrBitmap. It starts empty, so the first non-empty portal URL
     * triggers a build while an empty one never does.
     */
    private String qrContent = "";
    /**
     * Set when a press starts inside SEEK_BAR or VOLUME_BAR, so later MOVE events keep updating
     * even after the finger leaves the bar. Cleared on UP or CANCEL.
     */
    private boolean draggingSeek;
    private boolean draggingVolume;
    /**
     * Press position recorded on ACTION_DOWN, used on ACTION_UP to tell a tap from a swipe.
     */
    private float downX;
    private float downY;

    public CastScreen(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // Drawing stays enabled, and the view takes focus in both modes so D-pad and Enter keys
        // reach onKeyDown. The screen is kept on while this view is shown.
        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setKeepScreenOn(true);

        // The canvas is added first, so the TextureView added after it draws on top of the canvas
        // within the VIDEO area.
        canvasView = new CastCanvas(context);
        addView(canvasView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Any failure while creating or configuring the TextureView is logged and leaves
        // textureView null. The rest of the screen then works without a video plane.
        try {
            textureView = new TextureView(context);
            textureView.setBackgroundColor(0xFF03060A);
            // Starts GONE; setSnapshot switches it on only for the playing and paused phases.
            textureView.setVisibility(GONE);
            // Clips the video to a 17 px rounded rectangle so its corners sit inside the 20 px
            // rounded frame drawn 2 px outside VIDEO.
            textureView.setClipToOutline(true);
            textureView.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 17f);
                }
            });
            // Gives the view VIDEO's size and position: 800 x 450 at margins 122, 236. The int
            // casts are exact because every bound is a whole number.
            LayoutParams params = new LayoutParams((int) VIDEO.width(), (int) VIDEO.height());
            params.leftMargin = (int) VIDEO.left;
            params.topMargin = (int) VIDEO.top;
            addView(textureView, params);
        } catch (Throwable e) {
            textureView = null;
            CrashLog.warn(context, "texture.init", e);
        }
    }

    /**
     * May return null when TextureView creation failed, so callers must check before attaching a
     * player surface.
     */
    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * A null snapshot is ignored, and the previous state and drawing stay as they were.
     */
    public void setSnapshot(CastSnapshot value) {
        if (value == null) return;
        snapshot = value;
        // 视频平面仅在播放 (2) 或暂停 (3) 时显示
        boolean showVideo = !isTransferring() && (value.phase == CastSnapshot.PHASE_PLAYING || value.phase == CastSnapshot.PHASE_PAUSED);
        if (textureView != null) textureView.setVisibility(showVideo ? VISIBLE : GONE);

        // A null portal URL is treated like an empty one, which recycles the current QR and leaves
        // qrBitmap null.
        String content = value.portalUrl == null ? "" : value.portalUrl;
        // The QR is rebuilt only while this view is VISIBLE and the URL differs from qrContent.
        // While hidden, qrContent keeps the old URL, so the first update after becoming visible
        // still detects the change and rebuilds.
        if (getVisibility() == VISIBLE && !content.equals(qrContent)) {
            qrContent = content;
            // The old bitmap is recycled before the new one is made. If makeQr fails it returns
            // null, and both QR spots fall back to the scan-icon placeholder.
            recycleQr();
            if (!content.isEmpty()) qrBitmap = makeQr(content);
        }
        canvasView.setSnapshot(value);
        // The canvas reads snapshot, qrBitmap and focus from this outer object, so it must be
        // invalidated after each change to repaint with the new values.
        canvasView.invalidate();
    }

    private void showHint(String text) {
        canvasView.showHint(text);
    }

    /**
     * Any non-negative progress, including exactly 0, counts as a transfer in progress. A negative
     * value means no transfer.
     */
    private boolean isTransferring() {
        return snapshot.transferProgress >= 0f;
    }

    /**
     * A session needs no transfer, a non-idle phase and a non-empty mediaUri. Only then do seek,
     * volume, play, stop and mute respond, and the player layouts appear.
     */
    private boolean hasSession() {
        return !isTransferring() && snapshot.phase != CastSnapshot.PHASE_IDLE
                && snapshot.mediaUri != null && !snapshot.mediaUri.isEmpty();
    }

    /**
     * Skips bitmaps that are already recycled, so calling this twice or with no bitmap is
     * harmless. It always leaves qrBitmap null.
     */
    private void recycleQr() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) qrBitmap.recycle();
        qrBitmap = null;
    }

    /**
     * Encodes content as a UTF-8 QR with medium error correction and no quiet zone, then paints
     * the dark modules onto a transparent square bitmap. The light tile drawn beneath supplies the
     * background.
     */
    private Bitmap makeQr(String content) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 0);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            QRCodeWriter writer = new QRCodeWriter();
            // Asking for a 1x1 size makes the ZXing writer return its natural size with one matrix
            // cell per module, so raw equals the module count.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 1, 1, hints);
            int raw = matrix.getWidth();
            // Each module is at least 8 px and otherwise about 560/raw px. With raw = 25, scale =
            // max(8, 22) = 22, giving a 550 px bitmap. With raw = 81, 560/81 = 6 rounds up to the
            // floor of 8, giving 648 px.
            int scale = Math.max(8, 560 / Math.max(1, raw));
            int size = raw * scale;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFF07131E);
            for (int y = 0; y < raw; y++) {
                for (int x = 0; x < raw; x++) {
                    // Only set modules are painted, one scale-sized square each, so unset cells
                    // stay transparent.
                    if (matrix.get(x, y)) {
                        canvas.drawRect(x * scale, y * scale, (x + 1) * scale, (y + 1) * scale, paint);
                    }
                }
            }
            return bitmap;
        } catch (Throwable e) {
            CrashLog.warn(getContext(), "qr.create", e);
            return null;
        }
    }

    /**
     * A null value becomes an empty string. Otherwise the text is cut at the end with an ellipsis
     * so that, measured with a TextPaint copy of the paint, it fits within maxWidth.
     */
    private static String ellipsize(String value, Paint paint, float maxWidth) {
        if (value == null) return "";
        return TextUtils.ellipsize(value, new TextPaint(paint), maxWidth, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Every branch returns true, so this view consumes the whole gesture and the following MOVE
     * and UP events come back here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                // A press on BACK is only claimed here; the back request fires on UP, and only if
                // the release is also inside BACK and counts as a tap.
                if (BACK.contains(x, y)) return true;
                // Dragging can start only during an active session. Each bar starts by applying
                // the touch point at once, so a plain tap on a bar also seeks or sets volume.
                if (hasSession() && !isTransferring()) {
                    if (SEEK_BAR.contains(x, y)) {
                        draggingSeek = true;
                        seekToTouch(x);
                        return true;
                    }
                    if (VOLUME_BAR.contains(x, y)) {
                        draggingVolume = true;
                        setVolumeTouch(x);
                        return true;
                    }
                }
                // Presses anywhere else are still consumed so the matching UP arrives for tap
                // detection.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingSeek) { seekToTouch(x); return true; }
                if (draggingVolume) { setVolumeTouch(x); return true; }
                return true;
            // A cancelled gesture ends any drag without sending a further seek or volume value.
            case MotionEvent.ACTION_CANCEL:
                draggingSeek = false;
                draggingVolume = false;
                return true;
            case MotionEvent.ACTION_UP:
                // A tap means the release lies within 26 px of the press. For example, press
                // (100,100) and release (110,120) give a distance of about 22.4, which counts as a
                // click.
                boolean clicked = Math.hypot(x - downX, y - downY) < 26;
                // Ending a drag consumes the UP without click handling, even if the finger barely
                // moved, so releasing on a bar never also triggers a button.
                if (draggingSeek) { draggingSeek = false; return true; }
                if (draggingVolume) { draggingVolume = false; return true; }
                if (!clicked) return true;
                // Buttons are hit-tested at the release point, not the press point.
                if (BACK.contains(x, y)) {
                    if (listener != null) listener.onBack();
                } else if (hasSession() && !isTransferring()) {
                    // The left and right play and stop buttons share handlers. Mute exists only on
                    // the right panel.
                    if (PLAY_BTN.contains(x, y) || RIGHT_PLAY.contains(x, y)) {
                        if (listener != null) listener.onTogglePlay();
                    } else if (STOP_BTN.contains(x, y) || RIGHT_STOP.contains(x, y)) {
                        if (listener != null) listener.onStop();
                    } else if (RIGHT_MUTE.contains(x, y)) {
                        if (listener != null) listener.onToggleMute();
                    } else if (MINI_QR.contains(x, y)) {
                        showHint("请用手机相机扫描右上角二维码");
                    }
                } else if (QR_TILE.contains(x, y)) {
                    showHint(snapshot.networkReady
                            ? "请用手机相机或微信扫描二维码"
                            : "请先连接 Wi-Fi 或手机热点");
                }
                return true;
        }
        return true;
    }

    /**
     * Does nothing while the duration is unknown or zero. Otherwise maps x across the bar: x = 465
     * gives (465-170)/590 = 0.5, so a 600000 ms duration seeks to 300000.
     */
    private void seekToTouch(float x) {
        if (snapshot.durationMs <= 0) return;
        float fraction = Ui.clamp((x - SEEK_BAR.left) / SEEK_BAR.width(), 0f, 1f);
        if (listener != null) listener.onSeek((long) (snapshot.durationMs * fraction));
    }

    /**
     * Maps x across the 248 px bar to a 0–100 volume: x = 1302 gives 62/248 = 0.25, which is sent
     * as 25. Touches past either end are held at 0 or 100.
     */
    private void setVolumeTouch(float x) {
        float fraction = Ui.clamp((x - VOLUME_BAR.left) / VOLUME_BAR.width(), 0f, 1f);
        if (listener != null) listener.onVolume(Math.round(fraction * 100f));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && handleConfirm()) return true;
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                && handleDirectional(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In a session, confirm toggles play. Otherwise it shows the same scan or connect-network hint
     * as tapping the QR tile.
     */
    private boolean handleConfirm() {
        if (hasSession() && !isTransferring()) {
            if (listener != null) listener.onTogglePlay();
        } else {
            showHint(snapshot.networkReady
                    ? "请用手机相机或微信扫描二维码"
                    : "请先连接 Wi-Fi 或手机热点");
        }
        return true;
    }

    /**
     * Left and right seek by 10 seconds; up and down change volume by 5 steps. It returns false
     * outside a session so those keys are not consumed.
     */
    private boolean handleDirectional(int keyCode) {
        if (!hasSession() || isTransferring()) return false;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Held at 0: from positionMs 4000 this sends 0, not -6000.
            if (listener != null) listener.onSeek(Math.max(0, snapshot.positionMs - 10000));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Sends positionMs + 10000 as is; no duration limit is applied in this method.
            if (listener != null) listener.onSeek(snapshot.positionMs + 10000);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Volume is held within 0–100: from 98, up sends 100; from 3, down sends 0.
            if (listener != null) listener.onVolume(Math.min(100, snapshot.volume + 5));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (listener != null) listener.onVolume(Math.max(0, snapshot.volume - 5));
            return true;
        }
        return false;
    }

    /**
     * The right panel draws a focus ring around its play button only when this view has focus, so
     * the canvas must repaint whenever focus changes.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (canvasView != null) canvasView.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * An inner drawing view that extends AuroraScreen. It has no state of its own and reads
     * snapshot, qrBitmap, hasSession and isTransferring from the enclosing CastScreen on every
     * frame.
     */
    private final class CastCanvas extends AuroraScreen {
        CastCanvas(Context context) {
            // The canvas turns off focus and clicks for itself, so focus and key handling stay
            // with the enclosing CastScreen.
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
        }

        /**
         * Paints back to front: header items, then the left and right cards, then the footer. The
         * t argument drives the sine and modulo animations in the visual helpers.
         */
        @Override
        protected void drawContent(Canvas canvas, float t) {
            drawBackButton(canvas);
            canvas.drawText("投屏中心", 140, 66, Ui.medium(22, Ui.TEXT));
            Paint sub = Ui.medium(9.5f, 0xFF657B94);
            Ui.spaced(sub, 0.30f);
            canvas.drawText("SCREEN CAST", 141, 84, sub);
            drawTopStatus(canvas);
            drawTime(canvas, RIGHT.right);
            drawLeft(canvas, t);
            drawRight(canvas, t);
            drawFooter(canvas, "CAST KING  /  WIRELESS DISPLAY SYSTEM",
                    "v0.3.9   ·   ANDROID 车机  /  ANDROID TV");
        }

        private void drawBackButton(Canvas canvas) {
            Ui.glass(canvas, BACK, 15, 0xD8101A2B, 0xB0080E18, 0x22FFFFFF, 0);
            Ui.backIcon(canvas, BACK.centerX(), BACK.centerY() + 1, 22, 0xFFD7E2F2);
        }

        private void drawTopStatus(Canvas canvas) {
            // Server state is checked before network: a stopped server shows "starting" in gold
            // even if the network is ready. The live-style indicator flag passed last is true only
            // when both are up.
            String text = !snapshot.serverRunning ? "服务启动中"
                    : (!snapshot.networkReady ? "网络未连接"
                            : "服务运行中");
            int color = !snapshot.serverRunning ? Ui.GOLD
                    : (!snapshot.networkReady ? Ui.GOLD : Ui.TEAL);
            drawMiniStatus(canvas, RIGHT.right - 338, 40, text, color, snapshot.serverRunning && snapshot.networkReady);
        }

        // ----- 左：投屏状态 / 视频平面 -----
        private void drawLeft(Canvas canvas, float t) {
            // Picks one left layout: a transfer beats a session, and a session beats the waiting
            // view, matching the order isTransferring is tested elsewhere.
            Ui.glass(canvas, LEFT, 32, 0xF2111C2D, Ui.CARD_BOTTOM, 0x20FFFFFF, 0x261ED6B5);
            if (isTransferring()) { drawTransfer(canvas, t); return; }
            if (hasSession()) { drawSession(canvas, t); return; }
            drawWaiting(canvas, t);
        }

        /**
         * The idle left card: a status header, the animated phone-to-display visual, a headline
         * and hint chosen by server and network state, three info tiles and a footer line.
         */
        private void drawWaiting(Canvas canvas, float t) {
            drawLeftHeader(canvas, "CAST STATUS   /   01", stateLabel(), stateColor());

            float cx = 522f;
            float cy = 336f;
            drawWaitingVisual(canvas, t, cx, cy);

            Paint title = Ui.medium(33, Ui.TEXT);
            // The headline checks the server first, then the network. The "waiting for phone" text
            // appears only when both are ready.
            Ui.textCenter(canvas, !snapshot.serverRunning ? "正在启动投屏服务"
                    : !snapshot.networkReady ? "请先连接网络" : "等待手机连接", cx, 524, title);

            // The red error text replaces the normal hint only in PHASE_ERROR with a non-empty
            // error message. Otherwise the hint follows the same server-then-network order as the
            // headline.
            boolean hasError = snapshot.phase == CastSnapshot.PHASE_ERROR && !snapshot.error.isEmpty();
            Paint hint = Ui.regular(15, hasError ? 0xFFFF9E9E : 0xFF8C9AAE);
            Ui.textCenter(canvas, hasError ? snapshot.error
                            : (!snapshot.serverRunning ? "正在准备局域网服务，请稍候"
                            : (!snapshot.networkReady ? "连接 Wi-Fi 或手机热点后，扫码即可投屏"
                                    : "扫码投送，或从视频 App 选择投屏")),
                    cx, 552, hint);

            drawMetaTiles(canvas);
            // A small status dot is teal when the network is ready and gold when it is not,
            // matching the text beside it.
            canvas.drawCircle(126f, 700f, 3.4f,
                    Ui.paint(snapshot.networkReady ? Ui.TEAL : Ui.GOLD));
            Paint safe = Ui.regular(11.5f, 0xFF65788E);
            canvas.drawText(snapshot.networkReady
                            ? "手机与车机连接同一 Wi-Fi 即可投送" : "尚未检测到局域网，请检查网络设置",
                    138, 704, safe);
            Ui.chip(canvas, 850, 684, 932, 712, "无需数据线",
                    0x1439EAC7, 0xFF66C7B6);
        }

        /**
         * Shows a ring that fills clockwise from 12 o'clock and a straight bar, both driven by
         * transferProgress, with the percentage and file name between them.
         */
        private void drawTransfer(Canvas canvas, float t) {
            drawLeftHeader(canvas, "TRANSFER   /   01", "接收中", Ui.TEAL);
            float cx = 522f;
            float cy = 330f;
            canvas.drawCircle(cx, cy, 128f, Ui.stroke(0x12FFFFFF, 1.2f));
            canvas.drawCircle(cx, cy, 100f, Ui.stroke(0x0CFFFFFF, 1f));
            canvas.drawCircle(cx, cy, 74f, Ui.stroke(0x1FFFFFFF, 8f));

            Paint arc = Ui.stroke(Ui.TEAL, 8f);
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setShadowLayer(16f, 0, 0, Ui.alpha(Ui.TEAL, 0x78));
            // At least 3 degrees are swept so the arc stays visible at 0 progress. Progress 0.25
            // sweeps 90 degrees, starting from -90 (the top).
            float sweep = Math.max(3f, snapshot.transferProgress * 360f);
            canvas.drawArc(new RectF(cx - 74, cy - 74, cx + 74, cy + 74), -90f, sweep, false, arc);

            Paint percent = Ui.medium(34, Ui.TEXT);
            // Rounds to a whole percent, so 0.456 shows as "46%".
            Ui.textCenter(canvas, Math.round(snapshot.transferProgress * 100f) + "%", cx, cy + 12, percent);
            // The upload icon bobs 3 px up and down as a sine of t.
            Ui.uploadIcon(canvas, cx, 214 + (float) Math.sin(t * 2.2f) * 3f, 26, 0xFF74E8D1);

            Ui.textCenter(canvas, "正在接收手机投送", cx, 500, Ui.medium(31, Ui.TEXT));
            String name = snapshot.transferName == null ? "" : snapshot.transferName;
            // Names longer than 26 characters are cut to their first 26 characters plus an
            // ellipsis. An empty or null name shows a generic caption instead.
            if (name.length() > 26) name = name.substring(0, 26) + "…";
            Paint namePaint = Ui.regular(14, 0xFF8C9AAE);
            Ui.textCenter(canvas, name.isEmpty() ? "文件将从手机传输至车机" : name, cx, 528, namePaint);
            Paint track = Ui.paint(0x22FFFFFF);
            canvas.drawRoundRect(new RectF(232, 570, 812, 575), 2.5f, 2.5f, track);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new android.graphics.LinearGradient(232, 0, 812, 0,
                    0xFF2BE7C3, 0xFF7AF7D8, android.graphics.Shader.TileMode.CLAMP));
            // The bar fill runs 580 px at full progress: 0.5 fills from x 232 to 522.
            canvas.drawRoundRect(new RectF(232, 570, 232 + 580f * snapshot.transferProgress, 575), 2.5f, 2.5f, fill);
            Ui.textCenter(canvas, "传输完成后将自动开始播放，请保持手机与车机连接",
                    cx, 612, Ui.regular(11.5f, 0xFF65788E));
            Ui.chip(canvas, 850, 684, 932, 712, "请稍候", 0x1439EAC7, 0xFF66C7B6);
        }

        /**
         * The session left card: a status header, the ellipsized title, a frame 2 px larger than
         * VIDEO that the TextureView covers while playing or paused, and the seek and button row.
         */
        private void drawSession(Canvas canvas, float t) {
            drawLeftHeader(canvas, "NOW CASTING   /   02", stateLabel(), stateColor());
            Paint title = Ui.medium(19, 0xFFE7EEF8);
            canvas.drawText(ellipsize(snapshot.title == null || snapshot.title.isEmpty() ? "投屏内容" : snapshot.title,
                    title, 700), 112, 214, title);

            // 视频平面边框
            RectF frame = new RectF(VIDEO.left - 2, VIDEO.top - 2, VIDEO.right + 2, VIDEO.bottom + 2);
            // Because the frame sits just behind the rounded TextureView, its 2 px margin shows
            // around the video as a border.
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setShader(new android.graphics.LinearGradient(frame.left, frame.top, frame.right, frame.bottom,
                    0xFF0C141F, 0xFF05090E, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(frame, 20, 20, border);
            canvas.drawRoundRect(frame, 20, 20, Ui.stroke(0x2CFFFFFF, 1.2f));

            // 非播放 (2) / 暂停 (3) 时用占位画面盖住视频平面
            boolean preparing = snapshot.phase != CastSnapshot.PHASE_PLAYING
                    && snapshot.phase != CastSnapshot.PHASE_PAUSED;
            // Outside the playing and paused phases the TextureView is GONE, so this placeholder
            // fills the frame instead, clipped to the same 20 px corners.
            if (preparing) {
                canvas.save();
                roundedClip(canvas, frame, 20);
                Paint backdrop = new Paint(Paint.ANTI_ALIAS_FLAG);
                backdrop.setShader(new android.graphics.LinearGradient(frame.left, frame.top, frame.right, frame.bottom,
                        0xFF0F1C2A, 0xFF060B12, android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(frame, backdrop);
                // The error phase shows a warning mark and the ellipsized error text. Every other
                // non-playing phase shows a dim play icon and a "preparing" caption.
                if (snapshot.phase == CastSnapshot.PHASE_ERROR) {
                    Ui.spark(canvas, frame.centerX(), frame.centerY() - 32, 42, 0xFFFFA2A2);
                    Paint err = Ui.medium(16, 0xFFFFB0B0);
                    Ui.textCenter(canvas, "播放遇到问题", frame.centerX(), frame.centerY() + 34, err);
                    Paint desc = Ui.regular(12.5f, 0xFFB48E95);
                    Ui.textCenter(canvas, ellipsize(snapshot.error, desc, 620), frame.centerX(), frame.centerY() + 60, desc);
                } else {
                    Ui.playIcon(canvas, frame.centerX(), frame.centerY(), 56, 0x8859F2D0);
                    Paint loading = Ui.medium(13, 0xFF7990A4);
                    Ui.textCenter(canvas, "正在准备画面…", frame.centerX(), frame.centerY() + 54, loading);
                }
                // Restores the canvas saved before the rounded clip so later drawing is not
                // confined to the frame.
                canvas.restore();
            }

            drawSessionControls(canvas);
        }

        /**
         * Draws time labels and the seek track with a knob at the played fraction, plus the left
         * play and stop buttons.
         */
        private void drawSessionControls(Canvas canvas) {
            long pos = snapshot.positionMs;
            long duration = snapshot.durationMs;
            // The fraction is 0 when the duration is not positive and is held within 0–1. With pos
            // 90000 and duration 360000, p = 0.25 and the knob sits at 170 + 590 × 0.25 = 317.5.
            float p = duration > 0 ? Ui.clamp(pos / (float) duration, 0f, 1f) : 0f;
            canvas.drawText(Ui.time(pos), 122, 732, Ui.medium(11.5f, 0xFF8193A8));
            Ui.textRight(canvas, Ui.time(duration), 836, 732, Ui.medium(11.5f, 0xFF667A8F));
            Paint track = Ui.paint(0x24FFFFFF);
            canvas.drawRoundRect(new RectF(SEEK_BAR.left, 724, SEEK_BAR.right, 728), 2, 2, track);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new android.graphics.LinearGradient(SEEK_BAR.left, 0, SEEK_BAR.right, 0,
                    0xFF2AE4C1, 0xFF7AF3D6, android.graphics.Shader.TileMode.CLAMP));
            float x = SEEK_BAR.left + SEEK_BAR.width() * p;
            canvas.drawRoundRect(new RectF(SEEK_BAR.left, 724, x, 728), 2, 2, fill);
            Paint knob = Ui.paint(Ui.TEAL);
            knob.setShadowLayer(9, 0, 0, Ui.alpha(Ui.TEAL, 0x8C));
            canvas.drawCircle(x, 726, 4.2f, knob);

            // The play button is drawn "active" (filled, with a pause icon) only in PHASE_PLAYING.
            // Stop is never active.
            drawRoundButton(canvas, PLAY_BTN, snapshot.phase == CastSnapshot.PHASE_PLAYING, false);
            drawRoundButton(canvas, STOP_BTN, false, true);
        }

        /**
         * A filled circle sized to rect's width with an outline. The stop flag takes precedence,
         * then active chooses between a pause icon and a play icon nudged 1 px right.
         */
        private void drawRoundButton(Canvas canvas, RectF rect, boolean active, boolean stop) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(active ? 0xFF2CE3C0 : 0x1AFFFFFF);
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, bg);
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, Ui.stroke(0x24FFFFFF, 1));
            if (stop) Ui.stopIcon(canvas, rect.centerX(), rect.centerY(), 17, 0xFF9FB0C2);
            else if (active) Ui.pauseIcon(canvas, rect.centerX(), rect.centerY(), 20, 0xFF06251F);
            else Ui.playIcon(canvas, rect.centerX() + 1, rect.centerY(), 20, 0xFFEAF4FF);
        }

        /**
         * Draws the small caption at the left and a status pill at a fixed spot on the right,
         * tinted with statusColor at low alpha and led by a glowing dot.
         */
        private void drawLeftHeader(Canvas canvas, String sub, String status, int statusColor) {
            Paint head = Ui.medium(10.5f, 0xFF6F8299);
            Ui.spaced(head, 0.24f);
            canvas.drawText(sub, 112, 190, head);

            RectF pill = new RectF(814, 168, 932, 202);
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(Ui.alpha(statusColor, 0x16));
            canvas.drawRoundRect(pill, 17, 17, bg);
            canvas.drawRoundRect(pill, 17, 17, Ui.stroke(Ui.alpha(statusColor, 0x3C), 1));
            Paint dot = Ui.paint(statusColor);
            dot.setShadowLayer(8, 0, 0, statusColor);
            canvas.drawCircle(pill.left + 18, pill.centerY(), 3.4f, dot);
            Paint statusPaint = Ui.medium(11.5f, Ui.alpha(statusColor, 0xEB));
            canvas.drawText(status, pill.left + 30, pill.centerY() + 4, statusPaint);
        }

        /**
         * Server, network and transfer are checked before the phase, so those states override any
         * phase text. Phases not listed fall to the waiting label.
         */
        private String stateLabel() {
            if (!snapshot.serverRunning) return "启动中";
            if (!snapshot.networkReady) return "网络未连接";
            if (isTransferring()) return "接收中";
            switch (snapshot.phase) {
                case CastSnapshot.PHASE_BUFFER: return "已连接";
                case CastSnapshot.PHASE_PLAYING: return "正在投屏";
                case CastSnapshot.PHASE_PAUSED: return "已暂停";
                case CastSnapshot.PHASE_ERROR: return "播放异常";
                default: return "等待连接";
            }
        }

        /**
         * Depends only on the phase: buffering is blue, playing teal, error red, and every other
         * phase, paused included, gold. During startup or transfer the color can disagree with the
         * label stateLabel picks.
         */
        private int stateColor() {
            switch (snapshot.phase) {
                case CastSnapshot.PHASE_BUFFER: return Ui.BLUE;
                case CastSnapshot.PHASE_PLAYING: return Ui.TEAL;
                case CastSnapshot.PHASE_ERROR: return Ui.RED;
                default: return Ui.GOLD;
            }
        }

        /** 等待态视觉：手机 → 车机卡片的无接触投送隐喻（自绘）。 */
        private void drawWaitingVisual(Canvas canvas, float t, float cx, float cy) {
            // Shared vertical bob of ±4 px that moves the display card and the phone together.
            float bob = (float) Math.sin(t * 0.8f) * 4f;

            // 外圈呼吸
            canvas.drawCircle(cx, cy, 154, Ui.stroke(0x10FFFFFF, 1.2f));
            canvas.drawCircle(cx, cy, 194, Ui.stroke(0x0AFFFFFF, 1f));
            // phase cycles 0 to 1 as t grows. At phase 0.5 the pulse ring has radius 150 + 22.5 =
            // 172.5 and alpha 20, so it expands and fades, then jumps back.
            float phase = (t * 0.35f) % 1f;
            canvas.drawCircle(cx, cy, 150 + 45 * phase,
                    Ui.stroke(Ui.alpha(Ui.TEAL, (int) (40 * (1f - phase))), 1.3f));

            Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
            glow.setShader(new android.graphics.RadialGradient(cx + 10, cy, 160,
                    0x3020E8C0, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(cx + 10, cy, 160, glow);

            // 车机卡片（右）
            RectF card = new RectF(cx - 92, cy - 84 + bob, cx + 114, cy + 50 + bob);
            // Card contents are clipped to the 15 px rounded card. The outline drawn after restore
            // sits half a pixel outside so the clip does not cut it.
            canvas.save();
            roundedClip(canvas, card, 15);
            Paint cardFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            cardFill.setShader(new android.graphics.LinearGradient(card.left, card.top, card.right, card.bottom,
                    0xFF102638, 0xFF07121E, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(card, cardFill);
            Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
            sheen.setShader(new android.graphics.LinearGradient(card.left, card.top, card.right, card.top,
                    0x1D27E4C1, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRect(card, sheen);
            canvas.drawRoundRect(new RectF(card.left + 18, card.top + 16, card.left + 122, card.top + 22),
                    3, 3, Ui.paint(0x1F80F7D9));
            canvas.drawRoundRect(new RectF(card.left + 18, card.top + 31, card.left + 94, card.top + 37),
                    3, 3, Ui.paint(0x1674B4C0));
            canvas.drawCircle(card.centerX(), card.centerY() + 4, 30, Ui.paint(0xD90C2B27));
            canvas.drawCircle(card.centerX(), card.centerY() + 4, 30, Ui.stroke(0xAA55F1CE, 1.5f));
            Ui.playIcon(canvas, card.centerX() + 2, card.centerY() + 4, 20, 0xFF5BF4D0);
            canvas.restore();
            canvas.drawRoundRect(new RectF(card.left - 0.5f, card.top - 0.5f, card.right + 0.5f, card.bottom + 0.5f),
                    15.5f, 15.5f, Ui.stroke(0x66334D5F, 1.3f));
            // 车机支架
            Paint stand = Ui.paint(0x66384E60);
            canvas.drawRoundRect(new RectF(cx - 26, card.bottom - 2, cx + 26, card.bottom + 8), 3, 3, stand);
            canvas.drawRoundRect(new RectF(cx - 54, card.bottom + 8, cx + 54, card.bottom + 12), 2, 2, stand);

            // 手机（左）
            float px = cx - 155;
            // The phone sits 155 px left of center, bobs with the card and is drawn tilted -10
            // degrees about its own center.
            float py = cy + 70 + bob;
            canvas.save();
            canvas.rotate(-10, px, py);
            RectF phone = new RectF(px - 29, py - 56, px + 29, py + 56);
            Paint phoneFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            phoneFill.setShader(new android.graphics.LinearGradient(phone.left, phone.top, phone.right, phone.bottom,
                    0xFF122033, 0xFF070C13, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(phone, 13, 13, phoneFill);
            canvas.drawRoundRect(phone, 13, 13, Ui.stroke(0x664B6D7E, 1.1f));
            Paint screen = new Paint(Paint.ANTI_ALIAS_FLAG);
            screen.setShader(new android.graphics.LinearGradient(phone.left, phone.top, phone.right, phone.bottom,
                    0xFF174742, 0xFF0B2228, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(phone.left + 4, phone.top + 11, phone.right - 4, phone.bottom - 11),
                    9, 9, screen);
            canvas.drawCircle(phone.centerX(), phone.top + 6, 1.8f, Ui.paint(0x995A7688));
            Ui.castIcon(canvas, phone.centerX(), phone.centerY() - 1, 29, 0xFF75EBD3);
            canvas.restore();

            // 手机 → 车机的投送波
            for (int i = 0; i < 3; i++) {
                // Three arcs spread by a third of the cycle each grow outward from the phone and
                // fade as w goes from 0 to 1, giving a continuous wave stream.
                float w = (t * 0.42f + i * 0.33f) % 1f;
                Paint wave = Ui.stroke(Ui.alpha(0xFF5BF1CF, (int) (100 * (1f - w))), 1.5f);
                RectF r = new RectF(px + 30, py - 90 + 30 * w, px + 142 + 32 * w, py + 38 + 40 * w);
                canvas.drawArc(r, -58f, 70f, false, wave);
            }
            Paint label = Ui.medium(9, 0x597A94A6);
            Ui.spaced(label, 0.2f);
            canvas.drawText("PHONE", px - 18, py + 76, label);
            canvas.drawText("CAR DISPLAY", cx - 38, card.bottom + 48, label);
        }

        /**
         * Three equal 256 x 68 tiles start at x 112, 386 and 660 (274 px apart). The first and
         * last change their captions with network readiness.
         */
        private void drawMetaTiles(Canvas canvas) {
            drawMetaTile(canvas, 112, 582, 256, 68, 0,
                    snapshot.networkReady ? "Wi-Fi 已连接" : "等待网络",
                    snapshot.networkReady ? "同一局域网" : "请连接 Wi-Fi");
            drawMetaTile(canvas, 386, 582, 256, 68, 1, "扫码即投", "相册 · 本地视频");
            drawMetaTile(canvas, 660, 582, 256, 68, 2, "视频 App 直投",
                    snapshot.networkReady ? "DLNA 接收就绪" : "等待网络连接");
        }

        /**
         * icon 0 draws Wi-Fi, 1 draws scan, and any other value draws the TV icon.
         */
        private void drawMetaTile(Canvas canvas, float x, float y, float w, float h,
                                  int icon, String main, String sub) {
            RectF tile = new RectF(x, y, x + w, y + h);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setColor(0x0DFFFFFF);
            canvas.drawRoundRect(tile, 16, 16, fill);
            canvas.drawRoundRect(tile, 16, 16, Ui.stroke(0x12FFFFFF, 1));
            if (icon == 0) Ui.wifiIcon(canvas, x + 28, y + h / 2 - 2, 22, 0xFF73DCC9);
            else if (icon == 1) Ui.scanIcon(canvas, x + 28, y + h / 2, 22, 0xFF73DCC9);
            else Ui.tvIcon(canvas, x + 28, y + h / 2, 22, 0xFF73DCC9);
            Paint text = Ui.medium(12.5f, 0xFFD6E2F0);
            canvas.drawText(main, x + 52, y + 29, text);
            Paint caption = Ui.regular(10.5f, 0xFF6F8299);
            canvas.drawText(sub, x + 52, y + 49, caption);
        }

        // ----- 右：二维码/播放器 -----
        private void drawRight(Canvas canvas, float t) {
            // The player panel replaces the QR panel only during a session. Otherwise the large QR
            // and the how-to steps are shown.
            Ui.glass(canvas, RIGHT, 32, 0xF2111C2D, Ui.CARD_BOTTOM, 0x20FFFFFF, 0x2218A9B5);
            if (hasSession() && !isTransferring()) drawPlayingPanel(canvas, t);
            else drawQrPanel(canvas, t);
        }

        /**
         * Draws the header, the light QR tile with a glow, the bitmap or a placeholder, teal
         * corner marks, the URL line, three numbered steps and a footnote.
         */
        private void drawQrPanel(Canvas canvas, float t) {
            Paint head = Ui.medium(9.5f, 0xFF6D829A);
            Ui.spaced(head, 0.28f);
            canvas.drawText("SCAN TO CAST", 1036, 174, head);
            canvas.drawText("手机扫码投屏", 1036, 210, Ui.medium(23, Ui.TEXT));
            Ui.pill(canvas, 1352, 158, 1488, 188, 0x142FEAE0, 0x1F6FF3DA,
                    "iOS / Android", 0xFF8CE8D6, false, 0);

            // 二维码贴片
            RectF glowRect = new RectF(QR_TILE.left - 8, QR_TILE.top - 8, QR_TILE.right + 8, QR_TILE.bottom + 8);
            Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
            glow.setShader(new android.graphics.RadialGradient(glowRect.centerX(), glowRect.centerY(),
                    glowRect.width() * 0.64f, 0x3A20E5C2, 0x00000000, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawCircle(glowRect.centerX(), glowRect.centerY(), glowRect.width() * 0.64f, glow);
            Paint card = new Paint(Paint.ANTI_ALIAS_FLAG);
            card.setColor(0xFFF3F7FA);
            canvas.drawRoundRect(QR_TILE, 26, 26, card);
            canvas.drawRoundRect(new RectF(QR_TILE.left + 1, QR_TILE.top + 1, QR_TILE.right - 1, QR_TILE.bottom - 1),
                    25, 25, Ui.stroke(0x14000000, 1));

            // The QR bitmap is shown only while the network is ready. Without network, the
            // placeholder appears even if an older bitmap still exists.
            if (qrBitmap != null && snapshot.networkReady) {
                RectF target = new RectF(QR_TILE.centerX() - 140, QR_TILE.centerY() - 140,
                        QR_TILE.centerX() + 140, QR_TILE.centerY() + 140);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(qrBitmap, null, target, paint);
            } else {
                Ui.scanIcon(canvas, QR_TILE.centerX(), QR_TILE.centerY() - 18, 72, 0xFF91A6B8);
                Paint wait = Ui.medium(13, 0xFF667C90);
                Ui.textCenter(canvas, snapshot.networkReady ? "正在生成二维码" : "连接网络后生成二维码",
                        QR_TILE.centerX(), QR_TILE.centerY() + 58, wait);
            }

            // 取景角标
            Paint corner = Ui.stroke(0xFF38DCBE, 3);
            // Corner marks sit 9 px outside the tile, each arm 22 px long.
            float m = 9;
            float left = QR_TILE.left - m;
            float right = QR_TILE.right + m;
            float top = QR_TILE.top - m;
            float bottom = QR_TILE.bottom + m;
            canvas.drawLine(left, top, left + 22, top, corner);
            canvas.drawLine(left, top, left, top + 22, corner);
            canvas.drawLine(right, top, right - 22, top, corner);
            canvas.drawLine(right, top, right, top + 22, corner);
            canvas.drawLine(left, bottom, left + 22, bottom, corner);
            canvas.drawLine(left, bottom, left, bottom - 22, corner);
            canvas.drawLine(right, bottom, right - 22, bottom, corner);
            canvas.drawLine(right, bottom, right, bottom - 22, corner);

            // 链接
            String url = !snapshot.networkReady ? "等待网络连接…"
                    : (snapshot.portalUrl == null || snapshot.portalUrl.isEmpty()
                            ? "等待服务启动…" : snapshot.portalUrl);
            Paint urlPaint = Ui.medium(11.5f, 0xFF71849A);
            // The URL line shows the network notice first, then a service-starting notice when the
            // URL is null or empty, and only then the URL itself.
            Ui.textCenter(canvas, url, RIGHT.centerX(), 609, urlPaint);
            Paint small = Ui.regular(10.5f, 0xFF7E91A7);
            Ui.textCenter(canvas, "相机 / 微信 / 浏览器 扫一扫", RIGHT.centerX(), 633, small);

            // 步骤
            drawStep(canvas, 1036, 672, 1, "连接同一 Wi-Fi");
            drawStep(canvas, 1204, 672, 2, "扫码打开页面");
            drawStep(canvas, 1372, 672, 3, "选择视频投送");

            // 底部说明
            Paint foot = Ui.medium(10, 0xFF586A7F);
            Ui.spaced(foot, 0.1f);
            Ui.textCenter(canvas, "无需安装 App  ·  保持屏幕常亮", RIGHT.centerX(), 728, foot);
        }

        /**
         * Draws a 9 px ring centered 4 px above the baseline with its number inside, and the label
         * 24 px to the right. The steps are placed at x 1036, 1204 and 1372.
         */
        private void drawStep(Canvas canvas, float x, float y, int index, String label) {
            Paint ring = Ui.stroke(0x4D53F0CF, 1.2f);
            canvas.drawCircle(x + 9, y - 4, 9, ring);
            Paint num = Ui.medium(9, 0xFF70D8C6);
            Ui.textCenter(canvas, String.valueOf(index), x + 9, y - 0.8f, num);
            canvas.drawText(label, x + 24, y, Ui.medium(10.5f, 0xFFA9B8C9));
        }

        /**
         * The right panel during a session: source pill, title, sender line, a read-only progress
         * bar, the play, stop and mute controls, the volume bar, a mini QR prompt for another
         * cast, and a state line.
         */
        private void drawPlayingPanel(Canvas canvas, float t) {
            Paint head = Ui.medium(9.5f, 0xFF6D829A);
            Ui.spaced(head, 0.28f);
            canvas.drawText("NOW PLAYING", 1036, 174, head);
            Ui.pill(canvas, 1360, 158, 1488, 188, 0x142FEAE0, 0x1F6FF3DA,
                    snapshot.source == null || snapshot.source.isEmpty() ? "无线投屏" : snapshot.source,
                    0xFF8CE8D6, false, 0);

            Paint title = Ui.medium(23, Ui.TEXT);
            canvas.drawText(ellipsize(snapshot.title == null || snapshot.title.isEmpty()
                    ? "投屏内容" : snapshot.title, title, 450), 1036, 222, title);
            Paint sub = Ui.regular(11.5f, 0xFF7B8EA4);
            String from = snapshot.clientName == null || snapshot.clientName.isEmpty()
                    ? "局域网设备" : snapshot.clientName;
            // The sender falls back to a generic LAN-device label when clientName is null or
            // empty. The state word follows snapshot.isPlaying().
            canvas.drawText("来自 " + from + "  ·  " + (snapshot.isPlaying() ? "实时投送" : "已暂停"), 1036, 248, sub);

            // 进度
            long pos = snapshot.positionMs;
            long duration = snapshot.durationMs;
            // Same fraction rule as the left seek bar. This bar has no touch handling and only
            // mirrors progress.
            float p = duration > 0 ? Ui.clamp(pos / (float) duration, 0f, 1f) : 0f;
            Paint track = Ui.paint(0x24FFFFFF);
            canvas.drawRoundRect(new RectF(1036, 280, 1488, 284), 2, 2, track);
            Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new android.graphics.LinearGradient(1036, 0, 1488, 0,
                    0xFF2AE4C1, 0xFF7AF3D6, android.graphics.Shader.TileMode.CLAMP));
            // The 452 px track maps p linearly: p = 0.25 puts the knob at x 1149.
            float x = 1036 + 452 * p;
            canvas.drawRoundRect(new RectF(1036, 280, x, 284), 2, 2, fill);
            canvas.drawCircle(x, 282, 4, Ui.paint(Ui.TEAL));
            Paint time = Ui.regular(10.5f, 0xFF6F8299);
            canvas.drawText(Ui.time(pos), 1036, 302, time);
            Ui.textRight(canvas, Ui.time(duration), 1488, 302, time);

            // 播放按钮
            RectF play = RIGHT_PLAY;
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFF2CE3C0);
            // A thin ring 5 px outside the play button shows when CastScreen holds focus, since
            // the Enter key targets play/pause.
            if (CastScreen.this.hasFocus()) {
                canvas.drawCircle(play.centerX(), play.centerY(), play.width() / 2f + 5,
                        Ui.stroke(Ui.alpha(Ui.TEAL, 0x50), 1.2f));
            }
            canvas.drawCircle(play.centerX(), play.centerY(), play.width() / 2f, bg);
            if (snapshot.isPlaying()) Ui.pauseIcon(canvas, play.centerX(), play.centerY(), 22, 0xFF06251F);
            else Ui.playIcon(canvas, play.centerX() + 1, play.centerY(), 22, 0xFF06251F);

            // 中断
            Ui.glass(canvas, RIGHT_STOP, 22, 0x14FFFFFF, 0x0AFFFFFF, 0x20FFFFFF, 0);
            Ui.stopIcon(canvas, RIGHT_STOP.centerX(), RIGHT_STOP.centerY(), 17, 0xFF9FB0C2);

            // 音量
            Ui.volumeIcon(canvas, RIGHT_MUTE.centerX(), RIGHT_MUTE.centerY(), 20, 0xFFA7B7C9);
            Paint volTrack = Ui.paint(0x24FFFFFF);
            canvas.drawRoundRect(VOLUME_BAR, 7, 7, volTrack);
            Paint volFill = Ui.paint(0xFF5AEBD0);
            // The volume knob x is proportional to 0–100: volume 50 gives 1240 + 248 × 50/100 =
            // 1364.
            float vx = VOLUME_BAR.left + VOLUME_BAR.width() * snapshot.volume / 100f;
            canvas.drawRoundRect(new RectF(VOLUME_BAR.left, VOLUME_BAR.top, vx, VOLUME_BAR.bottom), 7, 7, volFill);
            canvas.drawCircle(vx, VOLUME_BAR.centerY(), 5, Ui.paint(0xFFE9FBF7));

            // 分割线 + 二维码摘要
            Paint divider = new Paint(Paint.ANTI_ALIAS_FLAG);
            divider.setShader(new android.graphics.LinearGradient(1036, 0, 1488, 0,
                    0x00FFFFFF, 0x1AFFFFFF, android.graphics.Shader.TileMode.CLAMP));
            canvas.drawLine(1036, 410, 1488, 410, divider);
            Paint miniTile = Ui.paint(0xFFF1F6F9);
            canvas.drawRoundRect(MINI_QR, 18, 18, miniTile);
            // Unlike the large QR, the mini QR is drawn whenever a bitmap exists, whether or not
            // the network is ready.
            if (qrBitmap != null) {
                RectF target = new RectF(MINI_QR.left + 15, MINI_QR.top + 15, MINI_QR.right - 15, MINI_QR.bottom - 15);
                canvas.drawBitmap(qrBitmap, null, target, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                Ui.scanIcon(canvas, MINI_QR.centerX(), MINI_QR.centerY(), 58, 0xFF8095A8);
            }
            canvas.drawText("扫码换一个", 1220, 468, Ui.medium(16.5f, 0xFFE5EEF8));
            canvas.drawText("保持手机与车机同一网络", 1220, 492, Ui.regular(11, 0xFF71849A));
            canvas.drawText("扫描后可直接投送新视频", 1220, 514, Ui.regular(11, 0xFF71849A));
            Ui.chip(canvas, 1220, 534, 1360, 562, "连接状态良好", 0x1239EAC7, 0xFF68C8B8);

            // 状态说明；出错时追加错误信息
            Paint state = Ui.medium(11, 0xFF6F8299);
            // The error phase overrides the playing and paused wording. In that phase a tinted box
            // below also shows the error text, cut to 430 px.
            canvas.drawText(snapshot.phase == CastSnapshot.PHASE_ERROR ? "播放异常"
                    : (snapshot.isPlaying() ? "正在播放 · 高清画质" : "已暂停 · 点击播放继续"), 1036, 652, state);
            canvas.drawText("支持原画 / 1080P  ·  音画同步", 1036, 674, Ui.regular(10.5f, 0xFF566A7F));
            if (snapshot.phase == CastSnapshot.PHASE_ERROR) {
                Paint errBg = Ui.paint(0x1AFF6B6B);
                canvas.drawRoundRect(new RectF(1036, 694, 1488, 738), 12, 12, errBg);
                Paint errText = Ui.regular(10.5f, 0xFFFFA7A7);
                canvas.drawText(ellipsize(snapshot.error, errText, 430), 1052, 722, errText);
            }
        }
    }
}
