package epg;

/**
 * A programme of a channel: its span in ms, title and its row id in the guide (the sequence).
 */
public class Program implements TimedEntry {
    private final long startTime;
    private final long endTime;
    private final String title;
    private final long sequence;

    public Program(long startTime, long endTime, String title, long sequence) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
        this.sequence = sequence;
    }

    @Override
    public long getStartTime() { return startTime; }

    public long getEndTime() { return endTime; }

    public long getDuration() { return endTime - startTime; }

    public String getTitle() { return title; }

    public long getSequence() { return sequence; }

    /**
     * The time's offset into the programme scaled to 0..max, held within that range.
     */
    public int getScaledOffset(long time, int max) {
        long duration = getDuration();
        if (duration <= 0 || time >= endTime) return max;
        if (time <= startTime) return 0;
        return (int) ((time - startTime) * max / duration);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Program)) return false;
        Program that = (Program) o;
        return startTime == that.startTime && endTime == that.endTime && sequence == that.sequence
                && (title == null ? that.title == null : title.equals(that.title));
    }

    @Override
    public int hashCode() {
        return (int) (startTime ^ (startTime >>> 32)) * 31 + (int) (sequence ^ (sequence >>> 32));
    }
}
