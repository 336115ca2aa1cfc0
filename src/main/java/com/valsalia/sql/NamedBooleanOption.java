package com.valsalia.sql;

class NamedBooleanOption
    extends RequestBase {

  protected String name;

  protected Boolean ifNotExists;

  protected NamedBooleanOption(String optionName, Boolean value) {
    // CREATE CATALOG is type 2. ifNotExists may be null.
    super.requestType = 2;

    this.name = optionName;
    this.ifNotExists = value;

  }
}
