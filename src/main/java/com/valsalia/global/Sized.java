package com.valsalia.global;

/**
 * 提供大小的对象</br>
 */
public interface Sized {

	/**
	 * 取当前整个对象的大小</br>
	 */
	int size();
}
