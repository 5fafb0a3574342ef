/*
 * Collects event and message requests as Runnable tasks in one process-wide queue, created lazily
 * by getInstance. Both enqueue methods wrap their call in a task and append it while holding the
 * same lock object, so tasks stay in the order they were added.
 */
package ru.bellevio.android.iptv.common.analytics;

import java.util.concurrent.LinkedBlockingQueue;

public class EventQueue {

	private static EventQueue instance = null;
	
    /**
     * Unbounded FIFO queue, so add never blocks or rejects a task.
     */
    private final LinkedBlockingQueue eventQueue = new LinkedBlockingQueue();
    private Object lock = new Object();

	private EventQueue() {
	}

	public static EventQueue getInstance() {
		if (instance == null) {
			instance = new EventQueue();
		}
		return instance;
	}

	public void enqueueEvent(final String category, final String action,final String label, final int value) {

		final Runnable eventRunnable = new Runnable() {
			@Override
			public void run() {
				EventQueue.this.getClass();
			}
		};
    		
		// Same lock as in enqueueMessage, so the two methods never append at the same time.
		synchronized (lock) {
			eventQueue.add(eventRunnable);
		}
	}

	public void enqueueMessage(final String category) {
		final Runnable messageRunnable = new Runnable() {
			@Override
			public void run() {
				EventQueue.this.getClass();
			}
		};

		synchronized (lock) {
			eventQueue.add(messageRunnable);
		}
	}
}
