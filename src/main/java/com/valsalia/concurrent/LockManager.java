/*
 * Grants exclusive locks on long keys. A key counts as locked while waitTable holds a waiter for
 * it. A request that finds the key taken is queued in lockTable and blocks in its waiter's await
 * until unlock hands the key over or the wait ends. The waitTable monitor guards both tables.
 */
package com.valsalia.concurrent;

import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.LongHashMap;

public class LockManager 
{
    private LinkedObjectList lockTable = null;
    
    private LongHashMap waitTable = null;
    
    public LockManager()
    {
        // Queue of waiting lock requests.
        lockTable = new LinkedObjectList();
        // Keys that are currently locked.
        waitTable = new LongHashMap(103);
    }
    
    /**
     * Returns true at once for a free key; an already interrupted caller gets false without
     * queuing, and that check clears the interrupt flag.
     */
    public boolean tryLock(long key, int timeout)
    {
        if (Thread.interrupted()) 
            return false;
        LockWaiter wait = new LockWaiter(key);
        synchronized (waitTable) 
        {
            if (waitTable.get(key) == null) 
            {
                wait.state = WaitState.STATE_WAITING;
                waitTable.put(key, wait);
                return true;
            }
            lockTable.addLast(wait);
        }
        try 
        {
            return wait.await(timeout);
        } 
        catch (InterruptedException e) {
            return false;
        }
    }
    
    /**
     * Only reports whether the key is currently held; it neither releases nor wakes anything.
     */
    public boolean releaseWait(long key)
    {
        boolean locked;
        synchronized (waitTable) {
            locked = waitTable.containsKey(key);
        }
        return locked;
    }
    
    public boolean unlock(long key)
    {
        boolean removed;
        synchronized (waitTable) 
        {
            // Hands the key straight to the first queued waiter that accepts the signal and skips
            // those whose signal fails, so the key passes on without becoming free in between.
            removed = waitTable.remove(key) != null;
            int ix;
            if (lockTable.size() > 0)
            {
                do {
                    if ((ix = lockTable.indexOf(new Long(key))) < 0)
                        break; // not found
                    LockWaiter wait = (LockWaiter) lockTable.removeAt(ix);
                    if (wait.signal())
                    {
                        waitTable.put(key, wait);
                        break;
                    }
                } while (true);
            }
        }
        return removed;
    }
}
