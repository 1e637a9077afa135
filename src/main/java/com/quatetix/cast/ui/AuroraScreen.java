/*
 * Base for full-screen remote-driven views that draw in a 1600×900 coordinate space held in W and
 * H, with a 72-unit side margin M. Each onDraw paints the shared animated backdrop, then the
 * subclass's drawContent with the current wrapped time, then any transient hint, and while the
 * view is shown it schedules the next frame 33 ms later. A throw during drawing latches a fallback
 * page for the rest of the view's life. Subclasses get data through setSnapshot, reuse the header,
 * clock, status, footer and focus helpers, and receive confirm and arrow keys through onConfirm
 * and onDirectional.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.quatetix.cast.CrashLog;
import com.quatetix.cast.cast.CastSnapshot;

import java.util.Random;

/** Base canvas view: fixed 1600x900 coordinate system + shared aurora backdrop. */
public abstract class AuroraScreen extends View {

    protected static final int W = 1600;
    protected static final int H = 900;
    protected static final float M = 72f;

    /**
     * Starts from the initial snapshot, so subclasses can read it before any setSnapshot call.
     */
    protected CastSnapshot snapshot = CastSnapshot.initial();

    private String hint;
    private long hintAt;
    /**
     * Once set, it is never cleared, and every later frame shows only the fallback page.
     */
    private boolean drawBroken;

    private Paint basePaint;
    private Paint glowTeal, glowBlue, glowViolet;
    private Paint vignette, grid, star;
    private Paint[] starPaints;
    /**
     * Four floats per star in a row: x, y, radius and base brightness.
     */
    private float[] stars;
    private long lastClockRefresh;

    public AuroraScreen(Context context) {
        super(context);
        // Lets onDraw run on this plain View; focus is needed for it to receive remote key events.
        setWillNotDraw(false);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
        buildPaints();
    }

    private void buildPaints() {
        basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        basePaint.setShader(new LinearGradient(0, 0, 560, H, 0xFF070B14, 0xFF04060B, Shader.TileMode.CLAMP));

        glowTeal = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowTeal.setShader(new RadialGradient(288, 18, 832, new int[]{0x3027E1BC, 0x141B8C7A, 0x00000000}, new float[]{0f, 0.48f, 1f}, Shader.TileMode.CLAMP));
        glowBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowBlue.setShader(new RadialGradient(1376, 54, 736, new int[]{0x2A3B6EDB, 0x10233E78, 0x00000000}, new float[]{0f, 0.46f, 1f}, Shader.TileMode.CLAMP));
        glowViolet = new Paint(Paint.ANTI_ALIAS_FLAG);
        glowViolet.setShader(new RadialGradient(1152, 918, 640, new int[]{0x242F1C59, 0x0C1A1030, 0x00000000}, new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));

        vignette = new Paint(Paint.ANTI_ALIAS_FLAG);
        vignette.setShader(new RadialGradient(800, 432, 1152, new int[]{0x00000000, 0x00000000, 0x9E02040A}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));

        grid = new Paint(Paint.ANTI_ALIAS_FLAG);
        grid.setColor(0x08FFFFFF);
        grid.setStrokeWidth(1f);

        star = new Paint(Paint.ANTI_ALIAS_FLAG);
        int n = 48;
        starPaints = new Paint[n];
        stars = new float[n * 4];
        // A fixed seed gives the same star field in every instance and every run.
        Random rnd = new Random(41);
        for (int i = 0; i < n; i++) {
            stars[i * 4] = rnd.nextFloat() * W;
            // y falls in [36, 684): 0.72 × 900 = 648 plus a 36-unit top offset.
            stars[i * 4 + 1] = rnd.nextFloat() * H * 0.72f + 36f;
            stars[i * 4 + 2] = 0.6f + rnd.nextFloat() * 1.5f;
            // Radius falls in [0.6, 2.1) and base brightness in [0.15, 0.70).
            stars[i * 4 + 3] = 0.15f + rnd.nextFloat() * 0.55f;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The alpha set here is replaced every frame by the twinkle alpha in drawBackdrop.
            p.setColor(Ui.alpha(0xFFB8E8FF, 20));
            starPaints[i] = p;
        }
    }

    public void setSnapshot(CastSnapshot snapshot) {
        // A null snapshot is ignored and the previous one kept, so subclasses never see null here.
        if (snapshot == null) return;
        this.snapshot = snapshot;
        invalidate();
    }

    /** Shows a transient bottom hint that fades in and out. */
    protected void showHint(String text) {
        hint = text;
        // Fixes the fade clock for drawHint; a new call restarts the fade even if a hint is still
        // showing.
        hintAt = SystemClock.uptimeMillis();
        invalidate();
    }

    /** Seconds of uptime, wrapped every 1000 s to keep floats precise. */
    protected float time() {
        // Result is in [0, 1000); for example, uptime 1,234,567 ms gives 234.567 s.
        return (SystemClock.uptimeMillis() % 1_000_000) / 1000f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawBroken) {
            drawFallback(canvas);
            return;
        }
        try {
            drawBackdrop(canvas);
            drawContent(canvas, time());
            drawHint(canvas);
            // Keeps a roughly 30 fps redraw loop going only while the view is shown; the fallback
            // path does not post, so animation stops after a failure.
            if (isShown()) postInvalidateDelayed(33);
        } catch (Throwable t) {
            // Latched before logging so a throw from the log or fallback cannot make the next
            // frame retry the broken draw.
            drawBroken = true;
            CrashLog.warn(getContext(), "onDraw:" + getClass().getSimpleName(), t);
            drawFallback(canvas);
        }
    }

    private void drawFallback(Canvas canvas) {
        // Swallows its own errors so a broken frame cannot escalate out of onDraw.
        try {
            canvas.drawColor(Ui.BG);
            canvas.drawText("界面渲染异常", 80f, 140, Ui.medium(28, 0xFFFF9D9D));
            canvas.drawText("请返回上一页或重启应用；详细信息已写入诊断日志。", 80f, 180, Ui.regular(16, 0xFF9BA9BC));
        } catch (Throwable ignored) {
        }
    }

    /** Subclasses draw between the backdrop and the transient hint. */
    protected abstract void drawContent(Canvas canvas, float t);

    /** Shared full-bleed aurora backdrop: base + light fields + grid + stars + vignette. */
    protected void drawBackdrop(Canvas canvas) {
        canvas.drawRect(0, 0, W, H, basePaint);
        float tt = time();
        // save and restore confine each drift offset to its own glow; the violet glow and the
        // later layers stay unshifted.
        canvas.save();
        // Slow sine and cosine offsets let the teal field wander up to ±26 horizontally and ±16
        // vertically.
        canvas.translate((float) Math.sin(tt * 0.045f) * 26f, (float) Math.cos(tt * 0.037f) * 16f);
        canvas.drawRect(0, 0, W, H, glowTeal);
        canvas.restore();
        canvas.save();
        canvas.translate((float) Math.cos(tt * 0.032f) * 22f, (float) Math.sin(tt * 0.041f) * 18f);
        canvas.drawRect(0, 0, W, H, glowBlue);
        canvas.restore();
        canvas.drawRect(0, 0, W, H, glowViolet);

        // Lines every 100 units, inclusive of the edges: 17 vertical and 10 horizontal.
        for (int x = 0; x <= W; x += 100) canvas.drawLine(x, 0, x, H, grid);
        for (int y = 0; y <= H; y += 100) canvas.drawLine(0, y, W, y, grid);

        for (int i = 0, n = starPaints.length; i < n; i++) {
            // Twinkle ranges over [0.1, 1.0]; the i % 5 term gives five speeds and the + i term
            // offsets each star's phase.
            float twinkle = 0.55f + 0.45f * (float) Math.sin(tt * (0.18f + (i % 5) * 0.04f) + i);
            Paint p = starPaints[i];
            // Alpha is brightness × 110 × twinkle; brightness 0.5 at full twinkle gives 55, and
            // the top is about 77.
            p.setAlpha((int) (stars[i * 4 + 3] * 110f * twinkle));
            canvas.drawCircle(stars[i * 4], stars[i * 4 + 1], stars[i * 4 + 2], p);
        }

        // Drawn after the stars so the edge darkening also covers them.
        canvas.drawRect(0, 0, W, H, vignette);
        Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        edge.setShader(new LinearGradient(0, 0, W, 0, 0x00000000, 0x18FFFFFF, Shader.TileMode.CLAMP));
        // A faint line just above the bottom edge, inset by M on both sides, fading in from the
        // left.
        canvas.drawLine(M, H - 1, W - M, H - 1, edge);
    }

    /** Top-left brand: logo mark + "投屏王" + "CAST KING", offset by (dx, dy). */
    protected void drawBrand(Canvas canvas, float dx, float dy) {
        Ui.drawLogo(canvas, dx + 21f, dy + 24f, 38f, Ui.TEAL);
        Paint f = Ui.medium(26, Ui.TEXT);
        Ui.spaced(f, 0.035f);
        canvas.drawText("投屏王", dx + 56f, dy + 30f, f);
        Paint f2 = Ui.medium(9.5f, 0xFF6C8199);
        Ui.spaced(f2, 0.34f);
        canvas.drawText("CAST KING", dx + 58f, dy + 50f, f2);
    }

    /** Back button + title + subtitle. */
    protected void drawBackHeader(Canvas canvas, String title, String subtitle) {
        RectF back = new RectF(M, 38f, M + 48f, 38f + 48f);
        Ui.glass(canvas, back, 15f, 0xCC101A2B, 0xB2080E18, 0x20FFFFFF, 0);
        Ui.backIcon(canvas, back.centerX(), back.centerY() + 1f, 22f, 0xFFD7E2F2);
        canvas.drawText(title, M + 68f, 66f, Ui.medium(22, Ui.TEXT));
        Paint sub = Ui.medium(9.5f, 0xFF657B94);
        Ui.spaced(sub, 0.3f);
        canvas.drawText(subtitle, M + 69f, 84f, sub);
    }

    /** Right-aligned clock + date block ending at x=right. */
    protected void drawTime(Canvas canvas, float right) {
        long now = SystemClock.uptimeMillis();
        // Records when the clock was last refreshed, at most every 15 s; the drawn text does not
        // read this value.
        if (now - lastClockRefresh > 15_000 || lastClockRefresh == 0) lastClockRefresh = now;
        Paint c = Ui.medium(23, 0xFFE9F0FA);
        Ui.textRight(canvas, Ui.clock(), right, 60f, c);
        Paint d = Ui.regular(11, 0xFF73849A);
        Ui.textRight(canvas, Ui.date(), right, 80f, d);
    }

    /** Mini glass pill: status dot + label. */
    protected void drawMiniStatus(Canvas canvas, float x, float y, String label, int color, boolean glow) {
        // Fixed 150×38 pill; a corner radius of 19, half the height, gives fully round ends.
        RectF box = new RectF(x, y, x + 150f, y + 38f);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(0x80101825);
        canvas.drawRoundRect(box, 19f, 19f, bg);
        // Inset by half a pixel so the 1-px border lies inside the filled shape.
        canvas.drawRoundRect(new RectF(box.left + 0.5f, box.top + 0.5f, box.right - 0.5f, box.bottom - 0.5f), 18.5f, 18.5f, Ui.stroke(0x1FFFFFFF, 1f));
        Paint dot = Ui.paint(color);
        // The shadow uses the dot's own color, giving a halo only when glow is requested.
        if (glow) dot.setShadowLayer(9f, 0, 0, color);
        canvas.drawCircle(box.left + 19f, box.centerY(), 3.8f, dot);
        Paint l = Ui.medium(12, 0xFFC6D4E4);
        canvas.drawText(label, box.left + 31f, box.centerY() + 4.4f, l);
    }

    /** Footer hint line at the bottom of the page. */
    protected void drawFooter(Canvas canvas, String left, String right) {
        Paint f = Ui.regular(11, 0xFF48586C);
        canvas.drawText(left, M, H - 46f, f);
        Ui.textRight(canvas, right, W - M, H - 46f, f);
    }

    /** Transient bottom toast with spark marker. */
    protected void drawHint(Canvas canvas) {
        if (hint == null) return;
        long age = SystemClock.uptimeMillis() - hintAt;
        // After 2.6 s the hint is dropped, so later frames skip all of this work.
        if (age > 2600) {
            hint = null;
            return;
        }
        // Fades in linearly over 180 ms, holds until 2200 ms, then fades out over 400 ms; age 90
        // gives 0.5, and age 2400 gives (2600 − 2400) / 400 = 0.5.
        float alpha = age < 180 ? age / 180f : age <= 2200 ? 1f : (2600 - age) / 400f;
        alpha = Ui.clamp(alpha, 0f, 1f);
        // At age 90, a = (int) (0.5 × 255) = 127.
        int a = (int) (alpha * 255);
        Paint text = Ui.medium(14, Ui.alpha(0xFFF3F7FF, a));
        // 76 units of padding around the text leave room for the spark marker on the left.
        float width = text.measureText(hint) + 76f;
        // Centered horizontally, 46 units tall, sitting 66 units above the bottom edge.
        RectF pill = new RectF(W / 2f - width / 2f, H - 112f, W / 2f + width / 2f, H - 66f);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setColor(Ui.alpha(0xF00B1420, (int) (0xE6 * alpha)));
        canvas.drawRoundRect(pill, 23f, 23f, bg);
        canvas.drawRoundRect(new RectF(pill.left + 0.5f, pill.top + 0.5f, pill.right - 0.5f, pill.bottom - 0.5f), 22.5f, 22.5f, Ui.stroke(Ui.alpha(0x30FFFFFF, a), 1f));
        Ui.spark(canvas, pill.left + 27f, pill.centerY(), 12f, Ui.alpha(Ui.TEAL, a));
        canvas.drawText(hint, pill.left + 45f, pill.centerY() + 4.6f, text);
    }

    /** Shared glowing focus ring draw around a target bounds. */
    protected void drawFocusRing(Canvas canvas, RectF target, float radius) {
        Paint ring = Ui.stroke(Ui.alpha(Ui.TEAL, 210), 2.3f);
        ring.setShadowLayer(18f, 0, 0, Ui.alpha(Ui.TEAL, 90));
        // Grows the target by 6 on each side, and the radius by 6, so the ring's corners stay
        // concentric with the target's.
        RectF r = new RectF(target.left - 6f, target.top - 6f, target.right + 6f, target.bottom + 6f);
        canvas.drawRoundRect(r, radius + 6f, radius + 6f, ring);
    }

    // ------------------------------------------------------------------
    // Remote handling hooks
    // ------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Confirm is checked first; if onConfirm returns false, the key falls through to the View
        // default handling.
        if (isInteractive() && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            if (onConfirm()) return true;
        }
        // Arrow keys go to onDirectional only while isInteractive is true; unhandled ones also
        // fall through to super.
        if (isInteractive() && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (onDirectional(keyCode)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Subclasses override this to stop confirm and arrow keys from reaching their hooks.
     */
    protected boolean isInteractive() {
        return true;
    }

    /** Subclass handles DPAD center/enter. Return true to consume. */
    protected boolean onConfirm() {
        return false;
    }

    /** Subclass handles DPAD directional keys. Return true to consume. */
    protected boolean onDirectional(int keyCode) {
        return false;
    }

    protected static void drawShadowedCircle(Canvas canvas, float cx, float cy, float radius, int fill, int glow) {
        Paint glowPaint = Ui.paint(glow);
        // The halo extends about 0.9 × radius beyond the circle.
        glowPaint.setShadowLayer(radius * 0.9f, 0, 0, glow);
        canvas.drawCircle(cx, cy, radius, glowPaint);
        // Fill drawn on top covers the glow circle's body, leaving only the halo visible outside.
        canvas.drawCircle(cx, cy, radius, Ui.paint(fill));
    }

    protected static void roundedClip(Canvas canvas, RectF bounds, float radius) {
        Path path = new Path();
        path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        // Does not save the canvas; the clip stays in force until the caller restores a save made
        // before this call.
        canvas.clipPath(path);
    }
}
