package com.valsalia.sql.admin;

import com.valsalia.sql.common.ServerInfo;
import com.valsalia.sql.server.ServerRegistry;

/**
 * The log writer of a remote admin: the server it controls writes the log, so nothing is written
 * here.
 */
class RemoteLogWriter extends LogWriter {
    protected RemoteLogWriter(ServerRegistry server) {
        // With logging off, doTransaction returns before any of the methods below is called.
        super(server, false);
    }

    protected Object openWriter(ServerInfo info) {
        return null;
    }

    protected void writeLine(Object writer, String item) {
    }

    /**
     * Also called with null for a removed service that never wrote, which is harmless here.
     */
    protected void closeWriter(Object writer) {
    }
}
