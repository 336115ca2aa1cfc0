/*
 * Contract for stores that release and query entries by int key.
 */
package com.valsalia.global;

public interface Evictable {
   void release(int key);

   boolean contains(int key);
}
