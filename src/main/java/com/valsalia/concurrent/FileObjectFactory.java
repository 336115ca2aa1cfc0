/*
 * Opens every request as a new FileCache built from the type, flags, open option and options, with
 * the client info cast to DbFile.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

class FileObjectFactory implements FileFactory
{
    @Override
    public Object open(String type, int openOption, Object clientInfo, int flags, FileOptions options, Object parentParam)
        throws SQLException
    {
        return new FileCache(type, (DbFile)clientInfo, flags, openOption, options);
    }
}
