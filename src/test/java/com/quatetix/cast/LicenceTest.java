/*
 * Waits for the licence check to answer no, then moves the clock so the checks fall on either side
 * of the 120 second shutdown.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.advance;
import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatetix.cast.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The licence server (not to be had here) refuses, the home screen says so and the app closes. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void refusedLicenceShowsNoAndClosesTheAppAfter120Seconds() {
        MainActivity activity = app.start();
        HomeScreen home = field(activity, "home");
        MacAuthManager auth = field(activity, "macAuth");
        // Allows up to 15 seconds for the home screen to show the refusal.
        waitUntil("licence answer", 15_000, () -> "no".equals(field(home, "authStatus")));
        assertEquals("no", auth.getLastStatus());

        // At 110 seconds the app is still open and still says no. After 11 more, 121 in all, the
        // limit has passed, so the activity is finishing and has shown the exit toast.
        advance(110_000);
        assertFalse(activity.isFinishing());
        assertEquals("no", field(home, "authStatus"));
        advance(11_000);
        assertTrue(activity.isFinishing());
        assertEquals("MAC 未授权，程序即将退出", ShadowToast.getTextOfLatestToast());
    }
}
