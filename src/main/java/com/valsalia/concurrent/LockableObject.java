package com.valsalia.concurrent;

import com.valsalia.global.Evictable;
import com.valsalia.global.ExpiryWorker;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * <hr>
 * <p>Description: Any lockable object should support the Session.</p>
 * <hr>
 */
public abstract class LockableObject
implements Session, Evictable
{
    /**
     * Base for named objects guarded by a counted lock state; the lock is acquired at construction
     * and the key is released to the manager when the state becomes idle.
     */
    protected abstract ObjectCache getManager();
    
    private String name = null;
    protected String key = null;
    
    public String getName() 
    {
        return name;
    }

    @Override
    public StringBuffer appendTo(StringBuffer inString)
    {
        return inString.append(key);
    }
    
    protected IntHolder lockState = null;
    
    /**
     * Milliseconds an idle object stays cached when it is released without a delay of its own.
     */
    private int closeDelay;
    
    /**
     * Counts the releases to idle, so a scheduled close is skipped once the object is released again.
     */
    private int releases = 0;
    
    private static ExpiryWorker closer;
    
    /**
     * Kind of object named in error messages.
     */
    protected String getKindName()
    {
        return "object";
    }
    
    public LockableObject(String key, String name, int level, int lockState, int closeDelay) 
    throws SQLException
    {
        this.closeDelay = closeDelay;
        this.key = key;
        this.name = name;
        this.lockState = new IntHolder(lockState);
        setFlags(level);
    }
    
    /**
     * Hands the object back to its manager when it is collected without an explicit commit.
     */
    @Override
    protected void finalize()
    throws SQLException
    {
        commit();
    }
    
    public void checkOpen()
    throws SQLException
    {
        if (lockState.isClosed())
            throw SQLState.SQLException(
                "Failed to access " + getKindName() + " " + name + " for it has been closed.",
                393216);
    }

    @Override
    public void setFlags(int level)
    throws SQLException
    {
        checkOpen();
        try 
        {
            lockState.acquire(level);
        } 
        catch (InterruptedException x) 
        {
            throw SQLState.SQLException(
                "Failed to acquire " + getKindName() + " " +  name, x,
                721152);
        }
    }
    
    /**
     * Releases delta holds; on reaching idle the key is returned to the manager after the delay
     * given as level (see onUnlocked), once per transition to idle.
     */
    @Override
    public synchronized void setRange(int delta, int level)
    throws SQLException
    {
        if (lockState != null)
        {
            lockState.release(delta);
            if (lockState.isIdle())
                onUnlocked(level);
        }
    }
    
    /**
     * Closes the idle object after level milliseconds (the close delay when level is 0), or at
     * once when level is negative.
     */
    protected void onUnlocked(int level)
    throws SQLException
    {
        int delay = level != 0 ? level : closeDelay;
        if (delay < 0)
        {
            releases++;
            releaseKey();
            return;
        }
        synchronized (LockableObject.class)
        {
            if (closer == null)
                closer = new ExpiryWorker();
        }
        closer.schedule(this, ++releases, delay, false);
    }
    
    /**
     * Whether the close scheduled under index is stale: the object was released again, is in use
     * again or has been closed.
     */
    @Override
    public synchronized boolean contains(int index)
    {
        return index != releases || !lockState.isIdle() || lockState.isClosed();
    }
    
    @Override
    public void release(int index)
    {
        if (!contains(index))
        {
            try
            {
                releaseKey();
            }
            catch (SQLException x)
            {
            }
        }
    }
    
    protected void releaseKey()
    throws SQLException
    {
        getManager().release(key, this);
    }

    @Override
    public boolean isClosed()
    {
        return lockState.isClosed();
    }
    
    @Override
    public void commit()
    throws SQLException
    {
        getManager().finishLoad(this);
    }
    
    @Override
    public synchronized void reset()
    {
        lockState.clear();
    }
    
    @Override
    public boolean isReleasable()
    {
        return lockState.isIdle();
    }
    
    /**
     * Called when a cached object is handed out again under the given level.
     */
    public void renew(int level)
    throws SQLException
    {
        checkOpen();
    }
    
    /**
     * Moves the underlying storage to the given access mode; returns whether it changed.
     */
    public abstract boolean isPageLocked(int mode)
    throws SQLException;
    
    public void changeLevel(int level, int oldLevel)
    throws SQLException
    {
        checkOpen();
        try 
        {
            lockState.change(level, oldLevel);
        } 
        catch (InterruptedException x) 
        {
            throw SQLState.SQLException("Failed to change lock level", x, 
                721152);
        }
    }
    
    @Override
    public Object getHandle()
    {
        return null;
    }
}
