package com.valsalia.sql;

import com.valsalia.global.IntHashtable;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Collects the options of CREATE and ALTER SEQUENCE under their token codes.
 */
class SequenceOptions {

    /**
     * Records one option under its token code. Giving the same option twice is a syntax error.
     */
    protected static void put(IntHashtable options, int key, Object value) throws SQLException {
        // NO MINVALUE and the like are stored as null, so containsKey rather than get catches a
        // repeat such as MAXVALUE 5 NO MAXVALUE.
        if (options.containsKey(key)) {
            throw SQLState.SQLException("Syntax Error: a SEQUENCE properity is used more than one time.", 270336);
        }
        options.put(key, value);
    }
}
