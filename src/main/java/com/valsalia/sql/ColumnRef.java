package com.valsalia.sql;

import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.Identifier;

/**
 * A condition of a WHERE clause that compares one column of a table with a value, and that the
 * table can answer through one of its indexes. Besides the comparison itself it carries what the
 * table needs for that lookup: the index, the cursor opened on it, and how the matching rows are
 * cached and joined.
 */
public class ColumnRef extends BinaryOperation {

    /**
     * Index lookup results, as toRelation and toMatchFlags give them.
     */
    public static final int MISS = 0;

    public static final int MATCH = 1;

    public static final int AFTER = 2;

    public static final int BEFORE = 4;

    public String table;

    public String tableAlias;

    public String alias;

    public String columnName;

    public int columnIndex;

    /**
     * Key of the index that answers the condition, as the table's index map holds it.
     */
    public Object indexKey;

    /**
     * The index cursor opened for the condition, once the table has opened one.
     */
    public Object cursor;

    /**
     * Column of the master side that joined row sets are matched on.
     */
    public int joinKey;

    /**
     * How many rows a query reads from the matching rows; 0 for all of them.
     */
    public int projection;

    /**
     * Set when the rows the index gives must still be tested against the condition.
     */
    public boolean filterRows;

    /**
     * Set when the condition reads memo columns, whose index keys are cut, so the rows are not
     * cached.
     */
    public boolean hasMemo;

    public boolean uncached;

    public boolean noCache;

    /**
     * As the WHERE of a query plan: the columns its key is read from, the key values, and the
     * buffer the key rows are read into (null when there is none).
     */
    public int[] columnIndexes;

    public Object[] keys;

    public RowBuffer buffer;

    public ColumnRef(int operator, Object left, Object right) {
        super(operator, left, right);
    }

    /**
     * Where an index key stands against the value of a comparison, given cmp, the comparison of
     * the key with the value: MATCH, BEFORE while the matching keys are still ahead, AFTER once
     * they are passed, MISS for a key that does not match but does not end the scan.
     */
    public static int toRelation(int cmp, int operator) {
        // This result counts as greater, like any positive comparison.
        if (cmp == Integer.MAX_VALUE) {
            cmp = 1;
        }
        switch (operator) {
        case 30:
        case 37:
            // Only an equal key matches; a smaller key comes before the matches and a greater one
            // after them.
            return cmp == 0 ? MATCH : (cmp > 0 ? AFTER : BEFORE);
        case 32:
            // Only keys greater than the value match; smaller or equal keys come before them, and
            // the matches run to the end.
            return cmp > 0 ? MATCH : BEFORE;
        case 34:
            // Keys equal to or greater than the value match; smaller keys come before them.
            return cmp >= 0 ? MATCH : BEFORE;
        case 33:
            // Keys smaller than the value match; the first equal or greater key ends them.
            return cmp < 0 ? MATCH : AFTER;
        case 35:
            // Keys equal to or smaller than the value match; the first greater key ends them.
            return cmp <= 0 ? MATCH : AFTER;
        case 36:
            // Every unequal key matches; an equal key is passed over without ending the scan.
            return cmp != 0 ? MATCH : MISS;
        default:
            // An operator not listed never matches.
            return MISS;
        }
    }

    /**
     * Gives the same result as toRelation.
     */
    public static int toMatchFlags(int cmp, int operator) {
        return toRelation(cmp, operator);
    }

    /**
     * The key the rows of the condition are cached under for the given index cursor: the same
     * condition through another cursor is cached apart.
     */
    public static StringBuffer cacheKey(ColumnRef ref, Object cursor) {
        // For the condition text T, index key K and cursor C the key is T#K#C, and T#K without a
        // cursor.
        StringBuffer sb = ref.appendTo(new StringBuffer());
        sb.append('#').append(ref.indexKey);
        if (cursor != null) {
            sb.append('#').append(cursor);
        }
        return sb;
    }

    /**
     * The condition with its value side bound to a column of the master table, as the key of
     * the master rows of a join.
     */
    public static BinaryOperation bind(ColumnRef ref, String tableAlias, String columnName) {
        // The column side and the operator stay; the value side becomes tableAlias.columnName of
        // the master row.
        Identifier column = new Identifier(columnName);
        column.setTableName(tableAlias);
        return new BinaryOperation(ref.operator, ref.left, column);
    }
}
