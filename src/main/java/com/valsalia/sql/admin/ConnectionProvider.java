package com.valsalia.sql.admin;

import com.valsalia.sql.common.AbstractSession;

import java.util.Vector;

/**
 * Gives the connections of a service
 */
interface ConnectionProvider {
	/**
	 * The connections of the service, as a Vector of AbstractSession.
	 */
	public Vector getConnections();

	/**
	 * The connection of that id, or null
	 */
	public AbstractSession findSession(int id);
}
