/*
 * Growable array list of objects built on ObjectList's size counter. Alongside index-based access
 * it has set operations that treat the contents as a sorted, collation-ordered sequence. Those
 * operations locate values with ArrayUtil.binarySearch, insert at the decoded insertion point, and
 * often build the result after the original prefix before removing that prefix with removeRange.
 * Every removal nulls the vacated slots. Java serialization writes only the live elements, because
 * the backing array is transient.
 */
package com.valsalia.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class ObjectArrayList extends ObjectList implements Cloneable,
Serializable{
	/**
	 * Capacity is elements.length, and only the first size slots are live. Slots past size are
	 * kept null by removeAt, clear and removeRange.
	 */
	protected transient Object[] elements;
    /**
     * Empty Constructor.
     */
    public ObjectArrayList() {
        // Starts with capacity 10.
        this(10);
    }

    /**
     * Constructor that allows to specify initial size.
     */
    public ObjectArrayList(int initialSize) {
        elements = new Object[initialSize];
    }

    @Override
    public int indexOf(Object elem) {
        // Entries held as WeakReference are unwrapped before the comparison, so a search by value
        // finds the referent.
        for (int i = 0; i < size; i++) {
            if (SqlValueConverter.valuesEqual(
						elements[i] instanceof WeakReference ?
							((WeakReference)elements[i]).get() : elements[i],
						elem)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object elem) {
        for (int i = size - 1; i >= 0; i--) {
            if (SqlValueConverter.valuesEqual(elem, elements[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object clone() {
        // Shallow copy whose capacity equals the current size. An empty source gives a
        // zero-capacity clone, which ensureCapacity grows to 1 on the first add.
        ObjectArrayList clone = new ObjectArrayList(size);
        System.arraycopy(elements, 0, clone.elements, 0, size);
        clone.size = size;
        return clone;
    }

    @Override
    public Object[] toArray() {
    	Object[] array = new Object[size];
        copyTo(array);
        return array;
    }
    
    @Override
    public void copyTo(Object[] array) {
        // The target array must hold at least size slots, or System.arraycopy throws.
        System.arraycopy(elements, 0, array, 0, size);
    }
    
    @Override
	public Object get(int index) {
        checkIndex(index);
        return elements[index];
    }
    
    @Override
    public Object set(int index, Object elem) {
        checkIndex(index);
        Object oldValue = elements[index];
        elements[index] = elem;
        return oldValue;
    }

    @Override
    public void add(Object elem) {
        ensureCapacity(size + 1);
        elements[size++] = elem;
    }
    
	public void addRange(ObjectArrayList other,
			int  otherStartingIndex,
            int  count) {
		// Clamps count to the elements left in other after the start index.
		if( count > other.size - otherStartingIndex )
			count = other.size - otherStartingIndex;
		insertArray(
				size,
				other.elements,
				otherStartingIndex,
				count );
	}
	
    public void appendAllElements(ObjectArrayList other) {
    	insertArray(
    			size,
    			other.elements,
    			0, other.size );
    }
	
    public void copyIntoFrom(Object[] from, int from_offset) {
    	insertArray(
    			size,
    			from,
    			from_offset, from.length - from_offset );
	}
    
	public void insertArray(int index,
			Object[] buf,
			int bufOffset,
			int bufLength) {
        // index may equal size, which appends.
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException(
                "Index: "+index+", Size: "+size);
        }
        ensureCapacity(size + bufLength);
        // Opens a gap of bufLength slots by shifting the tail right before copying the new items
        // in.
        System.arraycopy(elements, index, elements, index + bufLength,
        	size - index);
        System.arraycopy(buf, bufOffset, elements, index, bufLength);
        size += bufLength;
    }
    
    @Override
    public void insert(int index, Object elem) {
        if (index > size || index < 0) {
            throw new IndexOutOfBoundsException(
                "Index: "+index+", Size: "+size);
        }
        ensureCapacity(size + 1);
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = elem;
        size++;
    }

    @Override
    public Object removeAt(int index) {
        checkIndex(index);
        Object oldValue = elements[index];
        int numMoved = size - index - 1;
        if (numMoved > 0) {
            System.arraycopy(elements, index+1, elements, index, numMoved);
        }
        // Clears the freed last slot so the list no longer references the removed object.
        elements[--size] = null;
        return oldValue;
    }

    @Override
    public boolean remove(Object elem) {
        int i = indexOf(elem);
        if (i < 0) {
            return false;
        }
        // Reports whether the removed element was non-null.
        return removeAt(i) != null;
    }

    @Override
    public void clear() {
        if (size > 0) {
            for (int i=0; i<size; i++) {
                elements[i] = null;
            }
            size = 0;
        }
    }

    private void checkIndex(int index) {
        if (index >= size || index < 0) {
            throw new IndexOutOfBoundsException(
                "Index: "+index+", Size: "+size);
        }
    }

    protected void ensureCapacity(int minCapacity) {
    	int cachedCapacity = elements.length;
        if (minCapacity > cachedCapacity) {
            // Grows by half plus one. Capacity 10 needing 11 becomes 16, and a request for 30 gets
            // exactly 30.
            int newCapacity = (cachedCapacity * 3) / 2 + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            // The first size entries are passed to ArrayUtil.copyObjectRange along with the new
            // capacity, and the result replaces the array.
            elements = ArrayUtil.copyObjectRange(
            		elements, 0, size, newCapacity);
        }
    }

    // Write instance to object output stream.
    private synchronized void writeObject(ObjectOutputStream out)
                                                         throws IOException {
        // Writes the count first so readObject can size the array exactly.
        out.writeInt(size);
        for (int i=0; i<size; i++) {
            out.writeObject(elements[i]);
        }
    }

    // Restore instance from object input stream.
    private synchronized void readObject(ObjectInputStream in)
				throws IOException, ClassNotFoundException {
        size = in.readInt();
        // The restored list has no spare capacity.
        elements = new Object[size];
        for (int i=0; i<size; i++) {
            elements[i] = in.readObject();
        }
    }

    public void appendAll(ObjectArrayList other) {
    	insertArray(
    			size,
    			other.elements,
    			0, other.size );
	}
    
	public void addAllUnique(boolean this_distinct,
    		ObjectArrayList that, String collation) throws SQLException {
		// Optionally reduces this list to a sorted, duplicate-free sequence first, as the binary
		// searches below assume.
		if (this_distinct)
			removeDuplicates(collation);

		for (int j = 0; j < that.size; j++) {
			// A negative result is decoded with -1-index into an insertion point, so -3 inserts at
			// 2 and keeps the order.
			int index = indexOfValue(that.elements[j], collation);
			if (index < 0)
				insert(-1 - index, that.elements[j]);
		}
	}
	
    /**
     * Values absent from the other list are appended after the first originalSize slots, and the original prefix is
     * then removed, so only the appended values remain.
     */
    public void symmetricDifference(
    		ObjectArrayList that, String collation) {
		final int originalSize = size;
		for (int k = 0; k < originalSize; k++)
			if (indexOfWithCollation(that.elements, 0, that.size,
					elements[k], collation) < 0)
				add(elements[k]);

		// Only the original prefix is searched, so values appended by the first loop do not hide
		// matches.
		for (int k = 0; k < that.size; k++)
			if (indexOfWithCollation(elements, 0, originalSize,
					that.elements[k], collation) < 0)
				add(that.elements[k]);

		removeRange(0, originalSize);
	}

	public void removeMatching(boolean this_distinct,
			ObjectArrayList that,
			String collation) throws SQLException {
		if (this_distinct)
			removeDuplicates(collation);

		// Positions at or past originalSize hold the result and are filled only after all marks
		// are set.
		final int originalSize = size;
		boolean[] isMatching = new boolean[originalSize];

		for (int k = 0; k < that.size; k++) {
			// Marks the single slot the search lands on, so a value repeated in this list is
			// marked once unless duplicates were removed.
			int index = ArrayUtil.binarySearch(
			        elements, 0, originalSize, that.elements[k], collation);
			if (index >= 0)
				isMatching[index] = true;
		}

		// Appends only the marked values, so after the prefix is removed the list holds just the
		// elements found in that.
		for (int k = 0; k < originalSize; k++)
			if (isMatching[k])
				add(elements[k]);

		removeRange(0, originalSize);
	}
	
	/**
	 * Compacts in place with a linear collation search, so neither list needs to be sorted.
	 */
	public void removeAllMatching(ObjectArrayList that, String collation) {
		int kept = 0;
		for (int i = 0; i < size; i++)
			if (indexOfWithCollation(that.elements,
					0, that.size,
					elements[i],
					collation) < 0)
				elements[kept++] = elements[i];
		// Nulls the now-unused tail.
		removeRange(kept, size);
	}

	public void retainMatching(boolean this_distinct,
			ObjectArrayList that,
			String collation) throws SQLException {
		if (this_distinct)
			removeDuplicates(collation);

		final int originalSize = size;
		boolean[] isMatching = new boolean[originalSize];

		for (int k = 0; k < that.size; k++) {
			int index = ArrayUtil.binarySearch(
					elements, 0, originalSize, that.elements[k], collation);

			if (index >= 0)
				isMatching[index] = true;
		}

		// Appends only the unmarked values, so the list keeps just the elements not found in that.
		for (int k = 0; k < originalSize; k++)
			if (!isMatching[k])
				add(elements[k]);

		removeRange(0, originalSize);
	}
	
	/**
	 * Builds a sorted copy without duplicates in the tail after oldSize, then drops the original
	 * prefix. For example, [b, a, b] grows to [b, a, b, a, b] and ends as [a, b].
	 */
	public void removeDuplicates(String collation) throws SQLException {
		int oldSize = size;
		for( int i=0; i < oldSize; ++i ) {
			int index = ArrayUtil.binarySearch(elements, oldSize,
					    size - oldSize, elements[i], collation);
			if (index < 0) // elements[i] is not yet in the sorted tail
    			insert(-1-index, elements[i]);
		}
		removeRange(0, oldSize);
	}
	private static final int indexOfWithCollation(
			Object[] anArray, int firstIndex, int count,
			Object elem, String collation) {
        int end = firstIndex + count;
		for (int i = firstIndex; i < end; i++) {
            // A comparison that throws SQLException counts as no match, and the scan continues.
            try {
            	if (ArrayUtil.compareObjects(
						anArray[i], elem, collation) != 0)
					;
				else
					return i;
			} catch (SQLException ignored) {
			}
		}
		return -1;
	}
	
	public void removeRange(int fromIndex, int toIndex) {
		// Shifts the elements after toIndex down to fromIndex, then nulls the slots freed at the
		// end. With size 5, removing [1,3) moves 2 elements and clears indexes 3 and 4.
		final int moveCount = size - toIndex;
		System.arraycopy(elements, toIndex, elements, fromIndex, moveCount);

		final int newSize = size - (toIndex - fromIndex);
		while (size != newSize)
			elements[--size] = null;
	}
	
	public static final ObjectArrayList[] createArray(
			int arraySize, int initialCapacity) {
		// Each list gets the same initial capacity.
		ObjectArrayList[] array = new ObjectArrayList[arraySize];
		for (int i = 0; i < arraySize; i++)
			array[i] = new ObjectArrayList(initialCapacity);
		return array;
	}
	
	public void removeMatches(int[] indices, String collation
            ) throws SQLException {
		// Passes a fresh all-false flag array that is discarded once sortRange returns.
		markMatches(indices, new boolean[indices.length], collation);
	}

	public void markMatches(
            int[] indices, boolean[] deletions, String collation)
            throws SQLException {
		ArrayUtil.sortRange( elements, 0, size, indices, deletions, collation );
	}
	
	public void addIfAbsent(Object toInsert, String collation
			) throws SQLException {
		// Inserts at the decoded insertion point -(index+1) only when the value is absent.
		int index = ArrayUtil.binarySearch(elements, 0,
				    size, toInsert, collation);
		if (index < 0)
			insert(-(index + 1), toInsert);
	}
	
	public int indexOfValue(Object elem, String collation
			) throws SQLException {
		// Returns the binarySearch result unchanged, including its negative encoding of a missing
		// value.
		return ArrayUtil.binarySearch(elements, 0,
				    size, elem, collation);
	}
 }
