/*
 * Writes log lines to the file named by an entry's log file, appending to what is already there.
 * openWriter creates the file if it is missing and wraps it in a buffered PrintWriter in append
 * mode. writeLine prints and then flushes each line, so no entry waits in the buffer. closeWriter
 * flushes and closes. Null writers are ignored, and IO failures are rethrown as SQLException
 * carrying the exception text.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.common.ServerInfo;
import com.valsalia.sql.server.ServerRegistry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

class FileLogWriter extends LogWriter {
    protected FileLogWriter(ServerRegistry handler) {
        super(handler, true);
    }

	@Override
	protected void closeWriter(Object printWriter) throws SQLException {
        if (printWriter != null) {
            PrintWriter writer = (PrintWriter) printWriter;
            writer.flush();
            writer.close();
        }
    }

    @Override
    protected void writeLine(Object writer, String item) throws SQLException {
        if (writer != null) {
            PrintWriter pw = (PrintWriter) writer;
            pw.println(item);
            pw.flush();
        }
    }

    @Override
    protected Object openWriter(ServerInfo info) throws SQLException {
        // A null entry yields a null writer, which writeLine and closeWriter then skip.
        if (info == null) {
            return null;
        }

        try {
            File file = new File(info.getLogFile());

            if (!file.exists()) {
                file.createNewFile();
            }

            return new PrintWriter(new BufferedWriter(new FileWriter(file, true), 10000));
        } catch (IOException ex) {
            throw new SQLException(ex.toString());
        }
    }
}
