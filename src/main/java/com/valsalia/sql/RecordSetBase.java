package com.valsalia.sql;

public class RecordSetBase {
    protected RecordSetBase(TransactionContext context, String alias, com.valsalia.sql.common.QualifiedName name, int mode, com.valsalia.concurrent.FileOptions settings) {
    }
}
