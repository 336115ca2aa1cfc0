package com.valsalia.global;

/**
 * 以int数组存储的位集</br>
 */
public class IntBitSet implements Handle {
	/**
	 * 位数组，每个int存放32位。
	 */
	int[] words;

	/**
	 * If present (><code>-1</code>), value is cached to avoid slow
	 * querying of cardinality.
	 */
	int cachedCardinality = -1;

	public int[] getWords() {
		return words;
	}

	/**
	 * 分配足以存放第nbits位的数组
	 * 
	 * @param nbits
	 *            包含的最多数量
	 */
	public IntBitSet(int nbits) {
		// One word per 32 bits, always one more than nbits/32; example, nbits 32 gives 2 words,
		// nbits 31 gives 1.
		words = new int[(nbits >>> 5) + 1];
	}

	/**
	 * 构造方法，主要用于set/and返回的构造 </br>
	 */
	public IntBitSet(int[] leastSignificant) {
		// The array is taken as-is, not copied, so later changes through either reference affect
		// both.
		words = leastSignificant;
	}

	/**
	 * 复制构造
	 * 
	 * @param other
	 */
	public IntBitSet(IntBitSet other) {
		int ex = other.words.length;
		words = new int[ex];
		System.arraycopy(other.words, 0, words, 0, ex);
	}

	/**
	 * 返回可以表示的最大的位数</br>
	 */
	public int bitCapacity() {
		return words.length << 5;
	}

	/**
	 * 返回已缓存的cardinality，未缓存时返回数组长度</br>
	 */
	public int wordsInUse() {

		// Until cardinality() has run this returns the word count, not a bit count, so the two
		// results differ in meaning.
		if (cachedCardinality < 0) {
			return words.length;
		}
		return cachedCardinality;
	}

	/**
	 * 返回true的位数。</br>
	 */
	public int cardinality() {
		if (cachedCardinality < 0) {
			// The cache is reset by set, clear and or, and may also be given through
			// setCachedCardinality.
			cachedCardinality = BitSetUtil.cardinality(words);
		}
		return cachedCardinality;
	}

	/**
	 * 设置缓存的cardinality</br>
	 * 
	 * @param n
	 */
	public void setCachedCardinality(int n) {
		cachedCardinality = n;
	}

	/**
	 * 将indices中每个下标对应的位置1</br>
	 * 
	 * @param indices
	 *            下标列表
	 */
	public void setIndices(IntList indices) {
		// Each listed index is set in order; a negative index is ignored by set.
		for (int i = 0; i < indices.allocate(); i++) {
			set(indices.resolve(i));
		}
	}

	/**
	 * Performs the union operation by ORing the bits from the bitset
	 * <code>other</code> into the bits of <code>this</code> bitset.
	 * 
	 * @param other
	 *            the second set of bits
	 */
	public void or(IntBitSet other) {
		cachedCardinality = -1;
		BitSetUtil.orBitsInPlace(words, other.words);
	}

	/**
	 * Finds indices of all set bits.
	 * 
	 * @param indices
	 *            A list to which the indices will be appended.
	 */
	public void forEachSetBit(IntList indices) {
		// Scans every bit position up to the capacity, including unused high bits, in ascending
		// order.
		int size = bitCapacity();
		for (int i = 0; i < size; i++) {
			if (BitSetUtil.getBitFromArray(words, i) == 1) {
				indices.add(i);
			}
		}
	}

	/**
	 * Calls add(firstIndex) method on <code>visitor</code>
	 * argument, if at least one bit is set.
	 */
	public void visitFirstSetBit(Handle visitor) {
		int size = bitCapacity();
		for (int i = 0; i < size; i++) {
			if (BitSetUtil.getBitFromArray(words, i) == 1) {
				visitor.add(i);
				return;
			}
		}
	}

	/**
	 * Returns the index of the first set bit, or
	 * <code>Integer.MIN_VALUE</code> if no bits are set.
	 * 
	 * @return the index of the first set bit, or
	 *         <code>Integer.MIN_VALUE</code>
	 */
	public int firstSetBit() {
		int size = bitCapacity();
		for (int i = 0; i < size; i++) {
			if (BitSetUtil.getBitFromArray(words, i) == 1) {
				return i;
			}
		}
		// MIN_VALUE rather than -1 marks the empty result.
		return Integer.MIN_VALUE;
	}

	/**
	 * Sets first index in <code>indices</code>.
	 */
	public void setFirstIndex(IntList indices) {
		if (indices.allocate() > 0) {
			int i = indices.resolve(0);
			set(i);
		}
	}

	/**
	 * Sets the bit, growing the mask if necessary.
	 * 
	 * @param i
	 *            Index to set, must be >= 0.
	 */
	public void set(int i) {
		cachedCardinality = -1;
		try {
			BitSetUtil.setBitInArray(words, i);
		} catch (ArrayIndexOutOfBoundsException e) {
			// Negative indices are dropped silently instead of growing the array.
			if (i < 0) {
				return;
			}
			// The array grows only to the word holding bit i; example, i 100 gives 4 words.
			int[] leastSignificant = new int[(i >>> 5) + 1];
			System.arraycopy(words, 0, leastSignificant, 0, words.length);
			words = leastSignificant;
			BitSetUtil.setBitInArray(words, i);
		}
	}

	/**
	 * Handle sink: sets the bit.
	 */
	public void add(int i) {
		set(i);
	}

	/**
	 * Returns the indices of all set bits, in ascending order.
	 */
	public IntList toIntList() {
		IntList indices = new IntList();
		forEachSetBit(indices);
		return indices;
	}

	/**
	 * Clears the bit, growing the mask if necessary.
	 * 
	 * @param i
	 *            Index to be clear, must be >= 0.
	 */
	public void clear(int i) {
		cachedCardinality = -1;
		try {
			BitSetUtil.clearBitInArray(words, i);
		} catch (ArrayIndexOutOfBoundsException e) {
			if (i < 0) {
				return;
			}
			// Clearing an out-of-range bit still grows the array, although the new bit is already
			// zero.
			int[] leastSignificant = new int[(i >>> 5) + 1];
			System.arraycopy(words, 0, leastSignificant, 0, words.length);
			words = leastSignificant;
			BitSetUtil.clearBitInArray(words, i);
		}
	}

	/**
	 * Finds the intersection (AND) of two BitSets, returning the intersection
	 * in a new BitSet.
	 * 
	 * @param bitSet1
	 *            First bitset
	 * @param bitSet2
	 *            Second bitset
	 * @return the intersection of the arguments.
	 */
	public static final IntBitSet intersection(IntBitSet bitSet1,
			IntBitSet bitSet2) {
		return new IntBitSet(BitSetUtil.andBits(bitSet1.words, bitSet2.words));
	}

	/**
	 * Finds the union (OR) of two BitSets, returning the union in a new
	 * BitSet.
	 * 
	 * @param bitSet1
	 *            First bitset
	 * @param bitSet2
	 *            Second bitset
	 * @return the union of the arguments.
	 */
	public static final IntBitSet union(IntBitSet bitSet1, IntBitSet bitSet2) {
		return new IntBitSet(BitSetUtil.orBits(bitSet1.words, bitSet2.words));
	}

	/**
	 * Maps bits in <code>bits</code> into a new bitset of the same size, once
	 * for each entry of <code>map</code>.
	 * 
	 * @param bits
	 *            Input IntBitSet to be remapped.
	 * @param map
	 *            Describes how bits in the source bitset are mapped to bits in
	 *            the target bitset.
	 * @return A new bitset with the mapped bits.
	 */
	public static final IntBitSet remap(IntBitSet bits, Resolver map) {
		int n = bits.words.length;
		int[] newWords = new int[n];
		// Every map entry copies that bit of the source, if set, into newWords, whose length stays that
		// of the source.
		for (int i = map.allocate() - 1; i >= 0; i--) {
			BitSetUtil.copyBitIfPresent(newWords, bits.words, map.resolve(i));
		}
		return new IntBitSet(newWords);
	}
}
