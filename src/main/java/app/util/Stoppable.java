/*
 * Polled by long-running work to learn whether to stop early.
 */
package app.util;

public interface Stoppable {

	public boolean isStopped();

}
