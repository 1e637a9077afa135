/*
 * Starts MainActivity and checks three things: home is visible, the engine found a LAN, and its
 * server answers. The server is checked through api/health reporting ok and icon.png being a PNG
 * 120 pixels wide.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.base;
import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.quatetix.cast.cast.CastSnapshot;
import com.quatetix.cast.ui.HomeScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts, home is shown, the LAN server answers on the stand-in LAN. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void startShowsHomeAndServesHealthAndIcon() throws Exception {
        MainActivity activity = app.start();
        HomeScreen home = field(activity, "home");
        assertEquals(View.VISIBLE, home.getVisibility());
        assertTrue(home.isShown());

        String base = base(activity);
        CastSnapshot s = AppHarness.engine(activity).snapshot();
        assertTrue("LAN found", s.networkReady);
        // The portal URL must be a dotted IPv4 address with a port from 8800 to 8899.
        assertTrue(base, base.matches("http://\\d+\\.\\d+\\.\\d+\\.\\d+:88\\d\\d/"));

        AppHarness.Response health = get(base + "api/health");
        assertEquals(200, health.status);
        // A plain substring check on the JSON text, not a parse.
        assertTrue(health.text(), health.text().contains("\"ok\":true"));

        AppHarness.Response icon = get(base + "icon.png");
        // header() lowercases the name, so its case does not matter here.
        assertEquals("image/png", icon.header("content-type"));
        Bitmap bitmap = BitmapFactory.decodeByteArray(icon.body, 0, icon.body.length);
        assertNotNull("a PNG", bitmap);
        // 120 is the icon width that the device description advertises.
        assertEquals(120, bitmap.getWidth());
    }
}
