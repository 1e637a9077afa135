/*
 * Runs one Robolectric scenario through the AppHarness rule. A play request to the app's own HTTP
 * API opens the player, and key presses and screen taps then work its controls, checked against
 * CastEngine snapshots and private fields read by name. Back closes the player to home; later the
 * close control does the same. Last, a failing URL sent while the cast screen shows must leave the
 * error there. Each step starts from the state the step before left, so the order cannot change.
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
import android.view.View;

import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;
import com.quatetix.cast.ui.PlayerScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The player opens by itself, its controls work, and it hands back to home or the cast screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void playerOpensByItselfControlsWorkAndItClosesHome() throws Exception {
        MainActivity activity = app.start();
        String base = base(activity);
        CastEngine engine = engine(activity);
        PlayerScreen player = field(activity, "player");
        View home = field(activity, "home");
        // The media server is bound to the engine's LAN address, and try-with-resources closes it
        // when the test ends; the same play URL is requested twice.
        try (MediaServer media = new MediaServer(engine.getLanIp())) {
            String play = base + "api/play?url=" + URLEncoder.encode(media.url("long.wav"), "UTF-8");
            get(play);
            // Requiring a known duration as well as an active player means the media has actually
            // loaded before the controls are tried.
            waitUntil("player opens", 15_000, () -> player.isPlayerActive() && engine.snapshot().durationMs > 0);
            // The player must hold focus, or the key events below would go elsewhere.
            assertTrue(player.hasFocus());

            showControls(activity, player);
            // Once the controls are showing, Enter is expected to pause.
            key(activity, KeyEvent.KEYCODE_ENTER);
            waitUntil("paused", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PAUSED);
            // While paused the position does not move, which lets the seek below be checked
            // exactly. For example, a shown position of 2 000 ms and volume 50 must become 12 000
            // ms and 45.
            run(600);
            CastSnapshot shown = field(player, "snapshot");
            key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
            key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
            run(100);
            assertEquals(shown.positionMs + 10_000, engine.snapshot().positionMs);
            assertEquals(shown.volume - 5, engine.snapshot().volume);
            // Taps use fixed screen points where the test expects the mute and play controls, so
            // moving those controls in the layout breaks these steps.
            tap(activity, 960, 860);
            assertTrue("mute", engine.snapshot().muted);
            tap(activity, 800, 870);
            waitUntil("play button", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING);

            // Back must both close the player and return the engine to idle, with home visible.
            key(activity, KeyEvent.KEYCODE_BACK);
            run(100);
            assertFalse(player.isPlayerActive());
            assertEquals(CastSnapshot.PHASE_IDLE, engine.snapshot().phase);
            assertEquals(View.VISIBLE, home.getVisibility());

            get(play);
            waitUntil("player opens again", 15_000, player::isPlayerActive);
            showControls(activity, player);
            // This time the player is closed by tapping its close control instead of Back; home
            // must then have focus.
            tap(activity, 880, 860);
            run(100);
            assertFalse(player.isPlayerActive());
            assertEquals(CastSnapshot.PHASE_IDLE, engine.snapshot().phase);
            assertTrue(home.hasFocus());

            // From the cast screen, a URL that fails hands the session back to it with the error.
            key(activity, KeyEvent.KEYCODE_ENTER);
            // Enter on home is expected to open the cast screen; the pause lets it show before the
            // failing request is sent.
            run(400);
            get(base + "api/play?url=" + URLEncoder.encode(media.url("missing.wav"), "UTF-8"));
            // All three conditions must hold together: error phase, player closed, and the cast
            // screen visible.
            waitUntil("error on the cast screen", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_ERROR
                    && !player.isPlayerActive() && (Boolean) field(activity, "castVisible"));
            // The message is read from the cast screen's own snapshot and compared exactly, so any
            // change to its text must be made here too.
            CastSnapshot onCast = field(field(activity, "cast"), "snapshot");
            assertEquals("视频源拒绝访问，可能已过期", onCast.error);
        }
    }

    /**
     * Presses Enter only while the controls are hidden, because with them showing Enter acts on a
     * control, as the pause step shows. The field name must match the one in PlayerScreen.
     */
    private static void showControls(MainActivity activity, PlayerScreen player) {
        if (!(Boolean) field(player, "controlsVisible")) key(activity, KeyEvent.KEYCODE_ENTER);
    }
}
