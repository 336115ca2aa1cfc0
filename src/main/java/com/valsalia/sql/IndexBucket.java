package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * The statements parsed from one SQL text, in order; the list starts with room for 10. index
 * starts at the count the lexer gives and numbers named parameters after it. kind is the
 * procedure result kind reported for a stored view, 0 unless set.
 */
class IndexBucket
{
	int index;
	ObjectArrayList values = new ObjectArrayList(10);
	int kind;

}
