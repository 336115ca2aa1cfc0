package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * One item of the FROM list of a plan, as it takes part in the join.
 */
class Source {

    /** the table name, or null for a subquery */
    protected QualifiedName name;

    /** the name the query refers to the source by */
    protected String alias;

    /** the position of the source's cursor in the plan's JoinPlan */
    protected int position;

    /** true when the source is the optional side of an outer join */
    protected boolean outer;

    /** the place of the source in the order the FROM list writes its sources */
    protected int order;

    /** the plan of the subquery the source reads, or null */
    protected QueryPlan subquery;

    /**
     * outer, order and subquery start as false, 0 and null.
     */
    protected Source(QualifiedName name, String alias, int position) {
        this.name = name;
        this.alias = alias;
        this.position = position;
    }

    /**
     * True when a qualifier of a column names this source.
     */
    protected boolean isNamed(String qualifier) {
        // Both comparisons ignore case. The table name still matches when an alias is given, and a
        // null qualifier matches neither.
        if (alias != null && alias.equalsIgnoreCase(qualifier)) {
            return true;
        }
        return name != null && name.getTable() != null && name.getTable().equalsIgnoreCase(qualifier);
    }
}
