package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A factory for file storages and instances.
 */
public interface FileFactory
{
    /**
     * Opens a storage or instance for fileName; the meaning of objClass and objType is up to the
     * implementation.
     */
    public abstract Object open(String fileName, int accessMode, Object objClass, int objType, FileOptions options, Object owner)
    throws SQLException;
}
