package com.valsalia.sql.remote;

import java.sql.SQLException;

/**
 * A remote object reached through the socket protocol. The objects that one remote connection
 * opens (the connection, its statements and their result sets) share one session state, and
 * through it the RemoteConnection whose sockets carry their requests.
 */
class RemoteTransport extends RemoteResource {

	/**
	 * What the objects of one remote connection share.
	 */
	static class SessionState {
		/**
		 * Shared by reference among all objects of one connection, so a change made through one of
		 * them is seen by the others.
		 */
		RemoteConnection connection;

		/**
		 * The first four bytes of the connection's handle; empty until the server has answered
		 * the handshake.
		 */
		byte[] sessionId = new byte[0];

		/**
		 * The timeout the connection's statements start with.
		 */
		int savedTimeout = 0;

		SessionState(RemoteConnection connection) {
			this.connection = connection;
		}
	}

	protected SessionState sessionState;

	protected RemoteTransport(byte[] handle) {
		super(handle);
	}

	/**
	 * Binds the first object of a connection to the sockets of the RemoteConnection.
	 */
	protected void setConnection(RemoteConnection connection) {
		// A new state starts with an empty session id and a zero timeout until they are set.
		attachState(new SessionState(connection));
	}

	/**
	 * Binds an object to the session state of the connection that opened it.
	 */
	protected void attachState(SessionState state) {
		sessionState = state;
		bind(state.connection);
	}

	/**
	 * Sends a request whose payload is the given argument.
	 */
	protected Object invoke(int actionCode, Object data) throws SQLException {
		return invokeWith(actionCode, data);
	}
}
