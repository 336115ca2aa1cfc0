/*
 * A ResultStateBase that takes plan nodes and cached row groups from a QueryPlan. When the owner
 * has callbacks, it also keeps its own array of aggregate functions, each reset before use.
 * release clears every reference it holds, emptying each slot of the two-level cache before
 * dropping it.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.AggregateFunction;

class PreparedStatementState extends ResultStateBase {
        protected int columnCount;
        protected int[][] rowGroups = null;
        protected PlanNodes plan = null;

        protected transient AggregateFunction[] accessors;
        
        protected ResultRows[][] cache = null;
        
        protected PreparedStatementState(QueryPlan queryPlan,
                        QueryDescriptor owner,
                Object[] columns,
                int newColumnCount, int viewColumnCount) {
			super(owner, columns, newColumnCount, viewColumnCount);
			// columnCount starts at 0 whatever newColumnCount and viewColumnCount are.
			columnCount = 0;
			if(owner.callback != null) {
			    // accessors is sized to the callback count and filled by copyTo; without callbacks
			    // it stays null.
			    accessors = new AggregateFunction[owner.callback.size()];
	            owner.callback.copyTo(accessors);    
	            for (int i = 0; i < accessors.length; i++) {
	                accessors[i].reset();
	            }
			}
			this.plan = queryPlan.nodes;
			// This assigns the plan's own array, so rowGroups and the plan share it.
			rowGroups = queryPlan.cache;
        }
        
        protected void release() {
                super.release();
                rowGroups = null;
                accessors = null;
                plan = null;
                // rows is inherited from the base class and cleared together with this class's own
                // references.
                rows = null;

                int i, j;
                if (cache != null) {
                        // Null rows are skipped; every inner slot is set to null before its row
                        // and then the whole grid are dropped.
                        for (i = 0; i < cache.length; i++) {
                                if (cache[i] != null) {
                                        for (j = 0; j < cache[i].length; j++) {
                                                if (cache[i][j] != null) {
                                                        cache[i][j] = null;
                                                }
                                        }
                                        cache[i] = null;
                                }
                        }
                        cache = null;
                }
        }              
}
