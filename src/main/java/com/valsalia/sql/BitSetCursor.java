/*
 * A row set backed by an IntBitSet in which each set bit marks a row position. advance walks
 * upward from the current position and stops only on set bits. size counts the set bits, and
 * openRow hands the same bit set to ResultRows. The two static merge methods build a new cursor,
 * either from IntBitSet.intersection of two cursors' sets or from IntBitSet.remap of one set
 * through a Resolver.
 */
package com.valsalia.sql;

import com.valsalia.global.BitSetUtil;
import com.valsalia.global.IntBitSet;
import com.valsalia.global.Resolver;

public class BitSetCursor extends RowSet {
    protected IntBitSet bits;

    public BitSetCursor(String owner, IntBitSet bits) {
        // The superclass receives the bit capacity divided by eight, so a 256-bit set passes 32.
        super(owner, 0, bits.bitCapacity() >> 3);
        this.bits = bits;
    }

    public int size() {
         return bits.cardinality();
    }
    
    public int getStart() {
         // This is the word count in use, not a row position; FilteredStatement.mergeRecords uses
         // it as the initial IntList capacity.
         return bits.wordsInUse();
    }
    
    public int byteSize() {
        // Words are ints, so each word counts four bytes; for example, 8 words give 32.
        return bits.getWords().length << 2;
    }
    
    public void reset() {
        position = -1;
    }

    // Moves to the next set bit; false once the capacity is passed.
    public boolean advance() {
        int[] words = bits.getWords();
        int cap = bits.bitCapacity();
        // Position is raised before testing, so after reset to -1 the first position tested is 0.
        do {
            // Once advance returns false, position stays at or past cap, so later calls keep
            // returning false until reset.
            position ++;
            if(position >= cap) {
                return false;
            }
        } while(BitSetUtil.getBitFromArray(words, position) != 1);
        return true;
    }
    
    protected int getPosition() {
        return position;
    }

    @Override
    public ResultRows openRow(int photoBufferSize) {
        // photoBufferSize is not used.
        return new ResultRows(bits, true);
    }
    
    protected static final BitSetCursor merge(String schema, BitSetCursor cursor1, BitSetCursor cursor2) {
        // The result is owned by the given schema name and uses the set that intersection builds
        // from both cursors.
        return new BitSetCursor(schema, IntBitSet.intersection(cursor1.bits, cursor2.bits));
    }
    
    protected static final BitSetCursor merge(String schema, BitSetCursor cursor1, Resolver ids) {
        return new BitSetCursor(schema, IntBitSet.remap(cursor1.bits, ids));
    }
}
