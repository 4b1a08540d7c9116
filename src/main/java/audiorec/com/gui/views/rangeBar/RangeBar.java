/*
 * The tick setters rebuild the index range, onSizeChanged builds the track and thumbs for the
 * laid-out size, placeThumbs moves them onto their ticks and onDraw paints them. A press picks one
 * thumb, which follows the finger between the track ends; its position is then turned back into an
 * index. The index fields are the source of truth, and thumb positions are recomputed from them
 * except for the thumb being held. Until the first layout the track is null, so setters only store
 * indexes while drawing and touch do nothing.
 */
package audiorec.com.gui.views.rangeBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

/**
 * A bar of ticks with a left and a right thumb marking a range and a progress pin. Positions are
 * tick indexes; the value of an index is tickStart + index * tickInterval. A dragged thumb snaps to
 * the nearest tick when released. Moving a range thumb reports onRangeChanged as its index
 * changes, and a dragged progress pin reports onProgressChanged when released; the setters report
 * nothing except the tick setters, which reset the range to the whole bar.
 */
public class RangeBar extends View {

    public interface RangeBarListener {
        void onRangeChanged(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue);

        void onProgressChanged(RangeBar rangeBar, int progress, String value);

        /**
         * Called once the bar is built for its size, so the owner can decide on the progress pin.
         */
        void onRefreshRequested();
    }

    /**
     * The defaults give ticks 0 to 5 in steps of 1, which is six ticks; updateTickCount keeps
     * tickCount consistent with these three values.
     */
    private float tickStart = 0;
    private float tickEnd = 5;
    private float tickInterval = 1;
    private int tickCount = 6;
    private boolean drawTicks = true;

    private int leftIndex = 0;
    private int rightIndex = tickCount - 1;
    private int progress = 0;
    private boolean progressPinEnabled;

    private RangeBarListener listener;

    private RangeBarTrack track;
    private RangeBarConnector connector;
    private RangeThumb leftThumb;
    private RangeThumb rightThumb;
    private RangeThumb progressPin;
    /**
     * The thumb held by the current touch, or null; placeThumbs leaves it wherever the finger put
     * it.
     */
    private RangeThumb draggedThumb;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeBarChangeListener(RangeBarListener listener) {
        this.listener = listener;
    }

    public void setDrawTicks(boolean drawTicks) {
        this.drawTicks = drawTicks;
        invalidate();
    }

    /**
     * Each tick setter recomputes the count on its own and reports onRangeChanged, so setting
     * start, end and interval in a row resets and reports up to three times. A combination giving
     * fewer than two ticks is stored but leaves the old count.
     */
    public void setTickStart(float tickStart) {
        this.tickStart = tickStart;
        updateTickCount();
    }

    public void setTickEnd(float tickEnd) {
        this.tickEnd = tickEnd;
        updateTickCount();
    }

    public void setTickInterval(float tickInterval) {
        this.tickInterval = tickInterval;
        updateTickCount();
    }

    public float getTickStart() {
        return tickStart;
    }

    public float getTickEnd() {
        return tickEnd;
    }

    public int getTickCount() {
        return tickCount;
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /**
     * The index of the progress pin.
     */
    public int getMiddleIndex() {
        return progress;
    }

    /**
     * The setters clamp to 0..tickCount-1 and report nothing; for example, setRightProgress(99) on
     * six ticks stores 5.
     */
    public void setProgress(int progress) {
        this.progress = clamp(progress);
        placeThumbs();
    }

    public void setLeftProgress(int index) {
        leftIndex = clamp(index);
        placeThumbs();
    }

    public void setRightProgress(int index) {
        rightIndex = clamp(index);
        placeThumbs();
    }

    public void enableProgressPin() {
        progressPinEnabled = true;
        invalidate();
    }

    public void disableProgressPin() {
        progressPinEnabled = false;
        invalidate();
    }

    /**
     * A new tick count (at least two ticks) selects the whole bar again and is reported.
     */
    private void updateTickCount() {
        // For example, start 0, end 90 and interval 1 give 91 ticks, while start 0, end 10 and
        // interval 4 give 3, because the division is truncated.
        int count = (int) ((tickEnd - tickStart) / tickInterval) + 1;
        if (count < 2) {
            return;
        }
        tickCount = count;
        leftIndex = 0;
        rightIndex = tickCount - 1;
        // Progress is kept in range rather than reset, so a shorter bar pulls it back to the last
        // tick.
        progress = clamp(progress);
        createThumbs();
        if (listener != null) {
            listener.onRangeChanged(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
        }
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private String valueOf(int index) {
        // Values are truncated to whole numbers: start 0.5, interval 1 and index 2 give 2.5, which
        // shows as 2. The pin's formatter parses this text as a long, so it must stay integral.
        return String.valueOf((int) (tickStart + index * tickInterval));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Room above the track for the progress pin's label.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) dp(96), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createThumbs();
        if (listener != null) {
            // This is reported after the rebuild, so the owner can call setProgress or enable the
            // pin with the new geometry already in place.
            listener.onRefreshRequested();
        }
    }

    /**
     * Builds the track and thumbs for the current size and tick count; nothing before the first
     * layout.
     */
    private void createThumbs() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Context ctx = getContext();
        int accent = ContextCompat.getColor(ctx, R.color.accent);
        int gray = ContextCompat.getColor(ctx, R.color.accent_gray);
        // There is a 24 dp margin at each end, so at density 3 a 1080 px wide view gets a track
        // from 72 px that is 936 px long. The track sits at 70% of the height, leaving the pin's
        // label room above it.
        float margin = dp(24);
        float y = getHeight() * 0.7f;

        track = new RangeBarTrack(ctx, margin, y, getWidth() - 2 * margin, tickCount, 2f, gray, dp(2), gray);
        connector = new RangeBarConnector(ctx, y, 4f, accent);
        leftThumb = createThumb(y, -1, accent, true, false);
        rightThumb = createThumb(y, -1, accent, false, true);
        progressPin = createThumb(y, 24, accent, false, false);
        // Values are seconds here; the pin's label shows them as elapsed time.
        progressPin.setFormatter(new LabelFormatter() {
            @Override
            public String format(String value) {
                return AppUtils.formatElapsed(Long.parseLong(value) * 1000L);
            }
        });
        // A rebuild drops any held thumb, so a drag in progress stops without a release or a
        // report.
        draggedThumb = null;
        placeThumbs();
    }

    private RangeThumb createThumb(float y, float iconSizeDp, int color, boolean pointRight, boolean pointLeft) {
        RangeThumb thumb = new RangeThumb(getContext());
        thumb.setup(getContext(), y, iconSizeDp, color, Color.WHITE, dp(8), color, dp(8), dp(16), false, pointRight, pointLeft);
        thumb.setTrackHeight(dp(32));
        thumb.setTrackWidth(dp(3));
        return thumb;
    }

    /**
     * Puts every thumb not being dragged on the tick of its index.
     */
    private void placeThumbs() {
        if (track != null) {
            // Skipping the held thumb keeps it under the finger; it snaps onto its tick once a
            // release has cleared draggedThumb.
            if (draggedThumb != leftThumb) {
                leftThumb.setX(track.getTickCoordinate(leftIndex));
            }
            if (draggedThumb != rightThumb) {
                rightThumb.setX(track.getTickCoordinate(rightIndex));
            }
            if (draggedThumb != progressPin) {
                progressPin.setX(track.getTickCoordinate(progress));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (track == null) {
            return;
        }
        track.draw(canvas);
        if (drawTicks) {
            track.drawTicks(canvas);
        }
        connector.draw(canvas, leftThumb, rightThumb);
        leftThumb.draw(canvas);
        rightThumb.draw(canvas);
        if (progressPinEnabled) {
            // The label is refreshed from the index on every draw, so setProgress needs no
            // separate label update.
            progressPin.setLabel(valueOf(progress));
            progressPin.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || track == null) {
            return false;
        }
        // Clamping to the track ends makes a thumb dragged past an end stop on the first or last
        // tick.
        float x = Math.max(track.getLeftX(), Math.min(track.getRightX(), event.getX()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearest thumb under the finger is taken; the pin only while shown.
                draggedThumb = null;
                for (RangeThumb thumb : new RangeThumb[]{progressPinEnabled ? progressPin : null, leftThumb, rightThumb}) {
                    if (thumb != null && thumb.containsPoint(event.getX(), event.getY())
                            && (draggedThumb == null || Math.abs(thumb.getX() - x) < Math.abs(draggedThumb.getX() - x))) {
                        // The comparison is strict, so the earlier-listed thumb wins a tie; the
                        // pin, listed first, beats a range thumb at the same distance.
                        draggedThumb = thumb;
                    }
                }
                // Returning false declines the gesture, so this view receives none of its later
                // events.
                if (draggedThumb == null) {
                    return false;
                }
                draggedThumb.press();
                if (getParent() != null) {
                    // This keeps a scrolling parent from taking over the drag once a thumb is
                    // held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedThumb == null) {
                    return false;
                }
                draggedThumb.setX(x);
                int index = track.getNearestTickIndex(draggedThumb);
                // UP and CANCEL both count as a release, so a cancelled drag still commits and
                // reports its last index.
                boolean released = event.getActionMasked() != MotionEvent.ACTION_MOVE;
                if (draggedThumb == progressPin) {
                    // The pin's index follows the finger during the drag but is reported only
                    // once, on release.
                    progress = index;
                    if (released && listener != null) {
                        listener.onProgressChanged(this, progress, valueOf(progress));
                    }
                } else if (draggedThumb == leftThumb ? index != leftIndex : index != rightIndex) {
                    // A range thumb reports each change of index while moving, not each pixel; a
                    // drag across three ticks gives three reports.
                    if (draggedThumb == leftThumb) {
                        leftIndex = index;
                    } else {
                        rightIndex = index;
                    }
                    if (listener != null) {
                        listener.onRangeChanged(this, leftIndex, rightIndex, valueOf(leftIndex), valueOf(rightIndex));
                    }
                }
                if (released) {
                    draggedThumb.release();
                    draggedThumb = null;
                }
                placeThumbs();
                return true;
        }
        return false;
    }
}
