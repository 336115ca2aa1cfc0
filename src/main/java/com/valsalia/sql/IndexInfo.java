package com.valsalia.sql;

public abstract class IndexInfo {

}
