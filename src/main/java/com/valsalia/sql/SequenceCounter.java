package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

/**
 * The values of a sequence a connection holds: the value given last (currentValue) and the values
 * taken from the sequence file but not given yet (pending).
 */
public class SequenceCounter {

    public Number currentValue;

    public int increment = 1;

    /**
     * The SQL type of the values.
     */
    public int dataType = -5;

    public ObjectArrayList pending = new ObjectArrayList();

    /**
     * The value given last, one step before the next value of the header.
     */
    public static Number initialValue(SequenceHeader header) {
        // The header's currentValue is the next value to give, so one step back is the last value
        // given. For example, currentValue 10 with increment 5 gives 5.
        return SqlValueConverter.boxLong(header.currentValue - header.increment);
    }

    /**
     * Takes the next cacheSize values of the header into pending and moves the header past
     * them; past its limit the sequence starts again when it cycles and fails otherwise.
     */
    public void allocate(SequenceHeader header) throws SQLException {
        long value = header.currentValue;
        for (int i = 0; i < header.cacheSize; i++) {
            if (value > header.maxValue || value < header.minValue) {
                if (!header.cycle) {
                    // Values already taken are kept, and the header stays on the value past the
                    // limit. The limit error then comes from the next allocate.
                    if (i > 0) {
                        break;
                    }
                    throw SQLState.SQLException("The sequence has reached its limit " + (header.increment > 0 ? header.maxValue : header.minValue), 786710);
                }
                // Cycling restarts at the end the sequence counts from: minValue when ascending,
                // maxValue when descending.
                value = header.increment > 0 ? header.minValue : header.maxValue;
            }
            pending.add(SqlValueConverter.boxLong(value));
            value += header.increment;
        }
        // Example: MINVALUE 1, MAXVALUE 3, CACHE 5, no cycle, from 2. Pending gets 2 and 3, and
        // currentValue becomes 4.
        header.currentValue = value;
    }
}
