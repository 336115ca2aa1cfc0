/*
 * Keeps ValueContainer entries in compareTo order and finds them with a private binary search. A
 * key that is found has its entry's length set, and a missing key gets a new entry inserted at the
 * search's insertion point, so the order still holds for later searches.
 */
package com.valsalia.sql;

/**
 * Keeps entries sorted by key so that each lookup is a binary search; the element order must agree
 * with ValueContainer.compareTo.
 */
public class CountingVector extends com.valsalia.global.ObjectArrayList
{

	public void addOrIncrement( final Object key, final int popCount )
	{
		final int index =binarySearch( elements, 0, size, key);


		if ( index >= 0 )
		{
			( ( ValueContainer ) elements[index] ).setLength( popCount );
		}
		else
		{
			// The insertion point is decoded from the negative result, so a miss returned as -3
			// inserts at slot 2.
			insert( -( index + 1 ), new BufferedValue( key, popCount ) );
		}

	}

	public void decrementCount( final Object key, final int popCount )
	{
		final int index =binarySearch( elements, 0, size, key);
		// A key that is not present is ignored, with no entry created.
		if(index >=0){
			((ValueContainer)elements[index]).writeLength(popCount);
		}

	}

	public void addOrInsertRange( Object key, int startIndex, int endIndex )
	{
		final int index =binarySearch( elements, 0, size, key);


		if ( index >= 0 )
		{
			( ( ValueContainer ) elements[index] ).setLength( startIndex );
		}
		else
		{
			insert( -( index + 1 ), new RowIdSet( key, startIndex, endIndex ) );
		}
	}

	public int indexOf2( Object key )
	{
		return binarySearch( elements, 0, size, key);
	}

	public int indexOfFrom( int startIndex, Object key )
	{
		// Searches only from startIndex to the end of the list.
		return binarySearch( elements, startIndex, size-startIndex, key);
	}

	private static int binarySearch(Object[] elements,int from,int length, Object value)
	{
		int low = from;
		int high = from+length-1;

		while ( low <= high )
		{
			int mid = ( low + high ) / 2;

			 int compareValue = ( ( ValueContainer )elements[mid] ).compareTo( value );
			 if ( compareValue < 0 )
				low = mid + 1;
			else if ( compareValue > 0)
				high = mid - 1;
			else
				return mid;
		}
		// Encodes the insertion point low as -(low+1), so a miss is negative even when low is 0: a
		// key before every element returns -1.
		return -( low  + 1 );
	}

}
