/*
 * Turns an accepted socket into a ServerSession registered on the link, and closes the socket if
 * the session cannot be built.
 */
package com.valsalia.sql.server;

import com.valsalia.sql.common.SocketLayer;

import java.io.IOException;
import java.sql.SQLException;

class IncomingSocketTask implements Runnable {
    SocketLayer socket;
    ServerLink l;

    protected IncomingSocketTask(SocketLayer socket,ServerLink l) {
      this.socket=socket;
      this.l=l;
    }
    @Override
    public final void run(){
      try {
        ServerSession s=new ServerSession(l,socket);
        l.addListener(s);
      }
      catch (SQLException x) {
        try {
          socket.close();
        }
        catch (IOException y) {System.err.println("IncommingSocketTask:"+y);}
      }
      // The fields are cleared so the finished task keeps no reference to the socket or the link.
      socket=null;
      l=null;
    }
}
