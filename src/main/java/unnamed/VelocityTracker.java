/*
 * Keeps up to 20 recent scroll samples in a ring buffer and estimates their velocity. addMovement
 * records samples, computeCurrentVelocity turns the estimate into a clamped per-unit value, and
 * getVelocity reads that stored value back. The estimate combines per-segment rates by an
 * energy-weighted average, so larger rates count more.
 */
package unnamed;

import android.view.MotionEvent;

/**
 * Determines velocity of pointer motions along axis 26 (MotionEvent.AXIS_SCROLL).
 */
public class VelocityTracker {
    /**
     * The two arrays form a ring buffer, with index i of each holding the same sample.
     */
    public final float[] axisValues = new float[20];
    public final long[] eventTimes = new long[20];
    /**
     * Index of the newest sample; the oldest is size - 1 slots behind it.
     */
    public int head = 0;
    public float velocity = 0.0f;
    public int size = 0;

    /**
     * Returns sign(e) * sqrt(2|e|), the inverse of energy v²/2. For example 8 gives 4, -8 gives
     * -4, and 0 gives 0.
     */
    public static float energyToVelocity(float f) {
        float f2 = f < 0.0f ? -1.0f : 1.0f;
        return f2 * (float)Math.sqrt(2.0f * Math.abs(f));
    }

    public void addMovement(MotionEvent ev) {
        long eventTime = ev.getEventTime();
        // A gap of more than 40 ms since the newest sample starts a new gesture. clear only resets
        // size, so the old slots are overwritten later.
        if (this.size != 0 && eventTime - this.eventTimes[this.head] > 40L) {
            this.clear();
        }
        // head advances before the write, so it always names the newest sample; once 20 samples
        // are stored, the oldest slot is reused.
        this.head = (this.head + 1) % 20;
        if (this.size != 20) {
            this.size = this.size + 1;
        }
        this.axisValues[this.head] = ev.getAxisValue(26);
        this.eventTimes[this.head] = eventTime;
    }

    public final void clear() {
        this.size = 0;
        this.velocity = 0.0f;
    }

    public final float estimateVelocity() {
        if (this.size < 2) {
            return 0.0f;
        }
        // Finds the oldest sample. For example, head 3 and size 5 give (3 + 20 - 4) % 20 = 19.
        int n = (this.head + 20 - (this.size - 1)) % 20;
        long l = this.eventTimes[this.head];
        // drop samples more than 100 ms older than the newest one
        while (l - this.eventTimes[n] > 100L) {
            // Dropping a sample shrinks size for good, not just for this estimate. The loop stops
            // at head at the latest, because head minus itself is 0.
            this.size = this.size - 1;
            n = (n + 1) % 20;
        }
        if (this.size < 2) {
            return 0.0f;
        }
        if (this.size == 2) {
            int n4 = (n + 1) % 20;
            if (this.eventTimes[n] == this.eventTimes[n4]) {
                return 0.0f;
            }
            // Each axis value is treated as the change since the previous sample, so the rate is
            // value / ms. For example, 2 over 10 ms gives 0.2.
            return this.axisValues[n4] / (float)(this.eventTimes[n4] - this.eventTimes[n]);
        }
        float f = 0.0f;
        int n2 = 0;
        for (int i = 0; i < this.size - 1; ++i) {
            int n3 = (n + i) % 20;
            long l2 = this.eventTimes[n3];
            int n5 = (n3 + 1) % 20;
            // Samples with the same time are skipped to avoid dividing by zero, and they do not
            // count toward n2.
            if (this.eventTimes[n5] == l2) continue;
            ++n2;
            float f2 = VelocityTracker.energyToVelocity(f);
            float f3 = this.axisValues[n5] / (float)(this.eventTimes[n5] - l2);
            // This adds the gap between the new rate and the rate already built up, weighted by
            // |f3|. For one segment at 0.2, f = 0.04, which is halved to 0.02, and
            // energyToVelocity(0.02) = 0.2.
            f += (f3 - f2) * Math.abs(f3);
            if (n2 != 1) continue;
            f *= 0.5f;
        }
        return VelocityTracker.energyToVelocity(f);
    }

    public void computeCurrentVelocity(int units, float maxVelocity) {
        // The estimate is per millisecond, so units = 1000 gives per second. The result is then
        // clamped to ±|maxVelocity|, whatever the sign passed.
        this.velocity = this.estimateVelocity() * (float)units;
        if (this.velocity < -Math.abs(maxVelocity)) {
            this.velocity = -Math.abs(maxVelocity);
        } else if (this.velocity > Math.abs(maxVelocity)) {
            this.velocity = Math.abs(maxVelocity);
        }
    }

    public float getVelocity(int axis) {
        // Only the scroll axis is tracked; any other axis reports 0.
        if (axis != 26) {
            return 0.0f;
        }
        return this.velocity;
    }
}
