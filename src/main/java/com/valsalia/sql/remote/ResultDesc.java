package com.valsalia.sql.remote;

import com.valsalia.sql.common.SqlIdentifier;

/**
 * What the server tells of a result set that stays on the server: its columns, its cursor name
 * and its concurrency.
 */
class ResultDesc {

	/**
	 * Holds the description only; the rows are still read from the server.
	 */
	SqlIdentifier[] columns;

	String cursorName;

	int concurrency;
}
