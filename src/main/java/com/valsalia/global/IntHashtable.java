package com.valsalia.global;

/**
 * 以int为键的哈希表，如果key都是数字可以用这个类</br>
 */
public class IntHashtable {
	/**
	 * 一个数组的HashEntry实现了哈希表。所有插入元素根据其哈希码散列存储这个表。
	 * 如果多个元素的哈希值相同则放置在同一个数组元素（桶）。
	 * 
	 */
	protected transient IntEntry[] table;

	/**
	 * 元素数量。
	 */
	protected transient int count;

	/**
	 * 最大填充容量; 当元素个数达到阈值时，集合自动扩展（调用rehash()方法）
	 */
	private int threshold;

	/**
	 * 加载因子，决定何时自动扩展的填充程度，默认0.75f。
	 */
	private float loadFactor;

	/**
	 * 构造时指定的初始化容量</br>
	 * 
	 */
	private transient int capacity;

	/**
	 * 获取当前已分配的所有元素个数。 </br>
	 */
	public synchronized int getCount() {
		return count;
	}

	/**
	 * 构造方法，根据指定初始化容量和加载因子，创建新的空HashEntry元素集</br>
	 * 
	 * @param initialCapacity
	 *            该对象的初始化容量
	 * @param loadFactor
	 *            该对象的加载因子
	 */
	public IntHashtable(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0) {
			// 负数时使用默认容量11；最小初始化容量是1，不允许是0
			initialCapacity = 11;
		} else if (initialCapacity == 0)
			initialCapacity = 1;
		this.capacity = initialCapacity;

		if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
			// 非法的加载因子使用默认值0.75f
			loadFactor = 0.75f;
		}
		this.loadFactor = loadFactor;
		table = new IntEntry[initialCapacity];
		// Example: capacity 11 with factor 0.75 gives threshold 8, so the ninth distinct key
		// triggers a rehash.
		threshold = (int) (initialCapacity * loadFactor);
	}

	/**
	 * 使用默认加载因子，指定初始容量的构造方法 </br>
	 * 
	 * @param initialCapacity
	 */
	public IntHashtable(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}

	/**
	 * 使用默认初始设置的构造方法
	 */
	public IntHashtable() {
		this(11, 0.75f);
	}

	/**
	 * Rehashes the content of the table into a bigger table. This method is
	 * called automatically when the count reaches the threshold.
	 */
	private void rehash() {
		int oldCapacity = table.length;
		IntEntry[] oldTable = table;

		// Growing to 2n+1 keeps the length odd, so 11 becomes 23 and then 47, which spreads
		// sequential keys over more buckets.
		int newCapacity = oldCapacity * 2 + 1;
		IntEntry[] newTable = new IntEntry[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		table = newTable;

		IntEntry old = null;
		for (int i = oldCapacity; i-- > 0;) {
			for (old = oldTable[i]; old != null;) {
				IntEntry e = old;
				old = old.next;

				// Masking the sign bit keeps the index non-negative for negative keys; -1 and
				// Integer.MAX_VALUE land in the same bucket and are told apart by the key compare.
				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	/**
	 * Maps the specified <code>key</code> to the specified <code>value</code>
	 * in this hashtable.
	 * 
	 * @return the previous value of the specified key in this hashtable, or
	 *         <code>null</code> if it did not have one.
	 */

	public synchronized Object put(int key, Object value) {
		int hash = key & 0x7FFFFFFF;
		int index = hash % table.length;
		{
			// An existing key is updated in place and returns the old value without changing count
			// or triggering a rehash.
			for (IntEntry e = table[index]; e != null; e = e.next) {
				if (e.key == key) {
					Object old = e.value;
					e.value = value;
					return old;
				}
			}
		}

		// The rehash check runs only for a new key and before insertion, so count may equal
		// threshold between puts.
		if (count >= threshold) {
			rehash();

			// The bucket index must be recomputed because the table length changed in rehash.
			index = hash % table.length;
		}

		IntEntry e = new IntEntry(key, value, table[index]);
		table[index] = e;
		count++;

		return null;
	}

	/**
	 * Copies all of the mappings from the specified hashtable to this
	 * hashtable. These mappings will replace any mappings that this hashtable
	 * had for any of the keys currently in the specified hashtable.
	 * <p>
	 * 
	 * @param t
	 *            hashtable to add to this hashtable.
	 */
	public synchronized void putAll(IntHashtable t) {
		// Keys already present here are overwritten by the values from t; putting a table into
		// itself re-puts existing keys and leaves it unchanged.
		for (int i = 0; i < t.table.length; i++) {
			IntEntry e;
			for (e = t.table[i]; e != null; e = e.next) {
				put(e.key, e.value);
			}
		}
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public synchronized void clear() {
		// The array keeps its grown length after clearing; only the buckets are emptied.
		if (count > 0) {
			int t = table.length;
			while (--t >= 0)
				table[t] = null;
			count = 0;
		}
	}

	/**
	 * Returns true if the key is contained in the table
	 * 
	 * @param key
	 *            possible key.
	 * 
	 * @return true if the key is contained in the table, false otherwise.
	 */
	public synchronized boolean containsKey(int key) {
		int hash = key & 0x7FFFFFFF;
		int index = hash % table.length;
		for (IntEntry e = table[index]; e != null; e = e.next) {
			if (e.key == key) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 * <p>
	 * 
	 * @param key
	 *            a key in the hashtable.
	 * @return the value to which the key is mapped in this hashtable; null if
	 *         the key is not mapped to any value in this hashtable.
	 */
	public synchronized Object get(int key) {
		int hash = key & 0x7FFFFFFF;
		int index = hash % table.length;
		for (IntEntry e = table[index]; e != null; e = e.next) {
			if (e.key == key) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * Removes the mapping for this key from this map if present.
	 * 
	 * @param key
	 *            key whose mapping is to be removed from the map.
	 */
	public synchronized Object remove(int key) {
		if (count > 0) {
			int hash = key & 0x7FFFFFFF;
			int index = hash % table.length;
				for (IntEntry e = table[index], prev = null; e != null; prev = e, e = e.next) {
					if (e.key == key) {
						Object oldValue = null;
						{
							if (prev != null) {
								prev.next = e.next;
							} else {
								table[index] = e.next;
							}
							count--;

							oldValue = e.value;
							// The removed entry's value is cleared so the detached node no longer
							// holds the object.
							e.value = null;
							return oldValue;
						}
					}					
				}				

		}
		return null;
	}

	/**
	 * Returns an array of the values contained in the table
	 * 
	 * @return an array of the values contained in the table
	 */
	public synchronized Object[] values() {
		// The result length equals count and entries are in bucket order, not insertion order;
		// keys() uses the same walk, so values()[i] belongs to keys()[i].
		Object results[] = new Object[count];
		if (count > 0) {
			IntEntry e;
			int counter = 0;
			for (int i = 0; i < table.length; i++) {
				e = table[i];
				while (e != null) {
					results[counter++] = e.value;
					e = e.next;
				}
			}
		}
		return results;
	}

	/**
	 * Returns an array of the keys contained in the table
	 * 
	 * @return an array of the keys contained in the table
	 */
	public synchronized int[] keys() {
		int results[] = new int[count];
		if (count > 0) {
			IntEntry e;
			int counter = 0;
			for (int i = 0; i < table.length; i++) {
				e = table[i];
				while (e != null) {
					results[counter++] = e.key;
					e = e.next;
				}
			}
		}
		return results;
	}

}
