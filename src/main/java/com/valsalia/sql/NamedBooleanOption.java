package com.valsalia.sql;

class NamedBooleanOption
    extends RequestBase {

  protected String optionName;

  protected Boolean value;

  protected NamedBooleanOption(String optionName, Boolean value) {
    // Marks this request as type 2. The value may be null.
    super.requestType = 2;

    this.optionName = optionName;
    this.value = value;

  }
}
