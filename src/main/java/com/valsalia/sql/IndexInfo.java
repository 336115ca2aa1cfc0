package com.valsalia.sql;

import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * An index of a table as the conditions of a WHERE clause are matched to it: for each key column
 * of the index that a condition compares, whether it is compared (presence), with which operator
 * (columnIds) and with which value (values). Once the conditions are collected they are turned
 * into one index condition, which replaces them.
 */
public abstract class IndexInfo {

    protected Object owner;

    /**
     * presence, columnIds and values are parallel arrays indexed by key column, and they always
     * grow together.
     */
    public boolean[] presence = new boolean[0];

    public int[] columnIds = new int[0];

    public Object[] values = new Object[0];

    protected IndexInfo(Object owner) {
        this.owner = owner;
    }

    /**
     * The table column of key column index.
     */
    protected abstract int getValueAt(int index);

    /**
     * The key column of table column index; negative when the index does not contain it.
     */
    public abstract int getLookupValue(int index);

    protected abstract String getName();

    protected abstract int getType();

    /**
     * Takes the condition on key column index: a comparison of the column with a value.
     */
    public void addValue(int index, Object condition, ColumnMeta meta) {
        // The arrays grow to index + 1 and keep earlier entries. Skipped positions stay false, 0
        // and null: index 2 on empty arrays gives length 3 with presence[0] and presence[1] false.
        if (index >= presence.length) {
            boolean[] p = new boolean[index + 1];
            int[] c = new int[index + 1];
            Object[] v = new Object[index + 1];
            System.arraycopy(presence, 0, p, 0, presence.length);
            System.arraycopy(columnIds, 0, c, 0, columnIds.length);
            System.arraycopy(values, 0, v, 0, values.length);
            presence = p;
            columnIds = c;
            values = v;
        }
        // condition must be a BinaryOperation, or the cast throws. Only its operator and right
        // side are kept; the left side is taken to be the column.
        BinaryOperation comparison = (BinaryOperation) condition;
        presence[index] = true;
        // columnIds holds the comparison operator, not a column id.
        columnIds[index] = comparison.operator;
        values[index] = comparison.right;
    }

    /**
     * Adds the index condition to the conditions of the WHERE clause, as a ColumnRef that the
     * table answers through this index: kind 1 for one operator on all key columns, 2 for an
     * operator each. table is the table of the conditions, flags bit 1 asks for the rows the
     * index gives to be tested against the condition again.
     */
    public void applyCondition(int kind, Condition condition, int table, ObjectList conditions, ObjectList metas, int flags)
            throws SQLException {
        // kind 1 requires a SingleCondition and uses its operator. Any other kind passes operator
        // 0.
        int operator = kind == 1 ? ((SingleCondition) condition).operator : 0;
        ColumnRef ref = new ColumnRef(operator, getName(), condition.values);
        ref.indexKey = getName();
        ref.cursor = condition;
        // The ref points at the table column of the first key column.
        ref.columnIndex = getValueAt(0);
        ref.filterRows = (flags & 1) != 0;
        ColumnMeta meta = new ColumnMeta();
        // A single-entry meta that names the conditions' table and the index.
        meta.types = new int[] { table };
        meta.values = new Object[] { ref };
        meta.indexes = new int[][] { new int[] { table } };
        meta.names = new String[] { getName() };
        meta.lengths = new int[] { 1 };
        conditions.add(ref);
        metas.add(meta);
    }
}
