package epg;

/**
 * An entry of the guide that starts at a given time (ms).
 */
public interface TimedEntry {
    long getStartTime();
}
