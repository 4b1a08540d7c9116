/*
 * Draws one range bar thumb, either as a circle with an optional icon and formatted value label
 * above it, or, when set to point left or right, as a bar with two square-cornered pieces toward
 * that side. Its position lives in its own x and y fields rather than in the View's layout. The
 * owner moves it with setX, marks touches with press and release, and hit-tests with
 * containsPoint. setup must run before the first draw, since it creates the paints and loads the
 * icon drawable.
 */
package audiorec.com.gui.views.rangeBar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

/**
 * The thumb of the range bar
 */
class RangeThumb extends View {
    /**
     * Thumb centre in pixels; setX and getX read and write these fields instead of the View's own
     * position.
     */
    private float x;
    private float y;
    private Paint textPaint;
    private Paint thumbPaint;
    private float radius;
    private float labelOffset;
    private Drawable icon;
    private ColorFilter colorFilter;
    private boolean pressed;
    /**
     * Set by press and never cleared, so once pressed, a label-on-press thumb keeps showing its
     * label.
     */
    private boolean wasPressed;
    private boolean labelOnPress;
    private Resources resources;
    private float minSize;
    private float density;
    private float minTextSize;
    private float maxTextSize;
    private float labelSpacing;
    private Rect labelBounds;
    private String label;
    private int iconSize;
    private float touchRadius;
    private LabelFormatter formatter;
    private float trackHeight;
    private float trackWidth;
    private boolean pointsLeft;
    private boolean pointsRight;

    /**
     * Initializes the slider
     */
    public RangeThumb(Context context) {
        super(context);
        pressed = false;
        labelBounds = new Rect();

        // Placeholders only; setup replaces both with the given sizes divided by the screen
        // density.
        minTextSize = 8;
        maxTextSize = 20;
    }

    public void setFormatter(LabelFormatter formatter) {
        this.formatter = formatter;
    }

    public void setup(Context ctx,
                      float y,
                      float iconSizeDp,
                      int labelColor,
                      int labelTextColor,
                      float circleRadius,
                      int circleColor,
                      float minTextSize,
                      float maxTextSize,
                      boolean labelOnPress,
                      boolean pointRight,
                      boolean pointLeft) {
        resources = ctx.getResources();
        icon = ContextCompat.getDrawable(ctx, R.drawable.rotate);

        // Touch target half-size of 40dp, used by containsPoint on both axes.
        this.touchRadius = AppUtils.dpToPx(40f, getContext());

        pointsRight = pointRight;
        pointsLeft = pointLeft;

        density = getResources().getDisplayMetrics().density;
        // Stored divided by density because fitText clamps in these units and multiplies back:
        // with density 2, a maxTextSize argument of 40 becomes 20 and caps the final size at 40
        // px.
        this.minTextSize = minTextSize / density;
        this.maxTextSize = maxTextSize / density;

        this.labelOnPress = labelOnPress;
        // labelOffset (15dp) is the gap between the thumb centre and the bottom of the label box;
        // labelSpacing (3.5dp) moves the label text down from the box centre.
        labelOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.getDisplayMetrics());

        this.radius = circleRadius;

        labelSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, resources.getDisplayMetrics());
        // -1 means no icon size was given, and 14dp is used instead.
        if (iconSizeDp == -1) {
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());
        } else {
            iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iconSizeDp, resources.getDisplayMetrics());
        }

        // Setup text style
        int labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, resources.getDisplayMetrics());
        textPaint = new Paint();
        textPaint.setColor(labelTextColor);
        textPaint.setAntiAlias(true);
        // Initial size only; fitText resets the text size on every labelled draw.
        textPaint.setTextSize(labelTextSize);

        // Setup circle color
        thumbPaint = new Paint();
        thumbPaint.setColor(circleColor);
        thumbPaint.setAntiAlias(true);

        // Uses labelColor as both the multiply and the add colour; the filter tints the icon
        // drawable when the label is drawn.
        colorFilter = new LightingColorFilter(labelColor, labelColor);
        minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int) Math.max(24f, iconSize),
                resources.getDisplayMetrics());

        this.y = y;
    }

    /**
     * Does not call the superclass, so the View's own X property is unchanged and only the drawing
     * position moves.
     */
    @Override
    public void setX(float x) {
        this.x = x;
    }

    @Override
    public float getX() {
        return this.x;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean isPressed() {
        return this.pressed;
    }

    public void press() {
        pressed = true;
        wasPressed = true;
    }

    /**
     * Track height and width size the pointing shapes; both are 0 until set, which draws zero-size
     * shapes.
     */
    public void setTrackHeight(float height) {
        trackHeight = height;
    }

    public void setTrackWidth(float width) {
        trackWidth = width;
    }

    public void setIconSize(float size, float offset) {
        // Both values are taken as pixels and truncated to int; invalidate redraws with the new
        // label geometry.
        labelOffset = (int)offset;
        iconSize = (int)size;
        invalidate();
    }

    public void release() {
        // Clears only pressed; wasPressed stays set.
        pressed = false;
    }

    /**
     * Check if the given X and Y coordinates are within this Thumb
     */
    public boolean containsPoint(float x, float y) {
        // The hit area is a square of half-size touchRadius centred labelOffset above the thumb
        // centre, since y - this.y + labelOffset measures from this.y - labelOffset.
        return ( Math.abs(x - this.x) <= touchRadius &&
                Math.abs(y - this.y + labelOffset) <= touchRadius );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An invisible thumb draws nothing, not even the superclass content.
        if (getVisibility() != View.VISIBLE) return;
        // pointsRight is checked first, so it wins when both flags are set. With thumbWidth =
        // trackWidth / 2, the central bar spans x ± trackWidth and y ± trackHeight / 2. The two
        // extra pieces run from x + trackWidth to x + 2 * trackWidth, each 2 * trackWidth tall,
        // one flush with the top edge and one with the bottom.
        if (pointsRight) {

            float thumbHeight = trackHeight / 2f;
            float thumbWidth = trackWidth / 2f;
            RectF maxRect = new RectF(x - thumbWidth * 2f,
                    y - (thumbHeight),
                    x + (thumbWidth * 2f),
                    y + (thumbHeight));
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);
            float p = thumbWidth * 4f;
            maxRect = new RectF(x + (thumbWidth * 2f),
                    y - thumbHeight,
                    x + (thumbWidth * 2f * 2f),
                    (y - thumbHeight) + p);
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);

            maxRect = new RectF(x + (thumbWidth * 2f),
                    (y + thumbHeight) - p,
                    x + (thumbWidth * 2f * 2f),
                    (y + thumbHeight));
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);

        } else if (pointsLeft) {
            float thumbHeight = trackHeight / 2f;
            float thumbWidth = trackWidth / 2f;

            RectF maxRect = new RectF(x - thumbWidth * 2f,
                    y - (thumbHeight),
                    x + (thumbWidth * 2f),
                    y + (thumbHeight));
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);
            float p = thumbWidth * 4f;
            // The mirrored pieces run from x - 2 * trackWidth to x - trackWidth / 2, so they
            // overlap the bar's left edge by trackWidth / 2.
            maxRect = new RectF(x - (thumbWidth * 4f),
                    y - thumbHeight,
                    x - thumbWidth,
                    (y - thumbHeight) + p);
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);
            maxRect = new RectF(x - (thumbWidth * 4f),
                    (y + thumbHeight) - p,
                    x - thumbWidth,
                    (y + thumbHeight));
            canvas.drawRoundRect(maxRect, 0, 0, thumbPaint);
        } else {
            // Circle mode is the only mode that draws the label.
            canvas.drawCircle(x, y, radius, thumbPaint);


            /*
             * If the label size is not positive, we don't draw anything.
             * Also if the label is set to appear only on press, it stays
             * hidden until the thumb has been pressed.
             */
            if (iconSize > 0 && (wasPressed || !labelOnPress)) {
                // Draw label text
                labelBounds.set((int) x - iconSize, (int) y - iconSize * 2
                        - (int) labelOffset, (int) x + iconSize, (int) y - (int) labelOffset);

                // Example with x 100, y 200, iconSize 28 and labelOffset 30: the icon box spans
                // 72..128 across and 114..170 down, a 2 * iconSize square whose bottom sits
                // labelOffset above the centre. The icon and fitText read labelBounds before
                // getTextBounds overwrites it below.
                icon.setBounds(labelBounds);

                String valueLabel = label;
                if (formatter != null) {
                    valueLabel = formatter.format(valueLabel);
                }

                // fitText sizes the text to 80% of the box width, because after measuring at size
                // 10, 8 * width / measured is the size whose text width is 0.8 * width.
                fitText(textPaint, valueLabel, labelBounds.width());
                // Overwrites labelBounds with the text extents; the rest of this draw does not
                // read them.
                textPaint.getTextBounds(valueLabel, 0, valueLabel.length(), labelBounds);
                textPaint.setTextAlign(Paint.Align.CENTER);

                icon.setColorFilter(colorFilter);
                icon.draw(canvas);

                // The baseline sits at the icon box's vertical centre plus labelSpacing: with the
                // example above and density 2, 200 - 28 - 30 + 7 = 149, against a box centre of
                // 142.
                canvas.drawText(valueLabel, x, y - iconSize - labelOffset + labelSpacing, textPaint);
            }
        }

        super.onDraw(canvas);
    }

    private void fitText(Paint paint, String text, float availableWidth) {
        paint.setTextSize(10f);
        // Example: an available width of 100, text measuring 50 at size 10 and density 2 give 8 *
        // 100 / 50 / 2 = 8. That is clamped to minTextSize..maxTextSize and set as 16 px, so the
        // text spans 80 px.
        float newSize = 8f * availableWidth / paint.measureText(text) / density;
        if (newSize < minTextSize) {
            newSize = minTextSize;
        } else if (newSize > maxTextSize) {
            newSize = maxTextSize;
        }

        paint.setTextSize(newSize * density);
    }
}
