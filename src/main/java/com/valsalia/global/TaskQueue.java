package com.valsalia.global;

/**
 * A pool of WorkerThreads that run the tasks handed to execute in turn. Tasks may run for long,
 * so a new thread is started whenever no idle thread is left for a task, up to maxThreads.
 */
public class TaskQueue implements Runnable {
    private final LinkedObjectList tasks = new LinkedObjectList();
    private final int maxThreads;
    private int threadCount = 0;
    private int idleCount = 0;
    private boolean stopped = false;

    /**
     * @param threads the number of threads started at once
     * @param maxThreads the most threads the queue starts
     */
    public TaskQueue(int threads, int maxThreads) {
        this.maxThreads = maxThreads;
        // startThread changes threadCount, which execute reads under this lock, so the constructor
        // takes the same lock.
        synchronized (this) {
            for (int i = 0; i < threads; i++)
                startThread();
        }
    }

    private void startThread() {
        // Counted before the start, so names begin at "TaskQueue-1"; threadCount only grows, so
        // maxThreads caps the threads ever started.
        threadCount++;
        new WorkerThread(this, "TaskQueue-" + threadCount).start();
    }

    public synchronized void execute(Runnable task) {
        tasks.addLast(task);
        // A thread starts only when queued tasks outnumber idle waiters, e.g. 2 idle and 3 queued
        // starts one, if below maxThreads.
        if (idleCount < tasks.size() && threadCount < maxThreads)
            startThread();
        // One task was added, so waking one waiter is enough.
        notify();
    }

    /**
     * Stops the queue: waiting threads wake up and end; tasks not yet taken are dropped.
     */
    public synchronized void cancel() {
        stopped = true;
        // Running tasks are not interrupted; only the queued ones are dropped.
        tasks.clear();
        notifyAll();
    }

    public synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * The number of tasks waiting for a thread.
     */
    public synchronized int pendingCount() {
        return tasks.size();
    }

    /**
     * Waits for the next task; returns null once the queue is stopped.
     */
    public synchronized Runnable nextTask() {
        // The loop guards against spurious wakeups and against another thread taking the task
        // first.
        while (!stopped && tasks.size() == 0) {
            // idleCount counts threads blocked here; execute uses it to decide whether a new
            // thread is needed.
            idleCount++;
            try {
                // An interrupt is swallowed and the wait starts again; only cancel ends it.
                wait();
            } catch (InterruptedException e) {
            } finally {
                // The finally block keeps idleCount right on every way out of the wait.
                idleCount--;
            }
        }
        return stopped ? null : (Runnable) tasks.removeFirst();
    }

    /**
     * Runs tasks on the calling thread until the queue is stopped, as a WorkerThread does.
     */
    @Override
    public void run() {
        // A task that throws ends this loop and the exception leaves run.
        while (!isStopped()) {
            Runnable runnable = nextTask();
            if (runnable != null)
                runnable.run();
        }
    }
}
