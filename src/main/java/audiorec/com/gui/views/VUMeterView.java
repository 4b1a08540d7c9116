/*
 * Draws a VU meter that shows an audio level, either as a row of segments or as one filled bar,
 * and takes new levels through the LevelListener callbacks. onLevels posts each SoundLevels to a
 * Handler, so updateLevel runs on the thread that built the view. There updateLevel picks a
 * channel level from the current settings and the meter's side, rescales it into level and asks
 * for a redraw. onSizeChanged derives segment count and size from the padded size and a dimension
 * resource, and onDraw turns level into lit segments or a filled height. XML attributes can set
 * side, orientation, fill mode and colour when the view is inflated.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import audiorec.com.audioreccommons.data.LevelListener;
import audiorec.com.audioreccommons.data.SoundLevels;
import audiorec.com.audioreccommons.data.prefs.EncodingSetting;
import audiorec.com.audioreccommons.data.prefs.SettingsHolder;
import audiorec.com.audioreccommons.data.prefs.SettingsManager;
import audiorec.com.audioreccommons.util.AppUtils;
import audiorec.com.gui.main.AudioRecApplication;

import com.audioRec.pro.R;

public class VUMeterView extends View implements LevelListener {
 
    /**
     * Shared by every VUMeterView: updateLevel maps minLevel to 0 and maxLevel to 100, so changing
     * either rescales all meters. Raw values below minLevel give negative levels, which onDraw
     * clamps in segment mode.
     */
    public static int minLevel = 30;
    public static int maxLevel = 100;


    /**
     * Created in each constructor, so it is bound to the Looper of the thread that builds the
     * view; onLevels posts through it so that level and invalidate are touched on that thread.
     */
    private Handler handler;
    private Paint strokePaint, fillPaint, backgroundPaint;
    private Rect bounds;
    private Side side;
    /**
     * Scaled level, nominally 0..100 but not clamped here; it falls below 0 or above 100 when the
     * raw level lies outside minLevel..maxLevel.
     */
    private int level;
    /**
     * When false, posted level updates are dropped in updateLevel; resetLevel still works.
     */
    private boolean updatesEnabled;
    private boolean filled;
    private int foregroundColor;
    private Orientation orientation;


    /**
     * Each constructor sets the same defaults (left side, portrait, segment mode, updates on)
     * before readAttributes, which may override them from XML.
     */
    public VUMeterView(Context context) {
        super(context);
        bounds = new Rect();
        updatesEnabled = true;
        handler = new Handler();
        side = Side.Left;
        orientation = Orientation.Portrait;
        filled = false;
        readAttributes(null);
    }

    public VUMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bounds = new Rect();
        updatesEnabled = true;
        handler = new Handler();
        side = Side.Left;
        orientation = Orientation.Portrait;
        filled = false;
        readAttributes(attrs);
    }

    public VUMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bounds = new Rect();
        updatesEnabled = true;
        handler = new Handler();
        side = Side.Left;
        orientation = Orientation.Portrait;
        filled = false;
        readAttributes(attrs);
    }



    /**
     * meterSide selects the side (0 means left) and meterOrientation selects the orientation (1 means
     * Landscape). The paints are built after the attributes are read so that foregroundColor is
     * known by then.
     */
    private void readAttributes(AttributeSet attrs) {
        // With no attributes the constructor defaults stay and foregroundColor stays 0, so the
        // fill paint falls back to white.
        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.VUMeterView, 0, 0);
            boolean left, vertical;
            try {
               left = a.getInteger(R.styleable.VUMeterView_meterSide, 0) == 0;
               vertical = a.getInteger(R.styleable.VUMeterView_meterOrientation, 0) == 1;
               filled = a.getBoolean(R.styleable.VUMeterView_meterFilled, false);
               foregroundColor = a.getColor(R.styleable.VUMeterView_meterColor, 0);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading a value
                // throws.
                a.recycle();
            }

            side = left ? Side.Left : Side.Right;
            orientation = vertical ? Orientation.Landscape : Orientation.Portrait;
        }

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.vu_meter_background));
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.vu_meter_background_stroke));
        // A meterColor of 0, which is also the default when the attribute is absent, counts as
        // unset and is replaced by white.
        fillPaint.setColor(foregroundColor != 0 ? foregroundColor : ContextCompat.getColor(getContext(), android.R.color.white));
    }

    /**
     * Set by onSizeChanged and 0 until the first size change, so onDraw and updateLevel see zero
     * segments before layout.
     */
    private int segmentSize, segmentGap;
    private int segmentCount;
    private int segmentOffset;


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (isInEditMode()) {
            /** Handle IDE preview */
            return;
        }

        /** Calculate layout constants for segments */
        w -= getPaddingLeft() + getPaddingRight();
        h -= getPaddingTop() + getPaddingBottom();
        // Each segment slot is one vu_meter_square_width long, read as pixels through the
        // application instance and truncated to int.
        int dimen = (int)AudioRecApplication.getInstance().getResources().getDimension(R.dimen.vu_meter_square_width);


        /** Calculate segment count */
        if (orientation == Orientation.Portrait) {
            // Integer division happens before Math.ceil, so a partial slot is dropped: with h =
            // 210 and dimen = 20, 210 / 20 gives 10 segments.
            segmentCount = (int) Math.ceil(h / dimen);
        } else {
            segmentCount = (int) Math.ceil(w / dimen);
        }

        // We want 3/4 of the size to be the size of the drawn square, and the rest will be gap between the squares.
        segmentGap = dimen / 4;
        // Example with dimen = 20: segmentGap = 5 and segmentSize = 15.
        segmentSize =  dimen - segmentGap;

        /** Calculate initial offset that keeps the drawn  segments equally spaced apart from the bottom and top of their parent container */
        if (orientation == Orientation.Portrait) {
            // Centres the run of segments: with h = 200, 10 segments of 15 and 9 gaps of 5 take
            // 195, leaving 5, which halves to an offset of 2.
            segmentOffset = (h - (segmentSize * segmentCount + segmentGap * (segmentCount - 1))) / 2;
        } else {
            segmentOffset = (w - (segmentSize * segmentCount + segmentGap * (segmentCount - 1))) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            /** Handle IDE preview */
            return;
        }

        // Measured size includes padding; each branch below subtracts the padding itself.
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Filled mode paints the whole padded area in the foreground colour and then paints
        // background over the upper part, so the lit part grows from the bottom in either
        // orientation.
        if (filled) {
            // Draw foreground
            bounds.left = getPaddingLeft();
            bounds.right = w - getPaddingRight();
            bounds.bottom = h;
            bounds.top = getPaddingTop();
            canvas.drawRect(bounds, fillPaint);

            // Clip foreground
            int top = h * level / 100;
            bounds.left = getPaddingLeft();
            bounds.right = w - getPaddingRight();
            bounds.bottom = h - top;
            bounds.top = getPaddingTop();
            canvas.drawRect(bounds, backgroundPaint);
        } else {
            /**
             * We get a relative level and not absolute ones that are proportional to the size of the segments itself.
             * This is only used to determine how many segments are filled up at that level */
            int levelCount = segmentCount * level / 100;
            // Clamping matters because level is not clamped: a level of -42 gives a negative count
            // and a level of 120 gives more than segmentCount.
            if (levelCount > segmentCount) levelCount = segmentCount;
            if (levelCount < 0) levelCount = 0;
            drawSegments(canvas, levelCount, h, w);
        }
    }

    private void drawSegments(Canvas c, int levelCount, int parentHeight, int parentWidth) {
        if (orientation == Orientation.Portrait) {
            /** We draw the squares from the end of the container and up */
            int y = parentHeight - getPaddingBottom();
            // Portrait stacks segments upward from the bottom padding, each spanning the padded
            // width and stepping by segmentSize + segmentGap; indices below levelCount get the
            // fill paint, so the lit run sits at the bottom.
            for(int i = 0; i < segmentCount; i++){
                drawSegment(c, parentWidth - getPaddingRight(), y - segmentSize, getPaddingLeft(), y, paintFor(i, levelCount));
                y -= (segmentSize + segmentGap);
            }
        } else {
            int x;
            // Padding start is only available from API 17 (JELLY_BEAN_MR1); older versions use the
            // left padding.
            if(AppUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)){
                x = getPaddingStart();
            } else {
                x = getPaddingLeft();
            }
            Paint p;
            for(int i = 0;i < segmentCount; i++) {
                p = paintFor(i, levelCount);
                // In landscape only lit segments are drawn, left to right from the start padding,
                // each spanning the padded height; x advances by segmentSize + segmentGap after
                // each one.
                if(p != backgroundPaint){
                    drawSegment(c, x + segmentSize, getPaddingTop(), x,
                            parentHeight - getPaddingBottom(), p);
                    if(p == backgroundPaint) {
                        drawSegment(c, x + segmentSize, getPaddingTop(), x,
                                parentHeight - getPaddingBottom(), strokePaint);
                    } else {
                        x += segmentSize + segmentGap;
                    }
                }
            }
        }
    }

    /**
     * Example: levelCount 3 gives the fill paint for indices 0, 1 and 2 and the background paint
     * from index 3 on.
     */
    private Paint paintFor(int iteration, int levelCount) {
        return iteration < levelCount ? fillPaint : backgroundPaint;
    }

    /**
     * Arguments come in the order right, top, left, bottom; the shared bounds rect is overwritten
     * on each call.
     */
    private void drawSegment(Canvas c, int right, int top, int left, int bottom, Paint paint) {
        bounds.left = left;
        bounds.right = right;
        bounds.bottom = bottom;
        bounds.top = top;
        c.drawRect(bounds, paint);
    }


    private void updateLevel(SoundLevels levels) {
        if (updatesEnabled) {
            int newLevel, x;

            // The primary level is used unless the stereo PCM case below picks a per-channel
            // level.
            x = levels.getPrimaryLevelDb();
            SettingsHolder currentSettings = SettingsManager.getInstance().getSettings();
            boolean stereo = currentSettings.getChannelSetting().isStereo();

            // Only stereo PCM gives each side its own channel: the left meter reads the secondary
            // level and the right meter the tertiary level.
            if (stereo && currentSettings.getEncodingSetting().getEncoding() == EncodingSetting.Encoding.PCM) {
                /** Get different levels for the left and right parts of the VU Meter */
                if (side == Side.Left) {
                    x = levels.getSecondaryLevelDb();
                } else if (side == Side.Right) {
                    x = levels.getTertiaryLevelDb();
                }
            }

            // In mono the right meter is forced to a raw 0, which scales to (0 - 30) * 100 / 70 =
            // -42 with the default bounds and shows no lit segments.
            if (!currentSettings.getChannelSetting().isStereo() && side == Side.Right) {
                /** Only turn left on */
                newLevel = 0;
            } else {
                newLevel = x;
            }

            // Example with the default bounds: a raw level of 65 gives (65 - 30) * 100 / 70 = 50;
            // integer division truncates toward zero.
            int oldLevel = level;
            /** Scale the level from the minLevel..maxLevel range to 0..100 */
            level = (newLevel - minLevel) * 100 / (maxLevel - minLevel);

            /** Get the number of filled segments for the old and new rms values */
            int before = segmentCount * oldLevel / 100;
            // Lit segment counts before and after this update; with 10 segments, an old level of
            // 50 and a new level of 25 they are 5 and 2.
            int after = segmentCount * level / 100;

            /** Offset is used to cover the gap in the squares */
            int offset = segmentGap - 1;
            int layout = segmentSize * before + offset * before;
            int layoutNew = segmentSize * after + offset * after;

            Rect r = new Rect();
            if (orientation == Orientation.Portrait) {
                r.left = getPaddingLeft();
                r.right = getWidth() - getPaddingRight();
                r.bottom = getHeight() - Math.min(layout, layoutNew);
                r.top = getHeight() - Math.max(layout, layoutNew);
            } else {
                r.left = Math.min(layout, layoutNew);
                r.right = Math.max(layout, layoutNew);
                r.bottom = getBottom();
                r.top = getTop();
            }

            // Redraws when the new level fills at least one segment, or when a lit meter drops to
            // zero segments.
            if (after > 0 || before > 0) {
                invalidate();
            }
        }
    }


    @Override
    public void onLevels(final SoundLevels levels) {
        // Callbacks may arrive on any thread; posting defers updateLevel to the handler's thread,
        // and the levels object is read only when the runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateLevel(levels);
            }
        });
    }

    @Override
    public void onStart() {
        // Sends a SoundLevels built from 0 through the same posted path, so a start notification
        // is handled like a normal level update.
        onLevels(new SoundLevels(0));
    }

    public void enableUpdates() {
        updatesEnabled = true;
    }

    public void disableUpdates() {
        // Does not cancel updates already posted; those still run and are then dropped by the
        // updatesEnabled check.
        updatesEnabled = false;
    }

    public void resetLevel() {
        // Sets the scaled level directly, bypassing updatesEnabled and the handler, and redraws at
        // once.
        level = 0;
        invalidate();
    }

    private enum Side {
        Right, Left
    }

    public enum Orientation {
        Portrait, Landscape
    }
}
