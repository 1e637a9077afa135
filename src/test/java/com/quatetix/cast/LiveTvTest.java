/*
 * Runs live TV through the activity's live screen against SiteStub, which starts on port 443
 * before each test and stops after it. The assertions fix the channel order as cctv1, cctv5,
 * cctv13, hunan, offair. Up moves forward and Down moves back, both wrapping at the ends. Screen
 * state is read through the harness's field helper and checked as each key or tap lands.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.field;
import static com.quatetix.cast.AppHarness.key;
import static com.quatetix.cast.AppHarness.tap;
import static com.quatetix.cast.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.quatetix.cast.live.LiveCatalog;
import com.quatetix.cast.live.LiveChannel;
import com.quatetix.cast.live.LiveSnapshot;
import com.quatetix.cast.ui.LiveScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import site.SiteStub;

/**
 * Live TV from the site stub's catalog and streams, through MainActivity's live screen. Sound
 * plays in real time here, as on a device, so a live channel stays playing once it has started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class LiveTvTest {
    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * A fresh stub for each test; the first test stops it early so that the catalog refresh fails.
     */
    private SiteStub site;

    @Before
    public void startSite() throws Exception {
        site = SiteStub.start(443, System.getProperty("stub.keystore"));
    }

    @After
    public void stopSite() {
        site.stop();
    }

    @Test
    public void liveLoadsFromTheSiteCachesAndResumesTheLastChannel() throws Exception {
        ActivityController<MainActivity> controller = app.launch();
        MainActivity activity = controller.get();
        LiveScreen live = openLive(activity);
        waitUntil("first channel plays", 20_000, () -> playing(live));
        assertEquals("cctv1", current(live).id);
        // Once loaded, the catalog is written to a cache file.
        assertTrue(new File(activity.getFilesDir(), "live_channels_cache.json").isFile());
        ExoPlayer player = field(field(live, "controller"), "player");
        // Pausing the activity must clear playWhenReady, and resuming must set it again.
        controller.pause();
        assertFalse("background pauses live", player.getPlayWhenReady());
        controller.resume();
        assertTrue("coming back resumes it", player.getPlayWhenReady());

        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("cctv5", current(live).id);
        // cctv5's first source fails, so play comes from its second source, index 1.
        waitUntil("next source plays after the first fails", 20_000, () -> playing(live));
        assertEquals(1, snapshot(live).sourceIndex);
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(field(activity, "liveActive"));
        // Reopening live brings back the last channel and starts a refresh, which the next line
        // waits out.
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertEquals("cctv5", current(live).id);
        waitUntil("refreshed", 10_000, () -> !(Boolean) field(live, "refreshing"));
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        // After the refresh, Up still moves on from cctv5, to cctv13.
        assertEquals("up after a refresh goes on from the channel", "cctv13", current(live).id);
        key(activity, KeyEvent.KEYCODE_BACK);

        // With the site down, reopening keeps cctv13 and the refresh ends in a load error, while
        // the five channels already held stay.
        site.stop();
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(field(activity, "liveActive"));
        assertEquals("cctv13", current(live).id);
        waitUntil("refresh fails", 10_000, () -> !((String) field(live, "loadError")).isEmpty());
        assertEquals("无法加载官网频道列表", field(live, "loadError"));
        assertEquals(5, ((LiveCatalog) field(live, "catalog")).allChannels.size());
    }

    @Test
    public void failingSourcesEndInErrorRetryRestartsAndStalledSourcesAreLeft() throws Exception {
        MainActivity activity = app.start();
        LiveScreen live = openLive(activity);
        waitUntil("first channel", 20_000, () -> current(live) != null && "cctv1".equals(current(live).id));
        List<LiveChannel> all = ((LiveCatalog) field(live, "catalog")).allChannels;
        // A channel without URLs is left out, leaving five.
        assertEquals("the channel without URLs is dropped", 5, all.size());

        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("down wraps to the last channel", "offair", current(live).id);
        // Once every source has failed, sourceIndex stays at 1, the last source tried.
        waitUntil("all sources fail", 20_000, () -> snapshot(live).error());
        assertEquals("直播源已失效或拒绝访问", snapshot(live).error);
        assertEquals(1, snapshot(live).sourceIndex);
        // The retry tap starts again from source 0; when that fails, play moves on to 1.
        tap(activity, 800, 588);
        assertTrue(snapshot(live).connecting());
        assertEquals(0, snapshot(live).sourceIndex);
        waitUntil("first source fails again", 10_000, () -> snapshot(live).sourceIndex == 1);
        // Back while a switch is pending must leave the status IDLE a second later, not connecting
        // again.
        key(activity, KeyEvent.KEYCODE_BACK);
        AppHarness.run(1_000);
        assertEquals("closing stops the pending switch", LiveSnapshot.IDLE, snapshot(live).status);
        key(activity, KeyEvent.KEYCODE_ENTER);

        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("hunan", current(live).id);
        // hunan's first source stalls instead of failing. It is left only after at least six
        // seconds of uptime, and play then comes from source 1.
        long started = android.os.SystemClock.uptimeMillis();
        waitUntil("stalled source left", 30_000, () -> playing(live));
        assertEquals(1, snapshot(live).sourceIndex);
        assertTrue(android.os.SystemClock.uptimeMillis() - started >= 6_000);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("up wraps to the first channel", "cctv1", current(live).id);
    }

    @Test
    public void pickerCategoriesCardsNextSourceMuteAndBack() throws Exception {
        MainActivity activity = app.start();
        LiveScreen live = openLive(activity);
        waitUntil("first channel plays", 20_000, () -> playing(live));
        while (!(Boolean) field(live, "pickerOpen")) key(activity, KeyEvent.KEYCODE_ENTER);
        // The opening category holds two channels; the fifth tab's list starts with offair, and
        // Right then moves to a category of five.
        assertEquals(2, ((List<?>) field(live, "filtered")).size());
        tap(activity, 200, 557);
        assertEquals("the fifth tab takes a tap", "offair", ((List<LiveChannel>) field(live, "filtered")).get(0).id);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(5, ((List<?>) field(live, "filtered")).size());

        // Picking a card closes the picker and switches to cctv5.
        tap(activity, 376 + 384 + 100, 260);
        assertFalse(field(live, "pickerOpen"));
        assertEquals("cctv5", current(live).id);
        waitUntil("cctv5 plays", 20_000, () -> playing(live));
        // cctv5 plays from source 1, so Right, as next source, wraps back to 0.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("manual next source wraps", 0, snapshot(live).sourceIndex);

        // The controls are shown first if they are hidden, so that the next tap lands on mute.
        if (!(Boolean) field(live, "controlsVisible")) tap(activity, 800, 450);
        tap(activity, 1504, 827);
        assertTrue(snapshot(live).muted);

        while (!(Boolean) field(live, "pickerOpen")) key(activity, KeyEvent.KEYCODE_ENTER);
        // Back closes the picker first; only a second Back leaves live for home.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(field(live, "pickerOpen"));
        assertTrue(field(activity, "liveActive"));
        key(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(field(activity, "liveActive"));
        assertEquals(View.VISIBLE, ((View) field(activity, "home")).getVisibility());
    }

    private static LiveScreen openLive(MainActivity activity) {
        // The same keys home uses to open live: Right, then Enter.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        key(activity, KeyEvent.KEYCODE_ENTER);
        assertTrue(field(activity, "liveActive"));
        return field(activity, "live");
    }

    private static LiveSnapshot snapshot(LiveScreen live) {
        return field(live, "liveSnapshot");
    }

    private static LiveChannel current(LiveScreen live) {
        return field(live, "current");
    }

    private static boolean playing(LiveScreen live) {
        // The null check matters because the waits begin before the first snapshot exists.
        return snapshot(live) != null && snapshot(live).playing();
    }
}
