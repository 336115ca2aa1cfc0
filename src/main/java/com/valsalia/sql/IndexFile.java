package com.valsalia.sql;

public abstract class IndexFile {

}
