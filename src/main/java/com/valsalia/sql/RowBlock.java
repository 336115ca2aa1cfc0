package com.valsalia.sql;

public class RowBlock {

}
