package com.valsalia.concurrent;

/**
 * Counted lock state of a LockableObject: how many holds each access level has. Levels 0, 1 and
 * 4 are exclusive and are granted only while nothing else is held; the shared levels 2, 3, 5 and
 * 6 are granted while no exclusive level is held. A wait lasts at most timeout milliseconds.
 * After clear the state is closed: no more holds are granted and waiters give up.
 */
class IntHolder
{
    private int timeout;
    
    /**
     * Indexed by level. A level outside 0 to 6 throws ArrayIndexOutOfBoundsException.
     */
    private int[] holds = new int[7];
    
    /**
     * Sum of all holds, so an exclusive level can be checked against 0 without a loop.
     */
    private int count = 0;
    
    private boolean closed = false;
    
    IntHolder(int timeout)
    {
        this.timeout = timeout;
    }
    
    private static boolean isExclusive(int level)
    {
        return level == 0 || level == 1 || level == 4;
    }
    
    private boolean canGrant(int level)
    {
        if (isExclusive(level))
            return count == 0;
        // Shared levels never block each other, only the exclusive ones do.
        return holds[0] == 0 && holds[1] == 0 && holds[4] == 0;
    }
    
    synchronized void acquire(int level)
    throws InterruptedException
    {
        long start = System.currentTimeMillis();
        while (!closed && !canGrant(level))
        {
            // The time left shrinks after every wake-up, so notifies for other levels do not
            // extend the total wait past timeout.
            long waitTime = timeout - (System.currentTimeMillis() - start);
            // A timeout of 0 or less fails at once when the level cannot be granted.
            if (waitTime <= 0)
                throw new InterruptedException("Timeout Interrupted Exception: beyond " +
                    timeout + " msecs.");
            wait(waitTime);
        }
        // Checked after the loop, since clear also ends the wait.
        if (closed)
            throw new InterruptedException("The lock has been closed.");
        holds[level]++;
        count++;
    }
    
    synchronized void release(int level)
    {
        // Releasing a level that is not held does nothing, so count never drops below zero.
        if (holds[level] > 0)
        {
            holds[level]--;
            count--;
            notifyAll();
        }
    }
    
    /**
     * Gives up one hold of oldLevel and takes level instead.
     */
    synchronized void change(int level, int oldLevel)
    throws InterruptedException
    {
        // Released first, so a holder that changes its own exclusive hold, to a shared level or
        // the same one, is not blocked by itself.
        release(oldLevel);
        try
        {
            acquire(level);
        }
        catch (InterruptedException x)
        {
            // the old hold is taken back so the state is as before the call
            holds[oldLevel]++;
            count++;
            throw x;
        }
    }
    
    synchronized boolean isIdle()
    {
        return count == 0;
    }
    
    synchronized boolean isClosed()
    {
        return closed;
    }
    
    synchronized void clear()
    {
        closed = true;
        holds = new int[7];
        count = 0;
        notifyAll();
    }
}
