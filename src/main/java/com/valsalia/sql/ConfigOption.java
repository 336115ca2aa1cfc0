package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * DROP TABLE, type 80, holding the table name and an optional IF EXISTS flag; null means
 * none was given.
 */
class ConfigOption extends com.valsalia.sql.RequestBase {
	protected QualifiedName table;
	protected Boolean ifExists;
	protected ConfigOption(QualifiedName parameters,Boolean enabled) {
		this.requestType=80;
		this.table=parameters;
		this.ifExists=enabled;
	}
}
