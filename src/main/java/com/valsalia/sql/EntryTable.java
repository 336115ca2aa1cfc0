/*
 * Keeps records in insertion order, with a lazily built map from each record's key to its list
 * position. Every method is synchronized, so the list and the map change together.
 */
package com.valsalia.sql;

class EntryTable {
	
	protected com.valsalia.global.ObjectArrayList entries=new com.valsalia.global.ObjectArrayList();
	private com.valsalia.global.IntIntMap index=new com.valsalia.global.IntIntMap(16);
	private boolean indexBuilt;
	
	/**
	 * The first lookup after construction or after a removal rebuilds the map from the list.
	 * getEntry treats a negative result as not found.
	 */
	protected synchronized int findIndex(int id) {
		if (!indexBuilt) {
			indexBuilt=true;
			index.clear();
			for (int i=0;i<entries.size();i++) {
				index.put(((Record)entries.get(i)).key,i);
			}
		}
		return index.get(id);
	}

	protected synchronized Record getEntry(int id) {
		int idx=findIndex(id);
		return idx>=0?(Record)entries.get(idx):null;
	}

	protected synchronized void addEntry(Record entry) {
		if (indexBuilt) {
			index.put(entry.key,entries.size());
		}
		entries.add(entry);
	}

	protected synchronized Record removeEntry(int id) {
		if (indexBuilt) {
			int idx=index.remove(id);
			if (idx>=0) {
				// Removing an entry shifts later positions down, so the map is marked stale and
				// rebuilt on the next lookup.
				indexBuilt=false;
				return (Record)entries.removeAt(idx);
			}
			return null;
		}
		// Without a built map this path finds the matching record, removes it from entries and
		// returns it.
		for (int i=0;i<entries.size();i++) {
			Record entry=(Record)entries.get(i);
			if (entry.key==id) return (Record)entries.removeAt(i);
		}
		return null;
	}

	protected synchronized void clear() {
		entries.clear();
		index.clear();
	}

}
