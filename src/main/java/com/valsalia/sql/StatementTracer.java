/*
 * Appends one line per traced statement to a log file named after the table, sharing one open
 * stream across calls. A call for a different table's file closes the current stream and opens
 * that file in append mode, so only one trace file is open at a time; trace and close are
 * synchronized so the stream and its path always change together.
 */
package com.valsalia.sql;

import com.valsalia.global.SqlValueConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * Writes the statements run against a table, with their parameters, to the trace file next to
 * the table (its path plus ".log"), one line each.
 */
public class StatementTracer {

    private static PrintStream out;

    /**
     * The file out writes to, cleared with it by close.
     */
    private static String path;

    public static synchronized void trace(TableHandle table, String sql, Object[] params, int debugLevel) throws SQLException {
        String file = table.getName() + ".log";
        try {
            // Reopens when nothing is open or another table's file is asked for.
            if (out == null || !file.equals(path)) {
                close();
                out = new PrintStream(new FileOutputStream(file, true), true);
                path = file;
            }
        } catch (IOException e) {
            throw com.valsalia.global.SQLState.SQLException("Failed to open trace file " + file, e, 393216);
        }
        StringBuffer sb = new StringBuffer();
        sb.append(table.getTableName()).append(": ").append(sql);
        // With two parameters the line ends " [first, second]"; with none there are no brackets.
        for (int i = 0; i < params.length; i++) {
            sb.append(i == 0 ? " [" : ", ").append(SqlValueConverter.toStringValue(params[i], null));
        }
        if (params.length > 0) {
            sb.append(']');
        }
        if (debugLevel > 0) {
            sb.append(" (").append(debugLevel).append(')');
        }
        out.println(sb.toString());
    }

    public static synchronized void close() {
        if (out != null) {
            out.close();
            out = null;
            path = null;
        }
    }
}
