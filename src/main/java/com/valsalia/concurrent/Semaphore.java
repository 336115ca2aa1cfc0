/*
 * Counting semaphore that hands permits directly to queued waiters. acquire and tryAcquire first
 * take a free permit under the monitor, else queue a ChainedDataAccess and block on it. release
 * gives its permit to the first waiter that accepts the signal, or adds it back to the count when
 * nobody waits. close switches to a mode where new requests always queue and releases only add to
 * the count; drain leaves that mode and signals queued waiters while permits remain.
 */
package com.valsalia.concurrent;

public class Semaphore 
{
    private int permits;
    
    private ChainList waiters = null;
    
    private int timeoutMillis = 0; // 0 means no timeout 
    
    private boolean closed = false;
    
    private boolean open = true;
    
    public Semaphore(int permits) 
    {
        this.permits = permits;
        this.waiters = new ChainList();
    }
    
    public Semaphore(int permits, int timeoutMillis)
    {
        this(permits);
        this.timeoutMillis = timeoutMillis;
    }
    
    /**
     * With a positive timeoutMillis, a wait that runs out throws InterruptedException instead of
     * returning; otherwise the caller blocks with no limit.
     */
    public void acquire() throws InterruptedException
    {
        if (timeoutMillis > 0) 
        {
            if (!tryAcquire(timeoutMillis))
                throw new InterruptedException("Timeout Interrupted Exception: beyond " +
                    timeoutMillis + " msecs.");
        }
        else 
        {
            if (Thread.interrupted()) 
                throw new InterruptedException();
            if (tryTake())
                return;
            ChainedDataAccess wait = new ChainedDataAccess();
            // enqueue checks the count again under the monitor, so a permit released after tryTake
            // failed is taken here instead of waiting for a signal no one would send.
            if (!enqueue(wait)) 
                wait.awaitForever();
        }
    }
    
    /**
     * Returns false without waiting when no permit is free and timeOut is zero or negative.
     */
    public boolean tryAcquire(int timeOut) throws InterruptedException
    {
        if (Thread.interrupted()) 
            throw new InterruptedException();
        if (tryTake()) 
            return true;
        if (timeOut <= 0) 
            return false;
        ChainedDataAccess wait = new ChainedDataAccess();
        if (enqueue(wait)) 
            return true;
        return wait.await(timeOut);
    }
    
    public void close()
    {
        closed = true;
    }
    
    public void drain()
    {
        // permits drops only for waiters that accept the signal; waiters beyond the available
        // permits stay queued.
        if (closed)
        {
            closed = false;
            synchronized (this)
            {
                while (permits > 0)
                {
                    ChainedDataAccess w;
                    if ((w = waiters.removeFirst()) == null)
                        break;
                    if (w.signal())
                        --permits;
                }
            }
        }
    }
    
    protected void open()
    {
        open = true;
    }
    
    public void release()
    {
        if (closed)
        {
            synchronized (this)
            {
                ++permits;
            }
        }
        else
        while (open)
        {
            ChainedDataAccess wait;
            synchronized (this)
            {
                wait = waiters.removeFirst();
                if (wait == null)
                {
                    ++permits;
                    break;
                }
            }
            // Signals outside the monitor; a waiter that refuses, because it already gave up, is
            // dropped, and the loop offers the permit to the next one.
            if (wait.signal())
                break;
        }
    }
    
    /**
     * Releases N permits, potentially unblocking N waiters.
     *
     * @param count the number of permits
     * @throws IllegalArgumentException if count less than zero.
     */
    public synchronized void releaseN(int count)
    {
        if (count < 0) 
            throw new IllegalArgumentException("Negative argument");
        for (int i = 0; i < count; ++i) 
            release();
    }
    
    public synchronized int availablePermits() 
    {
        return permits;
    }
    
    public synchronized boolean isEmpty()
    {
        return waiters.head == null;
    }
    
    protected synchronized boolean tryTake()
    {
        if (closed)
            return false;
        boolean available = permits > 0;
        if (available)
            --permits;
        return available;
    }
    
    /**
     * When closed, the waiter is always queued and false returned, so the caller blocks until
     * drain signals it.
     */
    protected synchronized boolean enqueue(ChainedDataAccess wait)
    {
        if (closed)
        {
            waiters.append(wait);
            return false;
        }
        boolean available = permits > 0;
        if (available)
            --permits;
        else
            waiters.append(wait);
        return available;
    }
}
