package com.valsalia.global;

/**
 * Hash table from int keys to int values, without serialization and
 * without iterators. A missing key reads as Integer.MIN_VALUE.
 */
public class IntIntMap {

	private transient Node[] table;

	private transient int count;

	private int threshold;

	private float loadFactor;

	public IntIntMap(int initialCapacity) {
		if (initialCapacity < 0) {
			initialCapacity = 11;
		} else if (initialCapacity == 0)
			initialCapacity = 1;

		this.loadFactor = 0.75f;
		table = new Node[initialCapacity];
		threshold = (int) (initialCapacity * loadFactor);
	}

	/**
	 * Returns the number of keys in this table.
	 */
	public synchronized int size() {
		return count;
	}

	private void rehash() {
		int oldCapacity = table.length;
		Node[] oldTable = table;

		int newCapacity = oldCapacity * 2 + 1;
		Node[] newTable = new Node[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		table = newTable;

		for (int i = oldCapacity; i-- > 0;) {
			for (Node old = oldTable[i]; old != null;) {
				Node e = old;
				old = old.next;

				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	/**
	 * Returns the old value, or Integer.MIN_VALUE if the key was new.
	 */
	public synchronized int put(int key, int value) {
		int index = (key & 0x7FFFFFFF) % table.length;
		for (Node e = table[index]; e != null; e = e.next) {
			if (e.key == key) {
				int old = e.value;
				e.value = value;
				return old;
			}
		}

		if (count >= threshold) {
			rehash();
			index = (key & 0x7FFFFFFF) % table.length;
		}

		table[index] = new Node(key, value, table[index]);
		count++;

		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the value mapped to the key, or Integer.MIN_VALUE if there is none.
	 */
	public synchronized int get(int key) {
		if (count > 0) {
			int index = (key & 0x7FFFFFFF) % table.length;
			for (Node e = table[index]; e != null; e = e.next) {
				if (e.key == key) {
					return e.value;
				}
			}
		}
		return Integer.MIN_VALUE;
	}

	/**
	 * Returns the removed value, or Integer.MIN_VALUE if the key was not mapped.
	 */
	public synchronized int remove(int key) {
		int index = (key & 0x7FFFFFFF) % table.length;
		for (Node e = table[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev != null) {
					prev.next = e.next;
				} else {
					table[index] = e.next;
				}
				count--;
				return e.value;
			}
		}
		return Integer.MIN_VALUE;
	}

	public synchronized void clear() {
		if (count > 0) {
			int t = table.length;
			while (--t >= 0)
				table[t] = null;
			count = 0;
		}
	}

	private static final class Node {
		int key;
		int value;
		Node next;

		Node(int key, int value, Node next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}
}
