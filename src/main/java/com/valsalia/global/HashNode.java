package com.valsalia.global;

/**
 * 整数哈希链表中的一个元素</br>
 */

class HashNode {

	/**
	 * The hash value for this entry.
	 */
	protected int hash;

	/**
	 * The key for this entry.
	 */
	protected int key;

	/**
	 * The next entry in the chain.
	 */
	protected HashNode next;

	/**
	 * The hash is stored separately from the key so a chain can be compared without recomputing
	 * it.
	 */
	protected HashNode(int hash, int key, HashNode next) {
		this.hash = hash;
		this.key = key;
		this.next = next;
	}
}
