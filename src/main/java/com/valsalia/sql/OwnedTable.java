/*
 * Request holding an owner name, a table name, a column list and a Boolean flag, all set once in
 * the constructor.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

 class OwnedTable extends RequestBase {
    protected QualifiedName owner;
    protected String name;
    protected com.valsalia.global.ObjectArrayList columns;
    protected Boolean flag;

    protected OwnedTable(final QualifiedName own, final String name1, final com.valsalia.global.ObjectArrayList column1, final Boolean flag1) {
        // IMPORT is type 191; the column list is kept by reference.
        this.requestType = 191;
        this.owner = own;
        this.name = name1;
        this.columns = column1;
        this.flag = flag1;
    }
}
