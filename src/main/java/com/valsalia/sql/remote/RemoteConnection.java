/*
 * Shares one connection object per server type, host, port and timeout through a static cache of
 * weak references, and sends request bytes to the server over a pool of socket layers that are
 * opened on demand while fewer than 20 are counted and reused after each write. Replies are stored
 * with cacheResult and picked up by fetchResult, which polls the result cache once per millisecond
 * until the connection's timeout runs out. Each pending request is registered with addRequest;
 * when removeRequest empties that list, an expiry worker is scheduled to call release, which drops
 * the cache entry and shuts the pool down only if no request was added meanwhile.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;
import com.valsalia.global.Evictable;
import com.valsalia.global.OwnedSlice;
import com.valsalia.global.ByteSlice;
import com.valsalia.global.ExpiryWorker;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.LruCache;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.SocketLayer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

  public class RemoteConnection implements Evictable {
	/**
	 * Passed to the RemoteProtocol constructor in createConnection; starts as an empty array.
	 */
	byte[] buffer = new byte[0];
	LinkedObjectList requests = new LinkedObjectList();

	protected static final int TYPE_MAIN = 1;

	/**
	 * Created lazily by the first removeRequest that empties its request list, then shared by all
	 * connections to schedule their release.
	 */
	private static transient ExpiryWorker timer = null;

	private final static transient Object idLock = new Object();
	private static int requestCounter = 0;
	private LinkedObjectList bufferPool = new LinkedObjectList();
	private LruCache resultCache = new LruCache(3000);

	private LinkedObjectList respPool = new LinkedObjectList();

	/**
	 * Static map from connection key to a WeakReference of the live connection, capacity 10; a
	 * String value found there is treated as a placeholder by openConnection.
	 */
	private static final LruCache connectionCache = new LruCache(10, true);
	private String connectionKey;
	private int serverType;
	private String host;
	private int port;
	private String layerClassName;
	protected int timeout;
	/**
	 * Layers counted against the limit of 20 in sendBytes: raised in createLayer, lowered whenever
	 * a layer is dropped, closed, fails to open or is released.
	 */
	private int layerCount = 0;
	/**
	 * Idle layers ready for the next write; shutdown sets it to null, which is what isReleased
	 * tests.
	 */
	private ObjectArrayList cPool = new ObjectArrayList();
	/**
	 * @return Returns the buffer.
	 */
	public byte[] getBuffer() {
	  return buffer;
	}
	/**
	 * @param buffer The buffer to set.
	 */
	public void setBuffer(byte[] buffer) {
	  this.buffer = buffer;
	}
	/**
	 * Registered requests keep the connection alive, because release checks this list before
	 * shutting down.
	 */
	protected void addRequest(RemoteResource r) {
	  synchronized (requests) {
		requests.add(r);
	  }
	}

	protected void removeRequest(RemoteResource r) {
	  synchronized (requests) {
		requests.remove(r);
	  }
	  // Once the last request is gone, release is scheduled rather than run, so a request added
	  // within the delay keeps the connection and its layers.
	  if (requests.size() < 1) {
		int delay = 1200;
		synchronized (requests) {
		  if (timer == null) {
			timer = new ExpiryWorker();
		  }
		}
		timer.schedule(this, TYPE_MAIN, delay, false);
	  }
	}
	/**
	 * whether requests of the given type are still pending
	 *
	 * @param type
	 *            object type
	 * @return requests are still pending
	 */
	@Override
	public boolean contains(int type) {
	  if (type == TYPE_MAIN) {
		synchronized (requests) {
		  return requests.size() > 0;
		}
	  }
	  return false;
	}

	/**
	 * release the object
	 *
	 * @param type
	 *            object type
	 */
	@Override
	public void release(int type) {
	  if (type == TYPE_MAIN) {
		synchronized (connectionCache) {
		  // contains is checked again under the cache lock because a request may have arrived
		  // after the release was scheduled; then nothing is removed or closed.
		  if (!contains(type)) {
			connectionCache.remove(connectionKey);
		  }
		  else {
			return;
		  }
		}
		// Shutdown failures are ignored, since the entry is already gone from the cache.
		try {
		  shutdown();
		}
		catch (SQLException e) {
		}
	  }
	}

	protected static int nextRequestId() {
	  synchronized (idLock) {
		// Wraps before incrementing, so ids run from 1 to Integer.MAX_VALUE and are never 0 or
		// negative: after MAX_VALUE the next call returns 1.
		if (requestCounter == Integer.MAX_VALUE) {
		  requestCounter = 0;
		}
		return ++requestCounter;
	  }
	}
	protected GrowableByteBuffer borrowBuffer() {
	  synchronized (bufferPool) {
		// An empty pool yields a new buffer of capacity 1024; otherwise the oldest returned buffer
		// is reused.
		if (bufferPool.size() == 0) {
		  return new GrowableByteBuffer(1024);
		}
		else {
		  return (GrowableByteBuffer) bufferPool.removeFirst();
		}
	  }
	}

	public void returnBuffer(GrowableByteBuffer b) {
	  synchronized (bufferPool) {
		bufferPool.addLast(b);
	  }
	}

	protected void cacheResult(OwnedSlice result) {
	  // The slice is stored under itself as key.
	  resultCache.put(result, result);
	}

	protected void pushBuffer(GrowableByteBuffer b) {
	  synchronized (respPool) {
		respPool.addLast(b);
	  }
	}

	public GrowableByteBuffer pollBuffer() {
	  GrowableByteBuffer b;
	  synchronized (respPool) {
		// Returns null instead of blocking when no response buffer is queued.
		b = respPool.size() > 0 ? (GrowableByteBuffer) respPool.removeFirst() : null;
	  }
	  return b;
	}

	protected OwnedSlice findCachedResult(ByteSlice id) {
	  // Removes rather than reads, so a result found here is taken out of the cache.
	  return (OwnedSlice) resultCache.remove(id);
	}

	protected OwnedSlice fetchResult(RemoteResource req, int timeout, int info) throws SQLException {
	  // The wait is bounded by the connection's timeout, not the parameter, which only forms part
	  // of the lookup key; each empty lookup sleeps 1 ms, so 30000 allows about 30000 tries, and 0
	  // or less allows a single lookup before the exception.
	  int k = this.timeout;
	  ByteSlice bs = new ByteSlice(req.handle, timeout, info);
	  do {
		OwnedSlice result = findCachedResult(bs);
		if (result != null) {
		  return result;
		}
		if (k > 0) {
		  try {
			Thread.sleep(1);
			--k;
		  }
		  catch (InterruptedException e) {
		  }
		}
	  }
	  while (k > 0);
	  throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + this.timeout +
								  " msecs to get result for a remote request, but that request should have been executed by remote server.",
								  721152);
	}

	public static RemoteConnection openConnection(int st, String host, int port,
		String layerClassName, int timeout) throws SQLException {
	  switch (st) {
		case -1:
		case 1:
		  // For example type 1, host db, port 5000 and timeout 30000 give the key 1@db:5000&30000,
		  // so the same server with another timeout gets its own connection.
		  String key = st + "@" + host + ":" + port + "&" + timeout;
		  // Keeps the original timeout for the new connection and the error message, because the
		  // loop counts timeout down while waiting.
		  int t = timeout;
		  do {
			Object c = connectionCache.get(key, key);
			if (c == null) {
			  RemoteConnection conn = new RemoteConnection(key, st, host, port, layerClassName,
														   t);
			  // Only a weak reference is cached, so a connection no caller holds can be collected
			  // and is replaced on a later open.
			  WeakReference r = new WeakReference(conn);
			  connectionCache.put(key, r);
			  return conn;
			}
			if (c instanceof String) {
			  // another caller is registering this connection, wait for it
			  if (timeout > 0) {
				try {
				  Thread.sleep(5);
				  timeout -= 5;
				}
				catch (InterruptedException e) {
				}
			  }
			}
			else {
			  RemoteConnection rt = (RemoteConnection) ( (WeakReference) c).get();
			  // A collected or shut-down connection is removed from the cache; while time remains
			  // the loop retries so a fresh one can be created.
			  if (rt == null || rt.isReleased()) {
				connectionCache.remove(key);
			  }
			  else {
				return rt;
			  }
			}
		  }
		  while (timeout > 0);
		  throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + t +
									  " msecs to open remote connection at " + host + ":" + port +
									  ".", 721152);
		// Only server types -1 and 1 are accepted.
		default:
		  throw SQLState.SQLException("Unsupported remote connection server type:" + st + ".",
									  393216);
	  }
	}

	public static RemoteConnection3 createConnection(ConnectionSettings settings,
		TransactionHandler props, String layerClassName) throws SQLException {
	  int rt = SQLState.getServerType(settings.properties.getProperty("serverType"));
	  int timeout = 30000;
	  // A lockTimeout below 8000 is raised to 8000, so 5000 becomes 8000; without the property
	  // 30000 is used, and a non-numeric value makes parseInt throw NumberFormatException.
	  String to = settings.properties.getProperty("lockTimeout");
	  if (to != null) {
		timeout = Integer.parseInt(to);
		if (timeout < 8000) {
		  timeout = 8000;
		}
	  }
	  RemoteConnection rc = openConnection(rt, settings.host, settings.port, layerClassName,
										   timeout);
	  RemoteProtocol rp = new RemoteProtocol(rc.buffer);
	  rp.setConnection(rc);
	  return RemoteProtocol.open(rp, settings, props);
	}

	protected String getHost() {
	  return host;
	}
	protected int getPort() {
	  return port;
	}

	private RemoteConnection(String connectionKey, int serverType, String host, int port,
							 String layerClassName, int timeout) {
	  this.connectionKey = connectionKey;
	  this.serverType = serverType;
	  this.host = host;
	  this.port = port;
	  this.layerClassName = layerClassName;
	  this.timeout = timeout;
	}

	public boolean isReleased() {
	  return cPool == null;
	}

	@Override
	protected void finalize() throws SQLException {
	  shutdown();
	}

	public void shutdown() throws SQLException {
	  // Later calls do nothing once cPool is null; finalize also calls this when the object is
	  // collected.
	  if (!isReleased()) {
		synchronized (cPool) {
		  if (cPool != null) {
			try {
			  for (int i = 0; i < cPool.size(); ++i) {
				( (ColumnIndex) cPool.get(i)).close();
			  }
			}
			finally {
			  // Clearing in finally empties the pool even when a close throws.
			  cPool.clear();
			}
		  }
		}
		bufferPool.clear();
		cPool = null;
	  }
	}
	protected void sendBytes(byte[] b, int len) throws SQLException {
	  ColumnIndex stream = null;
	  // Takes the first pooled layer whose socket is open, closing the ones whose socket closed and
	  // dropping stopped ones, which then no longer count; if none is left, opens a new layer while
	  // fewer than 20 exist, otherwise sleeps 5 ms and tries again.
	  do {
		synchronized (cPool) {
		  for (; cPool.size() > 0; ) {
			stream = (ColumnIndex) cPool.removeAt(0);
			if (stream.isInUse()) {
			  stream = null;
			  --layerCount;
			}
			else if (stream.isBroken()) {
			  break;
			}
			else {
			  stream.close();
			  stream = null;
			  --layerCount;
			}
		  }
		}
		if (stream == null && layerCount < 20) {
		  stream = createLayer();
		}
		else {
		  try {
			Thread.currentThread().sleep(5);
		  }
		  catch (InterruptedException e) {
		  }
		}
	  }
	  while (stream == null);

	  try {
		stream.write(b, 0, len);
	  }
	  catch (SQLException e) {
		stream.close();
		// the failed layer is gone: it no longer counts against the limit, so a server that is
		// down makes createLayer throw instead of returning null forever
		synchronized (cPool) {
		  --layerCount;
		}
		stream = createLayer();
		// Null means the new socket failed while other layers still counted, so the original write
		// error is reported; a failure of the second write is not caught here.
		if (stream == null) {
		  throw e;
		}
		stream.write(b, 0, len);
	  }

	  // After a write the layer returns to the pool unless isInUse reports true, in which case it
	  // is dropped from the count instead.
	  synchronized (cPool) {
		if (!stream.isInUse()) {
		  cPool.add(stream);
		}
		else {
		  --layerCount;
		}
	  }
	}
	private ColumnIndex createLayer() throws SQLException {
	  try {
		// Counted before the socket is opened; the IOException handler below gives the slot back.
		++layerCount;
		SocketLayer s;
		// An empty name or the word null selects the plain socket and ssl the SSL one, both
		// ignoring case; any other value is loaded as a class with a public (String, int)
		// constructor.
		if (layerClassName == null || layerClassName.length() == 0 ||
			"null".equalsIgnoreCase(layerClassName)) {
		  s = new com.valsalia.sql.common.SocketConnection(host, port);
		}
		else if ("ssl".equalsIgnoreCase(layerClassName)) {
		  s = new com.valsalia.sql.common.SslSocketLayer(host, port);
		}
		else {
		  // drop the "Server" part of "ServerSocket" to get the client-side class name
		  int ss = layerClassName.lastIndexOf("ServerSocket");
		  // For a.b.SslServerSocket, ss is 7 and the name becomes a.b.Ssl plus Socket, that is
		  // a.b.SslSocket.
		  if (ss >= 0) {
			ss = layerClassName.lastIndexOf("ServerSocket");
			if (ss >= 0) {
			  if (ss == 0) {
				layerClassName = layerClassName.substring(6);
			  }
			  else {
				layerClassName = layerClassName.substring(0, ss) +
				  layerClassName.substring(ss + 6);
			  }
			}
		  }
		  try {
			Class clazz = Class.forName(layerClassName);

			Constructor cons = clazz.getConstructor(new Class[] {
													String.class, Integer.TYPE});
			s = (SocketLayer) cons.newInstance(new Object[] {
											   host, new Integer(port)});
		  }
		  catch (InvocationTargetException e1) {
			// Reports the exception thrown inside the constructor together with its wrapper.
			throw SQLState.SQLException(e1.toString() + ":" + e1.getTargetException(),
										393216);
		  }
		  catch (Exception e1) {
			throw SQLState.SQLException(e1.toString(), 393216);
		  }
		}
		return new ColumnIndex(this, s);
	  }
	  catch (IOException e) {
		--layerCount;
		// A failed open throws only when no layer remains counted; otherwise null is returned and
		// sendBytes tries again.
		if (layerCount < 1) {
		  throw SQLState.SQLException("Failed to get response from  remote server: " + e,
									  655616);
		}
	  }
	  return null;
	}

	protected void releaseLayer(ColumnIndex c) {
	  synchronized (cPool) {
		// Decrements only if the layer was pooled, so releasing one twice or one not in the pool
		// leaves the count unchanged.
		if (cPool.remove(c)) {
		  --layerCount;
		}
	  }
	}

  }
