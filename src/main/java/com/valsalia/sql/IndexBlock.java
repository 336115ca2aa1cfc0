package com.valsalia.sql;

public class IndexBlock extends IndexDefinition {

}
