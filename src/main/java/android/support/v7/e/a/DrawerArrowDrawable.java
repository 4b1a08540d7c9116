/*
 * Draws a three-bar menu icon that morphs into an arrow as progress goes from 0 to 1, stroking one
 * Path that is rebuilt on every draw. The constructor reads color, stroke thickness, gap, sizes
 * and the spin flag from the theme's drawer-arrow style. Each setter compares against the current
 * value and calls invalidateSelf only when it changes. draw chooses whether to mirror from
 * direction and the layout direction, linearly interpolates bar lengths, angles and offsets by
 * progress, builds the path around the origin, then translates it to the bounds and optionally
 * rotates it.
 */
package android.support.v7.e.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;

public class DrawerArrowDrawable
extends Drawable {
    /**
     * Kept in radians because draw feeds it to Math.cos and Math.sin; the canvas rotation in draw
     * uses degrees instead.
     */
    private static final float ARROW_ANGLE = (float)Math.toRadians(45.0);
    private float barLength;
    private float arrowHeadLength;
    private float arrowShaftLength;
    /**
     * Half the stroke width times cos 45°, recomputed by setThickness; for a thickness of 4 it is
     * about 1.414.
     */
    private float barOffset;
    private final Paint paint;
    /**
     * 0 shows the bars and 1 shows the arrow; setProgress does not clamp it.
     */
    private float progress;
    private float gapBetweenBars;
    private final Path path;
    private final int drawableSize;
    private boolean spinBars;
    private boolean flipped = false;
    /**
     * Starts at 2, which draw handles in its default branch, so the icon mirrors only in
     * right-to-left layout.
     */
    private int direction = 2;

    public DrawerArrowDrawable(Context context) {
        this.paint = new Paint();
        this.path = new Path();
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // Attributes resolve from the drawerArrowStyle theme attribute, falling back to the base
        // style; each read below supplies its own default.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(null, R.styleable.DrawerArrowToggle, R.attr.drawerArrowStyle, R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.setColor(typedArray.getColor(R.styleable.DrawerArrowToggle_color, 0));
        this.setThickness(typedArray.getDimension(R.styleable.DrawerArrowToggle_thickness, 0.0f));
        this.setSpinBars(typedArray.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
        // Gap, bar length and head length are rounded to whole pixels, while shaft length stays
        // fractional.
        this.setGapBetweenBars(Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        this.drawableSize = typedArray.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        // The TypedArray goes back to the pool here and must not be read afterwards.
        typedArray.recycle();
    }

    public void setColor(int n2) {
        if (n2 != this.paint.getColor()) {
            this.paint.setColor(n2);
            this.invalidateSelf();
        }
    }

    public void setThickness(float f2) {
        if (this.paint.getStrokeWidth() != f2) {
            this.paint.setStrokeWidth(f2);
            // Example: thickness 4 gives 4 / 2 × cos 45° ≈ 1.414.
            this.barOffset = (float)(f2 / 2.0f * Math.cos(ARROW_ANGLE));
            this.invalidateSelf();
        }
    }

    public void setGapBetweenBars(float f2) {
        if (f2 != this.gapBetweenBars) {
            this.gapBetweenBars = f2;
            this.invalidateSelf();
        }
    }

    public void setSpinBars(boolean bl2) {
        if (this.spinBars != bl2) {
            this.spinBars = bl2;
            this.invalidateSelf();
        }
    }

    public void setFlipped(boolean bl2) {
        if (this.flipped != bl2) {
            this.flipped = bl2;
            this.invalidateSelf();
        }
    }

    public void draw(Canvas canvas) {
        Rect rect = this.getBounds();
        boolean bl2 = false;
        // Direction 3 and the default follow the drawable's layout direction.
        switch (this.direction) {
            case 3: {
                // Case 3 mirrors when layout direction is 0, the reverse of the default branch,
                // which mirrors when it is 1.
                bl2 = DrawableCompat.getLayoutDirection((Drawable)this) == 0;
                break;
            }
            case 0: {
                bl2 = false;
                break;
            }
            case 1: {
                bl2 = true;
                break;
            }
            default: {
                bl2 = DrawableCompat.getLayoutDirection((Drawable)this) == 1;
            }
        }
        // Diagonal of the arrow head, √2 × head length; a head length of 8 gives about 11.31.
        float f2 = (float)Math.sqrt(this.arrowHeadLength * this.arrowHeadLength * 2.0f);
        float f3 = DrawerArrowDrawable.interpolate((float)this.barLength, (float)f2, (float)this.progress);
        float f4 = DrawerArrowDrawable.interpolate(this.barLength, this.arrowShaftLength, this.progress);
        // At full progress the middle bar loses this rounded amount at each end.
        float f5 = Math.round(DrawerArrowDrawable.interpolate(0.0f, this.barOffset, this.progress));
        float f6 = DrawerArrowDrawable.interpolate(0.0f, ARROW_ANGLE, this.progress);
        // Rotation in degrees: -180 to 0 unmirrored and 0 to 180 mirrored, so at progress 0.5 an
        // unmirrored icon is at -90.
        float f7 = DrawerArrowDrawable.interpolate(bl2 ? 0.0f : -180.0f, bl2 ? 180.0f : 0.0f, this.progress);
        // x and y run of the outer bars; with length 11.31 at 45° both round to 8.
        float f8 = Math.round(f3 * Math.cos(f6));
        float f9 = Math.round(f3 * Math.sin(f6));
        // rewind empties the path but keeps its storage, so the object can be reused on each draw.
        this.path.rewind();
        // Vertical offset of the outer bars, going from stroke plus gap (for example 2 + 3 = 5) to
        // -barOffset. At full progress they therefore start just across the center line.
        float f10 = DrawerArrowDrawable.interpolate((float)(this.paint.getStrokeWidth() + this.gapBetweenBars), (float)(-this.barOffset), (float)this.progress);
        // Every bar starts from the left end, which keeps the middle bar centered on x = 0.
        float f11 = -f4 / 2.0f;
        this.path.moveTo(f11 + f5, 0.0f);
        this.path.rLineTo(f4 - f5 * 2.0f, 0.0f);
        this.path.moveTo(f11, f10);
        this.path.rLineTo(f8, f9);
        // The lower bar mirrors the upper one, with negated start y and negated rise.
        this.path.moveTo(f11, -f10);
        this.path.rLineTo(f8, -f9);
        this.path.close();
        // save and restore keep the translation and rotation from affecting later drawing on the
        // canvas.
        canvas.save();
        float f12 = this.paint.getStrokeWidth();
        // Height left after three strokes and two gaps. Example: height 24, stroke 2, gap 3 leaves
        // 12, and 12 / 4 × 2 + 3 + 3 = 12 puts the center at mid-height.
        float f13 = (float)rect.height() - 3.0f * f12 - this.gapBetweenBars * 2.0f;
        canvas.translate((float)rect.centerX(), (float)((float)((int)f13 / 4 * 2) + (f12 * 1.5 + this.gapBetweenBars)));
        if (this.spinBars) {
            // The spin direction reverses when exactly one of mirrored and flipped is set.
            canvas.rotate((bl2 ^ this.flipped ? -1 : 1) * f7);
        } else if (bl2) {
            // Without spinning, a mirrored icon is simply turned half a turn.
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        canvas.restore();
    }

    public void setAlpha(int n2) {
        if (n2 != this.paint.getAlpha()) {
            this.paint.setAlpha(n2);
            this.invalidateSelf();
        }
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }

    public int getIntrinsicHeight() {
        return this.drawableSize;
    }

    public int getIntrinsicWidth() {
        return this.drawableSize;
    }

    /**
     * -3 is PixelFormat.TRANSLUCENT, since the strokes leave transparent pixels.
     */
    public int getOpacity() {
        return -3;
    }

    public void setProgress(float f2) {
        if (this.progress != f2) {
            this.progress = f2;
            this.invalidateSelf();
        }
    }

    private static float interpolate(float f2, float f3, float f4) {
        // Linear blend; for f2 = 0, f3 = 10 and f4 = 0.25 it returns 2.5, and f4 outside 0..1
        // extrapolates.
        return f2 + f4 * (f3 - f2);
    }
}
