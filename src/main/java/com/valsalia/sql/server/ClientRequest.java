/*
 * Ties a received packet slice, still held by its owner buffer, to the ServerSession that sent it.
 */
package com.valsalia.sql.server;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.OwnedSlice;

class ClientRequest extends OwnedSlice{
    ServerSession session;
    public ClientRequest(ServerSession session,byte[] buffer,int offset,int length,GrowableByteBuffer owner){
      super(buffer,offset,length,owner);
      this.session=session;
    }
  }
