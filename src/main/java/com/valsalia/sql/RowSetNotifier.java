package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

/**
 * <p>A utility class for notifying RowSetListeners of RowSetEvents.
 * This utility class is designed for use by class that implement the RowSet interface.
 * The RowSetNotifier class maintains a list of listeners, and methods for
 * notifying the listeners of RowSetEvent events.</p>
 */
public class RowSetNotifier
{
    private ObjectArrayList listeners = new ObjectArrayList();
    private RowSet rowSet = null;

    public RowSetNotifier(RowSet rowSet)
    {
        this.rowSet = rowSet;
    }

    /**
     * Adds a RowSetListener to the list of listeners.
     */
    public void addRowSetListener(RowSetListener listener)
    {
        // Null listeners are ignored, and a listener already in the list is not added again, so it
        // gets each event once.
        if (listener != null) {
            synchronized (this.listeners) {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
            }
        }
    }

    /**
     * Removes a RowSetListener from the list of listeners.
     */
    public void removeRowSetListener(RowSetListener listener)
    {
        synchronized (this.listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Fires the cursorMoved notification to all listeners in the
     * listeners list.
     */
    public void notifyCursorMoved()
    {
        // The size is checked without the lock only to skip creating an event. All listeners
        // receive the same event object.
        if (listeners.size() > 0) {
            RowSetEvent event = new RowSetEvent(rowSet);
            synchronized (this.listeners) {
                // Listeners are called from last to first while the list's lock is held, so other
                // threads adding or removing listeners wait until every listener has been
                // notified.
                for (int i=listeners.size()-1; i>=0; i--) {
                    ( (RowSetListener) listeners.get(i)).cursorMoved(event);
                }
            }
        }
    }

    /**
     * Fires the rowChanged notification to all listeners in the
     * listeners list.
     */
    public void notifyRowChanged()
    {
        if (listeners.size() > 0) {
            RowSetEvent event = new RowSetEvent(rowSet);
            synchronized (this.listeners) {
                for (int i=listeners.size()-1; i>=0; i--) {
                    ( (RowSetListener) listeners.get(i)).rowChanged(event);
                }
            }
        }
    }

    /**
     * Fires the rowSetChanged notification to all listeners in the
     * listeners list.
     */
    public void notifyRowSetChanged()
    {
        if (listeners.size() > 0) {
            RowSetEvent event = new RowSetEvent(rowSet);
            synchronized (this.listeners) {
                for (int i=listeners.size()-1; i>=0; i--) {
                    ( (RowSetListener) listeners.get(i)).rowSetChanged(event);
                }
            }
        }
    }
}
