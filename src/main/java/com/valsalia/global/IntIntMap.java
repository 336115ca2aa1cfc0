package com.valsalia.global;

/**
 * Hash table from int keys to int values, kept in an IntHashtable. A missing key reads as
 * Integer.MIN_VALUE.
 */
public class IntIntMap {

	private final IntHashtable table;

	public IntIntMap(int initialCapacity) {
		table = new IntHashtable(initialCapacity);
	}

	/**
	 * Returns the number of keys in this table.
	 */
	public int size() {
		return table.getCount();
	}

	/**
	 * A null from the table means no mapping and reads as Integer.MIN_VALUE, so a stored
	 * Integer.MIN_VALUE looks the same as a missing key.
	 */
	private static int value(Object value) {
		return value == null ? Integer.MIN_VALUE : ((Integer) value).intValue();
	}

	/**
	 * Returns the old value, or Integer.MIN_VALUE if the key was new.
	 */
	public int put(int key, int value) {
		// The int is boxed for the table and unboxed again on the way out.
		return value(table.put(key, Integer.valueOf(value)));
	}

	/**
	 * Returns the value mapped to the key, or Integer.MIN_VALUE if there is none.
	 */
	public int get(int key) {
		return value(table.get(key));
	}

	/**
	 * Returns the removed value, or Integer.MIN_VALUE if the key was not mapped.
	 */
	public int remove(int key) {
		return value(table.remove(key));
	}

	public void clear() {
		table.clear();
	}
}
