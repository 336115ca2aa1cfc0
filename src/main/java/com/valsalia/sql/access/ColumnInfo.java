package com.valsalia.sql.access;

import com.valsalia.global.ArrayUtil;
import com.valsalia.sql.IndexInfo;

/**
 * Basic information of a column entry in a table.
 */
class ColumnInfo extends IndexInfo {
    AccessStatement column;

    protected ColumnInfo(AccessDatabase reader, int index) {
        super(reader);
        // Binds to the cached entry at index; the reader must already have a row cache holding
        // that many columns.
        column = reader.relations.statements[index];
    }

    @Override
    protected int getValueAt(int index) {
        return column.columnIndexes[index];
    }

    @Override
    public int getLookupValue(int index) {
        // Reverse lookup of getValueAt; the result comes from ArrayUtil.indexOf, which is
        // typically negative when the value is absent.
        return ArrayUtil.indexOf(column.columnIndexes, index);
    }

    @Override
    protected String getName() {
        return column.handle;
    }

    @Override
    protected int getType() {
        return column.type;
    }
}
