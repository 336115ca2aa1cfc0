/*
 * Holds IntHolder counters by int key and keeps a running inUse total in step with them. borrow
 * raises a found counter and inUse by one, giveBack removes the key and subtracts its counter, and
 * evict trims every counter by an average share, dropping those at or under it. Public methods
 * lock the instance.
 */
package com.valsalia.global;

public class PooledCache extends IntHashtable {
   private int inUse = 0;

   public PooledCache(int initialCapacity) {
      super(initialCapacity);
   }

   public synchronized IntHolder borrow(int key) {
      IntHolder value = (IntHolder)this.get(key);
      if (value != null) {
         ++value.value;
         ++this.inUse;
      }

      return value;
   }

   public synchronized IntHolder giveBack(int key) {
      IntHolder value = (IntHolder)this.remove(key);
      if (value != null) {
         this.inUse -= value.value;
         value.value = 0;
      }

      return value;
   }

   @Override
   public synchronized void clear() {
      super.clear();
      this.inUse = 0;
   }

   public synchronized IntHolder evict() {
      // The threshold is inUse over count plus one, so an empty table divides by one; for example,
      // inUse 10 with 4 entries gives 2.
      return this.evictBytes(this.inUse / (this.getCount() + 1));
   }

   /**
    * Unsynchronized; it is reached only from evict, which holds the lock.
    */
   private IntHolder evictBytes(int evictSize) {
      IntHolder evicted = null;

      for(int tab = 0; tab < this.table.length; ++tab) {
         IntEntry previous = null;

         for(IntEntry entry = this.table[tab]; entry != null; entry = entry.next) {
            IntHolder value = (IntHolder)entry.value;
            if (value.value <= evictSize) {
               if (previous == null) {
                  this.table[tab] = entry.next;
               } else {
                  previous.next = entry.next;
               }

               --this.count;
               this.inUse -= value.value;
               value.value = 0;
               // Only the last holder unlinked is returned.
               evicted = value;
            } else {
               // Survivors keep their link and lose evictSize each.
               value.value -= evictSize;
               this.inUse -= evictSize;
               if (previous == null) {
                  previous = entry;
                  this.table[tab] = entry;
               } else {
                  previous.next = entry;
                  previous = entry;
               }
            }
         }
      }

      // If nothing was removed and entries remain, this retries with the full inUse count as the
      // threshold. That pass removes every entry whose count is at most inUse.
      if (evicted == null && this.count > 0) {
         return this.evictBytes(this.inUse);
      } else {
         return evicted;
      }
   }
}
