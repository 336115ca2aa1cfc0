package com.valsalia.sql;

/**
 * BEGIN TRANSACTION, type 169 like SET TRANSACTION (OwnedHandle), from which it is told apart by
 * class. The options are null when none are given.
 */
class BeginTransactionRequest extends RequestBase {

    protected TransactionOptions options;

    protected BeginTransactionRequest(TransactionOptions options) {
        // SET TRANSACTION shares 169, so only the class tells the two apart.
        this.requestType = 169;
        this.options = options;
    }
}
