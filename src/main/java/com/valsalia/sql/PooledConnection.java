/*
 * Tracks prefetched result sets and cached entries for one ConnectionStatement. The entry capacity
 * comes from the owner's setLock call at construction. Once the last pending result set is
 * released, the connection is handed back through owner.release.
 */
package com.valsalia.sql;

import java.sql.SQLException;

public class PooledConnection
{
	private ConnectionStatement owner;

	protected int capacity;

	private com.valsalia.global.ObjectArrayList pendingQueue = new com.valsalia.global.ObjectArrayList();

	protected com.valsalia.global.ObjectArrayList entries=new com.valsalia.global.ObjectArrayList();

	protected com.valsalia.global.IntHashtable entryIndex= new com.valsalia.global.IntHashtable();

	public PooledConnection(ConnectionStatement connPool) throws SQLException
	{
		owner = connPool;

		capacity = connPool.setLock( true, 3000 );

	}


	protected int getCapacity(){
		return capacity;
	}

	protected void addPending( PrefetchedResultSet pending )
	{

		pendingQueue.add( pending );
	}

	protected void releasePending( PrefetchedResultSet pending )
	{
		synchronized ( pendingQueue )
		{
			pendingQueue.remove( pending );

			if ( pendingQueue.size() == 0 )
				owner.release( this );
		}
	}


	protected boolean isEmpty()
	{
		synchronized(entries){
		     return entries.size()==0;
		}
	}

	protected void cacheEntry( CacheKey entry)
	{
		synchronized(entries){
			// Only types from 1 to capacity are accepted, one entry per type; with capacity 4,
			// types 0 and 5 and a second type-2 entry are all ignored.
			if(( entry.type<= capacity )&& (entry.type > 0 ) && entryIndex.get( entry.type ) == null)
			{
				 entries.add( entry );

			     entryIndex.put( entry.type ,entry);
			}
		}

	}


}
