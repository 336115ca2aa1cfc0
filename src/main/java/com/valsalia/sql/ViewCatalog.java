package com.valsalia.sql;

import com.valsalia.concurrent.DbFile;
import com.valsalia.global.IndexMap;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectHashTable;

/**
 * The views of one catalog. The stored views are the CREATE VIEW statements of the view file,
 * read again when the file has changed since lastModified; nameIndex gives the position of a
 * qualified view name in viewSqls. Temporary views live only here, by name.
 */
class ViewCatalog
{
	DbFile file;
	/**
	 * Compared with the file's time. A difference means viewSqls and nameIndex must be read again
	 * together.
	 */
	long lastModified;
	ObjectArrayList viewSqls = new ObjectArrayList(10);
	/**
	 * Holds positions in viewSqls, so it must be rebuilt whenever viewSqls is reread.
	 */
	IndexMap nameIndex = new IndexMap(16, true);
	ObjectHashTable temporaryViews = new ObjectHashTable(16, true);

}
