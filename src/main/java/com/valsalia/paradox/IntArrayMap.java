/*
 * Hash table from int keys to int arrays that chains colliding entries through their next links in
 * an array of buckets. put, append, get and remove all find the bucket as the key with its sign
 * bit cleared, modulo the bucket count. put and append grow the table through rehash once the
 * entry count reaches the threshold. append extends a key's array by one element, so the map can
 * gather several ints per key.
 */
package com.valsalia.paradox;

import com.valsalia.global.ArrayUtil;

public class IntArrayMap
{
  public synchronized int getSize()
  {
    return this.size;
  }

  private transient IntArrayEntry[] buckets;
  private transient int capacity;
  private transient int size;
  private float loadFactor;
  /**
   * Entry count at which the next new key triggers rehash: loadFactor times the bucket count,
   * truncated.
   */
  private int threshold;

  /**
   * A negative capacity becomes 11 and zero becomes 1; a non-positive or NaN factor becomes 0.75.
   * For example, capacity 11 with factor 0.75 gives threshold 8.
   */
  public IntArrayMap(int initialCapacity, float factor)
  {
    if (initialCapacity < 0)
    {
      initialCapacity = 11;
    }
    else if (initialCapacity == 0)
    {
      initialCapacity = 1;
    }

    this.capacity = initialCapacity;

    if ((factor <= 0) || (Float.isNaN(factor)))
    {
      factor = 0.75f;
    }

    this.loadFactor = factor;
    this.buckets = new IntArrayEntry[initialCapacity];

    this.threshold = ((int)(initialCapacity * factor));
  }

  public IntArrayMap(int initialCapacity)
  {
    this(initialCapacity, 0.75f);
  }

  /**
   * Grows the bucket array to 2n+1 and relinks each existing entry into its new bucket; 11 buckets
   * become 23 with threshold 17 at 0.75. Pushing onto bucket heads reverses the relative order of
   * entries that stay together.
   */
  private void rehash()
  {
    int oldLength = this.buckets.length;
    IntArrayEntry[] oldBuckets = this.buckets;

    int newLength = oldLength * 2 + 1;
    IntArrayEntry[] newBuckets = new IntArrayEntry[newLength];

    this.threshold = ((int)(newLength * this.loadFactor));
    this.buckets = newBuckets;

    int index = oldLength;
    while (index-- > 0)
    {
      IntArrayEntry entry = oldBuckets[index];

      while (entry != null)
      {
        IntArrayEntry current = entry;
        entry = entry.next;

        // Clearing the sign bit keeps the slot non-negative for negative keys; key -1 becomes
        // 0x7FFFFFFF before the modulo.
        int slot = (current.key & 0x7FFFFFFF) % newLength;
        current.next = newBuckets[slot];
        newBuckets[slot] = current;
      }
    }
  }

  /**
   * For an existing key, replaces and returns its array without growing. For a new key it checks
   * the threshold first, so with threshold 8 the ninth distinct key rehashes before insertion,
   * then it recomputes the bucket for the new length and returns null.
   */
  public synchronized int[] put(int key, int[] values)
  {
    int i = (key & 0x7FFFFFFF) % this.buckets.length;

    for (IntArrayEntry entry = this.buckets[i]; entry != null; entry = entry.next)
    {
      if (entry.key == key)
      {
        int[] previous = entry.value;
        entry.value = values;

        return previous;
      }

    }

    if (this.size >= this.threshold)
    {
      rehash();
      i = (key & 0x7FFFFFFF) % this.buckets.length;
    }

    IntArrayEntry entry = new IntArrayEntry(key, values, this.buckets[i]);
    this.buckets[i] = entry;

    this.size += 1;

    return null;
  }

  /**
   * Copies the key's array into one a slot longer and stores value at the end, so each call costs
   * a full copy. A new key starts with a one-element array and follows the same growth rule as
   * put.
   */
  public void append(int key, int value)
  {
    int i = (key & 0x7FFFFFFF) % this.buckets.length;

    for (IntArrayEntry entry = this.buckets[i]; entry != null; entry = entry.next)
    {
      if (entry.key == key)
      {
        entry.value = ArrayUtil.copyInts(entry.value, 0, entry.value.length, entry.value.length + 1);

        entry.value[(entry.value.length - 1)] = value;
        return;
      }
    }

    if (this.size >= this.threshold)
    {
      rehash();
      i = (key & 0x7FFFFFFF) % this.buckets.length;
    }

    IntArrayEntry entry = new IntArrayEntry(key, new int[] { value }, this.buckets[i]);
    this.buckets[i] = entry;

    this.size += 1;
  }

  /**
   * Puts each entry of other into this map; the value arrays are stored by reference, so both maps
   * hold the same arrays until one is replaced.
   */
  public synchronized void putAll(IntArrayMap other)
  {
    int i = 0; int j = other.buckets.length;
    IntArrayEntry entry;
    while (i < j)
    {
      for (entry = other.buckets[i]; entry != null; entry = entry.next)
      {
        put(entry.key, entry.value);
      }
      i++;
    }
  }

  /**
   * Empties the buckets but keeps their count and the current threshold; an empty map is left
   * untouched.
   */
  public synchronized void clear()
  {
    if (this.size > 0)
    {
      int i = this.buckets.length;
      while (--i >= 0)
      {
        this.buckets[i] = null;
      }
      this.size = 0;
    }
  }

  /**
   * An empty map returns null without hashing; null also means the key is absent.
   */
  public synchronized int[] get(int key)
  {
    if (this.size > 0)
    {
      int i = (key & 0x7FFFFFFF) % this.buckets.length;

      for (IntArrayEntry entry = this.buckets[i]; entry != null; entry = entry.next)
      {
        if (entry.key == key)
        {
          return entry.value;
        }
      }
    }
    return null;
  }

  /**
   * Unlinks the matching entry, either through its predecessor or as the bucket head, and returns
   * its array, or null if the key is absent; the bucket array never shrinks.
   */
  public synchronized int[] remove(int key)
  {
    int i = (key & 0x7FFFFFFF) % this.buckets.length;
    IntArrayEntry entry = this.buckets[i]; for (IntArrayEntry previous = null; entry != null; 
       )
    {
      if (entry.key == key)
      {
        if (previous != null)
        {
          previous.next = entry.next;
        }
        else
        {
          this.buckets[i] = entry.next;
        }
        this.size -= 1;
        return entry.value;
      }

      previous = entry;
      entry = entry.next;
    }

    return null;
  }

  /**
   * Returns an array exactly size long, filled bucket by bucket and along each chain, so the order
   * follows the hashing and not insertion.
   */
  public synchronized int[] keys()
  {
    int[] result = new int[this.size];

    if (this.size > 0)
    {
      int j = 0;
      for (int i = 0; i < this.buckets.length; i++)
      {
        for (IntArrayEntry entry = this.buckets[i]; entry != null; entry = entry.next)
        {
          result[(j++)] = entry.key;
        }
      }
    }

    return result;
  }
}
