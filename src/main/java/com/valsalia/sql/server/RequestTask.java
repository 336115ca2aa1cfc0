/*
 * Submits itself to the server's executor when built, then hands one request to its worker and
 * prints any SQLException.
 */
package com.valsalia.sql.server;

import java.sql.SQLException;

public class RequestTask implements Runnable {
	RequestWorker owner;
	ClientRequest request;

	public RequestTask(RequestWorker dispatcher, ClientRequest c) {
		this.owner = dispatcher;
		this.request = c;
		owner.link.server.timer.execute(this);
	}

	@Override
	public final void run() {
		try {
			owner.processRequest(request);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
