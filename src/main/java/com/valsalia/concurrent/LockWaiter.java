package com.valsalia.concurrent;

/**
 * A waiter queued in LockManager for one key. It equals a Long of its key, so the queue can be
 * searched by key.
 */
class LockWaiter extends WaitState
{
    private long key;
    
    LockWaiter(long key)
    {
        this.key = key;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Matching a Long lets a queue be searched or removed from by key. The relation is
        // one-way: Long.equals never matches a LockWaiter.
        if (o instanceof Long)
            return ((Long) o).longValue() == key;
        if (o instanceof LockWaiter)
            return ((LockWaiter) o).key == key;
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Same value as Long.hashCode of the key, so hashed lookups by a Long find the waiter.
        return (int) (key ^ (key >>> 32));
    }
}
