/*
 * Checks that ObjectStack grows past its starting capacity and pops in LIFO order.
 */
package com.valsalia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The parser's value stack: it grows past its capacity and keeps LIFO order. */
public class ObjectStackTest {

    @Test
    public void growsPastCapacityAndPopsInReverseOrder() {
        ObjectStack stack = new ObjectStack(2);
        for (int i = 0; i < 5; i++) {
            stack.push(Integer.valueOf(i));
        }
        assertEquals(5, stack.size());
        assertEquals(Integer.valueOf(1), stack.get(1));
        // Reading past the top, at index 5 of 5 items, gives null instead of throwing; pop on an
        // empty stack does the same.
        assertNull(stack.get(5));
        for (int i = 4; i >= 0; i--) {
            assertEquals(Integer.valueOf(i), stack.pop());
        }
        assertTrue(stack.isEmpty());
        assertNull(stack.pop());
    }
}
