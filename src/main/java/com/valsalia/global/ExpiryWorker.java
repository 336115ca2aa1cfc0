/*
 * Expires indexed entries of Evictable owners after a countdown in milliseconds, on one
 * low-priority background thread. schedule records a PositionKey in pending under the shared lock
 * and starts the thread the first time it is needed. run wakes every sleepInterval ms, counts each
 * key down, moves due keys into expired, then calls release on their owners. The thread stops
 * itself once pending has stayed empty for more than maxIdleCycles ms.
 */
package com.valsalia.global;

public class ExpiryWorker extends BackgroundRunner {
	private ObjectArrayList pending = new ObjectArrayList(5);
	private ObjectArrayList expired = new ObjectArrayList(5);

	private int sleepInterval = 15;
	private static int maxIdleCycles = 7500;
	private boolean started = false;

	public void schedule(Evictable owner, int index, int expiry, boolean daemon) {
		PositionKey newKey = new PositionKey(owner, index, expiry);
		synchronized (this.lock) {
			// If indexOf finds a matching pending key, only its countdown is reset, so
			// rescheduling does not add a second entry.
			int existing = this.pending.indexOf(newKey);
			if (existing < 0) {
				this.pending.add(newKey);
			} else {
				((PositionKey) this.pending.get(existing)).position = expiry;
			}

			if (!isRunning()) {
				if (this.started) {
					// wait until the already started worker thread is running
					while (!isRunning()) {
						try {
							Thread.sleep(1L);
						} catch (InterruptedException ignore) {
						}
					}
				} else {
					// started covers the gap between start() and run() taking over, so a second
					// caller waits instead of creating another thread; run clears it.
					this.started = true;
					Thread ceil = new Thread(this);
					ceil.setPriority(1);
					ceil.setDaemon(daemon);
					ceil.start();
				}
			}
		}
	}

	@Override
	public void run() {
		this.started = false;
		this.thread = Thread.currentThread();
		int elapsed = 0;
		while (this.thread != null) {
			Thread localThread;
			synchronized (this.lock) {
				localThread = this.thread;
			}
			try {
				if (localThread != null)
					Thread.sleep(this.sleepInterval);
			} catch (InterruptedException ignore) {
			}

			try {
				int i;
				synchronized (this.lock) {
					i = this.pending.size() - 1;
				}
				// Walking from the end means removeAt(i) shifts only entries already visited.
				for (; i >= 0; --i) {
					PositionKey key = (PositionKey) this.pending.get(i);
					if ((key.owner.contains(key.index)) || (key.position <= this.sleepInterval)) {
						synchronized (this.lock) {
							if ((this.pending.size() > i) && (this.pending.get(i) == key))
								this.expired.add(this.pending.removeAt(i));
							else if (this.pending.remove(key)) {
								this.expired.add(key);
							}
						}
					} else {
						// With expiry 100 and interval 15 the position goes 85, 70, 55, 40, 25,
						// 10, and the seventh pass expires the key.
						key.position -= this.sleepInterval;
					}
				}

				for (int j = this.expired.size() - 1; j >= 0; --j) {
					PositionKey key = (PositionKey) this.expired.removeAt(j);
					key.owner.release(key.index);
				}

				synchronized (this.lock) {
					if (this.pending.size() == 0) {
						elapsed += this.sleepInterval;
						// Each empty pass adds 15, so the thread stops after 501 empty passes,
						// about 7.5 seconds.
						if (elapsed > maxIdleCycles) {
							stopRunning();
							return;
						}
					} else {
						elapsed = 0;
					}
				}
			} catch (NullPointerException ex) {
			} catch (IndexOutOfBoundsException ignore) {
			}
		}
	}
}
