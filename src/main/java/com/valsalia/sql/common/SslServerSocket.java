/*
 * Listening socket built from the JVM's default SSL server socket factory; each accepted
 * connection is handed out wrapped in a SocketConnection.
 */
package com.valsalia.sql.common;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocketFactory;

public class SslServerSocket extends ServerSocketConnection {

  public SslServerSocket(int portNumber,int backLog,InetAddress bindAddress) throws IOException {
    super(SSLServerSocketFactory.getDefault().createServerSocket(portNumber, backLog, bindAddress));
  }

  @Override
  public SocketLayer accept() throws IOException {
    // An SSLException here closes the listening socket itself before being rethrown, so later
    // accept calls fail.
    try {
      return new SocketConnection(serverSocket.accept());
    } catch (SSLException ssle) {
      System.err.println(ssle);
      serverSocket.close();
      throw ssle;
    }
  }
}
