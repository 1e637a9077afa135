/*
 * Draws the home screen and routes taps, D-pad moves and confirm presses to a Listener. Four
 * targets share one focusIndex: 0 is the cast card, 1 the live card, 2 the ad card and 3 the
 * website link. The draw methods read focusIndex to decide where focus rings go, while the touch,
 * directional and confirm handlers set it or act on it. drawContent calls the section painters in
 * a fixed order, reading the inherited snapshot plus the MAC and authorization strings kept here.
 * setSnapshot and setAuthStatus update that state and invalidate, so the next draw shows it.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quatetix.cast.MacAddress;
import com.quatetix.cast.cast.CastSnapshot;

/**
 * 首页：投屏主入口、电视直播入口、广告位与底部状态栏。
 */
public final class HomeScreen extends AuroraScreen {

    /**
     * Callbacks for the three navigations. Each call site checks for a null listener first, so a
     * screen built with null simply ignores these actions.
     */
    public interface Listener {
        void onEnterCast();

        void onEnterLive();

        void onOpenWebsite();
    }

    /**
     * These rectangles are both drawn and hit-tested directly against touch coordinates. None of
     * them overlap, so the test order in onTouchEvent never changes which one wins. CTA lies
     * inside HERO, so tapping the button counts as a hero tap.
     */
    private static final RectF HERO = new RectF(72f, 146f, 992f, 780f);
    private static final RectF CTA = new RectF(120f, 506f, 456f, 584f);
    private static final RectF LIVE = new RectF(1016f, 146f, 1528f, 466f);
    private static final RectF AD = new RectF(1016f, 490f, 1528f, 690f);
    private static final RectF STATUS = new RectF(1016f, 714f, 1528f, 802f);
    /**
     * Hit box for the website link text at the bottom right. It is focus target 3 but has no card
     * of its own.
     */
    private static final RectF WEBSITE = new RectF(1300f, 858f, 1528f, 886f);

    private final Listener listener;
    /**
     * Focus target, 0 to 3. ACTION_DOWN sets it to the card under the finger, and onDirectional
     * keeps it clamped to that range.
     */
    private int focusIndex = 0;
    /**
     * Point of the last ACTION_DOWN. ACTION_UP hit-tests this point, not the lift point, and
     * measures finger drift from it.
     */
    private float downX;
    private float downY;
    /**
     * True between a DOWN and its UP or CANCEL. An UP counts as a tap only while this is set.
     */
    private boolean pressed;
    /**
     * One-shot latch for the MAC retry in setSnapshot. Nothing in this class clears it.
     */
    private boolean macRefreshAttempted;
    private String macAddress;
    /** 授权状态：ok / no / checking。 */
    private String authStatus = "checking";

    public HomeScreen(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        // The MAC address is read once here. If it comes back as the unavailable placeholder,
        // setSnapshot retries once after the network is up.
        macAddress = MacAddress.get(context);
    }

    @Override
    public void setSnapshot(CastSnapshot snapshot) {
        super.setSnapshot(snapshot);
        // 网络就绪后若 MAC 仍不可用，只重新读取一次。
        if (snapshot != null && snapshot.networkReady && "不可用".equals(macAddress) && !macRefreshAttempted) {
            // The latch is set before the refresh, so the retry runs at most once even if refresh
            // returns the placeholder again.
            macRefreshAttempted = true;
            macAddress = MacAddress.refresh(getContext());
            // Redraws so the status card shows the refreshed address.
            invalidate();
        }
    }

    /**
     * A null status maps to checking. Only a changed value triggers a redraw, so repeated
     * identical updates cost nothing. Values other than ok and no render as the grey pending badge
     * in drawStatus.
     */
    public void setAuthStatus(String status) {
        if (status == null) {
            status = "checking";
        }
        if (!status.equals(authStatus)) {
            authStatus = status;
            invalidate();
        }
    }

    @Override
    protected void drawContent(Canvas canvas, float time) {
        drawBrand(canvas, 72f, 36f);
        drawTime(canvas, 1528f);
        // Network readiness picks both the header text and its colour: teal when ready, gold while
        // waiting.
        boolean netOk = snapshot.networkReady;
        drawMiniStatus(canvas, 1190f, 40f, netOk ? "局域网已连接" : "等待网络",
                netOk ? Ui.TEAL : Ui.GOLD, netOk);

        drawHero(canvas, time);
        drawLive(canvas, time);
        drawAd(canvas, time);
        drawStatus(canvas);
        drawFooter(canvas, "CAST KING  /  WIRELESS DISPLAY SYSTEM", "v0.3.9   ·   ANDROID 车机  /  ANDROID TV");
        Paint hint = Ui.medium(9.5f, 0x1FFFFFFF);
        Ui.spaced(hint, 0.28f);
        Ui.textCenter(canvas, "2026  MG4  ·  智能座舱", 800f, 854f, hint);
        Ui.textRight(canvas, "官网 · tvcast.example/tv", 1528f, 878f, Ui.medium(10.5f, 0xFF74BCAE));
        canvas.drawLine(1414f, 882f, 1528f, 882f, Ui.stroke(0x5574BCAE, 1f));
        // The website link has no card painter, so its focus ring is drawn here around WEBSITE.
        // Every ring is gated on hasFocus, so none shows while the view is unfocused.
        if (focusIndex == 3 && hasFocus()) {
            drawFocusRing(canvas, WEBSITE, 8f);
        }
    }

    /**
     * Order matters here. The glow goes behind the card, then the card and its ring are drawn. The
     * inner light is drawn under a rounded clip so it cannot spill past the corners. restore runs
     * before the text so the titles and the visual are drawn unclipped.
     */
    private void drawHero(Canvas canvas, float time) {
        Paint nebula = new Paint(Paint.ANTI_ALIAS_FLAG);
        nebula.setShader(new RadialGradient(810f, 370f, 330f, 0x1E28E0BB, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(810f, 370f, 330f, nebula);
        Ui.glass(canvas, HERO, 32f, 0xF2111C2D, Ui.CARD_BOTTOM, 0x20FFFFFF, 0x2A1FD7B6);
        if (focusIndex == 0 && hasFocus()) {
            drawFocusRing(canvas, HERO, 32f);
        }
        canvas.save();
        roundedClip(canvas, HERO, 32f);
        Paint heroLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        heroLight.setShader(new LinearGradient(HERO.left, HERO.bottom, HERO.right, HERO.top, 0,
            0x081E9A86, Shader.TileMode.CLAMP));
        canvas.drawRect(HERO, heroLight);
        canvas.drawCircle(875f, 365f, 260f, Ui.stroke(0x0FFFFFFF, 1.3f));
        canvas.restore();

        Paint accent = Ui.paint(Ui.TEAL);
        canvas.drawRoundRect(new RectF(120f, 193f, 148f, 196f), 1.5f, 1.5f, accent);
        Paint num = Ui.medium(11.5f, 0xFF7790A6);
        Ui.spaced(num, 0.26f);
        canvas.drawText("01   /   SCREEN CAST", 162f, 204f, num);

        canvas.drawText("把手机里的精彩", 120f, 300f, Ui.medium(53f, Ui.TEXT));
        Paint titleLine = Ui.medium(53f, Ui.TEXT);
        canvas.drawText("投到", 120f, 372f, titleLine);
        // The gradient word starts where the plain word ends: x is 120 plus the width of the first
        // word measured with the same 53-size paint. This keeps the two words on one seamless
        // line.
        Ui.gradientText(canvas, "车机大屏", 120f + titleLine.measureText("投到"), 372f,
            Ui.medium(53f, Ui.TEXT), 0xFFF5FAFF, 0xFF52F3CC, 250f);
        Paint heroDesc = Ui.regular(17f, Ui.MUTED);
        canvas.drawText("同一 Wi-Fi 下，扫码即投 · 无需数据线", 122f, 428f, heroDesc);
        canvas.drawText("支持本地视频、相册与主流视频 App", 122f, 460f, heroDesc);

        drawCta(canvas, time);
        drawFeatures(canvas);
        drawHeroStatus(canvas);
        drawCastVisual(canvas, time);
    }

    /**
     * The pill radius is half the height (78 / 2 = 39), so both ends are full semicircles. The
     * dashed focus ring adds 10 to the rectangle and to the radius, so it stays concentric with
     * the button.
     */
    private void drawCta(Canvas canvas, float time) {
        boolean focused = focusIndex == 0 && hasFocus();
        Paint aura = new Paint(Paint.ANTI_ALIAS_FLAG);
        aura.setShader(new RadialGradient(CTA.centerX(), CTA.centerY() + 16f, 170f, 0x5040E7C3, 0,
            Shader.TileMode.CLAMP));
        canvas.drawCircle(CTA.centerX(), CTA.centerY() + 16f, 170f, aura);

        Paint button = new Paint(Paint.ANTI_ALIAS_FLAG);
        button.setShader(new LinearGradient(CTA.left, CTA.top, CTA.right, CTA.bottom, 0xFF63F7D4,
            0xFF22D1AC, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(CTA, CTA.height() / 2f, CTA.height() / 2f, button);
        Paint cutline = Ui.stroke(0x66FFFFFF, 1.2f);
        canvas.drawRoundRect(new RectF(CTA.left + 1.5f, CTA.top + 1.5f, CTA.right - 1.5f,
            CTA.bottom - 1.5f), CTA.height() / 2f, CTA.height() / 2f, cutline);

        Paint btnText = Ui.medium(21f, 0xFF05221C);
        // The label baseline sits 7.6 below the vertical centre to roughly centre 21-size text.
        // The arrow circle is inset 38 from the right end.
        canvas.drawText("进入投屏", CTA.left + 34f, CTA.centerY() + 7.6f, btnText);
        Paint arrowBox = Ui.paint(0xFF063A31);
        canvas.drawCircle(CTA.right - 38f, CTA.centerY(), 19f, arrowBox);
        Ui.arrowRight(canvas, CTA.right - 38f, CTA.centerY(), 23f, 0xFF9BFFE9);
        if (focused) {
            Paint ring = Ui.stroke(0x664AF2CA, 1.2f);
            ring.setPathEffect(new DashPathEffect(new float[]{6f, 8f}, 0f));
            canvas.drawRoundRect(new RectF(CTA.left - 10f, CTA.top - 10f, CTA.right + 10f, CTA.bottom + 10f),
                CTA.height() / 2f + 10f, CTA.height() / 2f + 10f, ring);
        }
    }

    private void drawFeatures(Canvas canvas) {
        // The feature labels and their dividers share baseline 650. Each x is fixed, so a longer
        // label can run into the next divider.
        drawFeature(canvas, 126f, 650f, "扫码投送", 0);
        drawDivider(canvas, 307f, 650f);
        drawFeature(canvas, 344f, 650f, "视频 App 直投", 1);
        drawDivider(canvas, 558f, 650f);
        drawFeature(canvas, 594f, 650f, "高清低延迟", 2);
    }

    /**
     * type selects the icon: 0 draws the cast icon, 1 the play icon, and any other value the
     * spark. The label then starts 32 to the right of x.
     */
    private void drawFeature(Canvas canvas, float x, float y, String label, int type) {
        if (type == 0) {
            Ui.castIcon(canvas, x + 10f, y - 7f, 24f, 0xFF7FE2D0);
        } else if (type == 1) {
            Ui.playIcon(canvas, x + 10f, y - 7f, 18f, 0xFF7FE2D0);
        } else {
            Ui.spark(canvas, x + 10f, y - 7f, 18f, 0xFF7FE2D0);
        }
        canvas.drawText(label, x + 32f, y, Ui.medium(12.5f, 0xFFA9B7C9));
    }

    private void drawDivider(Canvas canvas, float x, float y) {
        Paint line = Ui.paint(0x18FFFFFF);
        canvas.drawRoundRect(new RectF(x, y - 18f, x + 1f, y + 4f), 0.5f, 0.5f, line);
    }

    private void drawHeroStatus(Canvas canvas) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setShader(new LinearGradient(120f, 0f, 944f, 0f, 0x00FFFFFF, 0x18FFFFFF,
            Shader.TileMode.CLAMP));
        canvas.drawLine(120f, 700f, 944f, 700f, line);
        // Server state sets both the dot colour and the message: teal for running, gold while
        // preparing.
        canvas.drawCircle(126f, 730f, 3.6f, Ui.paint(snapshot.serverRunning ? Ui.TEAL : Ui.GOLD));
        Paint desc = Ui.regular(12f, 0xFF71839A);
        canvas.drawText(snapshot.serverRunning ? "投屏服务已待命 · 扫码或从视频 App 投屏" : "正在准备投屏服务…", 138f,
            734f, desc);
        Paint count = Ui.medium(11.5f, 0xFF667B90);
        // A client count of 0 or less shows the waiting text. A count of 2, for example, shows the
        // number followed by the online-devices text.
        Ui.textRight(canvas, snapshot.clients > 0 ? snapshot.clients + " 台设备在线" : "等待连接", 944f,
            734f, count);
    }

    private void drawCastVisual(Canvas canvas, float time) {
        // bob swings between -4 and +4 with a period of 2π / 0.8 ≈ 7.85 s. The car window moves by
        // bob and the phone by 1.6 × bob (±6.4), so the two drift by different amounts.
        float bob = (float) Math.sin(time * 0.8f) * 4f;
        canvas.drawCircle(810f, 345f, 202f, Ui.stroke(0x12FFFFFF, 1.1f));
        canvas.drawCircle(810f, 345f, 248f, Ui.stroke(0x0CFFFFFF, 1f));
        Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        glow.setShader(new RadialGradient(810f, 360f, 185f, 0x3620E8C0, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(810f, 360f, 185f, glow);

        // 车机屏幕窗口，随 bob 上下浮动。
        RectF window = new RectF(694f, 239f + bob, 926f, 389f + bob);
        // The clip keeps the window contents inside the 18-radius corners. The outline is drawn
        // after restore, 0.5 outside, so the clip does not cut it.
        canvas.save();
        roundedClip(canvas, window, 18f);
        Paint shell = new Paint(Paint.ANTI_ALIAS_FLAG);
        shell.setShader(new LinearGradient(window.left, window.top, window.right, window.bottom, 0xFF102638,
            0xFF07121E, Shader.TileMode.CLAMP));
        canvas.drawRect(window, shell);
        Paint shade = new Paint(Paint.ANTI_ALIAS_FLAG);
        shade.setShader(new LinearGradient(window.left, window.top, window.right, window.top, 0x2022E5C1, 0,
            Shader.TileMode.CLAMP));
        canvas.drawRect(window, shade);
        Paint thumb = Ui.paint(0x1A7FF7D8);
        canvas.drawRoundRect(new RectF(window.left + 20f, window.top + 20f, window.left + 140f, window.top + 27f),
            4f, 4f, thumb);
        canvas.drawRoundRect(new RectF(window.left + 20f, window.top + 37f, window.left + 110f, window.top + 44f),
            4f, 4f, thumb);
        Paint center = Ui.paint(0xE60D2D28);
        canvas.drawCircle(window.centerX(), window.centerY() + 7f, 35f, center);
        Paint centerRing = Ui.stroke(0xAA56F2CE, 1.6f);
        canvas.drawCircle(window.centerX(), window.centerY() + 7f, 35f, centerRing);
        Ui.playIcon(canvas, window.centerX() + 2f, window.centerY() + 7f, 24f, 0xFF5BF4D0);
        Paint controlBar = Ui.paint(0x22FFFFFF);
        canvas.drawRoundRect(new RectF(window.left + 20f, window.bottom - 24f, window.right - 20f,
            window.bottom - 21f), 1.5f, 1.5f, controlBar);
        Paint playhead = Ui.paint(0x9956F2CE);
        canvas.drawRoundRect(new RectF(window.left + 20f, window.bottom - 24f, window.left + 145f,
            window.bottom - 21f), 1.5f, 1.5f, playhead);
        Paint badge = Ui.paint(0x2A06141A);
        canvas.drawRoundRect(new RectF(window.left + 14f, window.top + 12f, window.left + 86f, window.top + 34f),
            11f, 11f, badge);
        Paint badgeText = Ui.medium(8.5f, 0xFF84E6D4);
        Ui.spaced(badgeText, 0.18f);
        canvas.drawText("KING", window.left + 24f, window.top + 28f, badgeText);
        canvas.restore();
        canvas.drawRoundRect(new RectF(window.left - 0.5f, window.top - 0.5f, window.right + 0.5f,
            window.bottom + 0.5f), 18.5f, 18.5f, Ui.stroke(0x66334D5F, 1.4f));
        Paint beam = Ui.paint(0x66384E60);
        // The two stand bars hang from window.bottom, so they bob together with the screen.
        canvas.drawRoundRect(new RectF(780f, window.bottom - 2f, 840f, window.bottom + 11f), 3f, 3f, beam);
        canvas.drawRoundRect(new RectF(746f, window.bottom + 10f, 874f, window.bottom + 15f), 2.5f, 2.5f, beam);

        // 手机：随 bob 浮动并倾斜 -9°。
        float floatY = 433f + bob * 1.6f;
        canvas.save();
        // The rotation pivots on the phone centre (666, floatY), so the tilt does not move the
        // phone away from its spot. restore undoes the rotation before the arcs are drawn.
        canvas.rotate(-9f, 666f, floatY);
        RectF phone = new RectF(631f, floatY - 70f, 701f, floatY + 70f);
        Paint phoneGlow = new Paint(Paint.ANTI_ALIAS_FLAG);
        phoneGlow.setShader(new RadialGradient(666f, floatY, 100f, 0x3028F1C9, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(666f, floatY, 100f, phoneGlow);
        Paint phoneBody = new Paint(Paint.ANTI_ALIAS_FLAG);
        phoneBody.setShader(new LinearGradient(phone.left, phone.top, phone.right, phone.bottom, 0xFF122033,
            0xFF070C13, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(phone, 15f, 15f, phoneBody);
        canvas.drawRoundRect(new RectF(phone.left + 0.8f, phone.top + 0.8f, phone.right - 0.8f, phone.bottom
            - 0.8f), 14.5f, 14.5f, Ui.stroke(0x664B6D7E, 1.1f));
        Paint screen = new Paint(Paint.ANTI_ALIAS_FLAG);
        screen.setShader(new LinearGradient(phone.left, phone.top, phone.right, phone.bottom, 0xFF1A4D4A,
            0xFF0C242A, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(phone.left + 5f, phone.top + 13f, phone.right - 5f, phone.bottom - 13f),
            10f, 10f, screen);
        // 听筒与底部 Home 条。
        canvas.drawCircle(phone.centerX(), phone.top + 7f, 2.1f, Ui.paint(0x995A7688));
        canvas.drawCircle(phone.centerX(), phone.bottom - 6f, 2.1f, Ui.paint(0x665A7688));
        Ui.castIcon(canvas, phone.centerX(), phone.centerY() - 2f, 34f, 0xFF76EBD3);
        canvas.restore();

        // 投屏信号弧，随时间向外扩散并淡出。
        for (int i = 0; i < 3; i++) {
            // Each arc's phase runs 0 to 1 every 2 s, and the three are staggered by 0.33. At time
            // 1, p is 0.5, 0.83 and 0.16, giving alphas of 60, 20 and 100. An arc fades as it
            // grows and then snaps back.
            float p = (time * 0.5f + i * 0.33f) % 1f;
            Paint arc = Ui.stroke(Ui.alpha(0xFF5BF1CF, (int) ((1f - p) * 120f)), 1.8f);
            // The arc bounds widen and drop as p rises. Because they are anchored on floatY, the
            // signal follows the bobbing phone.
            canvas.drawArc(new RectF(704f, floatY - 90f + p * 35f, 841f + p * 40f, floatY + 45f + p * 45f),
                -64f, 78f, false, arc);
        }

        Paint smallLabel = Ui.medium(9f, 0x667A94A6);
        Ui.spaced(smallLabel, 0.22f);
        canvas.drawText("PHONE", 641f, floatY + 95f, smallLabel);
        // The car label uses a fixed y, unlike the PHONE label, so it does not bob.
        canvas.drawText("CAR DISPLAY", 765f, 435f, smallLabel);

        Paint linkPill = Ui.paint(0x1A4AF2CA);
        canvas.drawRoundRect(new RectF(695f, 585f, 824f, 613f), 14f, 14f, linkPill);
        Paint linkText = Ui.medium(9.5f, 0xFF69CDBD);
        Ui.spaced(linkText, 0.15f);
        canvas.drawText("WIRELESS  ·  1080P", 707f, 602f, linkText);
    }

    /**
     * Same pattern as the hero card: glass, ring, then a rounded clip so the large LIVE watermark
     * and the wash are cut at the card edge.
     */
    private void drawLive(Canvas canvas, float time) {
        Ui.glass(canvas, LIVE, 30f, 0xF218142A, 0xF20B0D18, 0x24B49BFF, 0x262F1B59);
        if (focusIndex == 1 && hasFocus()) {
            drawFocusRing(canvas, LIVE, 30f);
        }
        canvas.save();
        roundedClip(canvas, LIVE, 30f);
        Paint wash = new Paint(Paint.ANTI_ALIAS_FLAG);
        wash.setShader(new RadialGradient(1450f, 470f, 260f, 0x2A7A4EE8, 0, Shader.TileMode.CLAMP));
        canvas.drawCircle(1450f, 470f, 260f, wash);
        Paint liveWord = Ui.bold(82f, 0x0FFFFFFF);
        Ui.spaced(liveWord, 0.10f);
        canvas.drawText("LIVE", 1280f, 438f, liveWord);
        canvas.restore();

        Paint num = Ui.medium(10.5f, 0xFFA98EF5);
        Ui.spaced(num, 0.28f);
        canvas.drawText("02   /   LIVE", 1056f, 198f, num);
        canvas.drawText("电视直播", 1054f, 252f, Ui.medium(31f, 0xFFF2EEFF));
        canvas.drawText("央视 · 卫视 · 体育赛事", 1056f, 285f, Ui.regular(13.5f, 0xFF9A91B5));
        Ui.pill(canvas, 1318f, 174f, 1488f, 208f, 0xCC2B2342, 0x33CBB8FF, "立即观看", 0xFFD8CDFF, true, 0xFFFF7A8A);

        Paint sat = Ui.stroke(0x55BBA8FF, 1.6f);
        canvas.drawLine(1400f, 328f, 1382f, 412f, sat);
        canvas.drawLine(1400f, 328f, 1418f, 412f, sat);
        canvas.drawLine(1391f, 372f, 1409f, 372f, sat);
        canvas.drawCircle(1400f, 324f, 4f, Ui.paint(0xCCD2C4FF));
        Paint wave = Ui.stroke(0x66B49BFF, 1.4f);
        // The two wave arcs share the same start and sweep (208° to 332°), so they read as
        // concentric signals above the antenna.
        canvas.drawArc(new RectF(1352f, 284f, 1448f, 370f), 208f, 124f, false, wave);
        canvas.drawArc(new RectF(1326f, 258f, 1474f, 378f), 208f, 124f, false, wave);

        RectF play = new RectF(1056f, 340f, 1108f, 392f);
        canvas.drawRoundRect(play, 16f, 16f, Ui.paint(0x24FFFFFF));
        canvas.drawRoundRect(play, 16f, 16f, Ui.stroke(0x22FFFFFF, 1f));
        Ui.playIcon(canvas, play.centerX() + 1f, play.centerY(), 19f, 0xFFD9CEFF);
        Paint chip = Ui.medium(10.5f, 0xFFB9A5FF);
        Ui.spaced(chip, 0.18f);
        canvas.drawText("ON AIR  /  LIVE TV", 1122f, 374f, chip);
        canvas.drawText("央视 · 卫视 · 46 个直播频道", 1056f, 432f, Ui.regular(11.5f, 0xFF6D6584));

        // pulse ranges from 0.10 to 1.00. The dot radius is therefore 2.9 to 3.8 and its alpha 167
        // to 230, peaking every π seconds.
        float pulse = (float) Math.sin(time * 2f) * 0.45f + 0.55f;
        canvas.drawCircle(1070f, 370f, pulse + 2.8f, Ui.paint(Ui.alpha(0xFFFF8B9D, (int) (160f + 70f * pulse))));
    }

    /**
     * The ad card draws its own gradient and dashed border instead of the glass helper. Its focus
     * ring goes on top of that border.
     */
    private void drawAd(Canvas canvas, float time) {
        Paint ad = new Paint(Paint.ANTI_ALIAS_FLAG);
        ad.setShader(new LinearGradient(AD.left, AD.top, AD.right, AD.bottom, 0xC20D1420, 0xB2070B12,
            Shader.TileMode.CLAMP));
        canvas.drawRoundRect(AD, 24f, 24f, ad);
        Paint adBorder = Ui.stroke(0x24FFFFFF, 1f);
        adBorder.setPathEffect(new DashPathEffect(new float[]{7f, 9f}, 0f));
        canvas.drawRoundRect(new RectF(AD.left + 1f, AD.top + 1f, AD.right - 1f, AD.bottom - 1f), 23f, 23f, adBorder);
        if (focusIndex == 2 && hasFocus()) {
            drawFocusRing(canvas, AD, 24f);
        }
        Ui.chip(canvas, 1046f, 516f, 1096f, 542f, "AD", 0x1FF2C77A, Ui.GOLD);
        canvas.drawText("品牌展示位", 1046f, 582f, Ui.medium(19f, 0xFFDFE5F2));
        canvas.drawText("官网 ad.html · 自动加载", 1046f, 609f, Ui.regular(11.5f, 0xFF68788D));
        Paint logo = Ui.medium(10f, 0x28FFFFFF);
        Ui.spaced(logo, 0.34f);
        Ui.textRight(canvas, "YOUR BRAND HERE", 1488f, 640f, logo);
        Ui.spark(canvas, 1450f, 576f, 34f, 0x26F2C77A);
        // 底部横向扫光，每 6 秒循环一次。
        float shineX = (time * 70f) % 420f + 1046f;
        Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        shine.setShader(new LinearGradient(shineX - 60f, 0f, shineX + 60f, 0f, 0x00F2C77A, 0x66F2C77A,
            Shader.TileMode.CLAMP));
        canvas.drawLine(shineX - 60f, 672f, shineX + 60f, 672f, shine);
    }

    /**
     * Status card, which taps can reach but focus never targets. Top row: server dot, IP and
     * client count. Bottom row: the MAC and authorization badges.
     */
    private void drawStatus(Canvas canvas) {
        Ui.glass(canvas, STATUS, 19f, 0xC20F1826, 0xC2080D16, 0x18FFFFFF, 0);
        Paint rail = new Paint(Paint.ANTI_ALIAS_FLAG);
        rail.setShader(new LinearGradient(0f, 730f, 0f, 790f, 0x0027E0BB, 0xBB27E0BB, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(1030f, 730f, 1034f, 790f), 2f, 2f, rail);

        int dotColor = snapshot.serverRunning ? Ui.TEAL : Ui.GOLD;
        Paint dot = Ui.paint(dotColor);
        dot.setShadowLayer(8f, 0f, 0f, dotColor);
        canvas.drawCircle(1048f, 736f, 3.6f, dot);
        canvas.drawText(snapshot.serverRunning ? "服务运行中" : "服务启动中", 1060f, 740f,
            Ui.medium(11.5f, 0xFFC8D7E4));

        Paint ipLabel = Ui.medium(8f, 0xFF6B859A);
        Ui.spaced(ipLabel, 0.14f);
        canvas.drawText("IP", 1186f, 740f, ipLabel);
        // ip:port appears only when the network is ready and the IP is non-null and non-empty.
        // Otherwise the waiting text is shown.
        String address = snapshot.networkReady && snapshot.ip != null && !snapshot.ip.isEmpty() ? snapshot.ip + ":"
            + snapshot.port : "等待网络";
        canvas.drawText(address, 1206f, 740f, Ui.regular(10.2f, 0xFFA8B9C9));
        Paint clients = Ui.medium(9.5f, 0xFF71879A);
        Ui.textRight(canvas, snapshot.clients + " 台在线", STATUS.right - 18f, 740f, clients);

        Paint divider = Ui.paint(0x12FFFFFF);
        canvas.drawLine(1048f, 750f, STATUS.right - 24f, 750f, divider);
        RectF macBadge = new RectF(1048f, 756f, 1216f, 790f);
        Ui.glass(canvas, macBadge, 12f, 0x5A0B141E, 0x3D070D14, 0x22FFFFFF, 0);
        Paint macText = Ui.medium(8f, 0xFF6E889D);
        Ui.spaced(macText, 0.1f);
        canvas.drawText("MAC", 1062f, 778f, macText);
        Paint macVal = Ui.medium(9.8f, 0xFFDCEBF2);
        // A null or empty MAC shows the same placeholder that setSnapshot compares against.
        canvas.drawText(macAddress != null && !macAddress.isEmpty() ? macAddress : "不可用", 1092f, 778f, macVal);
        // 授权徽标：ok / no / 检查中 各用一种颜色。
        RectF authBox = new RectF(1228f, 756f, 1490f, 790f);
        int tone;
        String authText;
        // Any status other than ok or no, including checking, falls to the grey pending branch.
        if ("ok".equals(authStatus)) {
            tone = Ui.TEAL;
            authText = "授权：ok";
        } else if ("no".equals(authStatus)) {
            tone = 0xFFFF7A8A;
            authText = "授权：no";
        } else {
            tone = 0xFF7F93A9;
            authText = "授权：…";
        }
        // The badge border takes the tone at alpha 62, so its outline matches the dot and text
        // colour.
        Ui.glass(canvas, authBox, 12f, 0x4A0B141E, 0x3A070D14, Ui.alpha(tone, 62), 0);
        Paint authDot = Ui.paint(tone);
        authDot.setShadowLayer(7f, 0f, 0f, tone);
        canvas.drawCircle(authBox.left + 14f, authBox.centerY(), 3.2f, authDot);
        Paint authVal = Ui.medium(10f, Ui.alpha(tone, 240));
        canvas.drawText(authText, authBox.left + 27f, authBox.centerY() + 3.6f, authVal);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                pressed = true;
                if (HERO.contains(downX, downY)) {
                    focusIndex = 0;
                } else if (LIVE.contains(downX, downY)) {
                    focusIndex = 1;
                } else if (AD.contains(downX, downY)) {
                    focusIndex = 2;
                } else if (WEBSITE.contains(downX, downY)) {
                    focusIndex = 3;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A press is a tap if the finger moved less than 26. Down at (100,100) and up at
                // (118,118) is about 25.5, a tap; up at (120,120) is about 28.3, not a tap.
                boolean tapped = pressed && Math.hypot(event.getX() - downX, event.getY() - downY) < 26.0;
                pressed = false;
                if (tapped) {
                    // The action is chosen by the down point, so a short slide across a card edge
                    // still triggers the card where the press began.
                    if (HERO.contains(downX, downY) && listener != null) {
                        listener.onEnterCast();
                    } else if (LIVE.contains(downX, downY) && listener != null) {
                        listener.onEnterLive();
                    } else if (AD.contains(downX, downY)) {
                        showHint("广告内容来自官网 ad.html");
                    } else if (WEBSITE.contains(downX, downY) && listener != null) {
                        listener.onOpenWebsite();
                    } else if (STATUS.contains(downX, downY)) {
                        // The STATUS hint depends on network readiness, telling the user either to
                        // open the cast page or to join Wi-Fi or a hotspot first.
                        showHint(snapshot.networkReady ? "设备已就绪，进入投屏页扫码连接" : "请先连接 Wi-Fi 或手机热点");
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Clearing pressed means a stray UP that arrives without a DOWN cannot count as a
                // tap.
                pressed = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected boolean onConfirm() {
        if (focusIndex == 0 && listener != null) {
            listener.onEnterCast();
        } else if (focusIndex == 1 && listener != null) {
            listener.onEnterLive();
        } else if (focusIndex == 2) {
            showHint("广告内容来自官网 ad.html");
        } else if (listener != null) {
            listener.onOpenWebsite();
        }
        return true;
    }

    @Override
    protected boolean onDirectional(int keyCode) {
        int old = focusIndex;
        // Right and down step forward, and any other key steps back. Both directions clamp: 3 plus
        // right stays 3 and skips the redraw.
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            focusIndex = Math.min(3, focusIndex + 1);
        } else {
            focusIndex = Math.max(0, focusIndex - 1);
        }
        if (old != focusIndex) {
            invalidate();
        }
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect rect) {
        // The redraw is needed because every focus ring is drawn only while hasFocus is true.
        super.onFocusChanged(gainFocus, direction, rect);
        invalidate();
    }
}
