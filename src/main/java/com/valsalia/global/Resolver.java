/*
 * Interface adding two int-returning methods, allocate and resolve, to Handle.
 */
package com.valsalia.global;

public interface Resolver extends Handle
{
	int allocate();

	int resolve(int h);
}
