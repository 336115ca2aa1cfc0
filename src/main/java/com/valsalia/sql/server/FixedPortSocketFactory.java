/*
 * RMI socket factory that opens plain client sockets and binds server sockets requested on port 0
 * to a port fixed at construction.
 */
package com.valsalia.sql.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class FixedPortSocketFactory extends RMISocketFactory {

	int port = 0;

	public FixedPortSocketFactory(int port) {
		// Values outside 1 to 65535 leave port at 0, so the system still picks.
		if (port > 0 && port <= 0xFFFF)
			this.port = port;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		Socket result = new Socket(host, port);
		return result;
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		if (port == 0)
			port = this.port;
		ServerSocket result = new ServerSocket(port);
		return result;
	}

}
