package com.valsalia.sql;

import java.sql.SQLException;

/**
 * <h1>BinaryValueHolder</h1>
 * A value holder that stores a byte array value read from a cursor.
 */
class BinaryValueHolder extends ValueHolderBase {
    /** The stored binary data as a byte array. */
    byte[] data;

    /**
     * Reads a binary value from the given cursor and stores it.
     *
     * @param cursor the cursor from which to read the binary value
     * @throws SQLException if a database error occurs while retrieving the value
     */
    @Override
    protected void readValue(AbstractCursor cursor) throws SQLException {
        // data is null when no value is present, which isNull reports.
        this.data = cursor.getBytes();
    }

    /**
     * Clears the stored binary data by setting it to {@code null}.
     */
    @Override
    protected void clearValue() {
        this.data = null;
    }

    /**
     * Checks whether the stored binary data is {@code null}.
     *
     * @return {@code true} if the data is {@code null}, otherwise {@code false}
     */
    @Override
    protected boolean isNull() {
        return this.data == null;
    }
}
