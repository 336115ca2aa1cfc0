/*
 * Records one table opened by a session: an id, physical name, catalog, display name, connection
 * name and an open or closed flag. getSessionId and getChildId both return the id given at
 * construction, and getPool goes through the owning session. close acts once: the first call marks
 * the lock closed and reports event 301 to the owner, and later calls do nothing. The record-lock
 * methods throw UnsupportedOperationException.
 */
package com.valsalia.sql.admin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class LockedConnection extends com.valsalia.sql.common.QualifiedName implements com.valsalia.sql.common.TableLock,
        com.valsalia.sql.common.TrackedChild {
    private int connectionId;
    private com.valsalia.sql.common.AbstractSession owner;
    private boolean closed = false;
    private String physicalName;
    private String connectionName;

    public LockedConnection(int id, String physicalName,String db,String name,String connectionName,
                            com.valsalia.sql.common.AbstractSession connection) {
    	super(name);
        connectionId = id;
        setConnectionName(connectionName);
        setPhysicalName(physicalName);
        setCatalog(db);
        owner = connection;
    }

    private void setPhysicalName(String physicalName){
        this.physicalName = physicalName;
    }

    private void setConnectionName(String connectionName){
        this.connectionName = connectionName;
    }

    public com.valsalia.sql.common.AbstractSession getSession(){
        return owner;
    }

    public String getState(){
        // This text is what ConnectionStatusPanel shows in parentheses for table events.
        return closed ? "CLOSED" : "OPEN";
    }

    public com.valsalia.sql.common.ConnectionPool getPool(){
        return owner.getPool();
    }

    public int getSessionId(){
        return connectionId;
    }

    public int getChildId(){
        return connectionId;
    }

    public boolean isReleased(){
        return closed;
    }

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		// The flag is set before notifying, so a close reached again while the owner handles event
		// 301 returns at once, and the lock stays closed even if the owner throws.
		closed = true;
	    owner.doTransaction(301,this);
	}

    public ResultSet getRecordLocks()  throws SQLException {
        throw new UnsupportedOperationException(
                "Method getRecordLocks() not yet implemented.");
    }

    public void setRecordLocks(Vector binaryData)  throws SQLException {
        throw new UnsupportedOperationException(
                "Method setRecordLocks() not yet implemented.");
    }

}
