/*
 * One-shot handoff slot between a waiting thread and a signalling thread. state starts as FREE:
 * signal moves it to WAITING and wakes the waiter, while a waiter that gives up moves it to
 * TIMED_OUT. Both sides check under the monitor, so exactly one of them wins. After either change
 * signal returns false, which lets callers skip abandoned waiters.
 */
package com.valsalia.concurrent;

class WaitState
{
    static final int STATE_FREE = 1;
    
    static final int STATE_WAITING = 2;
    
    static final int STATE_TIMED_OUT = 3;
    
    int state = STATE_FREE;
    
    protected synchronized boolean signal()
    {
        if (state != STATE_FREE) 
            return false;
        state = STATE_WAITING;
        notify();
        return true;
    }
    
    protected synchronized boolean await(int timeOut)
    throws InterruptedException
    {
        if (state != STATE_FREE) 
            return true; // permit present 
        if (timeOut <= 0)
        {
            state = STATE_TIMED_OUT;
            return false; // timeout disabled 
        }
        // Waits in a loop on the remaining time, since wait can return without a signal; for
        // example, with timeOut 1000 and a wakeup after 300 ms it waits again for 700.
        long waitTime = timeOut;
        long start = System.currentTimeMillis();
        try 
        {
            while (true) 
            { 
                wait(waitTime);
                if (state != STATE_FREE) 
                    return true; // waking up by a signal
                waitTime = timeOut - (System.currentTimeMillis() - start);
                if (waitTime <= 0) 
                {
                    state = STATE_TIMED_OUT;
                    return false; // no notify before timeout 
                }
            }
        } 
        catch (InterruptedException ie) 
        {
            // An interrupt before any signal abandons the slot; one after a signal keeps the
            // handed-over permit and sets the thread's interrupt flag again.
            if (state == STATE_FREE) 
            {
                state = STATE_TIMED_OUT;// safeguard
                throw ie;
            } 
            else // already signalled
            {
                // propagate the interrupt later
                Thread.currentThread().interrupt();
                return true;
            }
        }
    }
    
    /**
     * Blocks with no time limit until signalled, with the same interrupt rules as await.
     */
    protected synchronized void awaitForever()
    throws InterruptedException
    {
        try 
        {
            while (state == STATE_FREE) 
                wait();
        } 
        catch (InterruptedException ie) 
        {
            if (state == STATE_FREE) 
            {
                state = STATE_TIMED_OUT;// safeguard
                throw ie;
            } 
            else // already signalled
                // propagate the interrupt later
                Thread.currentThread().interrupt(); 
        }
    }
}
