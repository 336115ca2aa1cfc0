/*
 * Keeps a growable list of ints in an array whose filled prefix has length size, with most readers
 * and mutators synchronized on the list. allocate and resolve give the count and indexed reads
 * through Resolver, so retainMatching works on any Resolver. intersection, removeDuplicates and
 * toIndexMap build on the sort, search and copy routines of ArrayUtil. ensureCapacity replaces the
 * backing array when it grows, so an array taken from getElements stops tracking later changes.
 */
package com.valsalia.global;

public class IntList implements Resolver {

	private transient int size;
	private transient int[] elements;

	@Override
	public int allocate() {
		// Returns the number of stored elements, not the array capacity.
		return this.size;
	}

	public int[] getElements() {
		// Returns the backing array itself; slots at or past size hold leftover values.
		return this.elements;
	}

	public IntList() {
		this(16);
	}

	public IntList(int capacity) {
		this.elements = new int[capacity];
	}

	public IntList(IntList copyFrom) {
		// Locks the source so size and elements are read together; the copy's capacity is exactly
		// size, so its next add grows the array.
		synchronized (copyFrom) {
			this.size = copyFrom.size;
			this.elements = new int[this.size];
			System.arraycopy(copyFrom.elements, 0, this.elements, 0, this.size);
		}
	}

	public static final IntList[] createArray(int count, int capacity) {
		IntList[] result = new IntList[count];
		for (int i = 0; i < count; ++i) {
			result[i] = new IntList(capacity);
		}
		return result;
	}

	public static final int[][] toArrays(IntList[] lists) {
		int[][] result = new int[lists.length][];
		for (int i = 0; i < lists.length; ++i) {
			// Null or empty lists leave a null slot in the result, not an empty array.
			if (lists[i] != null && lists[i].allocate() > 0) {
				result[i] = lists[i].toArray();
			}
		}
		return result;
	}

	public synchronized int[] toArray() {
		return ArrayUtil.copyInts(this.elements, 0, this.size);
	}

	@Override
	public synchronized int resolve(int index) {
		checkIndex(index);
		return this.elements[index];
	}

	private void checkIndex(int index) {
		if (index >= this.size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
	}

	@Override
	public synchronized void add(int elem) {
		ensureCapacity(this.size + 1);
		this.elements[this.size++] = elem;
	}

	public synchronized void insert(int index, int elem) {
		ensureCapacity(this.size + 1);
		System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
		this.elements[index] = elem;
		++this.size;
	}

	public synchronized void set(int index, int elem) {
		this.elements[index] = elem;
	}

	public void writeFirstTo(Handle h) {
		if (allocate() > 0) {
			h.add(resolve(0));
		}
	}

	public void addFirstOf(IntList list) {
		if (list.allocate() > 0)
			add(list.resolve(0));
	}

	public void addAll(IntList list) {
		insertRange(this.size, list.elements, 0, list.size);
	}

	public void insertAll(int index, IntList list) {
		insertRange(index, list.elements, 0, list.size);
	}

	public void addAll(int[] array) {
		insertRange(this.size, array, 0, array.length);
	}

	public void insertRange(int index, int[] array, int offset, int length) {
		if (index > this.size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
		}
		ensureCapacity(this.size + length);
		// Opens a gap before filling it: inserting two values at index 1 of [a,b,c] first gives
		// [a,?,?,b,c].
		System.arraycopy(this.elements, index, this.elements, index + length, this.size - index);
		System.arraycopy(array, offset, this.elements, index, length);
		this.size += length;
	}

	public synchronized boolean removeValue(int value) {
		int len = this.size;
		for (int i = 0; i < len; ++i) {
			if (value != this.elements[i])
				continue;
			// Only the first occurrence is removed.
			removeAt(i);
			return true;
		}
		return false;
	}

	public synchronized void removeAt(int index) {
		checkIndex(index);
		int numMoved = this.size - index - 1;
		if (numMoved > 0) {
			System.arraycopy(this.elements, index + 1, this.elements, index, numMoved);
		}

		--this.size;
	}

	public synchronized void clear() {
		// Keeps the backing array, so capacity is not given back.
		this.size = 0;
	}

	// Grows the backing array by half plus one, or to the requested size if that is larger.
	private void ensureCapacity(int aimSize) {
		int capacity = this.elements.length;
		if (aimSize > capacity) {
			// Capacity 16 grows to 25; a request for 40 goes straight to 40.
			int newCapacity = capacity * 3 / 2 + 1;
			if (newCapacity < aimSize)
				newCapacity = aimSize;
			this.elements = ArrayUtil.copyInts(this.elements, 0, this.size, newCapacity);
		}
	}

	public synchronized boolean contains(int elem) {
		return ArrayUtil.containsInt(this.elements, 0, this.size, elem);
	}

	public synchronized int indexOf(int elem) {
		return ArrayUtil.indexOf(this.elements, 0, this.size, elem);
	}

	public synchronized void sortAscending() {
		ArrayUtil.reverseInts(this.elements, 0, this.size);
	}

	public synchronized void sort() {
		ArrayUtil.sortRange(this.elements, 0, this.size);
	}

	public synchronized int binarySearch(int key) {
		return ArrayUtil.binarySearch(this.elements, 0, this.size, key);
	}

	public synchronized int binarySearch(int key, int start, int len) {
		return ArrayUtil.binarySearch(this.elements, start, len, key);
	}

	public synchronized void removeDuplicates() {
		// Sorting brings equal values together so one pass can compact them: [3,1,3,2] becomes
		// [1,2,3] with size 3.
		ArrayUtil.sortRange(this.elements, 0, this.size);
		if (this.size <= 1)
			return;
		int to = 1;
		int value = this.elements[0];
		for (int from = 1; from < this.size; ++from) {
			if (this.elements[from] == value)
				continue;
			this.elements[to++] = this.elements[from];
			value = this.elements[from];
		}
		this.size = to;
	}

	// Small inputs use a linear scan; larger ones sort a copy of the longer list and binary search it.
	public static final IntList intersection(IntList la, IntList lb) {
		IntList r = new IntList((la.allocate() < lb.allocate()) ? la.allocate() : lb.allocate());
		// A product under 2000 means few comparisons, e.g. 40 by 49 scans linearly while 40 by 50
		// takes a sorted path. Results follow the scanned list's order and keep its duplicates.
		if (la.allocate() * lb.allocate() < 2000) {
			for (int i = 0; i < la.allocate(); ++i) {
				if (!(lb.contains(la.resolve(i))))
					continue;
				r.add(la.resolve(i));
			}
		} else if (la.size < lb.allocate()) {
			IntList copy = new IntList(lb);
			copy.sort();
			for (int i = 0; i < la.allocate(); ++i) {
				if (copy.binarySearch(la.resolve(i)) < 0)
					continue;
				r.add(la.resolve(i));
			}
		} else {
			IntList copy = new IntList(la);
			copy.sort();
			for (int i = 0; i < lb.allocate(); ++i) {
				if (copy.binarySearch(lb.resolve(i)) < 0)
					continue;
				r.add(lb.resolve(i));
			}
		}
		return r;
	}

	public static final IntList retainMatching(Resolver index, int[] match) {
		IntList result = new IntList(index.allocate());
		for (int i = 0; i < index.allocate(); ++i) {
			int value = index.resolve(i);
			// Values keep their order and duplicates; a value is kept only if its bit in match is
			// 1.
			if (BitSetUtil.getBitFromArray(match, value) == 1)
				result.add(value);
		}
		return result;
	}

	public IntIntMap toIndexMap() {
		IntIntMap map = new IntIntMap(this.size);
		for (int i = 0; i < this.size; ++i) {
			// Positions are put in ascending order, so for a duplicate value the surviving entry
			// depends on how put treats an existing key.
			map.put(this.elements[i], i);
		}
		return map;
	}
}
