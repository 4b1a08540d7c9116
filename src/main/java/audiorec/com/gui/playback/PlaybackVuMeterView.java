package audiorec.com.gui.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.audioRec.pro.R;

import java.util.Random;

/**
 * Animated "VU-meter" drawn as a row of blocks.
 */
public class PlaybackVuMeterView extends View {

    // 0 = frozen, 1 = moving to the rest position, 2 = following the random levels
    private int animationState;
    /**
     * Set in loadAttributes() and setColor(); paint carries the same value.
     */
    private int color;
    private Paint paint = new Paint();
    private int blockNumber;
    private float blockSpacing;
    private int speed;
    private float bottomOffset;
    /**
     * Entries start null; onDraw() creates each one on first use, and allocateBlocks() clears them
     * all.
     */
    private MeterBlock[] blocks;
    /**
     * 0 means not computed yet. onDraw() derives it on the next frame, which is why the
     * block-count and spacing setters reset it.
     */
    private int blockWidth;
    private int contentWidth;
    private int blockTop;
    private int blockLeft;
    private int blockRight;
    private int viewHeight;
    /**
     * A single column index into levels shared by all blocks, kept in 0..9; every new block target
     * advances it.
     */
    private int phase;
    private int currentBlock;
    /**
     * blockNumber rows of 10 random fractions of the content height.
     */
    private float[][] levels;
    private Random random = new Random();
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;

    public PlaybackVuMeterView(Context context) {
        super(context);
        loadAttributes(null, 0);
    }

    public PlaybackVuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs, 0);
    }

    public PlaybackVuMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    private void loadAttributes(AttributeSet attributes, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(attributes, R.styleable.PlaybackVuMeterView,
                                                                 defStyle, 0);

        // Defaults are black, 3 blocks, 20 px spacing, speed 10, a 30 px bottom offset and not
        // rising.
        color = a.getColor(R.styleable.PlaybackVuMeterView_blockColor, Color.BLACK);
        blockNumber = a.getInt(R.styleable.PlaybackVuMeterView_blockCount, 3);
        blockSpacing = a.getDimension(R.styleable.PlaybackVuMeterView_blockSpacing, 20f);
        speed = a.getInt(R.styleable.PlaybackVuMeterView_blockSpeed, 10);
        bottomOffset = a.getDimension(R.styleable.PlaybackVuMeterView_blockBottomOffset, 30f);
        boolean rising = a.getBoolean(R.styleable.PlaybackVuMeterView_blockStartRising, false);

        // All values are read before recycling; the TypedArray must not be used after this.
        a.recycle();

        // Must come after reading blockNumber, which sizes the arrays.
        allocateBlocks(); // Allocate data arrays for the blocks
        paint.setColor(color);
        if (rising) animationState = 0;
        else animationState = 2;

        //Initialize counters and auxiliary variables
        blockRight = 0;
        paddingBottom = 0;
        paddingRight = 0;
        blockTop = 0;
        blockLeft = 0;
        paddingTop = 0;
        paddingLeft = 0;
        contentWidth = 0;
        viewHeight = 0;
        currentBlock = 0;
        phase = 0;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get the padding of the border.
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();

        contentWidth = getWidth() - paddingLeft - paddingRight;
        viewHeight = getHeight() - paddingTop - paddingBottom;

        // The first time onDraw() is called compute blockWidth and calculate initial animation values
        if (blockWidth == 0) {
            // For example, content width 300, 3 blocks and spacing 20 give (300 - 40) / 3 = 86
            // after truncation, leaving 2 px unused on the right.
            blockWidth = (int) ((contentWidth - ((blockNumber - 1) * blockSpacing)) / blockNumber);
            if (animationState != 2) { // If frozen or rising, reset blocks to the rest position and target
                // Positions are measured down from the top, so this rest position keeps only a
                // short strip above the bottom.
                int target = (int) (viewHeight - bottomOffset);
                for (int j = 0; j < blockNumber; j++) {
                    blocks[j] = new MeterBlock(speed, target);
                    // Marked finished so that a later switch to state 2 gives each block a new
                    // target on the next frame.
                    blocks[j].setFinished(true);
                }
            }
        }

        currentBlock = 0; // For each animation loop, draw every block in sequence with the current defined variables
        for (currentBlock = 0; currentBlock < blockNumber; currentBlock++) {
            // With block width 86 and spacing 20, block 2 starts at paddingLeft + 172 + 40.
            blockLeft = paddingLeft + (currentBlock * blockWidth);
            blockLeft += blockSpacing * currentBlock;
            blockRight = blockLeft + blockWidth;

            // Compute all blocks' target position relative to the upcoming level (target)
            if (blocks[currentBlock] == null) {
                // Creates the block at its current level and sends it toward the next column.
                resetBlock(viewHeight, viewHeight * levels[currentBlock][phase]);
            }

            // If the step is finished and the state is "falling", compute the next step block
            if ((blocks[currentBlock].isFinished()) && (animationState == 2)) {
                // The target is read at the current phase. animateBlock() then advances phase, so
                // the next block reads a different column.
                animateBlock(currentBlock, viewHeight * levels[currentBlock][phase]);
            } else if (animationState != 0) {  // Unless frozen, execute a step and start drawing the block
                // In state 1 this moves blocks toward the rest target; state 0 leaves them still.
                blocks[currentBlock].step();
            }

            // Canvas is drawn from top to bottom so make this MeterBlock extend from the top of the layout
            blockTop = paddingTop + (int) blocks[currentBlock].getPosition();

            // The rectangle runs from the block position down to the content bottom, so a larger
            // position draws a shorter bar.
            canvas.drawRect(blockLeft, blockTop, blockRight, paddingTop + viewHeight, paint);
        }

        // Trigger onDraw() refresh every 16ms (approx. 60 fps) to create the "smooth animation effect"
        postInvalidateDelayed(16);
    }

    // Make sure all level strings have a numeric value different from 0. Level 0 would make the block collapse to 0-height target
    private void randomizeLevels() {
        for (int i = 0; i < blockNumber; i++) {
            for (int j = 0; j < 10; j++) {
                // nextFloat() returns values in [0,1), so after the clamp levels lie in [0.1,1).
                // With viewHeight 200, positions range from 20 to just under 200.
                levels[i][j] = random.nextFloat();
                if (levels[i][j] < 0.1) levels[i][j] = 0.1f;
            }
        }
    }

    // Create the current MeterBlock at nextLevel and animate it to the next level in the queue scaled by startPosition
    private void resetBlock(int startPosition, float nextLevel) {
        // This uses the field currentBlock rather than a parameter, so it relies on the draw loop
        // having set it.
        blocks[currentBlock] = new MeterBlock(speed, nextLevel);
        // Advancing before reading the target makes the block start at one column and head for the
        // next.
        advancePhase();
        blocks[currentBlock].setTarget(startPosition * levels[currentBlock][phase]);
    }

    // Start animating the given block to reach the upcoming level
    private void animateBlock(int blockId, float upcomingLevel) {
        advancePhase();
        blocks[blockId].setTarget(upcomingLevel);
    }

    // Update the level currently being animated
    private int advancePhase() {
        phase++;
        // Wraps at 10, the row length of levels, so 9 becomes 0.
        return phase >= 10 ? phase = 0 : phase; // If final position is reached, go back to 0
    }

    // Allocate data arrays for the blocks
    private void allocateBlocks() {
        levels = new float[blockNumber][10];
        // Replaces all blocks and levels; onDraw() builds the new blocks.
        blocks = new MeterBlock[blockNumber];
        randomizeLevels();
    }

    /**
     * Color of the "VU-meter" blocks.
     *
     * @return The color of the blocks.
     */
    public int getColor() {
        return color;
    }

    /**
     * Sets the color of this view's blocks.
     *
     * @param colorInt The color of the blocks.
     */
    public void setColor(int colorInt) {
        color = colorInt;
        // paint is read on every frame, so the next redraw shows the new color.
        paint.setColor(colorInt);
    }

    /**
     * Number of blocks for this VU-Meter.
     *
     * @return Number of blocks.
     */
    public int getBlockNumber() {
        return blockNumber;
    }

    /**
     * Set the number of blocks for this VU-Meter and automatically make it reset the blocks to the initial state.
     *
     * @param blockNumber Number of blocks.
     */
    public void setBlockNumber(int blockNumber) {
        this.blockNumber = blockNumber;
        // New levels and null blocks; blockWidth is recomputed on the next frame.
        allocateBlocks();
        currentBlock = 0;
        blockWidth = 0;
    }

    /**
     * Space between block in pixels.
     *
     * @return Pixel spacing between blocks.
     */
    public float getBlockSpacing() {
        return blockSpacing;
    }

    /**
     * Set the space between the blocks of the VU-Meter.
     *
     * @param blockSpacing Pixel spacing between blocks.
     */
    public void setBlockSpacing(float blockSpacing) {
        this.blockSpacing = blockSpacing;
        blockWidth = 0;
    }

    /**
     * The speed of the VU-Meter's blocks animations.
     *
     * @return The speed of the VU-Meter's blocks animations.
     */
    public int getSpeed() {
        return speed;
    }

    /**
     * Sets the speed of the VU-Meter's blocks animations.
     *
     * @param speed The speed of the blocks animations.
     */
    public void setSpeed(int speed) {
        // Only blocks created later use this value; existing MeterBlocks keep the speed they were
        // built with.
        this.speed = speed;
    }

    /**
     * Activate the VU-Meter's rising state.
     *
     * @param animated Whether the blocks move to the rest position step by step.
     */
    public void setRising(boolean animated) {
        if (blocks == null) {
            allocateBlocks();
        }

        animationState = 1;

        // viewHeight comes from the last onDraw(), so before any draw it is 0.
        int target = (int) (viewHeight - bottomOffset);
        if (blocks.length > 0) {
            for (int i = 0; i < blockNumber; i++) {
                // Blocks not created yet are skipped; onDraw() builds them at the rest position.
                if (blocks[i] != null) {
                    if (animated) blocks[i].setTarget(target);
                    else blocks[i].snapTo(target);      // If instant, set start and target to the same position
                }
            }
        }
    }

    /**
     * Activate the VU-Meter's falling state.
     *
     * @param animated Whether the blocks keep their current positions.
     */
    public void setFalling(boolean animated) {
        // Blocks coming from state 0 are already finished, so the next frame gives each one a new
        // target.
        if (animationState == 0) {
            animationState = 2;
        } else {
            animationState = 2;
            if (!animated) {
                for (int i = 0; i < blockNumber; i++) {
                    // Blocks not created yet are skipped; onDraw() builds them at a level.
                    if (blocks[i] == null) continue;
                    // The target argument below is evaluated before animateBlock() advances phase,
                    // so it equals the snapped position. The block finishes on its next step and
                    // then gets a new level.
                    blocks[i].snapTo(viewHeight * levels[i][phase]);
                    animateBlock(i, viewHeight * levels[i][phase]);
                }
            }
        }
    }
}
