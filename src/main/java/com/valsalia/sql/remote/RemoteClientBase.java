package com.valsalia.sql.remote;

/**
 * Base of the clients outside this package that talk to the server over a RemoteConnection, as
 * the admin's RemoteAdminClient does: they send requests under their handle and release it when
 * they stop.
 */
public class RemoteClientBase extends RemoteTransport {

	/**
	 * Only subclasses create a client, each with the handle it sends its requests under.
	 */
	protected RemoteClientBase(byte[] handle) {
		super(handle);
	}

	/**
	 * Releases the handle at the server and lets the RemoteConnection go.
	 */
	protected void stop() {
		release();
	}
}
