package ru.bellevio.android.iptv.common.util.async;

/**
 * Manage runnables.
 */
public interface TaskExecutor {

    /**
     * Cancel all tasks in the executor.
     **/
    void cancelAll();

    /**
     * Submit runnable to executor.
     *
     * @param action runnable to run.
     */
    void submit(Runnable action);
}
