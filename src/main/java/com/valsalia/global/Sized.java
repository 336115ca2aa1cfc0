package com.valsalia.global;

/**
 * 提供大小的对象</br>
 */
public interface Sized {

	/**
	 * The SQL type code of this column or expression.
	 */
	int getSqlType();
}
