/*
 * A connection pool that publishes itself either in the RMI registry, for server type 3, or as a
 * client of a shared ServerLink listener, for any other type. markActive and close register and
 * unregister it that way, and isRunning works out the first state from the registry or the link.
 * For the link case markActive also starts run on the server's executor, which closes idle
 * connections every 30 seconds until isRunning reports false. A private lock orders these instance
 * calls; the static registry helpers are synchronized on the class.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionHandler;

import java.rmi.Naming;
import java.sql.SQLException;
import java.util.Arrays;

public class RmiRegistrationTask extends ConnectionPool implements Runnable {

	private ServerRegistry server;
	private ServerLink channel;
	/**
	 * Guards channel and the first state check across markActive, close and isRunning.
	 */
	private Object lock = new Object();

	public RmiRegistrationTask(ServerRegistry server, int id, int timeout, int idleTimeout, ConnectionSettings cf,
			TransactionHandler p, String serverName, boolean isBusy, boolean registered, String channelName) {
		super(id, timeout, idleTimeout, cf, p, serverName, isBusy, registered, channelName);
		this.server = server;
	}

	@Override
	public void run() {
		// Each pass waits 30 seconds, then closes idle connections; an SQLException just starts
		// another pass.
		while (true) {
			try {
				if (isRunning()) {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e2) {
					}
					closeIdleConnections();
				} else
					break;
			} catch (SQLException e) {
			}
		}
	}

	@Override
	public void markActive() throws SQLException {
		synchronized (lock) {
			switch (config.serverType) {
			case 3:
				// served through the RMI registry
				rebind(getConnectionString(), this);
				break;
			default:
				// Joining the link and starting run happen only while isRunning reports false.
				if (!isRunning()) {
					channel = server.getLink(config.host, config.port);
					channel.addClient(this);
					server.timer.execute(this);
				}
				break;
			}
			super.markActive();
		}
	}

	private synchronized static void rebind(String name, ConnectionPool pool) throws SQLException {
		try {
			// Any existing binding under the name is removed before a new server object wrapping
			// the pool is bound.
			RmiRegistrationTask.unbind(name);
			Naming.rebind(name, new HxttDriverServer(pool));
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Other failures, such as RemoteException or MalformedURLException from Naming, are
			// rethrown as SQLException carrying only their text.
			throw new SQLException(e + "");
		}
	}

	@Override
	public void close() throws SQLException {
		synchronized (lock) {
			switch (config.serverType) {
			case 3:
				RmiRegistrationTask.unbind(getConnectionString());
				break;
			default:
				if (isRunning()) {
					if (channel != null)
						channel.removeClient(this);
					channel = null;
				}
				break;
			}
			super.close();
		}
	}

	private synchronized static void unbind(String name) throws SQLException {
		try {
			if (isRegistered(name))
				Naming.unbind(name);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e + "");
		}
	}

	@Override
	public boolean isRunning() throws SQLException {
		synchronized (lock) {
			// State 0 means not yet known: the first call probes the registry or the link and
			// stores 1 when active or 3 when not; later calls defer to the pool's own state.
			if (state == 0) {
				boolean active;
				switch (config.serverType) {
				case 3:
					active = RmiRegistrationTask.isRegistered(getConnectionString());
					break;
				default:
					active = (channel != null && !channel.isStopped());
					break;
				}
				state = active ? 1 : 3;
				return active;
			}
			return super.isRunning();
		}
	}

	private synchronized static boolean isRegistered(String name) throws SQLException {
		try {
			String[] ss = Naming.list(name);
			// The pool counts as registered only if its exact connection string is among the
			// listed names; any failure counts as not registered.
			return ss != null && Arrays.asList(ss).contains(name);
		} catch (Exception e) {
			return false;
		}
	}
}
