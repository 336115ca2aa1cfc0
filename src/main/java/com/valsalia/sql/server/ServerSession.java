/*
 * Server side of a client socket. Packets become ClientRequests for the owning ServerLink, other
 * messages go to the link's event dispatch, and buffers come from the registry's shared pool. The
 * session counts as busy while the link is busy, and disconnecting also removes it from the link.
 */
package com.valsalia.sql.server;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.sql.common.SocketLayer;
import com.valsalia.sql.common.SocketSession;

import java.sql.SQLException;

/**
 * Socket session on the server side.
 */
public class ServerSession extends SocketSession {
    short snumber=0;
    protected ServerLink link;
    @Override
    protected boolean isServerSide() {return true;}
    @Override
    protected GrowableByteBuffer obtainBuffer(){return link.server.borrowBuffer();}
    @Override
    protected void onMessage(GrowableByteBuffer b) {link.dispatchEvent(b); }
    @Override
    protected void handlePacket(byte[] buffer,int offset,int length,GrowableByteBuffer owner) {
      link.handleRequest(new ClientRequest(this,buffer,offset,length,owner));
    }
    @Override
    protected boolean isBusy() {
      return super.isBusy()||link.isBusy();
    }
    @Override
    public void disconnect() {
      super.disconnect();
      link.removeListener(this);
    }
    public ServerSession(ServerLink link,SocketLayer socket) throws SQLException{
      super(socket);
      this.link=link;
      // The session is scheduled on the server's timer only after initialize() returns.
      initialize();
      link.server.timer.execute(this);
    }
    @Override
    protected int adjustLength(int index){return index;}
}
