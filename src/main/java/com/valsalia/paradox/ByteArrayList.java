/*
 * A growable, mostly synchronized list of byte-array rows kept in an over-allocated array with a
 * separate live count, so slots from size up to the array length are spare. Rows are added,
 * inserted, removed and searched through ArrayUtil and SqlValueConverter. sort orders the live
 * rows so indexOfBytes can binary-search them, and intersect uses that path to keep the rows of
 * one list that also appear in another.
 */
package com.valsalia.paradox;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IndexMap;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

public class ByteArrayList
{
  public int getSize()
  {
    return this.size;
  }

  private transient byte[][] rows;
  private transient int size;

  public byte[][] getRows()
  {
    return this.rows;
  }

  /**
   * Adopts the given array as storage without copying; size says how many leading slots are live
   * and must not exceed rows.length.
   */
  public ByteArrayList(byte[][] rows, int size)
  {
    this.rows = rows;
    this.size = size;
  }

  public ByteArrayList(int initialCapacity)
  {
    this.rows = new byte[initialCapacity][];
  }

  /**
   * Locks the source so its size and rows are read together; the copy's array is exactly size
   * long, so the first add on the copy grows it.
   */
  public ByteArrayList(ByteArrayList byteArrayList)
  {
    synchronized (byteArrayList)
    {
      this.size = byteArrayList.size;
      this.rows = new byte[this.size][];
      System.arraycopy(byteArrayList.rows, 0, this.rows, 0, this.size);
    }
  }

  public synchronized Object[] toArray()
  {
    return ArrayUtil.copyPrefix(this.rows, this.size);
  }
  public synchronized byte[] get(int index) {
    return this.rows[index];
  }
  public synchronized void set(int index, byte[] bytes) {
    this.rows[index] = bytes;
  }

  private void checkIndex(int index) {
    if ((index >= this.size) || (index < 0)) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
    }
  }

  public synchronized void add(byte[] element)
  {
    ensureCapacity(this.size + 1);
    this.rows[(this.size++)] = element;
  }

  public synchronized void insert(int index, byte[] element)
  {
    ensureCapacity(this.size + 1);
    // Shifts the tail one slot right before writing; index must lie between 0 and size, otherwise
    // a negative offset or length makes arraycopy throw.
    System.arraycopy(this.rows, index, this.rows, index + 1, this.size - index);
    this.rows[index] = element;
    this.size += 1;
  }

  public void addAll(int index, ByteArrayList byteArrayList)
  {
    insertAll(index, byteArrayList.rows, 0, byteArrayList.size);
  }

  /**
   * Opens a gap of count slots at index, then fills it with count entries from objects starting at
   * sourceOffset; those entries must be byte arrays or the store into the byte[][] fails.
   */
  public void insertAll(int index, Object objects[], int sourceOffset, int count)
  {
    if ((index > this.size) || (index < 0)) {
      throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
    }

    ensureCapacity(this.size + count);
    System.arraycopy(this.rows, index, this.rows, index + count, this.size - index);
    System.arraycopy(objects, sourceOffset, this.rows, index, count);

    this.size += count;
  }

  /**
   * Removes only the first row that SqlValueConverter.valuesEqual matches, and reports whether one
   * was found.
   */
  public synchronized boolean removeValue(Object obj)
  {
    for (int i = 0; i < this.size; i++)
    {
      if (SqlValueConverter.valuesEqual(obj, this.rows[i]))
      {
        removeAt(i);
        return true;
      }
    }
    return false;
  }

  public synchronized void removeAt(int index)
  {
    checkIndex(index);

    int i = this.size - index - 1;
    if (i > 0)
    {
      System.arraycopy(this.rows, index + 1, this.rows, index, i);
    }
    this.size -= 1;
    if (i > 0)
      this.rows[this.size] = null;
  }

  /**
   * Removes rows i up to but not including j: with size 5, i=1 and j=3, rows 3 and 4 move to slots
   * 1 and 2, then slots 4 and 3 are nulled and size ends at 3.
   */
  public synchronized void removeRange(int i, int j)
  {
    int k = this.size - j;
    System.arraycopy(this.rows, j, this.rows, i, k);

    int l = this.size - (j - i);
    while (this.size != l)
      this.rows[--this.size] = null;
  }

  public synchronized void clear()
  {
    for (int i = 0; i < this.size; i++)
      this.rows[i] = null;
    this.size = 0;
  }

  /**
   * Grows to one and a half times the length plus one, or to minimum if that is larger, copying
   * only the live rows: length 10 with minimum 11 becomes 16, and length 0 becomes 1.
   */
  private void ensureCapacity(int minimum)
  {
    int i = this.rows.length;
    if (minimum > i)
    {
      int j = (i * 3 / 2) + 1;
      if (j < minimum)
        j = minimum;
      this.rows = ((byte[][])(byte[][])ArrayUtil.copyArrayRange(this.rows, 0, this.size, j));
    }
  }

  public boolean contains(Object obj)
  {
    return indexOfValue(obj) >= 0;
  }

  public synchronized int indexOfValue(Object obj)
  {
    return ArrayUtil.indexOf(this.rows, 0, this.size, obj);
  }

  public synchronized void sortValues()
  {
    ArrayUtil.reverseByteArrays(this.rows, 0, this.size);
  }
  public synchronized void sort() {
    // Sorts only the live rows, 0 to size-1.
    byte[][] live = (byte[][]) ArrayUtil.copyArrayRange(this.rows, 0, this.size, this.size);
    ArrayUtil.sort(live);
    System.arraycopy(live, 0, this.rows, 0, this.size);
  }
  public synchronized int indexOfBytes(byte[] key) {
    // Requires the rows to be sorted first. The result follows ArrayUtil.binarySearch.
    return ArrayUtil.binarySearch(this.rows, 0, this.size, key);
  }

  public synchronized int indexOfBytesInRange(byte[] key, int fromIndex, int toIndex) {
    return ArrayUtil.binarySearch(this.rows, fromIndex, toIndex, key);
  }

  /**
   * Keeps the rows of a that occur in b, in a's order and with a's repeats. b itself is never
   * reordered, because the larger case sorts a copy. With sizes 20 and 30 the product 600 selects
   * the sorted copy and binary search, while 20 and 20 give 400 and the linear contains scan.
   */
  public static final ByteArrayList intersect(ByteArrayList a, ByteArrayList b)
    throws SQLException
  {
    ByteArrayList result = new ByteArrayList(a.getSize() < b.getSize() ? a.getSize() : b.getSize());

    // Small inputs use a linear scan; larger ones search a sorted copy of b
    if (a.getSize() * b.getSize() < 500)
    {
      for (int i = 0; i < a.getSize(); i++)
      {
        if (b.contains(a.get(i)))
        {
          result.add(a.get(i));
        }
      }
    }
    else
    {
      ByteArrayList binB = new ByteArrayList(b);
      binB.sort();

      for (int i = 0; i < a.getSize(); i++)
      {
        if (binB.indexOfBytes(a.get(i)) >= 0)
        {
          result.add(a.get(i));
        }
      }
    }

    return result;
  }
  /**
   * Builds an IndexMap sized to the live count and puts each row with its position.
   */
  public IndexMap toRowSet() {
    IndexMap rowSet = new IndexMap(this.size);
    for (int i = 0; i < this.size; i++) {
      rowSet.put(this.rows[i], i);
    }
    return rowSet;
  }
}
