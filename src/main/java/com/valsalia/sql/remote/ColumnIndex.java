/*
 * Runs the client end of a socket session on its own daemon thread and routes everything through
 * the owning RemoteConnection. Buffers are borrowed from it and handed back to it, each received
 * packet is wrapped as an OwnedSlice and cached on it, and server-pushed messages are queued on
 * it.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.OwnedSlice;
import com.valsalia.sql.common.SocketLayer;
import com.valsalia.sql.common.SocketSession;

import java.sql.SQLException;

public class ColumnIndex extends SocketSession
{

	protected boolean isServerSide() {
		return false;
	}

    protected GrowableByteBuffer obtainBuffer() {
        return protocolHandler.borrowBuffer();
    }

    protected void releaseBuffer( GrowableByteBuffer buffer )
    {
		protocolHandler.returnBuffer( buffer );
    }

    protected void handlePacket( byte ac[], int offset, int length, GrowableByteBuffer owner )
    {
		OwnedSlice slice = new OwnedSlice( ac, offset, length, owner );
		protocolHandler.cacheResult( slice );
    }

    /**
     * A message the server pushed (an admin notice) is queued on the connection for its poller.
     */
    protected void onMessage( GrowableByteBuffer message )
    {
		protocolHandler.pushBuffer( message );
    }

    protected boolean isStopped()
    {
        // Releasing the connection is enough to make this session report stopped, even without a
        // disconnect.
        if(super.isStopped() || protocolHandler.isReleased())
        {
            return true;
        } else
        {
            return false;
        }
    }

	public void disconnect()
    {
        super.disconnect();
        // Runs after super.disconnect() has finished, then tells the connection to let go of this
        // layer.
        protocolHandler.releaseLayer(this);
    }


    public ColumnIndex(RemoteConnection connection, SocketLayer socketCall11) throws SQLException
    {
        super(socketCall11);
        // Assigned before initialize() and the thread start, because the buffer, packet and
        // message callbacks all go through this field.
        protocolHandler = connection;
        initialize();
        // this worker runs on its own daemon thread
		Thread thread = new Thread(this);
        // As a daemon, the worker thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

	/**
	 * Lengths pass through unchanged on the client side.
	 */
	protected int adjustLength(int i) {
		return i;
	}

    private RemoteConnection protocolHandler;



}
