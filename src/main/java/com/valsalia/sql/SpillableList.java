/*
 * Provides a list whose first 10000 elements live in an in-memory array and whose remaining
 * elements are encoded with ValueCodec into pages of a temporary file, created on the first spill.
 * pageIndex maps each position past the limit to a page handle, and wrapperCache keeps decoded
 * values by handle so repeated reads skip the file. Inserts and removals in the memory part move
 * one element across the boundary, so the memory part stays full whenever pages are in use. The
 * set-style methods compare through ArrayUtil with a sort string and build their result by
 * appending to the list, then dropping the original prefix. Storage errors are printed rather than
 * thrown.
 */
package com.valsalia.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

public class SpillableList extends com.valsalia.global.ObjectList implements Cloneable, Serializable {

	// elements beyond this count are serialized into a paged file
	protected static final int MEMORY_LIMIT = 10000;

	/**
	 * Holds positions 0 to 9999 and is created eagerly. The file-backed fields below stay null
	 * until initStorage runs, and all of them are transient and rebuilt in readElements.
	 */
	private transient com.valsalia.global.ObjectArrayList memoryStore = new com.valsalia.global.ObjectArrayList(512);

	private transient com.valsalia.concurrent.FileOptions storage;
	private transient com.valsalia.global.IntList pageIndex;
	private transient com.valsalia.concurrent.LargeObjectFile pageCache;
	private transient com.valsalia.global.GrowableByteBuffer buffer;
	private transient com.valsalia.global.PooledCache wrapperCache;

	/**
	 * Runs only while pageIndex is null, so a list that never passes the limit never creates a
	 * temporary file.
	 */
	private void initStorage() throws SQLException {
		if (pageIndex == null) {
			pageIndex = new com.valsalia.global.IntList(512);
			com.valsalia.concurrent.DbFile pageFile = com.valsalia.concurrent.FileFactory2.createTempStore("HXTT", storage);
			com.valsalia.concurrent.FileFactory2.writeInitialData(pageFile, com.valsalia.concurrent.LargeObjectFile.createHeader(0), 4096, storage);
			pageCache = new com.valsalia.concurrent.LargeObjectFile(pageFile, 3, 4096, storage);
			buffer = new com.valsalia.global.GrowableByteBuffer(1024);
			wrapperCache = new com.valsalia.global.PooledCache(1024);
		}
	}

	/**
	 * Asks the cache to evict once it holds more than MEMORY_LIMIT entries, then stores the
	 * decoded value under its page handle.
	 */
	private void cacheEntry(int pageHandle, Object value) {
		if (wrapperCache.getCount() > MEMORY_LIMIT) {
			wrapperCache.evict();
		}
		wrapperCache.put(pageHandle, new ValueNode(value));
	}

	/**
	 * On a cache miss the page is read into the shared buffer, decoded and cached. A read or
	 * decode failure is printed and yields null, so callers cannot tell it from a stored null.
	 */
	private Object loadEntry(int pageHandle) {
		ValueNode holder = (ValueNode) wrapperCache.borrow(pageHandle);
		Object value;
		if (holder == null) {
			try {
				pageCache.readInto(buffer, pageHandle);
				value = com.valsalia.sql.common.ValueCodec.readValue(buffer);
				cacheEntry(pageHandle, value);
			} catch (SQLException ex) {
				System.err.println(ex);
				value = null;
			}
		} else {
			value = holder.value2;
		}
		return value;
	}

	public SpillableList(com.valsalia.concurrent.FileOptions fileOptions) {
		this.storage = fileOptions;
	}

	/**
	 * Unwraps WeakReference elements before comparing, and compares with
	 * SqlValueConverter.valuesEqual rather than equals, returning the first match or -1.
	 */
	@Override
	public int indexOf(Object objectToSearch) {
		for (int i = 0; i < size; i++) {
			Object element = get(i);
			if (element instanceof WeakReference) {
				element = ((WeakReference<?>) element).get();
			}
			if (com.valsalia.global.SqlValueConverter.valuesEqual(element, objectToSearch)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object objectToSearch) {
		for (int i = size - 1; i >= 0; i--) {
			if (com.valsalia.global.SqlValueConverter.valuesEqual(objectToSearch, (get(i)))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object clone() {
		SpillableList cloned = new SpillableList(storage);
		for (int i = 0; i < size; i++) {
			cloned.add(get(i));
		}
		return cloned;
	}

	@Override
	public Object[] toArray() {
		Object[] result = new Object[size];
		copyTo(result);
		return result;
	}

	@Override
	public void copyTo(Object[] fill) {
		for (int i = 0; i < size; i++) {
			fill[i] = get(i);
		}
	}

	@Override
	public Object get(int arrayIndex) {
		checkIndex(arrayIndex);
		if (arrayIndex < MEMORY_LIMIT) {
			return memoryStore.get(arrayIndex);
		}
		// Positions past the limit are offset by MEMORY_LIMIT into pageIndex; for example,
		// position 10005 reads the handle at pageIndex 5.
		int pageHandle = pageIndex.resolve(arrayIndex - MEMORY_LIMIT);
		return loadEntry(pageHandle);
	}

	@Override
	public Object set(int arrayIndex, Object obj) {
		checkIndex(arrayIndex);
		if (arrayIndex < MEMORY_LIMIT) {
			return memoryStore.set(arrayIndex, obj);
		}
		// A paged value is not rewritten in place. The new value goes to a fresh page and
		// pageIndex is pointed at it, the old value is fetched first so it can be returned, and on
		// failure the mapping keeps the old page.
		Object prevObject = get(arrayIndex);
		try {
			buffer.setCount(0);
			com.valsalia.sql.common.ValueCodec.writeValue(buffer, obj);
			int pageHandle = pageCache.writeData(-4, buffer.getBuffer(), 0,
					buffer.count(), false, storage.lockTimeout);
			cacheEntry(pageHandle, obj);
			pageIndex.set(arrayIndex - MEMORY_LIMIT, pageHandle);
		} catch (SQLException e) {
			System.err.println(e);
		}
		return prevObject;
	}

	@Override
	public void add(Object obj) {
		// Past the limit, size grows only after the write succeeds, so a failed spill prints the
		// error and the element is not added.
		if (size < MEMORY_LIMIT) {
			memoryStore.add(obj);
			size++;
		} else {
			try {
				initStorage();
				buffer.setCount(0);
				com.valsalia.sql.common.ValueCodec.writeValue(buffer, obj);
				int pageHandle = pageCache.writeData(-4, buffer.getBuffer(), 0,
						buffer.count(), false, storage.lockTimeout);
				cacheEntry(pageHandle, obj);
				pageIndex.add(pageHandle);
				size++;
			} catch (SQLException ex) {
				System.err.println(ex);
			}
		}
	}

	@Override
	public void insert(int arrayIndex, Object obj) {
		// Unlike checkIndex, this accepts position size, so insert can append.
		if (arrayIndex > size || arrayIndex < 0) {
			throw new IndexOutOfBoundsException("Index: " + arrayIndex + ", Size: "+ size);
		}
		if (arrayIndex < MEMORY_LIMIT) {
			memoryStore.insert(arrayIndex, obj);
			size++;
			// The memory part may briefly hold 10001 elements, and the one pushed to position
			// 10000 is taken out and reinserted as the first paged element. Example: with 10000
			// elements, inserting at 5 moves the old element 9999 to paged position 10000 and ends
			// with size 10001.
			if (memoryStore.size() > MEMORY_LIMIT) {
				Object elementToSwap = memoryStore.removeAt(MEMORY_LIMIT);
				size--;
				insert(MEMORY_LIMIT, elementToSwap);
			}
		} else {
			try {
				initStorage();
				buffer.setCount(0);
				com.valsalia.sql.common.ValueCodec.writeValue(buffer, obj);
				int pageHandle = pageCache.writeData(-4, buffer.getBuffer(), 0,
						buffer.count(), false, storage.lockTimeout);
				cacheEntry(pageHandle, obj);
				pageIndex.insert(arrayIndex - MEMORY_LIMIT, pageHandle);
				size++;
			} catch (Exception e) {
				System.err.println(e);
			}
		}
	}

	@Override
	public Object removeAt(int arrayIndex) {
		checkIndex(arrayIndex);
		Object removedObject;
		if (arrayIndex < MEMORY_LIMIT) {
			removedObject = memoryStore.removeAt(arrayIndex);
			size--;
			// If paged elements remain, the first one is pulled back to position 9999 to refill
			// memory. Example: at size 10003, removing position 2 leaves 10002, dropping pageIndex
			// 0 gives 10001, and reinserting that element restores 10002.
			if (size >= MEMORY_LIMIT) {
				int pageHandle = pageIndex.resolve(0);
				pageIndex.removeAt(0);
				size--;
				Object elementToSwap = loadEntry(pageHandle);
				insert(MEMORY_LIMIT - 1, elementToSwap);
			}
		} else {
			// For a paged element only its mapping in pageIndex is dropped.
			removedObject = get(arrayIndex);
			pageIndex.removeAt(arrayIndex - MEMORY_LIMIT);
			size--;
		}
		return removedObject;
	}

	@Override
	public boolean remove(Object object) {
		// Returns false both when nothing matches and when the matched element is null, because
		// the removed value is tested against null.
		int idx = indexOf(object);
		if (idx < 0) {
			return false;
		}
		return removeAt(idx) != null;
	}

	@Override
	public void clear() {
		// Empties the memory part and the page mapping but keeps the temporary file, cache and
		// buffer for later spills.
		if (size > 0) {
			memoryStore.clear();
			if (pageIndex != null) {
				pageIndex.clear();
			}
			size = 0;
		}
	}

	private void checkIndex(int arrayIndex) {
		if (arrayIndex >= size || arrayIndex < 0) {
			throw new IndexOutOfBoundsException("Index: " + arrayIndex + ", Size: "+size);
		}
	}

	/**
	 * Writes size followed by every element, fetching paged ones through get.
	 */
	private synchronized void writeElements(ObjectOutputStream s) throws IOException {
		// Elements are written in position order, so readElements can rebuild the list by
		// appending.
		s.writeInt(size);
		for (int i = 0; i < size; i++) {
			s.writeObject(get(i));
		}
	}

	private synchronized void readElements(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		int count = s.readInt();
		// Rebuilds the list from scratch with a fresh memory part and default file options (a
		// failure to create them is ignored). Re-adding each element spills those past the limit
		// into a new file, because pageIndex is still null after default reading.
		size = 0;
		memoryStore = new com.valsalia.global.ObjectArrayList(512);
		try {
			storage = new com.valsalia.concurrent.FileOptions(0, null, null, null);
		} catch (SQLException ex) {
		}
		for (int i = 0; i < count; i++) {
			add(s.readObject());
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		writeElements(s);
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		readElements(s);
	}

	/**
	 * Add all Distinct to sorted!
	 */
	public void addAllDistinct(boolean sorted, SpillableList otherList, String sort) throws SQLException {
		// When sorted is true, the list is first reduced to sorted distinct form; otherwise it
		// must already be sorted and distinct by sort. Binary search returns -1 minus the
		// insertion point for a missing element, so idx -3 inserts at 2 and order is kept, while
		// elements already present are skipped.
		if (sorted) {
			ensureUnique(sort);
		}
		for (int i = 0; i < otherList.size; i++) {
			int idx = searchIndex(otherList.get(i), sort);
			if (idx < 0) {
				this.insert(-1 - idx, otherList.get(i));
			}
		}
	}

	/**
	 * Keeps the elements of this list that occur in the other list, followed by
	 * the elements of the other list that occur in this list.
	 */
	public void symmetricRemove(SpillableList otherList, String sort) {
		// Matches use linear indexOfIn scans. Both loops are bounded by the original length, so
		// appended elements are not revisited, and the second search looks only at the original
		// part.
		int origLen = size;
		for (int i = 0; i < origLen; i++) {
			if (indexOfIn(otherList, 0, otherList.size, get(i), sort) >= 0) {
				this.add(get(i));
			}
		}
		for (int i = 0; i < otherList.size; i++) {
			if (indexOfIn(this, 0, origLen, otherList.get(i), sort) >= 0) {
				this.add(otherList.get(i));
			}
		}
		// drop the original elements
		removeRange(0, origLen);
	}

	/**
	 * Keeps only the elements that also occur in the other list.
	 */
	public void removeCommon(boolean sorted, SpillableList otherList, String sort) throws SQLException {
		if (sorted) {
			ensureUnique(sort);
		}
		int origLen = size;
		// flags marks original positions found by binary search within the first origLen elements,
		// which must be sorted by sort. Flagged elements are appended in their original order and
		// the originals then dropped.
		boolean flags[] = new boolean[origLen];
		for (int i = 0; i < otherList.size; i++) {
			int idx = com.valsalia.global.ArrayUtil.binarySearch(this, 0, origLen, otherList.get(i), sort);
			if (idx >= 0) {
				flags[idx] = true;
			}
		}
		for (int i = 0; i < origLen; i++) {
			if (flags[i]) {
				this.add(get(i));
			}
		}
		removeRange(0, origLen);
	}

	/**
	 * this = this-other
	 */
	public void removeAll(SpillableList otherList, String sort) {
		int nextSlot = 0;
		// Compacts in place: each element absent from the other list is copied to nextSlot, then
		// the tail is trimmed. Example: [A,B,C] minus [B] sets positions 0 and 1 to A and C and
		// removes position 2.
		for (int used = 0; used < size; used++) {
			if (indexOfIn(otherList, 0, otherList.size, get(used), sort) < 0) {
				this.set(nextSlot++, get(used));
			}
		}
		removeRange(nextSlot, size); // trim
	}

	/**
	 * Removes the elements that also occur in the other list.
	 */
	public void retainAll(boolean sorted, SpillableList otherList, String sort) throws SQLException {
		if (sorted) {
			ensureUnique(sort);
		}
		int origLen = size;
		// Same flag pass as removeCommon, but this keeps the unflagged positions.
		boolean flags[] = new boolean[origLen];
		for (int i = 0; i < otherList.size; i++) {
			int idx = com.valsalia.global.ArrayUtil.binarySearch(this, 0, origLen, otherList.get(i), sort);
			if (idx >= 0) {
				flags[idx] = true;
			}
		}
		for (int i = 0; i < origLen; i++) {
			if (!flags[i]) {
				this.add(get(i));
			}
		}
		removeRange(0, origLen);
	}

	/**
	 * this = {A,C,C,D}==>{A,C,D}
	 */
	public void ensureUnique(String sort) throws SQLException {
		int origLen = size;
		// Each original element is binary searched in the region appended after origLen and
		// inserted at its insertion point only when absent, so that region grows sorted and
		// distinct. The original prefix is then removed.
		for (int i = 0; i < origLen; i++) {
			int idx = com.valsalia.global.ArrayUtil
					.binarySearch(this, origLen, size - origLen, get(i), sort);
			if (idx < 0) {
				this.insert(-1 - idx, get(i));
			}
		}
		removeRange(0, origLen);
	}

	public void findAll(int[] indices, String sort) throws SQLException {
		// Supplies a fresh all-false flag array of the same length.
		findAll(indices, new boolean[indices.length], sort);
	}

	public void findAll(int[] toReturn, boolean[] toCheck, String sort) throws SQLException {
		com.valsalia.global.ArrayUtil.sortRange(this, 0, size, toReturn, toCheck, sort);
	}

	/**
	 * searchIndex in sorted(distinct) list
	 */
	public int searchIndex(Object key, String sort) throws SQLException {
		return com.valsalia.global.ArrayUtil.binarySearch(this, 0, size, key, sort);
	}

	private final static int indexOfIn(SpillableList list, int off, int len, Object itm, String sort) {
		// A comparison that throws SQLException counts as no match for that position.
		int end = off + len;
		for (int i = off; i < end; i++) {
			try {
				if (com.valsalia.global.ArrayUtil.compareObjects(list.get(i), itm, sort) != 0) {
					continue;
				}
				return i;
			} catch (SQLException ex) {
			}
		}
		return -1;
	}

	private void removeRange(int fromIndex, int startIndex) {
		// Treats the second argument as the exclusive end. Below the limit, the memory part is
		// trimmed at once and size is re-read from it. Otherwise elements are removed one at a
		// time from the high end, so lower positions stay valid while paged elements shift back
		// into memory.
		if (size < MEMORY_LIMIT) {
			memoryStore.removeRange(fromIndex, startIndex);
			size = memoryStore.size();
		} else {
			for (int i = startIndex - 1; i >= fromIndex; i--) {
				removeAt(i);
			}
		}
	}

}
