/*
 * Checks that a crash record written before launch replaces setup with a crash screen. The
 * screen's copy button puts the log on the clipboard, and its retry button clears the record and
 * runs setup. Views are found by their exact text through find.
 */
package com.quatetix.cast;

import static com.quatetix.cast.AppHarness.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A recorded crash shows the crash screen instead of setup; retry clears it and sets up. */
@RunWith(RobolectricTestRunner.class)
public class CrashScreenTest {
    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void recordedCrashShowsCrashScreenAndRetryRunsSetup() {
        Context context = RuntimeEnvironment.getApplication();
        // The record must exist before launch so that the activity finds it when it is created.
        CrashLog.write(context, "test", new IllegalStateException("boom in setup"));
        ActivityController<MainActivity> controller = app.launch();
        MainActivity activity = controller.get();
        // A null engine shows that setup did not run.
        assertNull("setup skipped", field(activity, "engine"));
        View root = activity.findViewById(android.R.id.content);
        assertNotNull(find(root, "上次启动遇到问题"));
        // The whole log is shown verbatim in a single text view.
        assertTrue(find(root, CrashLog.read(activity)) != null && CrashLog.read(activity).contains("boom in setup"));

        find(root, "复制日志").performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom in setup"));

        find(root, "清除记录并重试").performClick();
        assertFalse(CrashLog.hasCrash(context));
        // Setup after the retry gets 50 ms to run before the engine is read.
        AppHarness.run(50);
        MainActivity again = controller.get();
        assertNotNull("setup ran", field(again, "engine"));
        assertEquals(View.VISIBLE, ((View) field(again, "home")).getVisibility());
    }

    /** The first TextView (or Button) showing exactly this text. */
    private static View find(View view, String words) {
        // Buttons match too, since Button extends TextView; the text must equal words exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(words)) return view;
        // Children are searched in index order, so the first match in depth-first order wins; null
        // means no view shows the text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), words);
                if (found != null) return found;
            }
        }
        return null;
    }
}
