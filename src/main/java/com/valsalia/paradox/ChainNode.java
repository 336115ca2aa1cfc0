/*
 * Singly linked node holding an int value and the next node, or null.
 */
package com.valsalia.paradox;

class ChainNode
{
  int value;
  ChainNode next = null;

  ChainNode(int value)
  {
    this.value = value;
  }
}
