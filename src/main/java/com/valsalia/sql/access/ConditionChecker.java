package com.valsalia.sql.access;

import com.valsalia.aggregate.Operators;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.sql.CompositeCondition;
import com.valsalia.sql.Condition;
import com.valsalia.sql.SingleCondition;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Decides whether an index can answer a condition, and when it can, encodes the values of the
 * condition as index keys for the search.
 */
class ConditionChecker {

    /**
     * An index answers a condition when it has a root page, the condition tests only its key
     * columns, no tested column is a long value (memo or OLE, whose keys are not complete), and
     * every operator is one the index search knows: the comparisons 30 to 41 and 98, which
     * matches every key. The keys are then set: for one operator over the columns, the whole key
     * as the index stores it (or one key per value of a list, in order, for operators 40 and 41);
     * for an operator per column, the key bytes of each column without its flag byte.
     */
    protected static boolean check(Condition cond, AccessDatabase database, AccessStatement statement,
            String charset) throws SQLException {
        if (cond == null || database.relations == null) {
            return false;
        }
        int index = -1;
        // The statement is found by identity, and the loop does not stop, so the last match wins.
        for (int i = 0; i < database.relations.statements.length; i++) {
            if (database.relations.statements[i] == statement) {
                index = i;
            }
        }
        // An index without a root page has no tree to search.
        if (index < 0 || database.relations.indexPages[index] == null) {
            return false;
        }
        for (int i = 0; i < cond.columns.length; i++) {
            // A position outside the index's key columns means the condition tests a column the
            // index doesn't hold.
            if (cond.columns[i] < 0 || cond.columns[i] >= statement.columnIndexes.length) {
                return false;
            }
            switch (database.fields[statement.columnIndexes[cond.columns[i]]].getType()) {
                case Types.LONGVARCHAR:
                case Types.LONGVARBINARY:
                case 1114:
                    return false;
                default:
                    break;
            }
            int operator = cond instanceof SingleCondition ? ((SingleCondition) cond).operator
                    : ((CompositeCondition) cond).operators[i];
            // Operator 98 matches every key; all other operators must lie in 30 to 41.
            if (operator != 98 && (operator < 30 || operator > 41)) {
                return false;
            }
        }
        if (cond instanceof SingleCondition) {
            SingleCondition single = (SingleCondition) cond;
            // The list operators 40 and 41 get one key per value only for a single column. With
            // several columns, the operand goes whole into one key.
            if ((single.operator == 40 || single.operator == 41) && cond.columns.length == 1) {
                Object[] list = listOf(cond.values[0], charset);
                single.keys = new byte[list.length][];
                for (int k = 0; k < list.length; k++) {
                    single.keys[k] = wholeKey(statement, cond.columns, new Object[] { list[k] }, single.operator,
                            charset);
                }
                // The keys are put into index order, with a null key first.
                sortKeys(single.keys);
            } else {
                single.keys = new byte[][] { wholeKey(statement, cond.columns, cond.values, single.operator,
                        charset) };
            }
        } else {
            CompositeCondition composite = (CompositeCondition) cond;
            composite.keyBytes = new byte[cond.columns.length][][];
            for (int i = 0; i < cond.columns.length; i++) {
                // Each column keeps its own list of keys. A non-list operator still gets a list of
                // one.
                Object[] list = composite.operators[i] == 40 || composite.operators[i] == 41
                        ? listOf(cond.values[i], charset) : new Object[] { evaluate(cond.values[i], charset) };
                composite.keyBytes[i] = new byte[list.length][];
                for (int k = 0; k < list.length; k++) {
                    composite.keyBytes[i][k] = ConditionEvaluator.encodeKey(composite.operators[i], statement,
                            cond.columns[i], ConditionEvaluator.convertValue(composite.operators[i], statement,
                                    cond.columns[i], list[k], charset), charset);
                }
                // A list of one is already in order.
                if (list.length > 1) {
                    sortKeys(composite.keyBytes[i]);
                }
            }
        }
        return true;
    }

    private static Object evaluate(Object value, String charset) throws SQLException {
        return Operators.evaluate(value, 7, charset);
    }

    /** The values of a list operand; a single value is a list of one. */
    private static Object[] listOf(Object value, String charset) throws SQLException {
        Object v = evaluate(value, charset);
        // A value that is not an array becomes a list of one. Each element is evaluated again, so
        // it may itself be an expression.
        Object[] list = v instanceof Object[] ? (Object[]) v : new Object[] { v };
        Object[] result = new Object[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = evaluate(list[i], charset);
        }
        return result;
    }

    /** The key of the given values of the tested columns, flag bytes included. */
    private static byte[] wholeKey(AccessStatement statement, int[] columns, Object[] values, int operator,
            String charset) throws SQLException {
        GrowableByteBuffer buffer = new GrowableByteBuffer(16);
        for (int i = 0; i < columns.length; i++) {
            // The value is converted to the column's type first, because the encoding is chosen by
            // column type.
            Object value = ConditionEvaluator.convertValue(operator, statement, columns[i], evaluate(values[i],
                    charset), charset);
            ConditionEvaluator.writeValue(statement.owner.fields[statement.columnIndexes[columns[i]]], buffer,
                    statement.descending[columns[i]], value);
        }
        return buffer.toByteArray();
    }

    /** Sorts keys into index order; a null key comes first. */
    private static void sortKeys(byte[][] keys) {
        for (int i = 1; i < keys.length; i++) {
            // Insertion sort over the keys of one operand; compare puts null keys first.
            for (int j = i; j > 0 && compare(keys[j - 1], keys[j]) > 0; j--) {
                byte[] swap = keys[j];
                keys[j] = keys[j - 1];
                keys[j - 1] = swap;
            }
        }
    }

    private static int compare(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // For example, (null, k) gives -1, (k, null) gives 1, and (null, null) gives 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ArrayUtil.compareBytes(a, b);
    }
}
