/*
 * Turns an event code and its participant into one log line. Fields are joined by "|", and the
 * first field is always the formatted current time. formatLogEntry casts the participant according
 * to the code: a pool for 100 and 101, a session for 200 to 203, an SqlStatement for 300 and 301,
 * and a pool carrying its last error for 9999. describeEvent maps codes to short phrases.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.CalendarFactory;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.SqlStatement;
import com.valsalia.sql.common.TransactionParticipant;

import java.sql.SQLException;
import java.util.Date;

/**
 * Formats admin events as lines of fields split by |
 */
public class LogFormatter {
    /**
     * Private constructor: the class offers only static methods.
     */
    private LogFormatter() {
    }

    /**
     * Build the log line of an event, or an empty string for events that are not logged
     */
    public static String formatLogEntry(int mask, TransactionParticipant entry) {
        // Unknown codes leave the buffer empty and return "", which the method comment calls an
        // event that is not logged.
        StringBuffer buf = new StringBuffer(255);

        // Example: mask 100 for a pool with session id 3 yields
        // "<time>|server|started|3|<connection string>|<name>".
        switch (mask) {
        case 100:
        case 101: {
            buf.append(com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + "|");
            buf.append("server|");
            // Any code in the pair other than 100 is written as stopped; the other pairs below
            // choose their word the same way.
            buf.append((mask == 100) ? "started|" : "stopped|");

            ConnectionPool pool = (ConnectionPool) entry;

            buf.append(pool.getSessionId() + "|");
            buf.append(pool.getConnectionString() + "|");
            buf.append(pool.getName());
        }

        break;

        case 200:
        case 201: {
            buf.append(com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + "|");
            buf.append("connection|");
            buf.append((mask == 200) ? "connected|" : "closed|");

            AbstractSession conn = (AbstractSession) entry;

            buf.append(conn.getSessionId() + "|");
            buf.append(conn.getHost());
        }

        break;

        case 202:
        case 203: {
            buf.append(com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + "|");
            buf.append("sql|");
            buf.append((mask == 202) ? "started|" : "completed|");

            AbstractSession conn = (AbstractSession) entry;

            buf.append(conn.getSessionId() + "|");
            buf.append(conn.getDescription());
        }

        break;

        case 300:
        case 301: {
            buf.append(com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + "|");
            buf.append("table|");
            buf.append((mask == 300) ? "opened|" : "closed|");

            // A table line carries both the owning session's id and the statement's own id,
            // followed by its name and status.
            SqlStatement table = (SqlStatement) entry;
            AbstractSession conn = table.getSession();

            buf.append(conn.getSessionId() + "|");
            buf.append(table.getSessionId() + "|");
            buf.append(table.getName() + "|");
            buf.append(table.getStatus());
        }

        break;

        // 9999 consumes the pool's pending error by clearing it, so the error is logged once; a
        // second call with no new error returns "".
        case 9999: {
            ConnectionPool pool = (ConnectionPool) entry;
            SQLException e = pool.getLastError();

            if (e != null) {
                pool.setLastError(null);

                buf.append(com.valsalia.paradox.TextFormat.formatDate(new Date(CalendarFactory.currentTime())) + "|");
                buf.append("sqlexception|");
                buf.append(pool.getSessionId());

                // Walks the chained exceptions, appending state and message for each. For example,
                // two chained errors give "...|s1|m1|s2|m2".
                while (e != null) {
                    buf.append("|" + e.getSQLState());
                    buf.append("|" + e.getMessage());
                    e = e.getNextException();
                }
            }
        }

        break;

        default:
        }

        return buf.toString();
    } // end:formatLogEntry()

    /**
     * Short description of an event type
     * @param flag event type id value
     */
    public static String describeEvent(int flag) {
        // Codes 100 and 101 have no case here and fall through to " unknown ", like any unlisted
        // code.
        switch (flag) {
        case 200:
            return " added ";

        case 201:
            return " removed ";

        case 202:
            return " begin execute sql: ";

        case 203:
            return " complete execute sql: ";

        case 300:
            return " open table ";

        case 301:
            return " close table ";

        case 9999:
            return " sql exception ";
        }

        return " unknown ";
    }
}
