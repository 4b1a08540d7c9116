package audiorec.com.gui.playback;

/**
 * A single animated block of {@link PlaybackVuMeterView}.
 */
public class MeterBlock {

    private int speed;
    private float target;
    private float position;
    private boolean finished;

    /**
     * target stays 0 until setTarget() is called.
     */
    public MeterBlock(int speed, float startingPosition) {
        this.speed = speed;
        this.position = startingPosition;
        this.finished = false;
    }

    public void setTarget(float target) {
        this.target = target;
        finished = false;
    }

    /**
     * Marks the block finished so that step() leaves it where it is.
     */
    public void snapTo(float newPosition) {
        this.position = newPosition;
        finished = true;
    }

    // Perform a single animation "tweening" step by moving the block position towards the target position according to the local speed
    public void step() {
        // Moves by speed pixels and clamps at the target, so the block never overshoots. Equal
        // positions take the else branch and finish at once. With speed 0, a block only finishes
        // if it is already at its target.
        if (!finished) {
            if (target > position) {
                position += speed;
                if (position >= target) {
                    position = target;
                    finished = true;
                }
            } else {
                position -= speed;
                if (position <= target) {
                    position = target;
                    finished = true;
                }
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public float getPosition() {
        return position;
    }
}
