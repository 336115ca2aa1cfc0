/*
 * A WaitState with a next link, so instances can form a singly linked chain.
 */
package com.valsalia.concurrent;

class ChainedDataAccess extends WaitState {
    ChainedDataAccess next = null;
}
