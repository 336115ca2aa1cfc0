/*
 * Tree node tied to a SelectStatement, with helpers that turn an ObjectArrayList of nodes into a
 * child array.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

class ColumnNode {
    protected SelectStatement owner;
    protected ColumnNode[] children;

    protected ColumnNode(final SelectStatement owner1) {
        this.owner = owner1;
    }

    /**
     * Returns null, not an empty array, for a null or empty list.
     */
    protected static ColumnNode[] buildChildren(final ObjectArrayList list) {
        ColumnNode[] lst = null;
        if ((list != null) && (list.size() > 0)) {
            lst = new ColumnNode[list.size()];
            list.copyTo(lst);
        }
        return lst;
    }

    /**
     * Returns nodes unchanged for a null or empty list; otherwise it returns a new array. For
     * example, 2 existing nodes and 3 listed ones give 5: the listed nodes at 0 to 2 and the
     * existing ones at 3 and 4.
     */
    protected static ColumnNode[] appendChildren(ColumnNode nodes[], final ObjectArrayList list) {
        if ((list != null) && (list.size() != 0)) {
            if (nodes == null) {
                nodes = buildChildren(list);
            } else {
                final ColumnNode[] newNodes = new ColumnNode[nodes.length
                        + list.size()];
                // the list's nodes come first, the existing nodes follow them
                list.copyTo(newNodes);
                System.arraycopy(nodes, 0, newNodes, list.size(), nodes.length);
                nodes = newNodes;
            }
        }
        return nodes;
    }
}
