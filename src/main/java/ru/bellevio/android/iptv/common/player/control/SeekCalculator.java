/*
 * Grows the seek step while the user keeps seeking in one direction. Each call to next compares
 * the new position with the last one and updates a repeat count. The count then selects a step
 * from a table of thresholds. reset clears the count and the direction.
 */
package ru.bellevio.android.iptv.common.player.control;

/**
 * Helper class to calculate seek forward/backward amount for a series of consecutive seeks.
 */
public class SeekCalculator {

    private enum SeekDirection {
        FORWARD,
        BACKWARD,
        UNKNOWN
    }

    private final int[] ranges;
    private long lastPosition = -1;
    private SeekDirection direction = SeekDirection.UNKNOWN;
    private int repeatCount;
    private int step;

    public SeekCalculator(int[] values) {
        // An odd length is required: one default step followed by whole (threshold, value) pairs.
        if (values.length % 2 != 1)
            throw new IllegalStateException();

        ranges = values;
        step = ranges[0];
    }

    public int getStep() { return step; }

    public int next(long position) {
        // The first call after construction or reset, or an unchanged position, counts as a
        // repeat.
        if (lastPosition == -1 || lastPosition == position) {
            ++repeatCount;
        } else {
            SeekDirection newDirection = lastPosition < position ? SeekDirection.FORWARD : SeekDirection.BACKWARD;
            if (direction == SeekDirection.UNKNOWN || direction == newDirection)
                ++repeatCount;
            else
                repeatCount = 0;
            direction = newDirection;
        }

        // ranges holds a default value followed by (threshold, value) pairs
        int seekValue = ranges[0];
        // Scans pairs from the last one back, and the first threshold not above the count wins.
        // With ranges {10, 3, 30, 6, 60} and a count of 4: 6 > 4 is skipped, 3 <= 4 gives 30.
        // Thresholds must ascend for the highest reached one to apply.
        for (int i = ranges.length - 2; i > 0; i -= 2) {
            if (ranges[i] <= repeatCount) {
                seekValue = ranges[i + 1];
                break;
            }
        }

        step = seekValue;
        lastPosition = position;

        return step;
    }

    public int reset() {
        repeatCount = 0;
        direction = SeekDirection.UNKNOWN;
        lastPosition = -1;

        return step = ranges[0];
    }
}
