package com.valsalia.sql;

/**
 * The row tests and the ordering of a select plan. The sources of the plan are joined in order,
 * and conditions[i] holds the predicates that can be tested once source i has a row: those whose
 * columns all come from sources 0 to i. conditions[i][0] is null when there is none.
 */
class PlanNodes {

    /** per source, the predicates tested at that source */
    protected Object[][] conditions;

    /** per source of a left outer join, its ON condition, which decides whether a row matches */
    protected Object[] outerConditions;

    /** the ORDER BY expressions, or null */
    protected Object[] orderBy;

    /** per ORDER BY expression, true when it sorts descending */
    protected boolean[] descending;

    /** the HAVING condition, or null */
    protected Object having;

    /** the plan these nodes belong to */
    protected QueryPlan owner;

    protected PlanNodes(int sourceCount) {
        // Each source starts with a one-slot list whose null entry means no predicate, so no
        // source ever has an empty array.
        conditions = new Object[sourceCount][];
        for (int i = 0; i < sourceCount; i++) {
            conditions[i] = new Object[1];
        }
        outerConditions = new Object[sourceCount];
    }

    /**
     * Adds a predicate to those tested at a source.
     */
    protected void addCondition(int source, Object predicate) {
        Object[] list = conditions[source];
        // The first predicate fills the empty slot. Later ones grow the array by one, so k
        // predicates take k slots with no null.
        if (list[0] == null) {
            list[0] = predicate;
            return;
        }
        Object[] grown = new Object[list.length + 1];
        System.arraycopy(list, 0, grown, 0, list.length);
        grown[list.length] = predicate;
        conditions[source] = grown;
    }
}
