package com.quatetix.cast.ui;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Immersive full screen on API 30+: system bars hidden, shown transiently by a swipe. */
public final class ImmersiveApi30 {
    private ImmersiveApi30() {
    }

    public static void apply(Window window) {
        window.setDecorFitsSystemWindows(false);
        WindowInsetsController controller = window.getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
