/*
 * Row-index tree node: a row, child links, and tied rows or a next-column subtree.
 */
package com.valsalia.paradox;

import com.valsalia.global.IntList;

class TreeNode
{
  int row;
  TreeNode left = null;
  TreeNode right = null;
  IntList duplicates = null;
  RowIndexTree subtree = null;

  TreeNode(int row)
  {
    this.row = row;
  }
}
