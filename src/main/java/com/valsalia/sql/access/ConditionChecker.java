package com.valsalia.sql.access;

import com.valsalia.sql.CompositeCondition;
import com.valsalia.sql.Condition;
import com.valsalia.sql.SingleCondition;

import java.sql.Types;

/**
 * Decides whether an index can answer a condition.
 */
class ConditionChecker {

    /**
     * An index answers a condition when it has a root page, the condition tests only its key
     * columns, no tested column is a long value (memo or OLE, whose keys are not complete), and
     * every operator is one the index search knows: the comparisons 30 to 41 and 98, which
     * matches every key.
     */
    protected static boolean check(Condition cond, AccessDatabase database, AccessStatement statement,
            String charset) {
        if (cond == null || database.relations == null) {
            return false;
        }
        int index = -1;
        for (int i = 0; i < database.relations.statements.length; i++) {
            if (database.relations.statements[i] == statement) {
                index = i;
            }
        }
        if (index < 0 || database.relations.indexPages[index] == null) {
            return false;
        }
        for (int i = 0; i < cond.columns.length; i++) {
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
            if (operator != 98 && (operator < 30 || operator > 41)) {
                return false;
            }
        }
        return true;
    }
}
