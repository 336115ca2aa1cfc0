package com.valsalia.sql.server;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.sql.common.ServerInfo;

public abstract class AbstractNamedItemList implements NamedItemList {

	private ObjectArrayList items = new ObjectArrayList();

	@Override
	public synchronized int getCount() {
		return items.size();
	}

	public synchronized Object[] toArray() {
		return items.toArray();
	}

	@Override
	public synchronized ServerInfo itemAt(int index) {
		ServerInfo p = (ServerInfo) items.get2(index);
		return p;
	}


	public synchronized ServerInfo getAt(int index) {
		ServerInfo r = (ServerInfo) items.removeAt(index);
		return r;
	}

	protected synchronized void add(ServerInfo p, boolean fireEvent) {
        items.add(p);
	}

	@Override
	public  synchronized ServerInfo find(String name) {
		int index = items.indexOf(name);
		ServerInfo c = null;
		if (index >= 0)
			c = (ServerInfo) items.get2(index);
		return c;
	}

}
