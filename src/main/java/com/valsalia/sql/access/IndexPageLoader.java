package com.valsalia.sql.access;

import com.valsalia.concurrent.BaseStream;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Reads the index pages of a table through the table's page cache.
 */
class IndexPageLoader {

    /**
     * The cached index page with the given number, read on first use.
     */
    protected static IndexPage getPage(int page, AccessPage parent, AccessDatabase database, BaseStream stream)
            throws SQLException {
        // The lock covers only the lookup; a miss reads the file outside it, so a slow read never
        // holds up lookups of other pages.
        synchronized (database.pageCache) {
            IndexPage cached = (IndexPage) database.pageCache.get(page);
            if (cached != null) {
                return cached;
            }
        }
        // Two callers that miss at once both read the page, and the later put replaces the earlier
        // copy.
        return reloadPage(page, parent, database, stream);
    }

    /**
     * Reads the index page again from the file and replaces the cached copy. The page asking for
     * it may be the page itself, when a split has rewritten it.
     */
    protected static IndexPage reloadPage(int page, AccessPage parent, AccessDatabase database, BaseStream stream)
            throws SQLException {
        byte[] bytes = new byte[database.pageSize];
        // The offset is widened to long before multiplying: page 600000 at 4096 bytes is
        // 2,457,600,000, past the int maximum of 2,147,483,647. A short read, as for a page past
        // the end of the file, is rejected.
        if (stream.readAt((long) page * database.pageSize, bytes) != database.pageSize) {
            throw SQLState.SQLException("An invalid Access index page " + page, 139264);
        }
        // Every index page hangs directly under the table, so that a long chain of splits never
        // deepens the page nesting.
        IndexPage result = new IndexPage(database, page, bytes);
        // The header is parsed before the page is cached, so every cached page is already parsed.
        result.parseHeader();
        synchronized (database.pageCache) {
            database.pageCache.put(page, result);
        }
        return result;
    }
}
