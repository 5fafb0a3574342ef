/*
 * Shared no-op Runnable for call sites that need a Runnable but have nothing to run.
 */
package ru.bellevio.android.iptv.common.player;

public final class EmptyRunnable implements Runnable {
    public static final EmptyRunnable INSTANCE = new EmptyRunnable();

    private EmptyRunnable() {
        super();
    }

    @Override
    public final void run() {
        // Intentionally does nothing.
    }
}
