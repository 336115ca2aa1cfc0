/*
 * Defines a ConnectionPool subtype that adds no behaviour and passes every constructor argument
 * unchanged to ConnectionPool, so that AdminServerFactory has a concrete pool type to create.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionHandler;

class AdminServer extends ConnectionPool {
	public AdminServer(int id, int defaultPoolLimit, int policy, ConnectionSettings config,
			TransactionHandler transDispatcher, String connectionString, boolean autoStart, boolean fullSave,
			String percent) {
		super(id, defaultPoolLimit, policy, config, transDispatcher, connectionString, autoStart, fullSave,
				percent);
	}
}
