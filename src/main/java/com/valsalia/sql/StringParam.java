package com.valsalia.sql;

import com.valsalia.aggregate.Expression;

class StringParam extends RequestBase {
	
	protected String text;
	protected Boolean flag;
	protected Expression value;

	protected StringParam(String text,Boolean flag,Expression value ) {
		// Type 5 marks this request kind.
		this.type = 5 ;
		this.text=text;
		this.flag=flag;
		this.value=value;
	}
}
