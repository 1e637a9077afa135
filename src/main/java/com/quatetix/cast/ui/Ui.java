/*
 * Ui is a non-instantiable holder of static Canvas drawing helpers: palette constants, Paint
 * factories, text alignment, card and badge backgrounds, vector icons, colour blending and time or
 * date strings. Every icon takes a centre (cx, cy) and a size s and places each point at a fixed
 * fraction of s from that centre, so icons scale linearly and can be drawn at any size. Each
 * helper builds a new Paint on every call, and the four typefaces are the only shared state.
 * Callers can therefore change a returned Paint freely. gradientText is the one helper that writes
 * to a Paint the caller passes in.
 */
package com.quatetix.cast.ui;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Calendar;
import java.util.Locale;

/** Shared drawing primitives for screens and icons. */
public final class Ui {

    // --- Palette -----------------------------------------------------------
    public static final int BG = 0xFF05070D;
    public static final int TEXT = 0xFFF4F7FC;
    public static final int MUTED = 0xFF96A3B8;
    public static final int DIM = 0xFF647188;

    public static final int PURPLE = 0xFFB49BFF;
    public static final int TEAL = 0xFF4AF2CA;
    public static final int TEAL_DEEP = 0xFF17C9A4;
    public static final int BLUE = 0xFF6BA9FF;
    public static final int GOLD = 0xFFF2C77A;
    public static final int RED = 0xFFFF7A7A;

    /**
     * Start and end colours of the card gradient, meant for glass's top and bottom arguments; the
     * alpha byte is below FF, so whatever lies behind a card shows through faintly.
     */
    public static final int CARD_TOP = 0xF2101A2B;
    public static final int CARD_BOTTOM = 0xF2070C15;

    /**
     * Built once and reused by text(), which maps any numeric weight onto one of these four faces.
     */
    private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Ui() {
    }

    /**
     * Returns a new anti-aliased Paint in the default fill style; the caller owns it and may
     * restyle it without affecting other draws.
     */
    public static Paint paint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    /**
     * Round caps and joins make the short segments in the icons end softly, and let arrowheads and
     * bracket corners meet without square notches.
     */
    public static Paint stroke(int color, float width) {
        Paint p = paint(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        return p;
    }

    /**
     * Picks a face from a CSS-style weight, testing in this order: 600 and above is bold, 500 to
     * 599 is medium, 300 and below is light, and anything else is regular. For example 450 gives
     * regular and 600 gives bold, because the bold test runs first.
     */
    public static Paint text(float size, int color, int weight) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(weight >= 600 ? BOLD : weight >= 500 ? MEDIUM : weight <= 300 ? LIGHT : REGULAR);
        return p;
    }

    public static Paint regular(float size, int color) {
        return text(size, color, 400);
    }

    public static Paint medium(float size, int color) {
        return text(size, color, 500);
    }

    public static Paint light(float size, int color) {
        return text(size, color, 300);
    }

    public static Paint bold(float size, int color) {
        return text(size, color, 700);
    }

    public static void text(Canvas canvas, String s, float x, float y, Paint paint) {
        canvas.drawText(s, x, y, paint);
    }

    /**
     * Centres only on x, using the measured width, so the paint's size and letter spacing must be
     * set before the call; y stays the text baseline.
     */
    public static void textCenter(Canvas canvas, String s, float cx, float y, Paint paint) {
        canvas.drawText(s, cx - paint.measureText(s) / 2f, y, paint);
    }

    /**
     * Puts the text's right edge at rx by shifting the start left by the measured width.
     */
    public static void textRight(Canvas canvas, String s, float rx, float y, Paint paint) {
        canvas.drawText(s, rx - paint.measureText(s), y, paint);
    }

    /**
     * Letter spacing is in ems, so 0.06 adds 6% of the text size between glyphs and also widens
     * what measureText reports.
     */
    public static void spaced(Paint paint, float spacing) {
        paint.setLetterSpacing(spacing);
    }

    /**
     * Draws a card in four layers, each on top of the one before: the diagonal gradient fill, an
     * optional radial glow, an inset outline, and a faint highlight line along the top edge. A
     * glow value of 0 skips the glow layer.
     */
    public static void glass(Canvas canvas, RectF r, float radius, int top, int bottom, int stroke,
                             int glow) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, top, bottom,
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, radius, radius, fill);

        if (glow != 0) {
            // The glow is painted as a plain rectangle, so clipping to the rounded outline keeps
            // it out of the corners; save and restore limit the clip to this one layer.
            Path p = new Path();
            p.addRoundRect(r, radius, radius, Path.Direction.CW);
            canvas.save();
            canvas.clipPath(p);
            Paint rg = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The glow centre sits 28% across and 12% down, with a radius of 62% of the width; for
            // a 200×100 card at the origin that is a centre of (56, 12) and a radius of 124,
            // fading to transparent.
            rg.setShader(new RadialGradient(r.left + r.width() * 0.28f, r.top + r.height() * 0.12f,
                    r.width() * 0.62f, glow, 0x00000000, Shader.TileMode.CLAMP));
            canvas.drawRect(r, rg);
            canvas.restore();
        }

        // The inset of 0.6 is half the 1.2 stroke width, so the outline lies fully inside r; the
        // radius shrinks by the same amount to keep the corners concentric with the fill.
        canvas.drawRoundRect(new RectF(r.left + 0.6f, r.top + 0.6f, r.right - 0.6f, r.bottom - 0.6f),
                radius - 0.6f, radius - 0.6f, stroke(stroke, 1.2f));

        Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The highlight runs between the two corner arcs and fades out at both ends, peaking at
        // 55% of its length.
        sheen.setShader(new LinearGradient(r.left + radius, r.top, r.right - radius, r.top,
                new int[]{0x00FFFFFF, 0x22FFFFFF, 0x00FFFFFF}, new float[]{0f, .55f, 1f},
                Shader.TileMode.CLAMP));
        sheen.setStrokeWidth(1f);
        canvas.drawLine(r.left + radius, r.top + 1, r.right - radius, r.top + 1, sheen);
    }

    /**
     * Draws a fully rounded badge whose radius is half its height. The label, plus an 18-pixel
     * slot for the dot when dot is true, is centred as one group. For example, a label 60 pixels
     * wide with a dot gives a group width of 78, so the group starts at centreX − 39, the dot
     * centre is 4 pixels in, and the text begins 18 pixels in.
     */
    public static void pill(Canvas canvas, float l, float t, float r, float b, int fill, int stroke,
                            String label, int textColor, boolean dot, int dotColor) {
        RectF rect = new RectF(l, t, r, b);
        float radius = rect.height() / 2f;
        Paint bg = paint(fill);
        canvas.drawRoundRect(rect, radius, radius, bg);
        // A stroke of 0 means no outline; the 0.5 inset is half the 1-pixel width, which keeps the
        // outline inside the fill.
        if (stroke != 0) {
            canvas.drawRoundRect(new RectF(rect.left + .5f, rect.top + .5f, rect.right - .5f,
                    rect.bottom - .5f), radius - .5f, radius - .5f, stroke(stroke, 1f));
        }
        Paint tp = medium(13, textColor);
        spaced(tp, .06f);
        float width = tp.measureText(label) + (dot ? 18 : 0);
        float start = rect.centerX() - width / 2f;
        if (dot) {
            canvas.drawCircle(start + 4, rect.centerY(), 3.2f, paint(dotColor));
            start += 18;
        }
        // Offsetting the baseline by 0.36 × text size roughly centres the glyphs vertically; at
        // size 13 the baseline is 4.68 pixels below centre.
        canvas.drawText(label, start, rect.centerY() + tp.getTextSize() * .36f, tp);
    }

    /**
     * A simpler form of pill with no outline and no dot, and 12-pixel medium text centred the same
     * way.
     */
    public static void chip(Canvas canvas, float l, float t, float r, float b, String label,
                            int fill, int textColor) {
        RectF rect = new RectF(l, t, r, b);
        Paint p = paint(fill);
        canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, p);
        Paint tp = medium(12, textColor);
        spaced(tp, .05f);
        canvas.drawText(label, rect.centerX() - tp.measureText(label) / 2f,
                rect.centerY() + tp.getTextSize() * .36f, tp);
    }

    /**
     * Draws the app mark: a notched shell polygon, a lid strip under it, a dark play triangle, and
     * a small highlight dot. With size 100, w is 86, the peak is 42 above cy and the shell bottom
     * is 26 below it. The notches fall at ±0.23w, and the outer walls rise to 12 above cy.
     */
    public static void drawLogo(Canvas canvas, float cx, float cy, float size, int accent) {
        float w = size * .86f;
        float h = size * .42f;
        float top = cy - h;
        float bottom = cy + size * .26f;

        Path shell = new Path();
        shell.moveTo(cx - w * .5f, bottom);
        shell.lineTo(cx - w * .5f, cy - size * .12f);
        shell.lineTo(cx - w * .23f, cy + size * .06f);
        shell.lineTo(cx, top);
        shell.lineTo(cx + w * .23f, cy + size * .06f);
        shell.lineTo(cx + w * .5f, cy - size * .12f);
        shell.lineTo(cx + w * .5f, bottom);
        shell.close();
        Paint shellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shell fades from the accent at the peak to a 55% blend of the accent and a dark teal
        // at the bottom.
        shellPaint.setShader(new LinearGradient(cx, top, cx, bottom, accent,
                mix(accent, 0xFF0B7C6A, .55f), Shader.TileMode.CLAMP));
        canvas.drawPath(shell, shellPaint);

        Paint lid = new Paint(Paint.ANTI_ALIAS_FLAG);
        lid.setShader(new LinearGradient(cx, bottom, cx, bottom + size * .12f, accent,
                alpha(accent, 190), Shader.TileMode.CLAMP));
        // The lid starts 0.02 × size above the shell bottom, so the two shapes overlap and leave
        // no hairline gap.
        canvas.drawRoundRect(new RectF(cx - w * .5f, bottom - size * .02f, cx + w * .5f,
                bottom + size * .11f), size * .04f, size * .04f, lid);

        Path play = new Path();
        float px = size * .23f;
        float py = cy + size * .03f;
        play.moveTo(cx - px * .42f, py - px * .56f);
        play.lineTo(cx + px * .62f, py);
        play.lineTo(cx - px * .42f, py + px * .56f);
        play.close();
        canvas.drawPath(play, paint(0xFF06121A));

        // The dot's x of 0.55w lies just past the shell's right wall at 0.5w, so it floats outside
        // the outline.
        canvas.drawCircle(cx + w * .55f, top + size * .06f, size * .025f, paint(0xAAEFFFFF));
    }

    /**
     * Screen outline, a filled dot near the lower left, two quarter arcs and a base line. Android
     * angles run clockwise from three o'clock, so 180 with a sweep of 90 traces from the left
     * point up to the top. Both arc rectangles share the centre (cx − 0.165s, cy + 0.125s).
     */
    public static void castIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .075f);
        RectF screen = new RectF(cx - s * .44f, cy - s * .36f, cx + s * .44f, cy + s * .30f);
        canvas.drawRoundRect(screen, s * .1f, s * .1f, p);
        canvas.drawCircle(cx - s * .22f, cy + s * .10f, s * .045f, paint(color));
        Paint arc = stroke(color, s * .065f);
        canvas.drawArc(new RectF(cx - s * .31f, cy - s * .02f, cx - s * .02f, cy + s * .27f),
                180, 90, false, arc);
        canvas.drawArc(new RectF(cx - s * .40f, cy - s * .11f, cx + s * .07f, cy + s * .36f),
                180, 90, false, arc);
        canvas.drawLine(cx - s * .32f, cy + s * .41f, cx + s * .32f, cy + s * .41f, p);
    }

    /**
     * Screen outline with a base bar, two slanted legs joining the screen bottom to the bar, and a
     * filled play triangle inside the screen.
     */
    public static void tvIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .07f);
        RectF screen = new RectF(cx - s * .46f, cy - s * .38f, cx + s * .46f, cy + s * .26f);
        canvas.drawRoundRect(screen, s * .09f, s * .09f, p);
        canvas.drawLine(cx - s * .18f, cy + s * .40f, cx + s * .18f, cy + s * .40f, p);
        canvas.drawLine(cx - s * .26f, cy + s * .26f, cx - s * .15f, cy + s * .40f, p);
        canvas.drawLine(cx + s * .26f, cy + s * .26f, cx + s * .15f, cy + s * .40f, p);
        Paint fill = paint(color);
        Path play = new Path();
        play.moveTo(cx - s * .07f, cy - s * .17f);
        play.lineTo(cx + s * .16f, cy - s * .05f);
        play.lineTo(cx - s * .07f, cy + s * .07f);
        play.close();
        canvas.drawPath(play, fill);
    }

    /**
     * Each arc spans 215° to 325°, symmetric about 270° (straight up), so the waves open upward
     * above the dot.
     */
    public static void wifiIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .075f);
        canvas.drawArc(new RectF(cx - s * .44f, cy - s * .26f, cx + s * .44f, cy + s * .48f),
                215, 110, false, p);
        canvas.drawArc(new RectF(cx - s * .29f, cy - s * .11f, cx + s * .29f, cy + s * .40f),
                215, 110, false, p);
        canvas.drawCircle(cx, cy + s * .30f, s * .06f, paint(color));
    }

    /**
     * A shaft plus two head strokes that meet at the tip (cx + 0.34s).
     */
    public static void arrowRight(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .09f);
        canvas.drawLine(cx - s * .42f, cy, cx + s * .34f, cy, p);
        canvas.drawLine(cx + s * .06f, cy - s * .25f, cx + s * .34f, cy, p);
        canvas.drawLine(cx + s * .06f, cy + s * .25f, cx + s * .34f, cy, p);
    }

    /**
     * Mirror of arrowRight, with the tip at cx − 0.30s.
     */
    public static void backIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .085f);
        canvas.drawLine(cx + s * .28f, cy, cx - s * .30f, cy, p);
        canvas.drawLine(cx - s * .04f, cy - s * .25f, cx - s * .30f, cy, p);
        canvas.drawLine(cx - s * .04f, cy + s * .25f, cx - s * .30f, cy, p);
    }

    public static void playIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Path play = new Path();
        play.moveTo(cx - s * .25f, cy - s * .37f);
        play.lineTo(cx + s * .38f, cy);
        play.lineTo(cx - s * .25f, cy + s * .37f);
        play.close();
        canvas.drawPath(play, paint(color));
    }

    /**
     * The bars span −0.28s to −0.10s and 0.10s to 0.28s, so the pair is symmetric about cx with a
     * 0.20s gap; the corner radius is a quarter of the bar width.
     */
    public static void pauseIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = paint(color);
        float w = s * .18f;
        float h = s * .62f;
        canvas.drawRoundRect(new RectF(cx - s * .28f, cy - h / 2f, cx - s * .28f + w, cy + h / 2f),
                w * .25f, w * .25f, p);
        canvas.drawRoundRect(new RectF(cx + s * .10f, cy - h / 2f, cx + s * .10f + w, cy + h / 2f),
                w * .25f, w * .25f, p);
    }

    /**
     * A filled square with sides of 0.54 × s, centred on (cx, cy).
     */
    public static void stopIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = paint(color);
        float half = s * .54f / 2f;
        canvas.drawRoundRect(new RectF(cx - half, cy - half, cx + half, cy + half), s * .08f,
                s * .08f, p);
    }

    /**
     * A filled speaker outline and two arcs of sound; the arcs are centred on 0°, pointing right,
     * and the outer one sweeps slightly less.
     */
    public static void volumeIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint f = paint(color);
        Path spk = new Path();
        spk.moveTo(cx - s * .40f, cy - s * .14f);
        spk.lineTo(cx - s * .20f, cy - s * .14f);
        spk.lineTo(cx + s * .02f, cy - s * .34f);
        spk.lineTo(cx + s * .02f, cy + s * .34f);
        spk.lineTo(cx - s * .20f, cy + s * .14f);
        spk.lineTo(cx - s * .40f, cy + s * .14f);
        spk.close();
        canvas.drawPath(spk, f);
        Paint p = stroke(color, s * .055f);
        canvas.drawArc(new RectF(cx - s * .05f, cy - s * .28f, cx + s * .45f, cy + s * .28f),
                -48, 96, false, p);
        canvas.drawArc(new RectF(cx - s * .05f, cy - s * .42f, cx + s * .65f, cy + s * .42f),
                -44, 88, false, p);
    }

    /**
     * Four corner brackets, each with arms 0.22s long, on a square of side 0.76s; a slightly
     * thinner line across the middle is inset 0.12s from each side.
     */
    public static void scanIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .065f);
        float l = cx - s * .38f;
        float r = cx + s * .38f;
        float t = cy - s * .38f;
        float b = cy + s * .38f;
        float c = s * .22f;
        canvas.drawLine(l, t, l + c, t, p);
        canvas.drawLine(l, t, l, t + c, p);
        canvas.drawLine(r, t, r - c, t, p);
        canvas.drawLine(r, t, r, t + c, p);
        canvas.drawLine(l, b, l + c, b, p);
        canvas.drawLine(l, b, l, b - c, p);
        canvas.drawLine(r, b, r - c, b, p);
        canvas.drawLine(r, b, r, b - c, p);
        canvas.drawLine(l + s * .12f, cy, r - s * .12f, cy, stroke(color, s * .055f));
    }

    public static void phoneIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .07f);
        RectF body = new RectF(cx - s * .26f, cy - s * .44f, cx + s * .26f, cy + s * .44f);
        canvas.drawRoundRect(body, s * .11f, s * .11f, p);
        canvas.drawLine(cx - s * .08f, cy + s * .33f, cx + s * .08f, cy + s * .33f, p);
        canvas.drawCircle(cx, cy - s * .33f, s * .02f, paint(color));
    }

    public static void checkIcon(Canvas canvas, float cx, float cy, float s, int color) {
        canvas.drawCircle(cx, cy, s * .40f, stroke(color, s * .07f));
        Paint p = stroke(color, s * .08f);
        canvas.drawLine(cx - s * .18f, cy + s * .01f, cx - s * .04f, cy + s * .15f, p);
        canvas.drawLine(cx - s * .04f, cy + s * .15f, cx + s * .22f, cy - s * .14f, p);
    }

    /**
     * Three slider tracks with knobs at different offsets, 0.26s apart vertically.
     */
    public static void settingsIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .06f);
        float span = s * .62f;
        float xl = cx - span / 2f;
        float xr = cx + span / 2f;
        float ys0 = cy - s * .20f;
        float ys1 = cy + s * .06f;
        float ys2 = cy + s * .32f;
        canvas.drawLine(xl, ys0, xr, ys0, p);
        canvas.drawLine(xl, ys1, xr, ys1, p);
        canvas.drawLine(xl, ys2, xr, ys2, p);
        canvas.drawCircle(cx - span * .18f, ys0, s * .065f, paint(color));
        canvas.drawCircle(cx + span * .16f, ys1, s * .065f, paint(color));
        canvas.drawCircle(cx - span * .05f, ys2, s * .065f, paint(color));
    }

    /**
     * The hands sit at fixed positions and do not reflect the current time.
     */
    public static void clockIcon(Canvas canvas, float cx, float cy, float s, int color) {
        canvas.drawCircle(cx, cy, s * .38f, stroke(color, s * .065f));
        Paint p = stroke(color, s * .06f);
        canvas.drawLine(cx, cy - s * .20f, cx, cy, p);
        canvas.drawLine(cx, cy, cx + s * .16f, cy + s * .08f, p);
    }

    /**
     * A four-pointed star made of quadratic curves; each control point sits 0.08s from the centre,
     * which pinches the sides inward between the tips.
     */
    public static void spark(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = paint(color);
        Path star = new Path();
        star.moveTo(cx, cy - s * .48f);
        star.quadTo(cx + s * .08f, cy - s * .08f, cx + s * .48f, cy);
        star.quadTo(cx + s * .08f, cy + s * .08f, cx, cy + s * .48f);
        star.quadTo(cx - s * .08f, cy + s * .08f, cx - s * .48f, cy);
        star.quadTo(cx - s * .08f, cy - s * .08f, cx, cy - s * .48f);
        star.close();
        canvas.drawPath(star, p);
    }

    /**
     * An upward arrow over a tray; an arc from 0° sweeping 180° clockwise traces the lower half,
     * from the right through the bottom.
     */
    public static void uploadIcon(Canvas canvas, float cx, float cy, float s, int color) {
        Paint p = stroke(color, s * .07f);
        canvas.drawLine(cx, cy - s * .34f, cx, cy + s * .12f, p);
        canvas.drawLine(cx, cy - s * .34f, cx - s * .20f, cy - s * .14f, p);
        canvas.drawLine(cx, cy - s * .34f, cx + s * .20f, cy - s * .14f, p);
        canvas.drawArc(new RectF(cx - s * .34f, cy - s * .02f, cx + s * .34f, cy + s * .42f),
                0, 180, false, p);
    }

    /**
     * Sets a diagonal gradient on the caller's paint, running from one text size above the
     * baseline to 0.2 × size below it and across width pixels, then sets the shader to null. Any
     * shader the paint carried before the call is therefore not kept.
     */
    public static void gradientText(Canvas canvas, String s, float x, float y, Paint p, int c0,
                                    int c1, float width) {
        p.setShader(new LinearGradient(x, y - p.getTextSize(), x + width, y + p.getTextSize() * .2f,
                c0, c1, Shader.TileMode.CLAMP));
        canvas.drawText(s, x, y, p);
        p.setShader(null);
    }

    /**
     * Linearly blends each ARGB channel separately, after clamping t to the range 0 to 1, and
     * rounds each result. Alpha uses >>> so the top byte reads as 0–255 rather than as a negative
     * number. For example, mix(0xFF000000, 0xFFFFFFFF, 0.5) gives 127.5 in each colour channel,
     * which rounds to 0xFF808080.
     */
    public static int mix(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int aa = Math.round(((a >>> 24) + (((b >>> 24) - (a >>> 24)) * t)));
        int ar = Math.round((((a >> 16) & 255) + ((((b >> 16) & 255) - ((a >> 16) & 255)) * t)));
        int ag = Math.round((((a >> 8) & 255) + ((((b >> 8) & 255) - ((a >> 8) & 255)) * t)));
        int ab = Math.round(((a & 255) + (((b & 255) - (a & 255)) * t)));
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }

    /**
     * A 24-hour, zero-padded HH:mm string for the current time, taken from Calendar's default time
     * zone.
     */
    public static String clock() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.CHINA, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE));
    }

    public static String date() {
        String[] dayNames = {"日", "一", "二", "三", "四", "五", "六"};
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence +1, and the integer addition happens before any
        // string joins because evaluation runs left to right. DAY_OF_WEEK runs from 1 (Sunday) to
        // 7, so subtracting 1 indexes the array, which starts at Sunday.
        return c.get(Calendar.MONTH) + 1 + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 · 周"
                + dayNames[c.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Formats a playback position by truncating to whole seconds, and adds an hours field only
     * from one hour up. For example, 3,725,000 ms is 3725 s, shown as 1:02:05, and 59,999 ms is
     * shown as 00:59. Zero and negative values return 00:00.
     */
    public static String time(long ms) {
        if (ms <= 0) {
            return "00:00";
        }
        long totalSeconds = ms / 1000L;
        long h = totalSeconds / 3600L;
        long m = (totalSeconds % 3600L) / 60L;
        long sec = totalSeconds % 60L;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, sec);
        }
        return String.format(Locale.US, "%02d:%02d", m, sec);
    }

    /**
     * Never shows hours, so the minutes keep counting past 59: 3,725,000 ms is shown as 62:05.
     * Negative input is clamped to zero.
     */
    public static String uptime(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000L;
        long m = totalSeconds / 60L;
        long s = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * If min is greater than max, the result is always min, because the max() is applied last.
     */
    public static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Relies on RectF.contains, which counts the left and top edges as inside but not the right
     * and bottom edges.
     */
    public static boolean inside(float x, float y, RectF r) {
        return r.contains(x, y);
    }

    /**
     * Replaces only the alpha byte; a is masked to 8 bits, so 256 wraps to 0, which is fully
     * transparent.
     */
    public static int alpha(int color, int a) {
        return ((a & 0xFF) << 24) | (color & 0x00FFFFFF);
    }
}
