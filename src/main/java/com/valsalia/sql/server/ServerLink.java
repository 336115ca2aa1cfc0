/*
 * Listens on one host and port, accepting socket clients and routing their framed requests. run
 * loops on accept, hands each socket to an IncomingSocketTask thread, and rebuilds the listening
 * socket once 20 errors have been counted. handleRequest answers frames 32769, 24577 and 268435457
 * itself and queues the rest to a RequestWorker. As a TransactionHandler it turns pool, session
 * and statement events into TransactionEvents while any CancelHandle is registered, and
 * dispatchData sends bytes to sessions whose snumber matches a handle. Pools join through
 * addClient, and a non-primary link shuts down when its last pool leaves.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractStatement;
import com.valsalia.sql.BaseConnection;
import com.valsalia.sql.CallInterface;
import com.valsalia.sql.admin.RequestDecoder;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.TransactionParticipant;
import com.valsalia.sql.common.ServerSocketConnection;
import com.valsalia.sql.common.ServerSocketLayer;
import com.valsalia.sql.common.SocketLayer;
import com.valsalia.sql.common.SslServerSocket;
import com.valsalia.sql.common.StatementEntry;
import com.valsalia.sql.common.TransactionEvent;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class ServerLink implements Runnable, TransactionHandler {

	/**
	 * CancelHandles registered by 268435457 frames; their ids select the sessions dispatchData
	 * writes to, and doTransaction sends nothing while this list is empty.
	 */
	private ObjectArrayList responses = new ObjectArrayList();
	private ObjectArrayList listeners = new ObjectArrayList();

	protected String serverName;
	private ServerSocketLayer serverSocket;

	protected ServerRegistry server;
	protected RequestWorker dispatcher;
	/**
	 * True when this link uses the registry's own port; such a link keeps listening after its last
	 * pool leaves.
	 */
	private boolean isPrimary;

	String host;
	int port;
	int backlog;
	String socketType;

	private boolean stopped = false;
	/**
	 * RmiRegistrationTask pools attached to this link, guarded by this list's own monitor.
	 */
	private ObjectArrayList clients = new ObjectArrayList();

	private void addResponse(CancelHandle x) {
		synchronized (responses) {
			responses.add(x);
		}
	}

	protected void removeResponse(CancelHandle x) {
		synchronized (responses) {
			responses.remove(x);
		}
	}

	private CancelHandle findResponse(ClientRequest c) {
		// A two-byte body holds a handle id; the search runs from the end, so the newest matching
		// handle wins.
		short id = ByteUtil.readShort(c.data, 0, 2);
		synchronized (responses) {
			for (int i = responses.size() - 1; i >= 0; i--) {
				CancelHandle x = (CancelHandle) responses.get(i);
				if (x.getId() == id) {
					// snumber 0 means the session has no handle yet, so it takes this id; an
					// existing snumber is kept.
					if (c.session.snumber == 0)
						c.session.snumber = x.getId();
					return x;
				}
			}
			return null;
		}
	}

	protected void addListener(ServerSession c) {
		synchronized (listeners) {
			listeners.add(c);
		}
	}

	protected void removeListener(ServerSession c) {
		synchronized (listeners) {
			listeners.remove(c);
		}
	}

	public ServerLink(ServerRegistry server, String id, String host, int port, int backlog, String socketType)
			throws SQLException {
		this.server = server;
		serverName = id;
		isPrimary = server.port == port;
		this.host = host;
		this.port = port;
		this.backlog = backlog;
		this.socketType = socketType;
		// The socket is created before run is submitted, so a bind failure throws from the
		// constructor and no accept loop starts.
		serverSocket = createServerLayer(this.host, this.port, this.backlog, this.socketType);
		server.timer.execute(this);
		dispatcher = new RequestWorker(this);
	}

	private static ServerSocketLayer createServerLayer(String host, int port, int backlog, String socketType)
			throws SQLException {
		try {
			InetAddress address = InetAddress.getByName(host);
			// bind to a specific address only when the host was given as a literal IP address
			if (!address.getHostAddress().equals(host))
				address = null;
			ServerSocketLayer r;
			if (socketType == null)
				r = new ServerSocketConnection(port, backlog, address);
			else if ("ssl".equalsIgnoreCase(socketType))
				r = new SslServerSocket(port, backlog, address);
			else {
				// Example: "pkg.TlsSocket" has "Socket" at index 7, giving "pkg.TlsServerSocket";
				// a bare "Socket" becomes "ServerSocket"; names already holding "ServerSocket" or
				// lacking "Socket" stay as they are.
				if (socketType.lastIndexOf("ServerSocket") < 0) {
					int i = socketType.lastIndexOf("Socket");
					if (i >= 0) {
						if (i == 0)
							socketType = "Server" + socketType;
						else
							socketType = socketType.substring(0, i) + "Server" + socketType.substring(i);

					}
				}
				try {
					// The named class needs a public constructor taking port, backlog and
					// InetAddress and must be a ServerSocketLayer; any failure becomes an
					// SQLException with code 393216.
					Constructor c = Class.forName(socketType).getConstructor(new Class[] { Integer.TYPE, Integer.TYPE,
							InetAddress.class });
					r = (ServerSocketLayer) c.newInstance(new Object[] { new Integer(port), new Integer(backlog),
							address });
				} catch (InvocationTargetException e) {
					throw SQLState.SQLException(e.toString() + ":" + e.getTargetException(), 393216);
				} catch (Exception e) {
					throw SQLState.SQLException(e.toString(), 393216);
				}
			}
			// Bounds each accept, so run rechecks stopped at least every 3 seconds.
			r.setSoTimeout(3000);
			return r;
		} catch (IOException e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * A link is busy while it serves: a session closed meanwhile finishes the frame it is reading.
	 */
	protected boolean isBusy() {
		return !stopped;
	}

	public void shutdown() {
		// Setting stopped first ends run's loop after its current pass and makes isBusy report
		// false.
		stopped = true;
		server.registerLink(this);
		dispatcher.stop();
		try {
			serverSocket.close();
		} catch (IOException e) {
		}

		Object[] ss = listeners.toArray();
		for (int i = 0; i < ss.length; i++) {
			ServerSession cn = (ServerSession) ss[i];
			cn.disconnect();
		}
	}

	@Override
	public final void run() {
		int continuousErrors = 0;
		while (!stopped) {
			SocketLayer client = null;
			try {
				client = serverSocket.accept();
				// Each accepted socket gets its own thread, so one slow client does not hold up
				// accept.
				new Thread(new IncomingSocketTask(client, this)).start();
			} catch (InterruptedIOException itoe) {
				// accept timed out; check the stop flag again
			} catch (SecurityException e) {
				System.err.println(new Date() + " ChannelDaemon: " + e);
			} catch (Exception e) {
				// A closed listening socket cannot accept again, so the link shuts down; other
				// errors are counted.
				if (serverSocket.isClosed()) {
					System.err.println(new Date() + " server socket is colsed:" + e);
					shutdown();
				} else {
					System.err.println(new Date() + " ChannelDaemon: " + e);
					if (client != null) {
						try {
							if (!client.isClosed())
								System.err.println("The remote client is from " + client.getInetAddress() + ":"
										+ client.getPort());
						} catch (NullPointerException e1) {
						}
					}
					continuousErrors++;
					// At 20 counted errors the listening socket is closed and rebuilt with the
					// same host, port, backlog and type; if that fails the link shuts down.
					if (continuousErrors >= 20) {
						System.err
								.println(new Date()
										+ " Begin to restart ServerSocket because it has failed 10 times to accept new connection at "
										+ host + ':' + port);
						try {
							serverSocket.close();
						} catch (IOException e1) {
						}
						try {
							serverSocket = createServerLayer(host, port, backlog, socketType);
						} catch (SQLException e1) {
							System.err.println(new Date()
									+ " Has to stop service since failed to restart ServerSocket because " + e1);
							shutdown();
						}
					}
				}
			}
			try {
				// The 50 ms pause after every pass limits how fast repeated accept errors can
				// loop.
				Thread.sleep(50);
			} catch (InterruptedException ie) {
			}
		}
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	@Override
	protected void finalize() throws SQLException {
		this.shutdown();
		this.clients.clear();
		this.responses.clear();
		this.listeners.clear();
		serverSocket = null;
		server = null;
		dispatcher = null;
	}

	protected Object resolveHandle(ClientRequest c) {
		// Layout: a 2-byte body is a handle id; otherwise 4-byte unsigned fields give pool,
		// session, statement and result ids, each extra field narrowing the target. Example: a
		// 12-byte body finds the pool at 0, the session at 4 and the statement at 8, returning the
		// statement or null if it is missing.
		if (c.data.length == 2)
			return findResponse(c);
		Object r = null;
		ConnectionPool sr = server.findById(ByteUtil.readUintAt(c.data, 0, 4));
		if (sr != null) {
			// A body of 3 to 7 bytes leaves r null even when the pool exists.
			if (c.data.length >= 8) {
				AbstractSession conn = sr.findConnection(ByteUtil.readUintAt(c.data, 4, 4));
				// Only BaseConnection sessions resolve; any other session gives null.
				if (conn != null && (conn instanceof BaseConnection)) {
					conn.markActive();
					r = conn;
					if (c.data.length >= 12) {
						AbstractStatement stmt = ((BaseConnection) conn).findStatement(ByteUtil.readUintAt(c.data,
								8, 4));
						if (stmt != null) {
							r = stmt;
							if (c.data.length >= 16)
								r = stmt.getResultById(ByteUtil.readUintAt(c.data, 12, 4));
						} else
							r = null;
					}
				} else
					r = null;
			}

		}
		return r;
	}

	protected void addClient(RmiRegistrationTask serverRegistration) {
		synchronized (clients) {
			if (!clients.contains(serverRegistration))
				clients.add(serverRegistration);
		}
	}

	protected void removeClient(RmiRegistrationTask c) {
		synchronized (clients) {
			clients.remove(c);
			// A non-primary link exists only for its pools, so it stops when the last one leaves.
			if (clients.size() == 0 && !isPrimary)
				this.shutdown();
		}
	}

	protected void dispatchEvent(GrowableByteBuffer e) {
		// Replies are queued only while the registry's port is positive; otherwise the buffer is
		// dropped.
		if (server.port > 0) {
			dispatcher.enqueueReply(e);
		}
	}

	protected void handleRequest(ClientRequest c) {
		Object x = null;
		if (c.length == 32769) {
			x = Boolean.TRUE;
		} else if (c.length == 24577) {
			try {
				// A session found in a registry pool is answered with 8 bytes: pool id, then
				// session id, each 4-byte unsigned. A plain Connection is closed and treated as no
				// result, and anything else, including a session with no pool, is written as it
				// is.
				x = CallInterface.connect(c.length, c.owner, server, isPrimary);
				if (x instanceof AbstractSession) {
					AbstractSession conn = (AbstractSession) x;
					ConnectionPool pool = server.findByResultSetId(conn.getSessionId());
					if (pool != null) {
						byte[] ts = new byte[8]; // int poolId, int sessionId
						ByteUtil.writeUint(pool.getSessionId(), ts, 0, 4);
						ByteUtil.writeUint(conn.getSessionId(), ts, 4, 4);
						x = ts;
					}
				} else if (x instanceof Connection) {
					((Connection) x).close();
					x = null;
				}

			} catch (SQLException e) {
				x = e;
			}
		} else if (c.length == 268435457) {
			try {
				// Reads the payload, registers a new CancelHandle, and replies with the session's
				// two-byte snumber plus the payload; a session that already has an snumber keeps
				// it instead of the new handle's id.
				CancelHandle pw = new CancelHandle(this);
				byte[] data = RequestDecoder.readPayload(c.length, c.owner);
				addResponse(pw);
				if (c.session.snumber == 0)
					c.session.snumber = pw.getId();
				byte[] id = new byte[2];
				ByteUtil.writeUint(c.session.snumber, id, 0, 2);
				x = new Object[] { id, data };
			} catch (SQLException e) {
				x = e;
			}
		} else if (c.data.length >= 2) {
			// The worker replies later, so this frame skips the write below; frames whose body is
			// shorter than two bytes fall through to the closed error.
			dispatcher.enqueueRequest(c);
			return;
		}

		// A null result means nothing usable, so the client gets RequestWorker.closedError
		// instead.
		if (x == null)
			x = RequestWorker.closedError(c);
		RequestWorker.writeResponse(c, x, c.owner);
		try {
			c.session.write(c.owner.getBuffer(), 0, c.owner.count());
		} catch (SQLException e) {
		} finally {
			// The owner buffer goes back to the registry whether or not the write succeeded.
			server.returnBuffer(c.owner);
		}

	}

	@Override
	public void doTransaction(int operation, TransactionParticipant c) throws SQLException {
		// With no CancelHandle registered, the event is dropped before any work.
		if (this.responses.size() == 0)
			return;
		ConnectionPool pool = c.getPool();
		if (pool != null) {
			int[] ids = null;
			Object params = null;
			switch (operation) {
			// Case 102 attaches the pool record, then falls through to share the pool-only ids of
			// 100, 101 and 103.
			case 102:
				params = ServerRegistry.toRecord(pool);
			case 100:
			case 101:
			case 103:
				ids = new int[] { pool.getSessionId() };
				break;
			// Session events carry pool and session ids; 200 adds the timeout and host, and 202
			// and 203 add the description.
			case 200: {
				AbstractSession conn = (AbstractSession) c;
				ids = new int[] { pool.getSessionId(), conn.getSessionId(), conn.getTimeout() };
				params = conn.getHost();
				break;
			}
			case 201: {
				AbstractSession conn = (AbstractSession) c;
				ids = new int[] { pool.getSessionId(), conn.getSessionId() };
				break;
			}
			case 202:
			case 203: {
				AbstractSession conn = (AbstractSession) c;
				ids = new int[] { pool.getSessionId(), conn.getSessionId() };
				params = conn.getDescription();
				break;
			}
			// Statement events carry pool, session and statement ids; 300 adds label, kind, text
			// and state.
			case 300: {
				StatementEntry stmt = (StatementEntry) c;
				ids = new int[] { pool.getSessionId(), stmt.getSession().getSessionId(), stmt.getSessionId() };
				params = new String[] { stmt.getLabel(), stmt.getKind(), stmt.getText(), stmt.getState() };
				break;
			}
			case 301: {
				StatementEntry stmt = (StatementEntry) c;
				ids = new int[] { pool.getSessionId(), stmt.getSession().getSessionId(), stmt.getSessionId() };
				break;
			}
			default:
			}
			// Operations not listed leave ids null and send nothing.
			if (ids != null)
				dispatcher.enqueueError(new TransactionEvent(operation, ids, params));
		}
	}

	protected boolean hasResponses() {
		return responses.size() > 0;
	}

	protected void dispatchData(byte[] data, int offset, int length) throws SQLException {

		// Locks responses, then listeners. For each handle, newest first, the data goes to the
		// first session whose snumber matches; a failed write moves on to the next matching
		// session.
		synchronized (responses) {
			for (int i = responses.size() - 1; i >= 0; i--) {
				CancelHandle h = (CancelHandle) responses.get(i);
				synchronized (listeners) {
					for (int j = 0; j < listeners.size(); j++) {
						ServerSession sc = (ServerSession) listeners.get(j);
						if (sc.snumber == h.getId()) {
							try {
								sc.write(data, offset, length);
								break;
							} catch (SQLException se) {
							}
						}
					}
				}
			}
		}

	}

}
