package com.valsalia.global;

/**
 * Base of a task that runs on its own thread: run() records that thread in thread and loops
 * while it is set; stopRunning() clears it, which ends the loop.
 */
public abstract class BackgroundRunner implements Runnable {
	protected final Object lock = new Object();
	protected Thread thread = null;

	public boolean isRunning() {
		return this.thread != null;
	}

	public void stopRunning() {
		synchronized (this.lock) {
			// run sees thread as null and ends its loop. The thread is not interrupted, so a wait
			// in progress finishes first.
			this.thread = null;
		}
	}

	@Override
	public abstract void run();
}
