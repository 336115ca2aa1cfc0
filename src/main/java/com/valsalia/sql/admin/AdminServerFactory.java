/*
 * Specialises ServerRegistry so that each pool it creates is an AdminServer. AdminState uses it as
 * the registry when remote control connected, and fills it from rows received during
 * authentication.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

class AdminServerFactory extends ServerRegistry {
	/**
	 * Registry that creates AdminServer pools
	 */
	protected AdminServerFactory(TransactionHandler transDispatcher, String host, int port,
								   String defaultPassword) {
		super(transDispatcher, host, port, defaultPassword);
	}

	@Override
	protected ConnectionPool createConnection(int id, int defaultPoolLimit, int policy,
											  ConnectionSettings config, String connectionString, boolean autoStart, boolean fullSave,
											  String percent)
			throws SQLException {
		// The handler given to each pool is the inherited eventListener field, not a constructor
		// argument of this method.
		return new AdminServer(id, defaultPoolLimit, policy, config, eventListener,
				connectionString, autoStart, fullSave, percent);
	}
}
