package com.valsalia.sql;

import com.valsalia.global.EncodingUtils;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.QualifiedName;

/**
 * A table constraint of CREATE TABLE or ALTER TABLE. kind is 139 for PRIMARY KEY, 114 for UNIQUE,
 * 140 for a plain index, 195 for FOREIGN KEY and 136 for CHECK.
 */
public class TableConstraint {

    public int kind;

    /** The constraint name; null when none is given. */
    public String name;

    /** The constrained column names. */
    public ObjectList columns;

    public Object checkExpression;

    public String referencedTable;

    public ObjectArrayList referencedColumns;

    /** The kind of the ON DELETE / ON UPDATE action token of a foreign key; 0 when none. */
    public int referenceAction;

    /** The stored index the constraint was read back from, when it describes an existing index. */
    public Object index;

    public TableConstraint(int kind, String name, ObjectList columns) {
        this.kind = kind;
        this.name = name;
        this.columns = columns;
    }

    /**
     * Sorts constraints into five lists by kind: 0 primary keys, 1 unique constraints, 2 plain
     * indexes, 3 foreign keys and 4 checks. A list stays null while no constraint of its kind
     * comes. The constraints are added to groups when it is given, or to a new array.
     */
    public static ObjectArrayList[] group(ObjectArrayList[] groups, ObjectList constraints) {
        if (groups == null) {
            groups = new ObjectArrayList[5];
        }
        for (int i = 0; i < constraints.size(); i++) {
            TableConstraint constraint = (TableConstraint) constraints.get(i);
            int slot;
            // Every kind other than 139, 114, 195 and 136 falls into slot 2. That covers 140 and
            // any kind not listed.
            switch (constraint.kind) {
            case 139:
                slot = 0;
                break;
            case 114:
                slot = 1;
                break;
            case 195:
                slot = 3;
                break;
            case 136:
                slot = 4;
                break;
            default:
                slot = 2;
                break;
            }
            // A list is made only on the first constraint of its kind, so callers must allow null
            // slots.
            if (groups[slot] == null) {
                groups[slot] = new ObjectArrayList();
            }
            groups[slot].add(constraint);
        }
        return groups;
    }

    /**
     * The statements that create the primary key, unique and index constraints of the groups on
     * the table, one CREATE INDEX for each, separated by ';'. Each column of a primary key is
     * marked PRIMARY KEY and each column of a unique constraint UNIQUE. An unnamed primary key is
     * named PrimaryKey, and any other unnamed constraint after its first column. Foreign keys and
     * checks are left out. Returns null when there is nothing to create.
     */
    public static String toSql(QualifiedName table, ObjectList[] groups) {
        if (groups == null) {
            return null;
        }
        StringBuffer sql = new StringBuffer();
        // Only slots 0 to 2 are written, so foreign keys and checks never appear here. A groups
        // array shorter than 3 is also accepted.
        for (int slot = 0; slot < 3 && slot < groups.length; slot++) {
            if (groups[slot] == null) {
                continue;
            }
            for (int i = 0; i < groups[slot].size(); i++) {
                TableConstraint constraint = (TableConstraint) groups[slot].get(i);
                String indexName = constraint.name;
                if (indexName == null) {
                    // An unnamed constraint that is not a primary key needs at least one column.
                    // Two unnamed constraints starting with the same column get the same index
                    // name.
                    indexName = slot == 0 ? "PrimaryKey" : (String) constraint.columns.get(0);
                }
                if (sql.length() > 0) {
                    sql.append(';');
                }
                sql.append("CREATE INDEX ").append(quote(indexName)).append(" ON ").append(quote(table)).append(" (");
                for (int j = 0; j < constraint.columns.size(); j++) {
                    if (j > 0) {
                        sql.append(", ");
                    }
                    sql.append(quote((String) constraint.columns.get(j)));
                    // The marker follows each column, not the whole list. An unnamed primary key
                    // on a, b of table T gives CREATE INDEX "PrimaryKey" ON "T" ("a" PRIMARY KEY,
                    // "b" PRIMARY KEY).
                    if (slot == 0) {
                        sql.append(" PRIMARY KEY");
                    } else if (slot == 1) {
                        sql.append(" UNIQUE");
                    }
                }
                sql.append(')');
            }
        }
        return sql.length() == 0 ? null : sql.toString();
    }

    /**
     * A name in double quotes, with its single quotes doubled.
     */
    private static String quote(String name) {
        // For example, O'Brien becomes "O''Brien".
        return "\"" + EncodingUtils.replaceAll(name, "'", "''") + "\"";
    }

    /**
     * The table name in double quotes, after its catalog (and schema), or its schema alone, when
     * it has one.
     */
    private static String quote(QualifiedName table) {
        String sql = quote(table.getTable());
        if (table.getCatalog() != null || table.getSchema() != null) {
            String prefix = table.getCatalog();
            if (prefix == null) {
                prefix = table.getSchema();
            } else if (table.getSchema() != null) {
                // Catalog and schema become a single quoted part. Catalog c, schema s and table t
                // give "c/s"."t".
                prefix = prefix + '/' + table.getSchema();
            }
            sql = "\"" + prefix + "\"." + sql;
        }
        return sql;
    }
}
