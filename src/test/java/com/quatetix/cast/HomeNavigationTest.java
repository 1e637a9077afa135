/*
 * Walks the home screen with keys and taps. Enter opens cast and Back closes it; Right then Center
 * opens live; two Downs then Enter launch a web page. Taps show the ad hint and open cast. A final
 * pair of Backs closes cast and then finishes the activity.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.key;
import static com.quatetix.cast.AppHarness.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.quatetix.cast.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home is driven by D-pad and touch; Back walks back to home, then leaves. */
@RunWith(RobolectricTestRunner.class)
public class HomeNavigationTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void dpadAndTouchReachEveryPartOfHome() {
        MainActivity activity = app.start();
        HomeScreen home = field(activity, "home");
        View cast = field(activity, "cast");
        View live = field(activity, "live");

        // On a freshly started home, Enter opens cast.
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(field(activity, "castVisible"));
        assertEquals(View.VISIBLE, cast.getVisibility());
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(field(activity, "castVisible"));
        assertEquals(View.VISIBLE, home.getVisibility());

        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(field(activity, "liveActive"));
        assertEquals(View.VISIBLE, live.getVisibility());
        // Closing live hides its view entirely, GONE rather than INVISIBLE.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(field(activity, "liveActive"));
        assertEquals(View.GONE, live.getVisibility());

        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        key(activity, KeyEvent.KEYCODE_ENTER);
        // The web page goes to another app through an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.site.example/tv", site.getDataString());

        tap(activity, 1200, 600);
        assertEquals("广告内容来自官网 ad.html", field(home, "hint"));
        tap(activity, 300, 540);
        assertTrue("hero card opens cast", field(activity, "castVisible"));
        // The first Back closes cast; the second, on home, finishes the activity.
        key(activity, KeyEvent.KEYCODE_BACK);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
