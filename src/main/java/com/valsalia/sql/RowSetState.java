/*
 * Bundles rows, row-set info and a payload into a request carrying a fixed type code.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

class RowSetState extends RequestBase {
	protected ObjectArrayList rows;
	protected RowSetInfo info;
	protected Object payload;

	protected RowSetState(ObjectArrayList rows, RowSetInfo passImpl,
			Object payload) {
		requestType = 191;
		// The list is kept by reference, not copied.
		this.rows = rows;

		this.info = passImpl;
		this.payload = payload;
	}

}
