/*
 * Plays a long WAV from a local media server through the portal API. Taking the activity through
 * pause and resume must pause and then restart playback. A pause made through api/control,
 * however, must survive the same cycle.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.base;
import static com.quatetix.cast.AppHarness.engine;
import static com.quatetix.cast.AppHarness.get;
import static com.quatetix.cast.AppHarness.run;
import static com.quatetix.cast.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;

import com.quatetix.cast.cast.CastEngine;
import com.quatetix.cast.cast.CastSnapshot;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

/** Leaving the app pauses the cast; coming back resumes only what the background paused. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void backgroundPausesAndResumesOnlyItsOwnPause() throws Exception {
        ActivityController<MainActivity> controller = app.launch();
        String base = base(controller.get());
        CastEngine engine = engine(controller.get());
        // The media server is created on the engine's LAN IP and closed when the try block ends.
        try (MediaServer media = new MediaServer(engine.getLanIp())) {
            get(base + "api/play?url=" + URLEncoder.encode(media.url("long.wav"), "UTF-8"));
            waitUntil("playing", 15_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING);

            // The pause is asserted immediately, with no looper run in between.
            controller.pause();
            assertEquals(CastSnapshot.PHASE_PAUSED, engine.snapshot().phase);
            controller.resume();
            waitUntil("resumed", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PLAYING);

            get(base + "api/control?action=pause");
            waitUntil("paused by the user", 5_000, () -> engine.snapshot().phase == CastSnapshot.PHASE_PAUSED);
            controller.pause();
            controller.resume();
            // Gives half a second of looper time for any resume to take effect, before checking
            // that none did.
            run(500);
            assertEquals(CastSnapshot.PHASE_PAUSED, engine.snapshot().phase);
        }
    }
}
