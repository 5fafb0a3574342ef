package epg.schedule;

import epg.TimedEntry;

/**
 * A programme read from a JTV guide: start and end in ms and its title.
 */
public class ProgramEntry implements TimedEntry {
    private final long startTime;
    private final long endTime;
    private final String title;

    public ProgramEntry(long startTime, long endTime, String title) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.title = title;
    }

    @Override
    public long getStartTime() { return startTime; }

    public long getEndTime() { return endTime; }

    public String getTitle() { return title; }
}
