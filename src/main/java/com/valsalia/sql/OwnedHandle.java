package com.valsalia.sql;

/**
 * Parse node of type 169 carrying the Context it was created with.
 */
class OwnedHandle extends com.valsalia.sql.ParseNode {
	Context context;
	protected OwnedHandle(Context context) {
		this.type=169;
		this.context=context;
	}
}
