/*
 * Row set backed by an IntList of row numbers, with builders that intersect it with another
 * DerivedRowSet, a BitSetCursor's bits or a ListRowSet's ids, keeping the flags of the first
 * argument. A lookup map over the store is built on first request and kept in cache.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;

public class DerivedRowSet extends RowSet
{
	/**
	 * volatile so that the double-checked build in getCache publishes a fully built map.
	 */
	transient volatile IntIntMap cache;
	protected IntList store;

	public static final DerivedRowSet create(final String name)
	{
		return new DerivedRowSet(name, new IntList(0), 0);
	}

	// Built lazily from the store, with double-checked locking.
	protected IntIntMap getCache()
	{
		if (cache == null) synchronized (this)
		{
			if (cache == null)
			{
				// Built once from the store; nothing shown here rebuilds it if the store changes
				// later.
				cache = store.toIndexMap();
			}
		}
		return cache;
	}

	protected int lookup(final int pos)
	{
		return store.resolve(pos);
	}

	public DerivedRowSet(final String name, final IntList store, final int flags)
	{
		super(name, flags, store.allocate());
		this.store = store;
	}

	public DerivedRowSet(final ListRowSet pri)
	{
		super(pri.name, pri.flags, pri.size());
		// Locks pri while copying so its ids are read together, each converted to an unsigned int.
		synchronized (pri)
		{
			store = new IntList(pri.size());
			for (int i = 0; i < pri.size(); i++)
			{
				store.add(ByteUtil.readUint(pri.ids.get(i)));
			}
		}
	}

	@Override
	public int size()
	{
		return store.allocate();
	}

	@Override
	public int byteSize()
	{
		// Counts the backing array at four bytes per int, so it follows capacity rather than the
		// number of stored rows: a 16-slot array gives 64.
		return store.getElements().length << 2;
	}

	@Override
	protected int computeSize()
	{
		return store.resolve(position);
	}

	@Override
	public ResultRows cellAt(final int row)
	{
		return new ResultRows(store, true, rowRange(this, row));
	}

	protected static final DerivedRowSet combine(final String name, final DerivedRowSet eg1, final DerivedRowSet eg2)
	{
		return new DerivedRowSet(name, IntList.intersection(eg1.store, eg2.store), eg1.flags);
	}

	protected static final DerivedRowSet combineWithDef(final String name, final DerivedRowSet eg1, final BitSetCursor d1)
	{
		return new DerivedRowSet(name, IntList.intersection(eg1.store, d1.bits.toIntList()), eg1.flags);
	}

	protected static final DerivedRowSet combineWithBq(final String name, final DerivedRowSet eg1, final ListRowSet bq1)
	{
		return new DerivedRowSet(name, RowSetOps.intersect(eg1.store, bq1.ids), eg1.flags);
	}

	protected static final DerivedRowSet combineBqWith(final String name, final ListRowSet bq1, final DerivedRowSet eg1)
	{
		// Here the flags come from bq1, the first argument.
		return new DerivedRowSet(name, RowSetOps.intersectFrom(bq1.ids, eg1.store), bq1.flags);
	}

	@Override
	protected void applyTo(IntList store1)
	{
		store1.addAll(store);
	}
}
