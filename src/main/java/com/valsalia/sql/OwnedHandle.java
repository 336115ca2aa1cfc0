package com.valsalia.sql;

/**
 * SET TRANSACTION, type 169, carrying the transaction options it was created with.
 */
class OwnedHandle extends com.valsalia.sql.RequestBase {
	TransactionOptions options;
	protected OwnedHandle(TransactionOptions context) {
		this.requestType=169;
		this.options=context;
	}
}
