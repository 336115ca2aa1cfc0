/*
 * Keeps per-id counts in IntHolder values on top of LongHashMap, plus totalCount, the running sum
 * of the increments pin makes. pin raises one entry and the sum; unpin removes an entry and
 * subtracts its count. evictOne derives a threshold from that sum, drops entries at or under it
 * and lowers the rest, so counts fade over calls.
 */
package com.valsalia.global;

public class CountingCache
    extends LongHashMap {

    private int totalCount = 0;

    public CountingCache(int capacity) {
        super(capacity);
    }

    /**
     * Absent ids return null and change nothing; entries must already be in the map with IntHolder
     * values, or the cast fails.
     */
    public synchronized IntHolder pin(long synchId) {
        IntHolder value = (IntHolder) get(synchId);
        if (value != null) {
            value.value++;
            totalCount++;
        }
        return value;
    }

    /**
     * The holder is zeroed, so a caller still holding it sees 0.
     */
    public synchronized IntHolder unpin(long id) {
        IntHolder intHolder = (IntHolder) remove(id);
        if (intHolder != null) {
            totalCount -= intHolder.value;
            intHolder.value = 0;
        }
        return intHolder;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        totalCount = 0;
    }

    public synchronized IntHolder evictOne() {
        // Sits below the average count; total 30 over 4 entries gives 30/5 = 6.
        int evictCount = totalCount / (getCount() + 1);
        return evictByThreshold(evictCount);
    }

    private IntHolder evictByThreshold(int evictCount) {

        IntHolder evicted = null;

        for (int i = 0; i < buckets.length; i++) {
            LongNode prev = null;
            LongNode node = buckets[i];
            while (node != null) {

                IntHolder intHolder = (IntHolder) node.value;
                // Entries at or under the threshold are unlinked; every other entry loses the
                // threshold from its count.
                if (intHolder.value <= evictCount) {
                    if (prev == null) {
                        buckets[i] = node.next;
                    } else {
                        prev.next = node.next;
                    }
                    count--;
                    totalCount -= intHolder.value;
                    intHolder.value = 0;
                    // Several entries may be removed in one pass, but only the last one met is
                    // returned.
                    evicted = intHolder;
                } else {
                    intHolder.value -= evictCount;
                    totalCount -= evictCount;
                    if (prev == null) {
                        buckets[i] = prev = node;
                    } else {
                        prev = prev.next = node;
                    }
                }
                node = node.next;
            }
        }

        // Raising the threshold to the average guarantees removal on the second pass, as the
        // smallest count is at most the average, unless the map is empty, in which case null is
        // returned.
        if (evicted == null && count > 0) {
            // nothing was evicted, retry with the average of the remaining counts
            return evictByThreshold(totalCount / count);
        } else {
            return evicted;
        }

    }


}
