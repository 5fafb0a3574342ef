package epg.schedule;

import epg.Program;

/**
 * A programme read from a JTV guide, which numbers no programme.
 */
public class ProgramEntry extends Program {
    public ProgramEntry(long startTime, long endTime, String title) {
        super(startTime, endTime, title, 0);
    }
}
