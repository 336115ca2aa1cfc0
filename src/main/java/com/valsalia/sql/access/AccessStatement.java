package com.valsalia.sql.access;

import com.valsalia.global.ByteUtil;
import com.valsalia.sql.CursorRow;
import com.valsalia.sql.RowDescriptor;
import com.valsalia.sql.KeyRow;

import java.sql.SQLException;

class AccessStatement extends RowDescriptor {
    byte kind;
    String handle;
    AccessDatabase owner;
    com.valsalia.global.GrowableByteBuffer buffer = new com.valsalia.global.GrowableByteBuffer(512);
    com.valsalia.global.GrowableByteBuffer paramBuffer = new com.valsalia.global.GrowableByteBuffer(64);
    com.valsalia.global.GrowableByteBuffer resultBuffer = new com.valsalia.global.GrowableByteBuffer(64);
    int columnCount;
    int[] columnIndexes;
    byte sqlType;
    boolean endOfData;
    int rowIndex;
    byte flags;
    short length;
    int index;
    int status;
    protected transient com.valsalia.global.IndexMap table = null;
    int paramCount;
    int offset;
    UsageMap stateMachine;
    int fetchSize;
    /** 3 for the primary key, 2 for a unique index, 1 for any other index. */
    int type;
    /** Whether each key column is sorted in descending order. */
    boolean[] descending;
    int pageOffset;
    /** The sum of the sizes of the key columns. */
    int totalSize;
    /** The index name, as a String or as encoded bytes. */
    private Object name;

    public String nameAs(String encoding) {
        if (name instanceof String) {
            return (String) name;
        }
        return com.valsalia.global.EncodingUtils.decode((byte[]) name, encoding);
    }

    public void setName(Object name) throws SQLException {
        // Parsed chars are kept as a String; anything else but a String or bytes is refused.
        if (name instanceof String || name instanceof byte[]) {
            this.name = name;
        } else if (name instanceof char[]) {
            this.name = com.valsalia.global.SqlValueConverter.charsToString((char[]) name);
        } else {
            throw com.valsalia.global.SQLState.SQLException(
                    "Inner error: unexpected index name object type "
                    + com.valsalia.global.SqlValueConverter.toStringValue(name, null), 139264);
        }
    }

    protected int findColumn(String name) {
        try {
            // A null table (no index built yet) yields -1 through the caught exception rather than
            // a failure.
            return table.get(name);
        } catch (NullPointerException ex) {
            return -1;
        }
    }

    protected void buildColumnIndex(String tableName, com.valsalia.global.IndexMap mapper, int index) throws SQLException {
        // The capacity is four times the column count, for example 3 columns give 12.
        table = new com.valsalia.global.IndexMap(columnIndexes.length << 2, true);
        String prefix = tableName.toLowerCase() + ".";
        String[] names = new String[columnIndexes.length];
        for (int i = 0; i < columnIndexes.length; i++) {
            // Each column number is appended as decimal text after the lower-cased table name and
            // a dot.
            names[i] = prefix + columnIndexes[i];
            table.put(names[i], i);
        }
        handle = com.valsalia.aggregate.Operators.formatExpression(names);
        // Registers the combined expression under the caller's index, so the handle must be built
        // first.
        mapper.put(handle, index);
    }

    protected AccessStatement(AccessDatabase owner) {
        this.owner = owner;
    }

    public byte[] encodeArguments(Object params, String encoding) throws SQLException {
        // The shared buffer is locked so that concurrent encodes cannot interleave their bytes.
        synchronized (buffer) {
            buffer.reset();
            // With a single key column, params is the value itself; otherwise it must be an
            // Object[] with at least one entry per column.
            if (columnIndexes.length == 1) {
                ConditionEvaluator.writeValue(owner.fields[columnIndexes[0]], buffer,
                        descending[0],
                        ConditionEvaluator.convertValue(37, this, 0, params, encoding));
            } else {
                Object[] paramArray = (Object[]) params;
                for (int i = 0; i < columnIndexes.length; i++) {
                    ConditionEvaluator.writeValue(owner.fields[columnIndexes[i]],
                            buffer, descending[i], ConditionEvaluator
                                    .convertValue(37, this, i,
                                            paramArray[i], encoding));
                }
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Encodes the key columns of the cursor row followed by the row location
     * and the row number taken from the given record address.
     */
    public byte[] encodeWithCursor(CursorRow cursor, byte[] arg2) throws SQLException {
        synchronized (buffer) {
            buffer.reset();
            for (int i = 0; i < columnIndexes.length; i++) {
                ConditionEvaluator.writeValue(owner.fields[columnIndexes[i]], buffer, descending[i], cursor.values[i][0]);
            }
            // Append row location
            int rowlocation = AccessDatabase.readPageId(arg2);
            // Writes bytes 1 to 3 of the four-byte int, so the page number must fit in three
            // bytes, as BlockReader reads it back.
            buffer.write(ByteUtil.intToBytes(rowlocation), 1, 3);
            // The row number is truncated to one byte.
            buffer.writeByte((byte) AccessDatabase.readPageFlag(arg2));
            return buffer.toByteArray();
        }
    }

    public byte[] encodeWithQuery(KeyRow query, byte[] data) throws SQLException {
        synchronized (buffer) {
            buffer.reset();
            // Only the first key is written, followed by the same four-byte row address.
            buffer.write(query.keys[0]);
            int rowlocation = AccessDatabase.readPageId(data);
            buffer.write(ByteUtil.intToBytes(rowlocation), 1, 3);
            buffer.writeByte((byte) AccessDatabase.readPageFlag(data));
            return buffer.toByteArray();
        }
    }
}
