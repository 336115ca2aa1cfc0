/*
 * Registers the ConnectionPools this server manages and finds them by session id, URL, name, or
 * driver and database. It creates and removes pools, notifying the TransactionHandler with 102 and
 * 103. Pool definitions are saved and restored as Properties or as per-pool Object arrays. The
 * same object supplies the shared TaskQueue, a free list of reply buffers and an LRU cache of
 * ServerLinks keyed by host:port; shutdown() stops all three and closes every pool's connections.
 * Lookups and list changes synchronize on this.
 */
package com.valsalia.sql.server;

import com.valsalia.global.LruCache;
import com.valsalia.global.CalendarFactory;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.TaskQueue;
import com.valsalia.global.ConnectionSettings;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.TransactionHandler;
import com.valsalia.sql.common.ErrorCodes;
import com.valsalia.sql.common.ServerInfo;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public class ServerRegistry extends AbstractNamedItemList {
    private final static transient Object idLock=new Object();
    /**
     * Seeded from the clock and masked to a non-negative int.
     */
    private static transient int next_server_id=(int)CalendarFactory.currentTime()&0x7fffffff;


    private static int allocateId(){
        synchronized (idLock){
            // Ids run 1..Integer.MAX_VALUE: the counter wraps to 0 before incrementing, so it
            // never goes negative.
            if (next_server_id==Integer.MAX_VALUE) next_server_id=0;
            return ++next_server_id;
        }
    }

public
    ConnectionPool findByInfo(ConnectionSettings info) {
        if (info != null) {
            synchronized (this) {
                for (int i = 0; i < getCount(); i++) {
                    ConnectionPool jcc = (ConnectionPool) itemAt(i);
                    if (jcc.getConnectionString().equals(info.url)) {
                        return jcc;
                    }
                }
            }
        }
        return null;
    }
public

    synchronized int[] connectionIds() {
        int[] ret = new int[getCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ( (ConnectionPool) itemAt(i)).getSessionId();
        }
        return ret;
    }
public

    ConnectionPool findById(int id) {
        synchronized (this) {
            for (int i = 0; i < getCount(); i++) {
                ConnectionPool jcc = (ConnectionPool) itemAt(i);
                if (jcc.getSessionId()==id) {
                    return jcc;
                }
            }
        }
        return null;
    }

public
    ConnectionPool findByResultSetId(int id) {
        synchronized (this) {
            ConnectionPool p=null;
            for (int i = 0; i < getCount(); i++) {
                p=(ConnectionPool)itemAt(i);
                // Stops at the first pool whose findConnection(id) is non-null.
                if (p.findConnection(id)!=null) break;
            }
            return p;
        }
    }

public
    ConnectionPool findByName(String name) {
        synchronized (this) {
            for (int i = 0; i < getCount(); i++) {
                ConnectionPool jcc = (ConnectionPool) itemAt(i);
                if (jcc.getName().equals(name)) {
                    return jcc;
                }
            }
        }
        return null;
    }
public
    ConnectionPool findByUrl(String u) {
        synchronized (this) {
            for (int i = 0; i < getCount(); i++) {
                ConnectionPool jcc = (ConnectionPool) itemAt(i);
                // Case-insensitive, unlike the connection-string match in findByInfo.
                if (jcc.getRawUrl().equalsIgnoreCase(u)) {
                    return jcc;
                }
            }
        }
        return null;
    }

/**
 * Finds a pool with a host whose driver index and database match.
 * @param driverCode int
 * @param database String
 * @return ConnectionPool
 */
public
    ConnectionPool findByCodeAndName(int driverCode,String database){
        // Only pools whose settings have a host are considered; database names compare
        // case-insensitively.
        synchronized (this) {
            for (int i = 0; i < getCount(); i++) {
                ConnectionPool jcc = (ConnectionPool) itemAt(i);
                ConnectionSettings info=jcc.getConfig();
                if (info.host!=null&&info.driverIndex==driverCode&&info.database.equalsIgnoreCase(database)) {
                    return jcc;
                }
            }
        }
        return null;
    }

    @Override
    public ServerInfo findByConnectionString(String u){
        // Null when the URL cannot be parsed.
        ConnectionSettings info = HxttDriver.parseConnectionInfo(u);
        if (info != null) {
            return findByInfo(info);
        }
        return null;
    }

    /**
     * Record layout: [0] int[]{id, serverId, initialConnections}, [1] name, [2] url, [3]
     * boolean[]{autorun, logEnabled}, [4] log file path.
     */
    public ConnectionPool addFromArray(Object[] arrays) throws SQLException {
        return openConnection(((int[])arrays[0])[0],((int[])arrays[0])[1],
                              ((int[])arrays[0])[2],(String)arrays[1], //name
                              (String)arrays[2], //url
                              ((boolean[])arrays[3])[0], // auto
                              ((boolean[])arrays[3])[1], // logEnabled
                              (String)arrays[4]
                             );
    }

    /**
     * Builds a record in the positions addFromArray reads, from the pool's session id, max
     * connections and state, its name, raw URL, flags and log file.
     */
    public static Object[] toRecord(ConnectionPool jcc){
        return new Object[]{
               new int[]{jcc.getSessionId(),jcc.getMaxConnections(),jcc.getState()}, jcc.getName(),
               jcc.getRawUrl(), new boolean[]{jcc.isAutoRun(), jcc.isLogEnabled()}, jcc.getLogFile()};
    }

    /**
     * Throws SQLException 32771 for a URL that cannot be parsed. A pool is created and added only
     * when a positive id matches no pool or the URL matches none; otherwise null is returned and
     * no event fires. For example, id 0 with an already registered URL returns null. The 102 event
     * is sent after the lock is released.
     */
    public ConnectionPool
    openConnection(int id,int serverId,int initialConnections,String name,String url, boolean autorun,
                   boolean logEnabled, String logfile) throws SQLException {
        ConnectionSettings i = HxttDriver.parseConnectionInfo(url);
        if (i == null)
            throw SQLState.
                SQLException(url + " is not a valid jdbc urll!", 32771);
        ConnectionPool jcc = null;
        synchronized (this) {
            if ((id > 0&&findById(id)==null) || findByInfo(i) == null) {
                jcc=createConnection(id, serverId,
                                     initialConnections, i, name, autorun,
                                     logEnabled,logfile);
                add(jcc, true);
            }
        }
        if (jcc != null && eventListener != null) {
            eventListener.doTransaction(102, jcc);
        }
        return jcc;
    }

    /**
     * A null argument returns null with no event. Otherwise the pool found by session id under the
     * lock is passed to the listener with 103 and returned.
     */
    public ConnectionPool removeConnection(ConnectionPool a) throws
        SQLException {
        if (a != null) {
            int id=a.getSessionId();
            synchronized (this) {
                for (int i = 0; i < getCount(); i++) {

                    if ( ( (ConnectionPool) itemAt(i)).getSessionId()==id) {
                        a = (ConnectionPool) getAt(i);
                        break;
                    }
                }
            }
        }
        if (a != null && eventListener != null) {
            eventListener.doTransaction(103, a);
        }
        return a;
    }

    /**
     * A fresh id comes from allocateId and the server id from ErrorCodes.nextCode(). Settings with
     * a host produce an RmiRegistrationTask, and all others a plain ConnectionPool. The pool is
     * not added here; callers add it.
     */
    protected ConnectionPool createConnection(int id,int serverid,int initConnections,ConnectionSettings info,String name, boolean autorun, boolean logfile,
                               String logPath) throws SQLException {
        id=allocateId();
        int serverId=ErrorCodes.nextCode();
        ConnectionPool jcc;
        if (info.host != null) {
            jcc = new RmiRegistrationTask(this, id,serverId,initConnections, info,
                                 eventListener, name, autorun, logfile, logPath);
        }
        else {
            jcc = new ConnectionPool(id,serverId,initConnections, info,
                                          eventListener, name, autorun, logfile, logPath);
        }
        return jcc;
    }
public
    ServerRegistry(TransactionHandler eventListener,String serv,int port,String dataPath) {
        this.eventListener=eventListener;
        host=serv;
        this.port=port;
        this.dataPath=dataPath;
        // This TaskQueue also runs every link's RequestWorker and ServerSessions.
        timer=new TaskQueue(10,1500);
    }
    @Override
    protected void finalize() throws SQLException {
      shutdown();
      eventListener=null; // free resource;
      linkCache=null;
      timer=null;
    }
    /**
     * Order: cancel the timer, drop pooled buffers, shut down each cached ServerLink while holding
     * the cache lock, then close every pool's connections. Per-pool failures are ignored, so one
     * error does not stop the rest.
     */
    public void shutdown(){
        timer.cancel();
        bufferPool.clear();
        synchronized (linkCache){
            Object[] objs=linkCache.values();
            for (int i=0;i<objs.length;i++){
                if (objs[i] instanceof ServerLink){
                    ( (ServerLink) objs[i]).shutdown();
                }
           }
        }
        Object o[]=toArray();
        for (int i=0;i<o.length;i++){
            try{
                ((ConnectionPool)o[i]).closeAllConnections();
            }catch(SQLException x){
            }
        }
    }
    /**
     * Autorun pools are started rather than closed; only active, non-anonymous pools without
     * autorun have their connections closed. A failure on one pool is swallowed.
     */
    public static void closeAll(ServerRegistry c) {
        if (c==null) return;
        Object[] obs = c.toArray();
        for (int i = 0; i < obs.length; i++) {
            try {
                ConnectionPool jcc = (ConnectionPool) obs[i];
                if (jcc.isAutoRun()) {
                    jcc.start();
                }else if (jcc.isActive()&&!jcc.isAnonymous()) {
                    jcc.closeAllConnections();
                }
            }catch (Exception x) {
            }
        }
    }
    /**
     * Closes the connections of every active, non-anonymous pool and ignores exceptions pool by
     * pool.
     */
    public static void closeIdle(ServerRegistry c){
        if (c==null) return;
        Object[] obs=c.toArray();
        for (int i = 0; i < obs.length; i++) {
            try {
                ConnectionPool jcc = (ConnectionPool) obs[i];
                if (jcc.isActive() && !jcc.isAnonymous()) {
                    jcc.closeAllConnections();
                }
            }
            catch (Exception x) {}

        }
    }

    /**
     * Unbounded free list of reply buffers, shared by all links and sessions.
     */
    private LinkedObjectList bufferPool=new LinkedObjectList();
    /**
     * Creates a 512-byte buffer when the list is empty. Returned buffers are not cleared, so a
     * borrower resets before writing, as writeResponse does.
     */
    protected GrowableByteBuffer borrowBuffer(){
        synchronized (bufferPool){
            if (bufferPool.size()==0) return new GrowableByteBuffer(512);
            return (GrowableByteBuffer)bufferPool.removeFirst();
        }
    }
    protected void returnBuffer(GrowableByteBuffer b) {
        synchronized (bufferPool){
            bufferPool.addLast(b);
        }
    }



    protected TransactionHandler eventListener;


    protected String host;
    protected int    port;
    protected String dataPath=null;
    protected TaskQueue timer=null;


/**
 * Cached ServerLinks keyed by {host}:{port}.
 */
    private LruCache linkCache=new LruCache(10,true);

    protected void registerLink(ServerLink link){
        linkCache.remove(link.serverName);
    }

    public ServerLink getLink(String host,int port) throws SQLException {
        // When this server's host is localhost and the port matches, the key uses that host
        // whatever the caller passed.
        if (this.port==port&&"localhost".equalsIgnoreCase(this.host)) {
            host=this.host;
        }
        final String key=host+":"+port;
        int cout=30000;
        // Polls the cache every 5 ms for up to 30000 ms. A missing entry creates and caches a
        // ServerLink; a cached entry that is not a ServerLink keeps the loop waiting. A timeout
        // throws SQLException 721152.
        do {
            Object cached=linkCache.get(key,bufferPool);
            if (cached==null) {
                ServerLink link=null;
                try{link=new ServerLink(this,key,host,port,
                                        50,dataPath); return link;}
                finally{linkCache.put(key,link);}
            }else if (cached instanceof ServerLink) {
                return (ServerLink) cached;
            }
            if (cout>0) {
                try {
                    // An interrupted sleep does not count against the 30000 ms budget.
                    Thread.sleep(5);
                    cout-=5;
                }
                catch (InterruptedException x) {}
            }
        } while (cout>0);
        throw SQLState.
            SQLException("Failed to start remote service in 30s.",
                         721152);
    }

    /**
     * loadProperties skips any key containing an underscore, so a pool whose name contains one is
     * not reloaded.
     */
    private static final String
        AUTORUN_SUFFIX="_autorun",
        LOG_SUFFIX="_log",
        LOGFILE_SUFFIX="_logfile";
    @Override
    public synchronized Properties toProperties() {
        Properties p=new Properties();
        for (int i=0;i<getCount();i++){
            ServerInfo c=
                (ServerInfo)itemAt(i);
            p.put(c.getName(),c.getRawUrl());
            p.put(c.getName()+AUTORUN_SUFFIX, c.isAutoRun()+"");
            p.put(c.getName()+LOG_SUFFIX, c.isLogEnabled()+"" );
            if (c.isLogEnabled()) p.put(c.getName()+LOGFILE_SUFFIX, c.getLogFile());
        }
        return p;
    }
    /**
     * Flags are true only for the exact text "true". Pools whose URL does not parse or is already
     * registered are skipped; new ones get fresh ids from createConnection and are added with
     * false.
     */
    public synchronized void loadProperties(Properties p) {
        Enumeration enu=p.keys();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement().toString();

            if (name.indexOf("_") >= 0) {
                continue;
            }
            String url = p.getProperty(name);
            boolean autorun = false;
            boolean logEnabled = false;
            String logFile = "";
            String auto = p.getProperty(name + AUTORUN_SUFFIX);
            if (auto != null && auto.equals("true")) {
                autorun = true;
            }
            String loghandle = p.getProperty(name + LOG_SUFFIX);
            if (loghandle != null && loghandle.equals("true")) {
                logEnabled = true;
            }
            if (logEnabled) {
                logFile = p.getProperty(name + LOGFILE_SUFFIX);
            }
            try {
                ConnectionSettings i = HxttDriver.
                    parseConnectionInfo(url);
                if (i != null && findByInfo(i) == null) {
                    add(createConnection(
                        0,0,0, i, name, autorun, logEnabled, logFile), false);
                }
            }
            catch (SQLException x) {
                System.err.println(x);
            }
        }
    }
    public Object[][] toArrays(){
        Object[] objs=toArray();
        Object[][] ret=new Object[objs.length][];
        for (int i=0;i<objs.length;i++){
            ret[i]=this.toRecord((ConnectionPool)objs[i]);
        }
        return ret;
    }
    public synchronized void loadArrays(Object[][] arrs){
        // A record that fails is logged, and loading continues with the next.
        for (int i=0;i<arrs.length;i++){
            try{
                addFromArray(arrs[i]);
            }catch (SQLException x){
                System.err.println(x);
            }
        }
    }
}
