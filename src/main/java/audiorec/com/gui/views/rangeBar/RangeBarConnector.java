/*
 * Draws the straight line that joins range bar thumbs at a fixed y, with its stroke width given in
 * dp and converted to pixels once in the constructor. One draw overload runs between two thumbs' x
 * positions, the other from a given x to a thumb.
 */
package audiorec.com.gui.views.rangeBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * A horizontal line between two circles
 */
public class RangeBarConnector {
    private final float y;
    private final Paint paint;

    public RangeBarConnector(Context ctx, float y, float strokeWidthDp, int color) {
        this.paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDp, ctx.getResources().getDisplayMetrics()));
        paint.setAntiAlias(true);
        this.y = y;
    }

    public void draw(Canvas canvas, RangeThumb leftCircle, RangeThumb rightCircle) {
        canvas.drawLine(leftCircle.getX(), y, rightCircle.getX(), y, paint);
    }

    public void draw(Canvas canvas, float left, RangeThumb rightCircle) {
        canvas.drawLine(left, y, rightCircle.getX(), y, paint);
    }
}
