/*
 * Holds one mutable int in a package-visible field.
 */
package com.valsalia.global;

/**
 * 保存一个int值</br>
 */
public class IntHolder {
	int value;
}
