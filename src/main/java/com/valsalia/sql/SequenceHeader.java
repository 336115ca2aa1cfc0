package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;
import com.valsalia.parser.ParseValue;

import java.sql.SQLException;

/**
 * The header of a sequence file: how the sequence counts, and currentValue, the next value it
 * gives. CREATE and ALTER SEQUENCE give the options under the codes of the parser's sequence
 * options: 118 the type, 119 INCREMENT, 120 RESTART, 121 MINVALUE, 122 MAXVALUE, 123 CACHE,
 * 124 START and 125 CYCLE, each as the option's token with its number (null for NO ...).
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
        ParseValue option = (ParseValue) properties.get(key);
        return option == null ? null : (Number) option.value;
    }

    /**
     * The header of a new sequence.
     */
    public static SequenceHeader fromProperties(IntHashtable properties) throws SQLException {
        SequenceHeader header = new SequenceHeader();
        if (properties != null) {
            Number increment = number(properties, 119);
            if (increment != null && increment.intValue() < 0) {
                // A descending sequence counts down from its maximum by default.
                header.minValue = Long.MIN_VALUE;
                header.maxValue = -1;
                header.startValue = -1;
            }
            take(header, properties);
            if (properties.get(124) == null) {
                header.startValue = header.increment > 0 ? header.minValue : header.maxValue;
            }
        }
        header.currentValue = header.startValue;
        check(header);
        return header;
    }

    /**
     * Takes the given options into the header; the others keep their values.
     */
    public static void applyProperties(SequenceHeader header, IntHashtable properties) throws SQLException {
        take(header, properties);
        check(header);
    }

    private static void take(SequenceHeader header, IntHashtable properties) {
        if (properties.get(119) != null) {
            header.increment = number(properties, 119).intValue();
        }
        if (properties.get(121) != null) {
            Number n = number(properties, 121);
            header.minValue = n == null ? (header.increment > 0 ? 1 : Long.MIN_VALUE) : n.longValue();
        }
        if (properties.get(122) != null) {
            Number n = number(properties, 122);
            header.maxValue = n == null ? (header.increment > 0 ? Long.MAX_VALUE : -1) : n.longValue();
        }
        if (properties.get(123) != null) {
            Number n = number(properties, 123);
            header.cacheSize = n == null ? 1 : n.intValue();
        }
        if (properties.get(124) != null) {
            header.startValue = number(properties, 124).longValue();
        }
        if (properties.get(125) != null) {
            header.cycle = ((ParseValue) properties.get(125)).value != null;
        }
        if (properties.get(120) != null) {
            header.currentValue = number(properties, 120).longValue();
        }
    }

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
        if (header.cacheSize <= 0) {
            throw SQLState.SQLException("Sequence CACHE must be at least 1", 270336);
        }
    }
}
