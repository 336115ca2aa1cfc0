package com.valsalia.sql;

/**
 * A table file a connection opens, as the admin shows it: its name and the path of its file.
 */
public interface PhysicalTable extends com.valsalia.sql.common.TransactionParticipant {

    /**
     * The table's name, apart from the path that getFilePath gives.
     */
    public String getName();

    public String getFilePath();
}
