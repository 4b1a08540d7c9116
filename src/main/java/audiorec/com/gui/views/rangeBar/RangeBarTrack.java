/*
 * Draws the range bar's horizontal track with evenly spaced tick dots, and converts between tick
 * indices and x positions. The constructor splits the given length into segments - 1 equal
 * intervals, so tick i lies at startX + i * segmentWidth. Thumbs are snapped by asking for the
 * nearest tick index or coordinate.
 */
package audiorec.com.gui.views.rangeBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

/**
 * A horizontal line with circles every so often
 */
public class RangeBarTrack {
    private final Paint linePaint;
    private final Paint dotPaint;
    private final float startX;
    private final float y;
    private final float radius;
    private int segmentCount;

    private float segmentWidth;
    private final float endX;

    public RangeBarTrack(Context ctx, float startX, float y, float length, int segments, float radiusDp, int dotColor, float strokeWidth, int strokeColor) {
        this.startX = startX;
        this.endX = startX+length;
        this.y = y;

        // segments counts ticks, so 4 ticks over a length of 300 give 3 intervals of 100.
        this.segmentCount = segments-1;
        this.segmentWidth = length / segmentCount;

        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp, ctx.getResources().getDisplayMetrics());

        this.linePaint = new Paint();
        linePaint.setColor(strokeColor);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setAntiAlias(true);

        this.dotPaint = new Paint();
        dotPaint.setColor(dotColor);
        dotPaint.setStrokeWidth(strokeWidth);
        dotPaint.setAntiAlias(true);
    }

    /**
     * Draw the track on the canvas
     */
    public void draw(Canvas canvas) {
        canvas.drawLine(startX, y, endX, y, linePaint);
    }

    public float getLeftX() {
        return startX;
    }

    public float getRightX() {
        return endX;
    }

    public float getNearestTickCoordinate(RangeThumb p) {
        int segment = getNearestTickIndex(p);
        return segment * segmentWidth + startX;
    }

    public float getTickCoordinate(int position) {
        return startX + position * segmentWidth;
    }

    public int getNearestTickIndex(RangeThumb p) {
        // Adding half a segment before truncating rounds to the nearest tick: with startX 10 and
        // width 100, x = 160 gives 2 and x = 159 gives 1.
        return (int) ((p.getX() - startX + (segmentWidth / 2)) / segmentWidth);
    }

    /**
     * Draw the tick marks
     */
    public void drawTicks(Canvas canvas) {
        for (int i=0; i<segmentCount; i++) {
            canvas.drawCircle(i * segmentWidth + startX, y, radius, dotPaint);
        }
        // The last tick is drawn at endX itself rather than at a computed multiple.
        canvas.drawCircle(endX, y, radius, dotPaint);
    }
}
