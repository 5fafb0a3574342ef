/*
 * Process-wide logger whose methods do nothing; a subclass can swap in its own instance through
 * setInstance.
 */
package app.util;

public class Logger {

    private static Logger instance=new Logger();

    protected Logger() { }

    public static Logger getInstance() { return instance; }
    protected static void setInstance(Logger i) { instance=i; }

    public void logInfo(String name, String message) { }
    public void logError(String name, String message, Throwable e) { }

}
