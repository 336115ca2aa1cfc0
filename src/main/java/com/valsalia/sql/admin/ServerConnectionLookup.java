/*
 * Adapts a ConnectionPool to ConnectionProvider. getConnections returns the pool's own connection
 * vector. findSession scans that vector linearly and returns the first session with the given id,
 * or null if none matches.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;

import java.util.Vector;

/**
 * Looks up the connections of one pool
 */
class ServerConnectionLookup implements ConnectionProvider {
	/**
	 * Set once by the constructor; every method dereferences it, so it must not be null.
	 */
	ConnectionPool pool = null;

	ServerConnectionLookup(ConnectionPool pool) {
		this.pool = pool;
	}

	@Override
	public Vector getConnections() {
		return pool.getConnections();
	}

	@Override
	public AbstractSession findSession(int id) {
		Vector vec = getConnections();

		for (int i = 0; i < vec.size(); i++) {
			if (((AbstractSession) vec.elementAt(i)).getSessionId() == id) {
				return (AbstractSession) vec.elementAt(i);
			}
		}

		return null;
	}
}
