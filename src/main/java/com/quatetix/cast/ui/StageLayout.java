/*
 * Scales its children, which always measure and lay out at the fixed 1600x900 design size,
 * uniformly into whatever space it gets, centred with empty bands on the spare axis. The fit is
 * done with view scale and translation, so child drawing code works only in design coordinates.
 * Unless set transparent, it paints a dark gradient behind the children.
 */
package com.quatetix.cast.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public final class StageLayout extends FrameLayout {
    public static final int DESIGN_W = 1600;
    public static final int DESIGN_H = 900;
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean transparentBackground;

    public StageLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public StageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Transparent mode skips the background fill, so content underneath, such as video, shows
     * through.
     */
    public void setTransparentBackground(boolean transparent) {
        transparentBackground = transparent;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sw = MeasureSpec.getSize(widthMeasureSpec);
        int sh = MeasureSpec.getSize(heightMeasureSpec);
        // A zero or unspecified size falls back to the design size.
        if (sw <= 0 || sh <= 0) {
            sw = DESIGN_W;
            sh = DESIGN_H;
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(DESIGN_W, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(DESIGN_H, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(childWidthSpec, childHeightSpec);
        setMeasuredDimension(sw, sh);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int sw = r - l, sh = b - t;
        // For 1280x800, scale is min(0.8, 0.889) = 0.8, giving a 1280x720 area with ox 0 and oy
        // 40.
        float scale = Math.min((float) sw / DESIGN_W, (float) sh / DESIGN_H);
        float ox = (sw - DESIGN_W * scale) / 2f;
        float oy = (sh - DESIGN_H * scale) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, DESIGN_W, DESIGN_H);
            // A top-left pivot makes the scale grow from the origin, so the translation alone
            // centres the child.
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(ox);
            child.setTranslationY(oy);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!transparentBackground) {
            try {
                bg.setShader(new android.graphics.LinearGradient(0, 0, w, h, 0xFF060910, 0xFF04060B,
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, bg);
            } catch (Throwable t) {
                // Fall back to a solid fill if the gradient cannot be drawn
                canvas.drawColor(Ui.BG);
            }
        }
        // Errors thrown while drawing children are logged instead of rethrown, so a failing child
        // does not abort the frame.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable t) {
            com.quatetix.cast.CrashLog.warn(getContext(), "StageLayout.dispatchDraw", t);
        }
    }
}
