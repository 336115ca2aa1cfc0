package com.valsalia.sql;

import com.valsalia.global.EncodingUtils;
import com.valsalia.global.SqlValueConverter;

import java.sql.SQLException;

/**
 * How an index of a table derives its key from a row: expression gives the key value, and only
 * rows that satisfy condition, when there is one, are in the index.
 */
public class RowDescriptor {

    public Object condition;

    public Object expression;

    /**
     * The key bytes of a key value: byte arrays as they are, other values as their text in the
     * given charset.
     */
    public byte[] toBytes(Object value, String charset) throws SQLException {
        // Null and byte arrays are returned unchanged, so a null key value gives a null key.
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        // Any other value is turned into text and then encoded, both in the same charset.
        return EncodingUtils.encode(SqlValueConverter.toStringValue(value, charset), charset);
    }
}
