/*
 * Checks that both engine hash tables keep their entries through growth and removal.
 */
package com.valsalia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The engine's hash tables keep every entry through growth and removal. */
public class HashTablesTest {

    @Test
    public void objectTableGrowsAndRemoves() {
        ObjectHashTable table = new ObjectHashTable(2, true);
        for (int i = 0; i < 200; i++) {
            table.put("Key" + i, Integer.valueOf(i));
        }
        for (int i = 0; i < 200; i += 2) {
            // Keys go in as "Key" + i and are looked up as "KEY" + i and "key" + i, so this table
            // matches keys ignoring case. Removing the 100 even keys leaves 100.
            assertEquals(Integer.valueOf(i), table.remove("KEY" + i));
        }
        assertEquals(100, table.size());
        assertNull(table.get("key10"));
        assertEquals(Integer.valueOf(11), table.get("key11"));
    }

    @Test
    public void intTableGrowsAndRemoves() {
        IntHashtable table = new IntHashtable(2);
        for (int i = -100; i < 100; i++) {
            // 200 keys from -100 to 99 are scaled by 7919 to spread over negative and positive
            // values; one removal leaves 199.
            table.put(i * 7919, Integer.valueOf(i));
        }
        assertEquals(Integer.valueOf(-5), table.remove(-5 * 7919));
        assertNull(table.get(-5 * 7919));
        assertEquals(199, table.getCount());
        assertEquals(Integer.valueOf(99), table.get(99 * 7919));
    }
}
