package com.valsalia.paradox;

/**
 * Chain node for IntArrayMap buckets; next links the following entry in the same bucket.
 */
class IntArrayEntry
{
  int key;
  int[] value;
  IntArrayEntry next;

  IntArrayEntry(int key, int[] value, IntArrayEntry next)
  {
    this.key = key;
    // The array is stored as given, not copied.
    this.value = value;
    this.next = next;
  }
}
