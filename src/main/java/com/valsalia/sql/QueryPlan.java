/*
 * A ResultSource that holds either a leaf plan, built from sources, plan nodes, position data and
 * a where clause, or a composite plan made of child plans and their column indexes. release clears
 * these references and releases each non-null child recursively with the same record length.
 */
package com.valsalia.sql;

class QueryPlan extends ResultSource {

    protected transient Source[] sources = null;

    protected transient PlanNodes nodes = null;

    protected transient int[] positions = null;

    protected transient int[][] cache = null;

    protected transient ColumnRef where = null;

    protected transient PlanFlags flags;
    
    transient boolean isLeaf;
    
    transient boolean needsFilter;
    
    transient boolean isStatic;
    
    transient int priority;
    
    transient short cost;
    
    transient boolean isFixed;
    
    protected QueryPlan[] children;
    
    protected int[] columnIndexes;
    
    protected QueryPlan(QueryDescriptor owner, Source[] src, PlanNodes plan, PlanFlags flags,
            int[] lengthCodes, int[][] cachedPositionData, ColumnRef where,
            boolean isLeaf, boolean isStatic, int priority, short cost, boolean isFixed) {
        this.descriptor = owner;
        this.sources = src;
        this.nodes = plan;
        this.flags = flags;
        // lengthCodes is kept as positions and cachedPositionData as cache.
        this.positions = lengthCodes;
        this.cache = cachedPositionData;
        this.where = where;
        this.isLeaf = isLeaf;
        // Only a non-leaf static plan needs a filter; isLeaf false with isStatic true gives true,
        // and any leaf gives false.
        this.needsFilter = !isLeaf && isStatic;
        this.isStatic = isStatic;
        this.priority = priority;
        this.cost = cost;
        this.isFixed = isFixed;
    }
    
    /**
     * A composite plan counts as a leaf, is not fixed, gets the maximum priority and a cost of
     * 100. Its sources, nodes, where and flags stay null and isStatic stays false.
     */
    protected QueryPlan(QueryDescriptor owner, QueryPlan[] children, int[] columnIndexes) {
        this.descriptor = owner;
        this.isLeaf = true;
        this.isFixed = false;
        this.children = children;
        this.columnIndexes = columnIndexes;
        this.priority = Integer.MAX_VALUE;
        this.cost = 100;
    }
    
    protected void release(int recordLength) {
        super.release(recordLength);

        this.sources = null;

        this.nodes = null;

        this.positions = null;

        this.cache = null;

        this.where = null;
        
        if (children != null) {
            int i;
            for (i = 0; i < children.length; i++) {
                // Null children are skipped; each released child's slot is cleared so the array no
                // longer refers to it.
                if (children[i] != null) {
                    children[i].release(recordLength);
                    children[i] = null;
                }
            }
            children = null;
        }
        
        columnIndexes = null;
    }
}
