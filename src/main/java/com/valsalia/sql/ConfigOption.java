package com.valsalia.sql;

import com.valsalia.sql.common.QualifiedName;

/**
 * Parse node of type 80 holding an option name and an optional on/off flag; null enabled means
 * none was given.
 */
class ConfigOption extends com.valsalia.sql.ParseNode {
	protected QualifiedName parameters;
	protected Boolean enabled;
	protected ConfigOption(QualifiedName parameters,Boolean enabled) {
		this.type=80;
		this.parameters=parameters;
		this.enabled=enabled;
	}
}
