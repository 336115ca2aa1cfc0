/*
 * Keeps an ordered list of ServerInfo entries and a list of change handles, and tells every handle
 * when an entry is added through add with fireEvent, passed to updateService, or taken out by
 * getAt. Item access locks the object itself, while the handle list is locked on its own.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.admin.ServerConfigChangeHandle;
import com.valsalia.sql.admin.ServerConfigListener;
import com.valsalia.sql.common.ServerInfo;

public abstract class AbstractNamedItemList implements NamedItemList, ServerConfigListener {

	private ObjectArrayList items = new ObjectArrayList();

	/**
	 * Guarded by synchronizing on this list, not on the enclosing object.
	 */
	private ObjectArrayList handles = new ObjectArrayList();

	public void addServerConfigChangeHandle(ServerConfigChangeHandle handle) {
		synchronized (handles) {
			// The check makes a second registration of the same handle a no-op, so it is told once
			// per change.
			if (handles.indexOf(handle) < 0)
				handles.add(handle);
		}
	}

	public void removeServerConfigChangeHandle(ServerConfigChangeHandle handle) {
		synchronized (handles) {
			handles.remove(handle);
		}
	}

	/**
	 * Tells every handle that a service was added (HANDLE_ADDED) or removed (HANDLE_REMOVED).
	 */
	protected void fireConfigChanged(int type, ServerInfo p) {
		Object[] hs;
		synchronized (handles) {
			// The array is taken while the lock is held; the handles are called after the lock is
			// released.
			hs = handles.toArray();
		}
		for (int i = 0; i < hs.length; i++)
			((ServerConfigChangeHandle) hs[i]).configChanged(type, p);
	}

	@Override
	public synchronized int getCount() {
		return items.size();
	}

	public synchronized Object[] toArray() {
		return items.toArray();
	}

	@Override
	public synchronized ServerInfo itemAt(int index) {
		ServerInfo p = (ServerInfo) items.get(index);
		return p;
	}


	public synchronized ServerInfo getAt(int index) {
		// Removes, rather than only reads, the entry at index, then reports it to the handles as
		// HANDLE_REMOVED.
		ServerInfo r = (ServerInfo) items.removeAt(index);
		fireConfigChanged(HANDLE_REMOVED, r);
		return r;
	}

	protected synchronized void add(ServerInfo p, boolean fireEvent) {
        items.add(p);
        // With fireEvent false the entry is stored silently; with true it goes through
        // updateService with ref true, so a subclass override also sees it.
        if (fireEvent)
        	updateService(p, true);
	}

	/**
	 * A service was added or changed: the handles learn it. With ref true a subclass keeps the
	 * change, as ServiceConfig saves its service list.
	 */
	public synchronized void updateService(ServerInfo p, boolean ref) {
		fireConfigChanged(HANDLE_ADDED, p);
	}

	@Override
	public  synchronized ServerInfo find(String name) {
		int index = items.indexOf(name);
		ServerInfo c = null;
		if (index >= 0)
			c = (ServerInfo) items.get(index);
		return c;
	}

}
