package com.valsalia.sql;

/**
 * The description that a RowSetState carries along with its rows.
 */
class RowSetInfo {
}
