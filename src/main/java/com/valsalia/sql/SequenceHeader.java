package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * The header of a sequence file: how the sequence counts, and currentValue, the next value it
 * gives. CREATE and ALTER SEQUENCE give the options under the ids of their keyword tokens
 * (SqlLexer.INCREMENT, START, RESTART, MINVALUE, MAXVALUE, CACHE, CYCLE and SQL_TYPE_1 for the
 * type), each with its number; NO MINVALUE, NO MAXVALUE, NO CACHE and NO CYCLE give null.
 */
public class SequenceHeader {

    public long startValue = 1;

    public int increment = 1;

    public long minValue = 1;

    public long maxValue = Long.MAX_VALUE;

    public int cacheSize = 1;

    public long currentValue = 1;

    public boolean cycle = false;

    private static Number number(IntHashtable properties, int key) {
        return (Number) properties.get(key);
    }

    /**
     * The header of a new sequence.
     */
    public static SequenceHeader fromProperties(IntHashtable properties) throws SQLException {
        SequenceHeader header = new SequenceHeader();
        if (properties != null) {
            Number increment = number(properties, SqlLexer.INCREMENT);
            // This runs before take, so an explicit MINVALUE, MAXVALUE or START still overrides
            // these descending defaults.
            if (increment != null && increment.intValue() < 0) {
                // A descending sequence counts down from its maximum by default.
                header.minValue = Long.MIN_VALUE;
                header.maxValue = -1;
                header.startValue = -1;
            }
            take(header, properties);
            // Without START WITH, the sequence starts at the end it counts from, using the bounds
            // just taken. INCREMENT BY -2 alone starts at -1.
            if (!properties.containsKey(SqlLexer.START)) {
                header.startValue = header.increment > 0 ? header.minValue : header.maxValue;
            }
        }
        // This also overwrites a RESTART taken above, so a new sequence always begins at its start
        // value.
        header.currentValue = header.startValue;
        check(header);
        return header;
    }

    /**
     * Takes the given options into the header; the others keep their values.
     */
    public static void applyProperties(SequenceHeader header, IntHashtable properties) throws SQLException {
        // Only RESTART moves currentValue. A new START WITH changes startValue alone and is
        // checked against the new bounds.
        take(header, properties);
        check(header);
    }

    private static void take(SequenceHeader header, IntHashtable properties) {
        // INCREMENT is taken first, so NO MINVALUE and NO MAXVALUE in the same statement get the
        // defaults of the new direction.
        if (properties.containsKey(SqlLexer.INCREMENT)) {
            header.increment = number(properties, SqlLexer.INCREMENT).intValue();
        }
        if (properties.containsKey(SqlLexer.MINVALUE)) {
            Number n = number(properties, SqlLexer.MINVALUE);
            header.minValue = n == null ? (header.increment > 0 ? 1 : Long.MIN_VALUE) : n.longValue();
        }
        if (properties.containsKey(SqlLexer.MAXVALUE)) {
            Number n = number(properties, SqlLexer.MAXVALUE);
            header.maxValue = n == null ? (header.increment > 0 ? Long.MAX_VALUE : -1) : n.longValue();
        }
        if (properties.containsKey(SqlLexer.CACHE)) {
            Number n = number(properties, SqlLexer.CACHE);
            header.cacheSize = n == null ? 1 : n.intValue();
        }
        if (properties.containsKey(SqlLexer.START)) {
            header.startValue = number(properties, SqlLexer.START).longValue();
        }
        if (properties.containsKey(SqlLexer.CYCLE)) {
            // CYCLE stores a value and NO CYCLE stores null. The key is present either way, so the
            // value decides.
            header.cycle = properties.get(SqlLexer.CYCLE) != null;
        }
        if (properties.containsKey(SqlLexer.RESTART)) {
            header.currentValue = number(properties, SqlLexer.RESTART).longValue();
        }
    }

    /**
     * This runs after take has written the options, so when it throws the header already holds
     * them.
     */
    private static void check(SequenceHeader header) throws SQLException {
        if (header.increment == 0) {
            throw SQLState.SQLException("Sequence INCREMENT can't be 0", 270336);
        }
        if (header.minValue > header.maxValue) {
            throw SQLState.SQLException("Sequence MINVALUE can't be greater than MAXVALUE", 270336);
        }
        if (header.startValue < header.minValue || header.startValue > header.maxValue) {
            throw SQLState.SQLException("Sequence START WITH value is out of its MINVALUE and MAXVALUE", 270336);
        }
        if (header.cacheSize <= 0 || header.cacheSize > 65535) {
            throw SQLState.SQLException("Sequence CACHE must be from 1 to 65535", 270336);
        }
    }
}
