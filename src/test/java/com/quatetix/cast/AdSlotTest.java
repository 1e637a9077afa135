/*
 * Checks MainActivity's ad WebView: it loads a fixed URL and stays invisible until the page
 * finishes. Navigation to that page stays in the WebView, while other links go to an ACTION_VIEW
 * activity.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad page shows once loaded; its own URL stays in the WebView, other links open outside. */
@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    private static final String AD_URL = "https://www.site.example/tv/ad.html";

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void adShowsWhenLoadedAndSendsOtherLinksOutside() {
        MainActivity activity = app.start();
        WebView web = field(activity, "adWebView");
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(AD_URL, shadowOf(web).getLastLoadedUrl());
        // Stays hidden until onPageFinished, which the test calls by hand next.
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageFinished(web, AD_URL);
        assertEquals(View.VISIBLE, web.getVisibility());

        // false means the WebView loads the URL itself; the ad URL with a query appended counts as
        // its own page.
        assertFalse(client.shouldOverrideUrlLoading(web, AD_URL + "?id=3"));
        // true means the app took over the link; the Intent it started is checked below.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/item"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://shop.example/item", outside.getDataString());
    }
}
