/*
 * Daemon thread at minimum priority that runs each task from the queue until the queue reports
 * stopped, skipping null results.
 */
package com.valsalia.global;

class WorkerThread extends Thread {

    private TaskQueue task;

    WorkerThread(TaskQueue t, String name) {
        super(t, name);
        this.task = t;
        setPriority(MIN_PRIORITY);
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!task.isStopped()) {
            Runnable runnable = task.nextTask();
            if (runnable != null)
                runnable.run();
        }

    }
}
