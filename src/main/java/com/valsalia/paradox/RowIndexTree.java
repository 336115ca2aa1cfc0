/*
 * Computes a multi-column sort order by inserting each row index into a binary tree keyed on one
 * column. Ties are handed to a nested tree for the next column, and ties on the last column are
 * kept as duplicates in insertion order. An in-order walk then yields the sorted row indexes,
 * which reorderRows uses to build a reordered list. sortKeys holds one Object array per row, and
 * orderFlags gives each column a direction: true sorts it descending, false ascending.
 */
package com.valsalia.paradox;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

public final class RowIndexTree
{
  private TreeNode root;
  private int count;

  /**
   * A list with zero or one row is returned as it is. Otherwise the result has one entry per
   * sortKeys element, so sortKeys must line up index by index with sourceRows.
   */
  public static final ObjectArrayList reorderRows(ObjectArrayList sourceRows, boolean[] orderFlags, ObjectList sortKeys, String collation)
    throws SQLException
  {
    if (sourceRows.size() <= 1) {
      return sourceRows;
    }
    int[] resultOrder = computeRowOrder(orderFlags, sortKeys, collation);
    ObjectArrayList reordered = new ObjectArrayList(resultOrder.length);

    for (int i = 0; i < resultOrder.length; i++) {
      reordered.add(sourceRows.get(resultOrder[i]));
    }

    return reordered;
  }

  /**
   * With orderFlags {false} and first-column keys 5, 3, 5 for rows 0, 1, 2, row 0 becomes the root
   * and row 1 goes left. Row 2 ties on the last column and joins the root's duplicates, so the
   * walk gives [1, 0, 2].
   */
  private static final int[] computeRowOrder(boolean[] orderFlags, ObjectList sortKeys, String collation)
    throws SQLException
  {
    RowIndexTree indexTree = new RowIndexTree();
    int rowCount = sortKeys.size();

    for (int i = 0; i < rowCount; i++) {
      indexTree.insertRow(i, orderFlags, sortKeys, 0, collation);
    }

    int[] resultOrder = new int[rowCount];
    indexTree.flattenTree(indexTree.root, resultOrder, 0);
    return resultOrder;
  }

  /**
   * Writes the rows under treeNode into array from counter in sorted order and returns the next
   * free position. A node with a subtree emits nothing itself, because its own row was inserted
   * into that subtree when it was created. Any other node emits its row, then the entries of
   * duplicates, read with resolve for each j below allocate().
   */
  private int flattenTree(TreeNode treeNode, int[] array, int counter)
  {
    if (treeNode.left != null) {
      counter = flattenTree(treeNode.left, array, counter);
    }

    if (treeNode.subtree == null)
    {
      array[(counter++)] = treeNode.row;

      if (treeNode.duplicates != null)
      {
        for (int j = 0; j < treeNode.duplicates.allocate(); j++) {
          array[(counter++)] = treeNode.duplicates.resolve(j);
        }
      }
    }
    else
    {
      counter = flattenTree(treeNode.subtree.root, array, counter);
    }

    if (treeNode.right != null) {
      counter = flattenTree(treeNode.right, array, counter);
    }

    return counter;
  }

  private int getCount()
  {
    return this.count;
  }

  private RowIndexTree()
  {
    this.root = null;
  }

  private void insertRow(int rowIndex, boolean[] orderFlags, ObjectList sortKeys, int currentDepth, String collation)
    throws SQLException
  {
    if (this.root == null)
    {
      this.root = new TreeNode(rowIndex);
    }
    else
    {
      insertRowAt(this.root, rowIndex, orderFlags, sortKeys, currentDepth, collation);
    }
  }

  /**
   * Compares the new row with the node's row on column currentDepth under the given collation.
   * Every node in one tree shares the same depth, so a node gets either duplicates or a subtree,
   * never both.
   */
  private void insertRowAt(TreeNode treeNode, int rowIndex, boolean[] orderFlags, ObjectList sortKeys, int currentDepth, String collation)
    throws SQLException
  {
    int cmp = ArrayUtil.compareObjects(((Object[])sortKeys.get(rowIndex))[currentDepth], ((Object[])sortKeys.get(treeNode.row))[currentDepth], collation);

    if (cmp == 0)
    {
      // Equal on this column: compare on the next one, or record a duplicate after the last
      currentDepth++;
      if (currentDepth >= orderFlags.length)
      {
        if (treeNode.duplicates == null)
        {
          treeNode.duplicates = new IntList();
        }

        treeNode.duplicates.add(rowIndex);
      }
      else
      {
        if (treeNode.subtree == null)
        {
          treeNode.subtree = new RowIndexTree();
          // The node's own row goes in first so the subtree can order it against the tied row on
          // the next column.
          treeNode.subtree.insertRow(treeNode.row, orderFlags, sortKeys, currentDepth, collation);
        }

        treeNode.subtree.insertRow(rowIndex, orderFlags, sortKeys, currentDepth, collation);
      }
    }
    else if (orderFlags[currentDepth])
    {
      // A descending column sends greater rows left so they come out first; the ascending branches
      // below send smaller rows left instead.
      if (cmp > 0)
      {
        if (treeNode.left != null)
        {
          insertRowAt(treeNode.left, rowIndex, orderFlags, sortKeys, currentDepth, collation);
        }
        else
        {
          treeNode.left = new TreeNode(rowIndex);
        }
      }
      else
      {
        if (treeNode.right != null)
        {
          insertRowAt(treeNode.right, rowIndex, orderFlags, sortKeys, currentDepth, collation);
        }
        else
        {
          treeNode.right = new TreeNode(rowIndex);
        }
      }
    }
    else if (cmp < 0)
    {
      if (treeNode.left != null)
      {
        insertRowAt(treeNode.left, rowIndex, orderFlags, sortKeys, currentDepth, collation);
      }
      else
      {
        treeNode.left = new TreeNode(rowIndex);
      }
    }
    else
    {
      if (treeNode.right != null)
      {
        insertRowAt(treeNode.right, rowIndex, orderFlags, sortKeys, currentDepth, collation);
      }
      else
      {
        treeNode.right = new TreeNode(rowIndex);
      }
    }

    this.count += 1;
  }
}
