/*
 * An ImageView that clips what it draws to a rectangle with rounded corners. The corner radius
 * comes from setCornerRadius and starts at zero, so the corners stay square until it is set.
 */
package ru.lorvabex.citychat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LorvaBexRoundedImageView extends ImageView {
    private float mCornerRadius;

    public LorvaBexRoundedImageView(Context context) {
        super(context);
    }

    public LorvaBexRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LorvaBexRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCornerRadius(float mCornerRadius) {
        this.mCornerRadius = mCornerRadius;
    }

    /**
     * The path is rebuilt on each draw from the current width and height, so it follows size
     * changes. Clipping before super.onDraw cuts the image at the rounded edges. Setting a new
     * radius does not invalidate the view, so it shows only at the next redraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
