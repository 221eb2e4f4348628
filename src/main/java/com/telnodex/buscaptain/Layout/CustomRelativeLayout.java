package com.telnodex.buscaptain.Layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws its children clipped to a rounded rectangle the size of the view.
 */
public class CustomRelativeLayout extends RelativeLayout {

    private Path clipPath = new Path();
    private RectF bounds = new RectF();
    /**
     * An 8 dp radius in pixels, for example 24 px at density 3.0.
     */
    private float cornerRadius = 8f * getResources().getDisplayMetrics().density;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Clips the drawing of the children to the rounded-corner clipPath
     *
     * @param canvas the canvas to draw onto
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to the saved count stops the clip from applying to anything drawn after the
        // children.
        final int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * Override method for clipping path and round corner of RelativeLayout
     *
     * @param w    width of layout
     * @param h    height of layout
     * @param old1 not used
     * @param old2 not used
     */
    @Override
    protected void onSizeChanged(int w, int h, int old1, int old2) {
        super.onSizeChanged(w, h, old1, old2);
        // Reset first so the rectangle for the old size is not kept alongside the new one.
        clipPath.reset();
        bounds.set(0, 0, w, h);
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

}
