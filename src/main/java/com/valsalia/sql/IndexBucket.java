package com.valsalia.sql;

import com.valsalia.global.ObjectArrayList;

/**
 * Pairs an index with the values collected for it; the list starts with room for 10.
 */
class IndexBucket
{
	int index;
	ObjectArrayList values = new ObjectArrayList(10);

}
