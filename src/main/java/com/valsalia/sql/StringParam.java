/*
 * Carries a parsed request of type 5: a name, a Boolean flag and an optional source expression.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.Expression;

class StringParam extends RequestBase {
	
	protected String name;
	protected Boolean ifNotExists;
	protected Expression source;

	protected StringParam(String text,Boolean flag,Expression value ) {
		// CREATE DATABASE is type 5.
		this.requestType = 5 ;
		this.name=text;
		this.ifNotExists=flag;
		this.source=value;
	}
}
