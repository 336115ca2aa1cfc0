package com.valsalia.global;

/**
 * Sink that takes int values one at a time, e.g. row numbers or set bit indexes.
 */
public interface Handle
{
	void add(int value);
}
