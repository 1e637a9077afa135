/*
 * Drives one cast session through MainActivity's cast screen and checks each control against the
 * engine's snapshot. An api/play request points the engine at a MediaServer file that first
 * answers 404, so the session ends in error back on the cast screen. Setting flakyUp and pressing
 * Enter replays it. With the session paused, the D-pad keys are checked as offsets from the
 * screen's own snapshot, and then taps are checked.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.base;
import static com.quatetix.cast.AppHarness.engine;
import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.get;
import static com.quatetix.cast.AppHarness.key;
import static com.quatetix.cast.AppHarness.run;
import static com.quatetix.cast.AppHarness.tap;
import static com.quatetix.cast.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;
import com.quatetix.cast.ui.CastScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The cast screen's touch and D-pad controls reach the engine during a session. */
@RunWith(RobolectricTestRunner.class)
public class CastScreenTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void sessionControlsReachTheEngineAndWaitingEnterShowsTheHint() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);
        CastScreen cast = field(activity, "cast");
        // The first Enter opens the cast screen from home; the second, with no session yet, only
        // sets the scan hint on its canvas.
        key(activity, KeyEvent.KEYCODE_ENTER);
        run(400);
        assertTrue(cast.hasFocus());
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("请用手机相机或微信扫描二维码", field(field(cast, "canvasView"), "hint"));

        try (MediaServer media = new MediaServer(engine.getLanIp())) {
            // The fetch fails: the player hands the session back to the cast screen, where play retries.
            get(base + "api/play?title=" + URLEncoder.encode("第一集", "UTF-8") + "&url="
                    + URLEncoder.encode(media.url("flaky.wav"), "UTF-8"));
            // The player must have handed the session back: error phase, cast screen shown and
            // player hidden.
            waitUntil("error on the cast screen", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_ERROR
                    && (Boolean) field(activity, "castVisible") && !(Boolean) field(activity, "playerVisible"));
            assertTrue(cast.hasFocus());

            // From here flaky.wav is served like long.wav, so the retry's fetch succeeds.
            media.flakyUp = true;
            key(activity, KeyEvent.KEYCODE_ENTER);
            // A positive duration shows the file was opened, not just requested.
            waitUntil("playing again", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING && engine.snapshot().durationMs > 0);
            assertFalse(field(activity, "playerVisible"));
            key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
            waitUntil("paused", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PAUSED);

            // Pausing fixes the position, and the wait lets the screen's snapshot catch up, so the
            // offsets are exact: a shown position of 30_000 must read 40_000 after Right, and
            // volume 40 must read 45 after Up.
            run(600);
            CastSnapshot shown = field(cast, "snapshot");
            key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(activity, KeyEvent.KEYCODE_DPAD_UP);
            run(100);
            assertEquals(shown.positionMs + 10_000, engine.snapshot().positionMs);
            assertEquals(shown.volume + 5, engine.snapshot().volume);

            // Each tap is named by its assertion: mute, the volume bar (which sets 50), play, then
            // stop back to idle.
            tap(activity, 1206, 350);
            assertTrue("mute", engine.snapshot().muted);
            tap(activity, 1364, 353);
            assertEquals("volume bar", 50, engine.snapshot().volume);
            tap(activity, 1080, 352);
            waitUntil("play button", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING);
            tap(activity, 1144, 350);
            waitUntil("stop button", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_IDLE);
        }
    }
}
