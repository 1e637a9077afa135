/*
 * Runs the full-screen live TV view: a SurfaceView for video sits under a StageLayout overlay
 * whose LiveChrome draws either a watch screen (status pill, buttons, center state) or a channel
 * picker grid, all in a fixed 1600x900 design space. LiveController plays the chosen channel and
 * reports LiveSnapshot objects back through onLiveSnapshot, which updates the current channel and
 * drives the auto-hide timer for the controls. The catalog is loaded synchronously from
 * LiveRepository at construction and on open, then refreshed asynchronously; loadGeneration makes
 * stale refresh callbacks return without effect. Touches are mapped into design coordinates and
 * keys are routed to picker or watch handling. Callers use open to start, close to stop, and
 * release to drop the controller.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.quatetix.cast.CrashLog;
import com.quatetix.cast.live.LiveCatalog;
import com.quatetix.cast.live.LiveCategory;
import com.quatetix.cast.live.LiveChannel;
import com.quatetix.cast.live.LiveController;
import com.quatetix.cast.live.LiveRepository;
import com.quatetix.cast.live.LiveSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the video surface and its drawn overlay, and listens to LiveController for playback state.
 * All mutable fields are read directly by the inner LiveChrome when it draws.
 */
public final class LiveScreen extends FrameLayout implements LiveController.Listener {
    /**
     * onExitLive is called only when the back area is tapped on the watch screen; handleBack does
     * not call it.
     */
    public interface Listener { void onExitLive(); }

    /**
     * Design space: every RectF and drawing coordinate below uses 1600x900 units, which are scaled
     * uniformly and centered to fit the real view size.
     */
    private static final float VIEW_W = 1600f;
    private static final float VIEW_H = 900f;
    /**
     * Grid geometry: 3 cards of 368 plus 2 gaps of 16 give 3*368+2*16 = 1136, exactly the width of
     * GRID (1512-376). Each row advances ROW_H = 86+14 = 100 units.
     */
    private static final int COLS = 3;
    private static final float CARD_W = 368f;
    private static final float CARD_H = 86f;
    private static final float GAP_X = 16f;
    private static final float GAP_Y = 14f;
    private static final float ROW_H = CARD_H + GAP_Y;
    /**
     * These rectangles serve both as drawing positions and as touch hit areas, so moving one moves
     * its button and its tap target together.
     */
    private static final RectF BACK = new RectF(72f, 44f, 120f, 92f);
    private static final RectF SOURCE_BTN = new RectF(1168f, 798f, 1306f, 856f);
    private static final RectF PICKER_BTN = new RectF(1320f, 798f, 1468f, 856f);
    private static final RectF MUTE_BTN = new RectF(1480f, 798f, 1528f, 856f);
    private static final RectF RETRY_BTN = new RectF(700f, 560f, 900f, 616f);
    /**
     * The picker grid viewport is 600 units tall; pickerScroll shifts its content upward.
     */
    private static final RectF GRID = new RectF(376f, 220f, 1512f, 820f);
    /**
     * Touches are accepted across x 72..332, a little wider than the tabs drawn at x 96..312.
     */
    private static final RectF CATEGORY_AREA = new RectF(72f, 190f, 332f, 820f);
    private final Listener listener;
    private final SharedPreferences prefs;
    private SurfaceView surfaceView;
    private LiveChrome chrome;
    private StageLayout overlayStage;
    private LiveController controller;
    private LiveCatalog catalog;
    /**
     * Index 0 is always a synthetic "all" category over catalog.allChannels, followed by the
     * catalog's own categories, so categoryIndex 0 means every channel.
     */
    private final List<LiveCategory> categories = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private boolean pickerOpen;
    private boolean controlsVisible;
    private boolean loading;
    private boolean refreshing;
    /**
     * Incremented by every refresh start and by close; a refresh callback takes effect only if its
     * captured value still matches.
     */
    private int loadGeneration;
    /**
     * Empty means no error; the text is drawn only while the catalog has no channels.
     */
    private String loadError = "";
    private int categoryIndex;
    /**
     * Channels of the selected category; focusedIndex and pickerScroll both refer to positions in
     * this list.
     */
    private List<LiveChannel> filtered = new ArrayList<>();
    /**
     * Vertical offset of the picker grid in design units, kept within 0..maxScroll().
     */
    private float pickerScroll;
    private int focusedIndex;
    private LiveChannel current;
    /**
     * Latest state from the controller; null until the first snapshot arrives, which the drawing
     * code treats as still connecting.
     */
    private LiveSnapshot liveSnapshot;
    /**
     * Touch bookkeeping: the down point feeds swipe and tap detection, and the picker fields track
     * a drag that scrolls the grid.
     */
    private float downX;
    private float downY;
    private boolean draggingPicker;
    private float lastPickerY;
    private boolean pickerMoved;

    /**
     * Loads the catalog and builds categories before anything reads categoryIndex. If the
     * SurfaceView cannot be created, surfaceView stays null and the screen still runs with only
     * the overlay. The initial channel and focus are chosen here so that picker state is valid
     * even before open.
     */
    public LiveScreen(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        prefs = context.getSharedPreferences("aurora_live", Context.MODE_PRIVATE);
        catalog = LiveRepository.load(context);
        rebuildCategories();
        setBackgroundColor(0xff000000);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
        setKeepScreenOn(true);
        try {
            surfaceView = new SurfaceView(context);
            // With media-overlay ordering off, the surface stays behind the window, so the overlay
            // views added afterwards draw on top of the video.
            surfaceView.setZOrderMediaOverlay(false);
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override public void surfaceCreated(SurfaceHolder holder) {
                    // Both callbacks check controller because release sets it to null while the
                    // surface may still be created or destroyed later.
                    if (controller != null) controller.attachSurfaceView(surfaceView);
                }
                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    if (controller != null) controller.detachSurfaceView(surfaceView);
                }
            });
            FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
            );
            videoParams.gravity = Gravity.CENTER;
            addView(surfaceView, videoParams);
        } catch (Throwable error) {
            surfaceView = null;
            CrashLog.warn(context, "live.surface.init", error);
        }
        chrome = new LiveChrome(context);
        chrome.setVisibility(GONE);
        overlayStage = new StageLayout(context);
        overlayStage.setTransparentBackground(true);
        // The chrome is laid out at the fixed design size; its drawing code uses design
        // coordinates directly.
        overlayStage.addView(chrome, new FrameLayout.LayoutParams((int) VIEW_W, (int) VIEW_H));
        overlayStage.setVisibility(GONE);
        addView(overlayStage, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ));
        controller = new LiveController(context, this);
        controller.attachSurfaceView(surfaceView);
        // Until open runs, the picker state shows all channels with the first one focused and
        // treated as current.
        filtered = new ArrayList<>(catalog.allChannels);
        if (!filtered.isEmpty()) {
            focusedIndex = 0;
            current = filtered.get(0);
        }
    }

    /**
     * Does nothing while already active. It reloads the catalog, restores the channel saved under
     * "last_channel" or falls back to the first channel, and then always starts an asynchronous
     * refresh. With an empty catalog it shows the loading state instead of playing.
     */
    public void open() {
        if (active) return;
        active = true;
        pickerOpen = false;
        controlsVisible = false;
        setVisibility(VISIBLE);
        if (overlayStage != null) overlayStage.setVisibility(VISIBLE);
        catalog = LiveRepository.load(getContext());
        rebuildCategories();
        LiveChannel saved = catalog.findById(prefs.getString("last_channel", ""));
        LiveChannel target = saved == null ? catalog.first() : saved;
        // With no channel to play, loading makes the watch screen show the spinner until
        // refreshCatalog's callback clears it.
        if (target != null) startChannel(target); else { loading = true; loadError = ""; showControls(false); }
        refreshCatalog();
        requestFocus();
    }

    /**
     * Bumping loadGeneration makes an in-flight refresh callback return early. Clearing refreshing
     * lets the next open start a new refresh, and removing hideTask stops a pending auto-hide.
     */
    public void close() {
        active = false; pickerOpen = false; controlsVisible = false;
        loadGeneration++; refreshing = false; handler.removeCallbacks(hideTask);
        if (controller != null) controller.stop();
        if (chrome != null) chrome.setVisibility(GONE);
        if (overlayStage != null) overlayStage.setVisibility(GONE);
        setVisibility(GONE);
    }

    /**
     * Removes every posted runnable, including hideTask, before releasing the controller.
     * Afterwards the surface callbacks and suspend/resume skip the controller through their null
     * checks.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (controller != null) controller.release();
        controller = null;
    }

    public void suspendPlayback() {
        if (controller != null) controller.suspendPlayback();
    }

    public void resumePlayback() {
        if (controller != null) controller.resumePlayback();
    }

    /**
     * Consumes back only to close the picker; returning false leaves the watch-screen back action
     * to the host.
     */
    public boolean handleBack() {
        if (pickerOpen) { closePicker(); return true; }
        return false;
    }

    @Override
    public void onLiveSnapshot(LiveSnapshot snapshot) {
        if (snapshot == null) return;
        liveSnapshot = snapshot;
        // After a catalog refresh the controller still holds the old catalog's channel; the listed
        // channel with its id takes its place, so lookups in the new catalog find it.
        if (snapshot.channel != null) {
            LiveChannel listed = catalog.findById(snapshot.channel.id);
            // The snapshot's own object is kept when the catalog contains it by equals, or when
            // its id is unknown; otherwise the catalog entry with the same id replaces it.
            current = listed == null || catalog.allChannels.contains(snapshot.channel) ? snapshot.channel : listed;
        }
        if (!active) return;
        if (snapshot.playing()) {
            if (!pickerOpen && controlsVisible) scheduleHide();
        } else showControls(false);
        if (chrome != null) chrome.invalidate();
    }

    /**
     * Allows one refresh at a time. On success it keeps the current channel's id, or the saved id
     * when nothing is current, as the preferred channel. It starts playback only when nothing
     * matched, by taking the first channel, or when the old catalog was empty, since nothing could
     * be playing then. A channel that is already playing and still listed is not restarted.
     */
    private void refreshCatalog() {
        if (refreshing) return;
        refreshing = true;
        int generation = ++loadGeneration;
        LiveRepository.refresh(getContext(), (loaded, error) -> {
            // A callback from an earlier generation, or one arriving after close, is dropped
            // without touching any state.
            if (generation != loadGeneration || !active) return;
            refreshing = false; loading = false;
            // A failed or empty result keeps the old catalog and sets loadError, using the fixed
            // message when the repository gives no error text.
            if (loaded == null || loaded.allChannels.isEmpty()) loadError = error == null || error.isEmpty() ?
                    "无法加载官网频道列表" : error;
            else {
                String channelId = current == null ? prefs.getString("last_channel", "") : current.id;
                boolean wasEmpty = catalog.allChannels.isEmpty();
                applyCatalog(loaded, channelId);
                if (current == null) {
                    LiveChannel first = catalog.first();
                    if (first != null) startChannel(first);
                } else if (wasEmpty) startChannel(current);
                loadError = "";
            }
            if (chrome != null) chrome.invalidate();
        });
    }

    /**
     * Swaps in the new catalog and re-resolves current by id, first the preferred id and then the
     * old current id. current becomes null if neither id exists. The category, filtered list,
     * focus and scroll are then realigned. Playback is left to the caller.
     */
    private void applyCatalog(LiveCatalog next, String preferredChannelId) {
        catalog = next; rebuildCategories();
        LiveChannel target = next.findById(preferredChannelId);
        if (target == null && current != null) target = next.findById(current.id);
        current = target;
        categoryIndex = target == null ? 0 : categoryIndexOfChannel(target);
        // categoryIndexOfChannel returns 0 when nothing matches, but this guard keeps the index
        // within the rebuilt list in every case.
        if (categoryIndex < 0 || categoryIndex >= categories.size()) categoryIndex = 0;
        rebuildFiltered();
        focusedIndex = Math.max(0, filtered.indexOf(current));
        ensureFocusedVisible();
    }

    private void rebuildCategories() {
        categories.clear();
        categories.add(new LiveCategory("all", "全部", "ALL CHANNELS", catalog.allChannels));
        categories.addAll(catalog.categories);
        // Clamps categoryIndex because a new catalog may have fewer categories than the old one.
        if (categoryIndex < 0 || categoryIndex >= categories.size()) categoryIndex = 0;
    }

    /**
     * Saves the channel id so the next open resumes it, aligns the picker's category and focus
     * with the channel, then asks the controller to play. Controls are shown without auto-hide;
     * the hide is scheduled later, when onLiveSnapshot reports playing.
     */
    private void startChannel(LiveChannel channel) {
        if (channel == null) return;
        current = channel;
        prefs.edit().putString("last_channel", channel.id).apply();
        categoryIndex = categoryIndexOfChannel(channel);
        rebuildFiltered();
        focusedIndex = Math.max(0, filtered.indexOf(channel));
        controller.play(channel);
        showControls(false);
    }

    /**
     * Always cancels a pending hide first. A new hide is scheduled only when asked for, the picker
     * is closed and playback is running.
     */
    private void showControls(boolean autoHide) {
        controlsVisible = true;
        if (overlayStage != null) overlayStage.setVisibility(VISIBLE);
        if (chrome != null) { chrome.setVisibility(VISIBLE); chrome.invalidate(); }
        handler.removeCallbacks(hideTask);
        if (autoHide && !pickerOpen && liveSnapshot != null && liveSnapshot.playing()) scheduleHide();
    }

    /**
     * Re-checks the state when it runs, because the picker may have opened or the screen closed
     * after it was posted. It hides only the chrome, and leaves it visible if playback has
     * stopped.
     */
    private final Runnable hideTask = () -> {
        if (!active || pickerOpen || !controlsVisible) return;
        if (liveSnapshot != null && liveSnapshot.playing()) {
            controlsVisible = false;
            if (chrome != null) chrome.setVisibility(GONE);
        }
    };

    /**
     * Replaces any pending hide, so the 4000 ms delay always counts from the latest call.
     */
    private void scheduleHide() { handler.removeCallbacks(hideTask); handler.postDelayed(hideTask, 4000L); }

    /**
     * Requires a current channel. The picker opens on that channel's category with the channel
     * focused and scrolled into view. Cancelling hideTask keeps the picker from being hidden.
     */
    private void showPicker() {
        if (current == null || catalog.allChannels.isEmpty()) return;
        pickerOpen = true; controlsVisible = true;
        categoryIndex = categoryIndexOfChannel(current);
        rebuildFiltered(); focusedIndex = Math.max(0, filtered.indexOf(current)); ensureFocusedVisible();
        if (overlayStage != null) overlayStage.setVisibility(VISIBLE);
        if (chrome != null) { chrome.setVisibility(VISIBLE); chrome.invalidate(); }
        handler.removeCallbacks(hideTask); invalidate();
    }

    /**
     * Returning to the watch screen re-arms auto-hide through showControls(true).
     */
    private void closePicker() { pickerOpen = false; showControls(true); invalidate(); }

    /**
     * Resets focus and scroll to the top, unless the current channel is in the new category, in
     * which case it is focused and brought into view.
     */
    private void selectCategory(int index) {
        if (index < 0 || index >= categories.size()) return;
        categoryIndex = index; rebuildFiltered(); focusedIndex = 0; pickerScroll = 0f;
        if (current != null) { int currentIndex = filtered.indexOf(current); if (currentIndex >= 0) focusedIndex = currentIndex; }
        ensureFocusedVisible();
        if (chrome != null) chrome.invalidate();
    }

    private void rebuildFiltered() {
        // Index 0, or any out-of-range index, selects all channels. Each branch copies the list so
        // that filtered is never the catalog's own list.
        if (categoryIndex <= 0 || categoryIndex >= categories.size()) filtered = new ArrayList<>(catalog.allChannels);
        else filtered = new ArrayList<>(categories.get(categoryIndex).channels);
    }

    /**
     * Starts at 1 to skip the synthetic "all" entry, and returns the first category whose id
     * equals the channel's categoryId, or 0 if none does.
     */
    private int categoryIndexOfChannel(LiveChannel channel) {
        if (channel == null) return 0;
        for (int i = 1; i < categories.size(); i++) if (categories.get(i).id.equals(channel.categoryId)) return i;
        return 0;
    }

    /**
     * Scrolls just enough to show the focused card's row. Example: focusedIndex 20 gives row 6,
     * top 600 and bottom 686; with scroll 0 and a viewport of 600, scroll becomes 86, then is
     * clamped to maxScroll.
     */
    private void ensureFocusedVisible() {
        float row = (focusedIndex / COLS) * ROW_H;
        if (row < pickerScroll) pickerScroll = row;
        float bottom = row + CARD_H;
        if (bottom > pickerScroll + GRID.height()) pickerScroll = bottom - GRID.height();
        pickerScroll = Math.max(0f, Math.min(pickerScroll, maxScroll()));
    }

    /**
     * Content height is rows*100 minus the trailing 14-unit gap. Example: 20 channels make 7 rows,
     * so 700-14 = 686 and the max scroll is 686-600 = 86; 18 channels give 586 and a max of 0.
     */
    private float maxScroll() {
        int rows = (filtered.size() + COLS - 1) / COLS;
        return Math.max(0f, rows * ROW_H - GAP_Y - GRID.height());
    }

    /**
     * Clearing pickerOpen before startChannel means the watch screen is drawn once playback
     * starts.
     */
    private void playChannel(LiveChannel channel, boolean fromPicker) {
        if (channel == null) return;
        if (fromPicker) pickerOpen = false;
        startChannel(channel);
        if (fromPicker) invalidate();
    }

    /**
     * Retries only when a channel is chosen, and keeps the controls shown while reconnecting.
     */
    private void retry() { if (current != null) { controller.retry(); showControls(false); } }

    /**
     * Steps through all channels regardless of the selected category, wrapping at both ends.
     * Example with 10 channels: from index 9 with +1, (9+1+10)%10 = 0; from 0 with -1, 9. Adding
     * the size keeps the value non-negative when stepping back from 0.
     */
    private void switchChannel(int delta) {
        if (catalog.allChannels.isEmpty()) return;
        // If current is not in the catalog, indexOf gives -1, so +1 lands on index 0 and -1 lands
        // on size-2.
        int currentIndex = current == null ? 0 : catalog.allChannels.indexOf(current);
        int nextIndex = (currentIndex + delta + catalog.allChannels.size()) % catalog.allChannels.size();
        LiveChannel channel = catalog.allChannels.get(nextIndex);
        categoryIndex = categoryIndexOfChannel(channel);
        rebuildFiltered();
        focusedIndex = Math.max(0, filtered.indexOf(channel));
        playChannel(channel, false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits the design space without distortion. Example: 1920x1200 gives min(1.2, 1.333) =
        // 1.2, a 1920x1080 area centered with 60 px bands above and below. Video and overlay get
        // the same box, so design coordinates line up over the picture.
        float scale = Math.min(w / VIEW_W, h / VIEW_H);
        int videoWidth = Math.round(VIEW_W * scale);
        int videoHeight = Math.round(VIEW_H * scale);
        LayoutParams videoParams = new LayoutParams(videoWidth, videoHeight);
        videoParams.gravity = Gravity.CENTER;
        if (surfaceView != null) surfaceView.setLayoutParams(videoParams);
        LayoutParams chromeParams = new LayoutParams(videoWidth, videoHeight);
        chromeParams.gravity = Gravity.CENTER;
        if (overlayStage != null) overlayStage.setLayoutParams(chromeParams);
    }

    /**
     * Inverse of the onSizeChanged mapping from view pixels to design units. Example: in a
     * 1920x1200 view, y = 660 maps to (660-60)/1.2 = 500.
     */
    private float designX(float x) {
        float scale = Math.min(getWidth() / VIEW_W, getHeight() / VIEW_H);
        return (x - (getWidth() - VIEW_W * scale) / 2f) / scale;
    }

    private float designY(float y) {
        float scale = Math.min(getWidth() / VIEW_W, getHeight() / VIEW_H);
        return (y - (getHeight() - VIEW_H * scale) / 2f) / scale;
    }

    /**
     * Returns false while inactive so touches pass through. On the watch screen the gesture is
     * resolved at ACTION_UP. A vertical swipe over 60 design units, and at least 1.3 times the
     * horizontal travel, switches channel, with upward meaning next. Any other movement over 30 is
     * ignored as a drag. The first tap while controls are hidden only reveals them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!active) return false;
        float x = designX(event.getX()); float y = designY(event.getY());
        if (pickerOpen) return onPickerTouch(event, x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = x; downY = y; return true;
            case MotionEvent.ACTION_UP: {
                float dx = x - downX; float dy = y - downY;
                if (Math.abs(dy) > 60f && Math.abs(dy) > Math.abs(dx) * 1.3f) {
                    switchChannel(dy < 0f ? 1 : -1); return true;
                }
                if (Math.hypot(dx, dy) > 30d) return true;
                if (!controlsVisible) { showControls(true); return true; }
                if (BACK.contains(x, y)) { if (listener != null) listener.onExitLive(); }
                else if (SOURCE_BTN.contains(x, y)) {
                    // With no channels the source button starts a reload instead of changing
                    // source, unless a load is already running.
                    if (catalog.allChannels.isEmpty()) {
                        if (!loading) {
                            loading = true;
                            loadError = "";
                            refreshCatalog();
                        }
                    } else controller.nextSourceManual();
                    showControls(false);
                } else if (PICKER_BTN.contains(x, y)) { if (!catalog.allChannels.isEmpty()) showPicker(); }
                else if (MUTE_BTN.contains(x, y)) { controller.toggleMuted(); showControls(true); }
                else if (RETRY_BTN.contains(x, y) && ((liveSnapshot != null && liveSnapshot.error())
                        || (catalog.allChannels.isEmpty() && !loadError.isEmpty()))) {
                    if (catalog.allChannels.isEmpty()) {
                        loading = true;
                        loadError = "";
                        refreshCatalog();
                    } else retry();
                }
                else if (liveSnapshot != null && liveSnapshot.playing()) { controlsVisible = false; chrome.setVisibility(GONE); }
                else showControls(false);
                return true;
            }
            default: return true;
        }
    }

    /**
     * A drag scrolls only when it began inside GRID. Moves of 1 unit or less are ignored. At
     * finger-up, total travel over 24 units also counts as movement, so a tap must stay nearly
     * still to close, pick a category or play a channel.
     */
    private boolean onPickerTouch(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: downX = x; downY = y; lastPickerY = y; draggingPicker = GRID.contains(x, y); pickerMoved = false; return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingPicker) {
                    float delta = lastPickerY - y;
                    if (Math.abs(delta) > 1f) { pickerScroll = Math.max(0f, Math.min(pickerScroll + delta, maxScroll())); lastPickerY = y; pickerMoved = true; if (chrome != null) chrome.invalidate(); }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.hypot(x - downX, y - downY) > 24d) pickerMoved = true;
                if (!pickerMoved) {
                    if (BACK.contains(x, y)) closePicker();
                    else if (CATEGORY_AREA.contains(x, y)) { int i = categoryTabAt(x, y); if (i >= 0) selectCategory(i); }
                    else if (GRID.contains(x, y)) { LiveChannel channel = channelAt(x, y); if (channel != null) playChannel(channel, true); }
                }
                draggingPicker = false; pickerMoved = false;
                return true;
            case MotionEvent.ACTION_CANCEL: draggingPicker = false; pickerMoved = false; return true;
            default: return true;
        }
    }

    /**
     * Tabs start at y 204, repeat every 80 units and are 66 tall, so the 14-unit gaps return -1.
     * Example: y = 300 falls in tab 1 (284..350).
     */
    private int categoryTabAt(float x, float y) {
        if (x < 72f || x > 332f) return -1;
        for (int i = 0; i < categories.size(); i++) {
            float top = 204f + i * 80f;
            if (y >= top && y <= top + 66f) return i;
        }
        return -1;
    }

    /**
     * Converts to scrolled content coordinates; the gaps between cards count toward the
     * neighbouring card. Example: x = 760 gives (760-376)/384 = 1, and y = 470 with scroll 0 gives
     * row 2, so index 7.
     */
    private LiveChannel channelAt(float x, float y) {
        if (!GRID.contains(x, y)) return null;
        float contentY = y - GRID.top + pickerScroll;
        if (contentY < 0f) return null;
        int row = (int) (contentY / ROW_H);
        int col = (int) ((x - GRID.left) / (CARD_W + GAP_X));
        if (col < 0 || col >= COLS) return null;
        int index = row * COLS + col;
        return index >= 0 && index < filtered.size() ? filtered.get(index) : null;
    }

    /**
     * In the picker, up and down move focus one card through the list, not one row, wrapping at
     * both ends; left and right cycle categories; center plays the focused card. On the watch
     * screen, center first reveals the controls, then opens the picker, or reloads when there are
     * no channels. Up and down switch to the next and previous channel as swipes do, and left or
     * right changes source.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!active) return super.onKeyDown(keyCode, event);
        if (pickerOpen) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (!filtered.isEmpty()) { focusedIndex = (focusedIndex - 1 + filtered.size()) % filtered.size(); ensureFocusedVisible(); if (chrome != null) chrome.invalidate(); }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!filtered.isEmpty()) { focusedIndex = (focusedIndex + 1) % filtered.size(); ensureFocusedVisible(); if (chrome != null) chrome.invalidate(); }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { selectCategory((categoryIndex - 1 + categories.size()) % categories.size()); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { selectCategory((categoryIndex + 1) % categories.size()); return true; }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (focusedIndex >= 0 && focusedIndex < filtered.size()) playChannel(filtered.get(focusedIndex), true);
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (catalog.allChannels.isEmpty()) {
                if (!loading) {
                    loading = true;
                    loadError = "";
                    refreshCatalog();
                }
            } else if (!controlsVisible) showControls(true); else showPicker();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) { switchChannel(1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) { switchChannel(-1); return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { controller.nextSourceManual(); showControls(false); return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A null value gives an empty string; otherwise the text is cut with a trailing ellipsis to
     * fit the width.
     */
    private static String ellipsize(String value, Paint paint, float width) {
        if (value == null) return "";
        return TextUtils.ellipsize(value, new TextPaint(paint), width, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Draws the overlay from LiveScreen's fields through the backdrop and content hooks of
     * AuroraScreen. It is neither focusable nor clickable, so keys and touches reach LiveScreen.
     */
    private final class LiveChrome extends AuroraScreen {
        LiveChrome(Context context) { super(context); setFocusable(false); setFocusableInTouchMode(false); setClickable(false); }

        @Override
        protected void drawBackdrop(Canvas canvas) {
            // The picker covers the video with an almost opaque fill, while the watch screen
            // darkens only the top 190 and bottom 220 units so the picture shows in the middle.
            if (pickerOpen) {
                canvas.drawColor(0xf2070b12);
                Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
                glow.setShader(new RadialGradient(320f, 60f, 880f, 0x1c20d8b9, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(0f, 0f, VIEW_W, VIEW_H, glow);
                return;
            }
            canvas.drawRect(0f, 0f, VIEW_W, 190f, vertical(0xb8000000, 0x00000000, 0f, 190f));
            canvas.drawRect(0f, 680f, VIEW_W, VIEW_H, vertical(0x00000000, 0xe0000000, 680f, VIEW_H));
        }

        private Paint vertical(int top, int bottom, float y0, float y1) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setShader(new LinearGradient(0f, y0, 0f, y1, top, bottom, Shader.TileMode.CLAMP));
            return p;
        }

        @Override
        protected void drawContent(Canvas canvas, float time) {
            if (pickerOpen) drawPicker(canvas, time);
            else drawWatch(canvas, time);
        }

        private void drawWatch(Canvas canvas, float time) {
            // The status pill reflects catalog loading while there are no channels, and otherwise
            // the snapshot state; its colour comes from stateColor, which checks the same
            // conditions.
            int state = stateColor();
            Ui.glass(canvas, BACK, 15f, 0x99101928, 0x77070d16, 0x30ffffff, 0);
            Ui.backIcon(canvas, BACK.centerX(), BACK.centerY() + 1f, 21f, 0xffeaf3ff);
            String title = current == null ? "电视直播" : current.name;
            Paint titlePaint = Ui.medium(23f, Ui.TEXT);
            canvas.drawText(ellipsize(title, titlePaint, 820f), 142f, 66f, titlePaint);
            Paint subtitle = Ui.regular(11.5f, 0xff9baabe);
            canvas.drawText(current == null ? "直播" : current.categoryName + " · 直播", 143f, 88f, subtitle);

            String stateText = catalog.allChannels.isEmpty()
                    ? (loading ? "加载中" : (!loadError.isEmpty() ? "加载失败" : "加载中"))
                    : liveSnapshot == null ? "连接中" : liveSnapshot.playing() ? "直播中" : liveSnapshot.connecting() ? "连接中" : "暂无信号";
            RectF pill = new RectF(1404f, 48f, 1528f, 84f);
            canvas.drawRoundRect(pill, 18f, 18f, Ui.paint(Ui.alpha(state, 30)));
            canvas.drawRoundRect(pill, 18f, 18f, Ui.stroke(Ui.alpha(state, 80), 1f));
            canvas.drawCircle(pill.left + 18f, pill.centerY(), 3.6f, Ui.paint(state));
            Paint stateLabel = Ui.medium(11.5f, Ui.alpha(state, 245));
            canvas.drawText(stateText, pill.left + 30f, pill.centerY() + 4f, stateLabel);

            // While playing, only the bottom bar is drawn; in any other state the center message
            // is drawn over the bottom bar.
            if (catalog.allChannels.isEmpty()) {
                drawCenterState(canvas, time);
            } else if (liveSnapshot != null && liveSnapshot.playing()) {
                drawWatchBottom(canvas);
            } else {
                drawCenterState(canvas, time);
                drawWatchBottom(canvas);
            }
        }

        private void drawWatchBottom(Canvas canvas) {
            if (current != null) {
                RectF badge = new RectF(72f, 792f, 132f, 852f);
                canvas.drawRoundRect(badge, 16f, 16f, Ui.paint(Ui.alpha(accent(), 26)));
                canvas.drawRoundRect(badge, 16f, 16f, Ui.stroke(Ui.alpha(accent(), 70), 1f));
                Paint badgePaint = Ui.medium(current.badge.length() > 3 ? 15f : 24f, accent());
                Ui.textCenter(canvas, current.badge, badge.centerX(), badge.centerY() + 8f, badgePaint);
                Paint name = Ui.medium(23f, Ui.TEXT);
                canvas.drawText(ellipsize(current.name, name, 560f), 150f, 818f, name);
                Paint detail = Ui.regular(11.5f, 0xff8193a8);
                canvas.drawText(current.shortName + "  ·  " + current.categoryName, 152f, 842f, detail);
                canvas.drawText("上滑下一台  ·  下滑上一台", 610f, 842f, Ui.regular(10.5f, 0xff586b80));
            }
            // 换源按钮：显示当前线路位置，例如 3/5。
            Ui.glass(canvas, SOURCE_BTN, 29f, 0x991d2b3a, 0x77101824, 0x2affffff, 0);
            Paint small = Ui.medium(12.5f, Ui.TEXT);
            Ui.textCenter(canvas, "换源", SOURCE_BTN.centerX(), SOURCE_BTN.centerY() - 2f, small);
            // The snapshot's sourceIndex is zero-based, hence the +1. Before the first snapshot
            // the label falls back to 1 of the channel's URL count.
            int sourceIndex = liveSnapshot == null ? 1 : liveSnapshot.sourceIndex + 1;
            int sourceCount = liveSnapshot == null ? (current == null ? 1 : current.urls.size())
                    : Math.max(1, liveSnapshot.sourceCount);
            Paint sourceDetail = Ui.regular(8.5f, 0xff7f93a9);
            Ui.textCenter(canvas, "线路 " + sourceIndex + "/" + sourceCount, SOURCE_BTN.centerX(), SOURCE_BTN.centerY() + 15f, sourceDetail);
            Ui.glass(canvas, PICKER_BTN, 29f, 0xcc1a2b36, 0xaa0b141e, 0x33ffffff, 0x221fd9b8);
            Paint pickerText = Ui.medium(13.5f, Ui.TEXT);
            Ui.textCenter(canvas, "选台", PICKER_BTN.centerX(), PICKER_BTN.centerY() + 4.5f, pickerText);
            Ui.glass(canvas, MUTE_BTN, 29f, 0x99202a38, 0x77101824, 0x2affffff, 0);
            Ui.volumeIcon(canvas, MUTE_BTN.centerX(), MUTE_BTN.centerY(), 21f, 0xffdce8f5);
            if (liveSnapshot != null && liveSnapshot.muted) canvas.drawLine(MUTE_BTN.left + 10f, MUTE_BTN.bottom - 10f, MUTE_BTN.right - 10f, MUTE_BTN.top + 10f, Ui.stroke(0xffe97c86, 2f));
        }

        /**
         * Draws the loading spinner or the load-failure message for an empty catalog. Otherwise it
         * draws connecting or error states from the snapshot, and nothing while playing. The
         * spinner's start angle turns 220 degrees per unit of time; for example, time 2 gives 440
         * % 360 = 80.
         */
        private void drawCenterState(Canvas canvas, float time) {
            if (catalog.allChannels.isEmpty()) {
                if (loading) {
                    canvas.drawCircle(800f, 410f, 35f, Ui.stroke(0x22ffffff, 2f));
                    Paint arc = Ui.stroke(Ui.TEAL, 3f);
                    canvas.drawArc(new RectF(765f, 375f, 835f, 445f), time * 220f % 360f, 100f, false, arc);
                    Ui.textCenter(canvas, "正在获取直播源", 800f, 500f, Ui.medium(24f, Ui.TEXT));
                    Ui.textCenter(canvas, "连接官网频道列表…", 800f, 528f, Ui.regular(12.5f, 0xff8c9aae));
                } else {
                    Ui.spark(canvas, 800f, 392f, 40f, 0xffff9d9d);
                    Ui.textCenter(canvas, "直播源加载失败", 800f, 474f, Ui.medium(24f, Ui.TEXT));
                    Paint detail = Ui.regular(12.5f, 0xff9ba9bc);
                    Ui.textCenter(canvas, ellipsize(loadError.isEmpty() ? "请检查车机网络后重试" : loadError, detail, 680f), 800f, 502f, detail);
                    Ui.glass(canvas, RETRY_BTN, 28f, 0xcc1a2b36, 0xaa0b141e, 0x33ffffff, 0x221fd9b8);
                    Paint retry = Ui.medium(13.5f, Ui.TEXT);
                    Ui.textCenter(canvas, "重试", RETRY_BTN.centerX(), RETRY_BTN.centerY() + 4.5f, retry);
                }
                return;
            }
            if (liveSnapshot == null) return;
            if (liveSnapshot.connecting()) {
                canvas.drawCircle(800f, 410f, 35f, Ui.stroke(0x22ffffff, 2f));
                Paint arc = Ui.stroke(Ui.TEAL, 3f);
                canvas.drawArc(new RectF(765f, 375f, 835f, 445f), time * 220f % 360f, 100f, false, arc);
                Paint title = Ui.medium(24f, Ui.TEXT);
                Ui.textCenter(canvas, "正在连接 " + (current == null ? "" : current.shortName), 800f, 500f, title);
                Paint detail = Ui.regular(12.5f, 0xff8c9aae);
                Ui.textCenter(canvas, "正在尝试直播源 " + (liveSnapshot.sourceIndex + 1) + " / " + Math.max(1, liveSnapshot.sourceCount), 800f, 528f, detail);
                if (liveSnapshot.error != null && !liveSnapshot.error.isEmpty()) {
                    Paint hint = Ui.regular(11.5f, 0xffe8c77a);
                    Ui.textCenter(canvas, ellipsize(liveSnapshot.error, hint, 640f), 800f, 554f, hint);
                }
            } else if (liveSnapshot.error()) {
                Ui.spark(canvas, 800f, 392f, 40f, 0xffff9d9d);
                Ui.textCenter(canvas, "频道暂时不可用", 800f, 474f, Ui.medium(24f, Ui.TEXT));
                Paint detail = Ui.regular(12.5f, 0xff9ba9bc);
                Ui.textCenter(canvas, ellipsize(liveSnapshot.error, detail, 600f), 800f, 502f, detail);
                Ui.glass(canvas, RETRY_BTN, 28f, 0xcc1a2b36, 0xaa0b141e, 0x33ffffff, 0x221fd9b8);
                Paint retry = Ui.medium(13.5f, Ui.TEXT);
                Ui.textCenter(canvas, "重试", RETRY_BTN.centerX(), RETRY_BTN.centerY() + 4.5f, retry);
            }
        }

        /**
         * Draws the category tabs, then the cards clipped to GRID, skipping any card wholly above
         * or below the viewport. The scrollbar thumb is sized by the visible fraction: with max
         * scroll 86, it is 600/686*600 ≈ 525 tall, and at least 40.
         */
        private void drawPicker(Canvas canvas, float time) {
            Ui.glass(canvas, BACK, 15f, 0x99101928, 0x77070d16, 0x30ffffff, 0);
            Ui.backIcon(canvas, BACK.centerX(), BACK.centerY() + 1f, 21f, 0xffeaf3ff);
            canvas.drawText("选择频道", 142f, 70f, Ui.medium(25f, Ui.TEXT));
            Paint en = Ui.medium(9.5f, 0xff6f8299); Ui.spaced(en, 0.28f); canvas.drawText("LIVE CHANNELS", 143f, 90f, en);
            Paint stamp = Ui.regular(10.5f, 0xff61758c);
            Ui.textRight(canvas, "源更新 " + (catalog.updated.isEmpty() ? "—" : catalog.updated), 1528f, 78f, stamp);

            Paint heading = Ui.medium(10.5f, 0xff6f8299); Ui.spaced(heading, 0.24f); canvas.drawText("分类", 96f, 166f, heading);
            for (int i = 0; i < categories.size(); i++) {
                float y = 204f + i * 80f; RectF tab = new RectF(96f, y, 312f, y + 66f); boolean selected = i == categoryIndex;
                Paint tabPaint = new Paint(Paint.ANTI_ALIAS_FLAG); tabPaint.setColor(selected ? Ui.alpha(accent(), 34) : 0x0effffff);
                canvas.drawRoundRect(tab, 16f, 16f, tabPaint); canvas.drawRoundRect(tab, 16f, 16f, Ui.stroke(selected ? Ui.alpha(accent(), 120) : 0x16ffffff, 1f));
                Paint dot = Ui.medium(12f, selected ? accent() : 0xff7b8fa4); String categoryName = categories.get(i).name;
                // Non-"all" tabs show the first character of the category name, with a fixed
                // character when the name is empty.
                String mark = i > 0 ? (categoryName.isEmpty() ? "台" : categoryName.substring(0, 1)) : "全";
                Ui.textCenter(canvas, mark, 128f, y + 40f, dot);
                Paint name = Ui.medium(14.5f, selected ? Ui.TEXT : 0xffa6b5c7); canvas.drawText(categories.get(i).name, 158f, y + 32f, name);
                Paint count = Ui.regular(10f, 0xff6d8299); canvas.drawText(categories.get(i).channels.size() + " 个频道", 158f, y + 51f, count);
            }
            Paint note = Ui.regular(10.5f, 0xff4e6176); canvas.drawText("公开直播源", 96f, 806f, note); canvas.drawText("仅供测试", 96f, 824f, note);

            // categoryIndex is always within categories here because every path that sets it
            // clamps it or derives it from the list.
            String title = categories.get(categoryIndex).name + "频道"; canvas.drawText(title, 376f, 178f, Ui.medium(27f, Ui.TEXT));
            Paint total = Ui.medium(11f, 0xff6c8096); Ui.textRight(canvas, "共 " + filtered.size() + " 个", 1512f, 176f, total);
            canvas.save(); canvas.clipRect(GRID.left, GRID.top, GRID.right, GRID.bottom);
            for (int i = 0; i < filtered.size(); i++) {
                int row = i / COLS, col = i % COLS; float x = GRID.left + col * (CARD_W + GAP_X);
                float y = GRID.top + row * ROW_H - pickerScroll; if (y + CARD_H < GRID.top || y > GRID.bottom) continue;
                drawChannelCard(canvas, filtered.get(i), x, y, i == focusedIndex, i == currentIndexOf());
            }
            canvas.restore();
            if (maxScroll() > 0f) { float x = 1520f; canvas.drawRoundRect(new RectF(x - 2f, GRID.top, x + 2f, GRID.bottom), 2f, 2f, Ui.paint(0x12ffffff)); float h = Math.max(40f, GRID.height() / (maxScroll() + GRID.height()) * GRID.height()); float y = GRID.top + (GRID.height() - h) * (pickerScroll / maxScroll()); canvas.drawRoundRect(new RectF(x - 3f, y, x + 3f, y + h), 3f, 3f, Ui.paint(0x6688eedc)); }
            Ui.textCenter(canvas, "点击频道播放  ·  上下滑动查看更多  ·  返回关闭", 950f, 858f, Ui.regular(10.5f, 0xff586b80));
            Ui.textRight(canvas, "channels.example/tv", 1528f, 858f, Ui.regular(10.5f, 0xff74bcae));
        }

        private void drawChannelCard(Canvas canvas, LiveChannel channel, float x, float y, boolean focused, boolean playing) {
            // Hit testing in channelAt uses the same CARD_W and CARD_H.
            RectF card = new RectF(x, y, x + CARD_W, y + CARD_H); Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setShader(new LinearGradient(x, y, x + CARD_W, y + CARD_H, playing ? 0xff133b35 : 0xd9121b28, 0xd90a1019, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(card, 16f, 16f, fill); canvas.drawRoundRect(card, 16f, 16f, Ui.stroke(playing ? Ui.alpha(Ui.TEAL, 170) : focused ? Ui.alpha(accent(), 140) : 0x18ffffff, focused || playing ? 1.6f : 1f));
            RectF badge = new RectF(x + 16f, y + 16f, x + 70f, y + 70f);
            canvas.drawRoundRect(badge, 14f, 14f, Ui.paint(Ui.alpha(accent(), 28))); canvas.drawRoundRect(badge, 14f, 14f, Ui.stroke(Ui.alpha(accent(), 70), 1f));
            Paint badgePaint = Ui.medium(channel.badge.length() > 3 ? 12f : 21f, accent()); Ui.textCenter(canvas, channel.badge, badge.centerX(), badge.centerY() + 7f, badgePaint);
            Paint name = Ui.medium(15.5f, Ui.TEXT); canvas.drawText(ellipsize(channel.name, name, 220f), x + 84f, y + 36f, name);
            Paint sub = Ui.regular(10.5f, 0xff778ba1); canvas.drawText(channel.subtitle + "  ·  直播", x + 84f, y + 58f, sub);
            if (playing) { canvas.drawCircle(x + 312f, y + 30f, 3.4f, Ui.paint(0xffff7a8a)); canvas.drawText("播放中", x + 322f, y + 34f, Ui.medium(9.5f, 0xffffa0aa)); }
            else if (focused) canvas.drawCircle(x + 342f, y + 30f, 3.2f, Ui.paint(Ui.TEAL));
        }

        /**
         * Position of the playing channel in filtered, used to mark its card; -1 when it is not in
         * the selected category.
         */
        private int currentIndexOf() { return current == null ? -1 : filtered.indexOf(current); }
        /**
         * The accent colour depends first on the selected category index, then on the current
         * channel's isCctv flag.
         */
        private int accent() { return categoryIndex == 2 ? Ui.PURPLE : categoryIndex == 1 ? Ui.TEAL : current != null && current.isCctv() ? Ui.TEAL : Ui.PURPLE; }
        /**
         * Gold while loading or connecting; the alert colour after a load failure, while playing
         * and after a playback error.
         */
        private int stateColor() { if (catalog.allChannels.isEmpty()) return loadError.isEmpty() ? Ui.GOLD : 0xffff7a8a; if (liveSnapshot == null) return Ui.GOLD; if (liveSnapshot.playing()) return 0xffff7a8a; if (liveSnapshot.error()) return 0xffff7a8a; return Ui.GOLD; }
    }
}
