/*
 * Client-side proxy for a server-held object, identified by an opaque byte handle and reached
 * through a bound RemoteConnection session. invoke and invokeWith build a request frame in a
 * borrowed buffer, send it, and then wait for the reply that matches the request id and action
 * code. A reply that decodes to an SQLException is thrown, except for action 65537. release sends
 * a final action and unregisters from the session; the invoke methods need a bound session.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.OwnedSlice;
import com.valsalia.sql.common.Command;
import com.valsalia.sql.common.ValueCodec;

import java.sql.SQLException;

public class RemoteResource {

	protected byte[] handle;
	protected RemoteConnection session;

	protected RemoteResource(byte[] handle) {
		this.handle = handle;
	}

	/**
	 * Registers the proxy with the session so that the session tracks it until release removes it.
	 */
	protected void bind(RemoteConnection session) {
		this.session = session;
		session.addRequest(this);
	}

	/**
	 * Returns the session's host, or null once unbound or released; getSessionId likewise returns
	 * the port, or 0.
	 */
	public String getSessionName() {
		return session == null ? null : session.getHost();
	}

	public int getSessionId() {
		return session == null ? 0 : session.getPort();
	}

	protected Object invoke(int actionCode) throws SQLException {
		GrowableByteBuffer w;
		w = session.borrowBuffer();
		w.reset();
		// Reserves 4 bytes for the frame length, which is patched in once the size is known. The
		// frame is: length, a one-byte handle length, the handle, the request id, then the action
		// code. For example, an 8-byte handle gives 4+1+8+4+4 = 21.
		w.setCount(4);
		w.writeByte((byte) (handle.length));
		w.write(handle);
		int requestId = RemoteConnection.nextRequestId();
		w.writeIntBigEndian(requestId);
		w.writeIntBigEndian(actionCode);
		w.putIntBigEndian(0, w.count());
		try {
			session.sendBytes(w.getBuffer(), w.count());
		} finally {
			session.returnBuffer(w);
		}

		// Blocks until the session returns the reply for this id and action. The reply buffer is
		// data.owner and is handed back in finally after decoding.
		OwnedSlice data = session.fetchResult(this, requestId, actionCode);
		Object ret = null;
		try {
			ret = ValueCodec.readValue(data.owner);
			if (actionCode == 65537) {
				// this action hands back its result as is, even an exception object
				return ret;
			}
			if (ret instanceof SQLException) {
				throw (SQLException)ret;
			} else {
				return ret;
			}
		} finally {
			session.returnBuffer(data.owner);
		}
	}

	protected Object invokeWith(int actionCode, Object data) throws SQLException {
		GrowableByteBuffer w;
		w = session.borrowBuffer();
		w.reset();
		w.setCount(4);
		w.writeByte((byte) (handle.length));
		w.write(handle);
		int requestId = RemoteConnection.nextRequestId();
		w.writeIntBigEndian(requestId);
		w.writeIntBigEndian(actionCode);
		// The encoded argument comes after the action code and before the length is patched, so
		// the length includes it.
		ValueCodec.writeValue(w, data);
		w.putIntBigEndian(0, w.count());
		try {
			session.sendBytes(w.getBuffer(), w.count());
		} finally {
			session.returnBuffer(w);
		}

		OwnedSlice fetchedData = session.fetchResult(this, requestId, actionCode);
		Object ret;
		try {
			ret = ValueCodec.readValue(fetchedData.owner);
			if (actionCode == 65537) {
				// this action hands back its result as is, even an exception object
				return ret;
			}
			if (ret instanceof SQLException) {
				throw (SQLException)ret;
			} else {
				return ret;
			}
		} finally {
			session.returnBuffer(fetchedData.owner);
		}
	}

	protected void finalize() {
		release();
	}

	/**
	 * Sends action 4099 to the server. A failure returns quietly, but finally still unregisters
	 * and clears the session, so a second call does nothing.
	 */
	protected void release() {
		if (session != null) {
			try {
				invoke(4099);
			} catch (SQLException e) {
				return;
			} finally {
				if (session != null) {
					session.removeRequest(this);
					session = null;
				}
			}
		}
	}

	/**
	 * Writes a Command frame with no handle or request id and reads no reply.
	 */
	public void sendCommand(Command cmd) throws SQLException {
		GrowableByteBuffer w;
		w = session.borrowBuffer();
		try {
			Command.write(w, cmd.code, cmd.data, cmd.flags);
			session.sendBytes(w.getBuffer(), w.count());
		} finally {
			session.returnBuffer(w);
		}
	}

}
