package com.valsalia.sql.access;

import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A data page of an Access database, also used as a usage bitmap page.
 */
class DataPage extends AccessPage {
    /* A possible bitmap on this page */
    protected IntList bitmap;

    /* Used during searches on bitmaps. */
    protected int[] searchCache = { -1, 0 };

    /* Creates a data page. */
    protected DataPage(AccessPage parent, int pageNumber, byte[] data)
            throws SQLException {
        super(parent, pageNumber, data);
    }

    /* Checks type of this page. */
    protected void checkPageType() throws SQLException {
        // A valid page has type 5 and zero in bytes 2 and 3.
        if (getPageType() != 5 || data[2] != 0 ||
                data[3] != 0) {
            throw SQLState.SQLException(
                    "An invalid Access database page " + pageNumber,
                    139264);
        }
    }

    /* Returns a new data page data. */
    protected static byte[] newPageBuffer(int pageSize) {
        byte[] buffer = new byte[pageSize];

        // Byte 0 is set to type 5 so a new buffer passes checkPageType; bytes 2 and 3 stay zero.
        buffer[0] = 5;
        buffer[1] = 0x01;

        return buffer;
    }
}
