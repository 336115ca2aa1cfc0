/*
 * Serves one ServerLink with a single timer-run loop fed by two queues: client requests, and
 * replies that are either encoded command buffers or error notices. Each pass handles at most one
 * item and checks the reply queue first; it sleeps 5 ms when both queues are empty. A request is
 * resolved to a connection, statement, result set or cancel handle and run through CallInterface.
 * New statements and result sets become handle data, and the encoded reply goes back to the
 * requesting session. Command buffers drive administration of ConnectionPools, and notices go out
 * through the link.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.LinkedObjectList;
import com.valsalia.global.OwnedSlice;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ErrorCodes;
import com.valsalia.sql.common.Notice;
import com.valsalia.sql.common.ValueCodec;
import com.valsalia.sql.AbstractStatement;
import com.valsalia.sql.BaseConnection;
import com.valsalia.sql.PreparedStatementImpl;
import com.valsalia.sql.UpdatableResultSet;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Queues client requests and replies and works them off on its own thread.
 */

public class RequestWorker implements Runnable {
    /**
     * Each queue is guarded by its own monitor, because enqueue methods run on other threads while
     * run() drains the queues.
     */
    private LinkedObjectList requests=new LinkedObjectList();
    /**
     * Shared by enqueueReply and enqueueError; run() tells them apart by type and treats anything
     * that is not a GrowableByteBuffer as a Notice.
     */
    private LinkedObjectList replies=new LinkedObjectList();
    protected void enqueueRequest(ClientRequest r) {
        synchronized (requests){
            requests.addLast(r);
        }
    }
    protected void enqueueReply(GrowableByteBuffer r) {
        synchronized (replies){
            replies.addLast(r);
        }
    }
    protected void enqueueError(Notice r) {
        synchronized (replies){
            replies.addLast(r);
        }
    }

    protected ServerLink link;
    /**
     * Handing this object to the server's timer starts the loop with no further call; the queues
     * already exist from their field initializers.
     */
    protected RequestWorker(ServerLink link) {
        this.link=link;
        link.server.timer.execute(this);
    }

    @Override
    protected void finalize() throws SQLException {
        stop();
        requests=null;
        replies=null;
    }
    /**
     * Checked once per pass. After stop() the loop finishes its current item, then both queues are
     * cleared and anything still queued is dropped.
     */
    private boolean stopped=false;
    public boolean isStopped() {return stopped;}
    public void stop() {stopped=true;}

    @Override
    public final void run() {
        while (!stopped){
            Object obj=null;
            synchronized (replies) {
                if (replies.size()>0)
                obj=replies.removeFirst();
            }
            if (obj!=null) {
                if (obj instanceof GrowableByteBuffer){
                    GrowableByteBuffer buf=(GrowableByteBuffer)obj;
                    // The buffer goes back to the server pool in the finally block whether
                    // dispatching succeeded or not. A failure is queued as notice code 9999, which
                    // is sent on a later pass.
                    try{dispatchCommand(buf); } catch (Exception x){
                        enqueueError(new Notice(9999,null,x));
                        System.err.println(x);
                    }finally{
                        link.server.returnBuffer(buf);
                    }
                }else{
                    try{
                        sendNotice((Notice)obj);
                    }catch (SQLException x) {System.err.println(x);}
                }
                // Skips the request queue for this pass, so all pending replies and notices drain
                // before any request runs.
                continue;
            }
            ClientRequest r=null;
            synchronized (requests) {
                if (requests.size()>0)
                r=(ClientRequest)requests.removeFirst();
            }
            if (r!=null) {
                // with other work pending, eligible requests are handed to a separate task
                if (!ErrorCodes.hasFlag(r.length)&&!hasOpenTransaction(r)&&!ErrorCodes.isRetryableCode(r.length)
                    &&requests.size()+replies.size()>0&&link.server.timer.pendingCount()<=600) {
                    new RequestTask(this,r);
                }else{
                    try {
                        // executeCall already turns call failures into a result object; other
                        // SQLExceptions are queued as a notice with code 9999.
                        processRequest(r);
                    }
                    catch (SQLException x) {
                        enqueueError(new Notice(9999,null,x));
                        System.err.println(x);
                    }
                }
            }
            // Sleeping only when both queues look empty keeps the loop from spinning, while new
            // work is still picked up within about 5 ms.
            if (requests.size()+replies.size()<=0) {
                try {
                    Thread.sleep(5);
                }
                catch (InterruptedException x) {}
            }
        }
        requests.clear();
        replies.clear();
    }

    /**
     * Checks if the command associate with a session within a transaction.
     * @param clientRequest ClientRequest
     * @return boolean
     */
    private boolean hasOpenTransaction(ClientRequest clientRequest){
        // Returns false when no connection is found or it is in auto-commit mode. If getAutoCommit
        // throws, the request counts as inside a transaction and is not handed off.
        Connection con=connectionOf(clientRequest);
        try{
            if (con==null||con.getAutoCommit()==true) {
                return false;
            }
        }catch (SQLException x){

        }
        return true;
    }
    /**
     * Returns a Connection associate with the command.
     */
    private Connection connectionOf(ClientRequest clientRequest){
        // Follows the resolved handle to its connection: directly for a BaseConnection, through
        // getConnection for a statement, and through the owning statement for a result set. A
        // missing statement or an SQLException gives null.
        Object obj=link.resolveHandle(clientRequest);
        if (obj!=null){
            if (obj instanceof BaseConnection) {
                return (Connection) (BaseConnection) obj;
            }else if (obj instanceof AbstractStatement) {
                try{
                    return ( (AbstractStatement) obj).getConnection();
                }catch (SQLException x){
                    return null;
                }
            }else if (obj instanceof
                      AbstractResultSet) {
                try{
                    return ( (AbstractResultSet) obj).getStatement().getConnection();
                }catch (NullPointerException x){
                    return null;
                }catch (SQLException x) {
                    return null;
                }
            }
        }
        return null;
    }
    /**
     * Returns a copy of buf that is four bytes longer, with v in the new tail. For example, a
     * 4-byte request handle and statement id 7 give 8 bytes whose last four encode 7.
     */
    private byte[] appendInt(byte[] buf,int v) {
        byte[] b2=new byte[buf.length+4];
        System.arraycopy(buf, 0, b2, 0, buf.length);
        ByteUtil.writeUint(v, b2, buf.length,4);
        return b2;
    }
    /**
     * A handle that cannot be resolved gets closedError's value instead of running the call.
     * Otherwise executeCall returns either the call's result or the SQLException it threw, and
     * both are encoded the same way.
     */
    protected void processRequest(ClientRequest r) throws SQLException{
        Object obj=link.resolveHandle(r);
        if (obj==null) {
            obj=closedError(r);
        }else{
            obj=executeCall(r.length, r.owner,obj);
        }
        OwnedSlice p=new OwnedSlice(r.data,r.offset,r.length,link.server.borrowBuffer());
        try{
        // The slice's length field serves as the command code. The cases below replace new
        // statements and result sets with byte handles and descriptors for the reply.
        switch (r.length){
            // For 8193 the reply is the request bytes followed by the new statement's id.
            case 8193:{
                if (obj instanceof AbstractStatement){
                    AbstractStatement ps=(AbstractStatement)obj;
                    obj=appendInt(r.data,ps.getStatementId());
                }
                break;
            }
            // 8194 and 8261 also return the parameter count in an int[]; 8261 does so only when
            // the statement is also a CallableStatement.
            case 8194:{
                if (obj instanceof PreparedStatementImpl){
                    PreparedStatementImpl ps=(PreparedStatementImpl)obj;
                    obj=new Object[]{appendInt(r.data,ps.getStatementId()),new int[]{ps.getParamCount()}};
                }
                break;
            }
            case 8261:{
                if (obj instanceof PreparedStatementImpl&&obj instanceof CallableStatement){
                    PreparedStatementImpl ps=(PreparedStatementImpl)obj;
                    obj=new Object[]{appendInt(r.data,ps.getStatementId()),new int[]{ps.getParamCount()}};
                }
                break;
            }

            // Only the result-set elements of an array result are converted; the other elements
            // are sent as they are.
            case 16385:
            case 16386:{
                if (obj instanceof Object[]){
                    Object[] arr=(Object[])obj;
                    if (arr!=null){
                        for (int i=0;i<arr.length;i++){
                            if (arr[i] instanceof AbstractResultSet){
                                arr[i]=toRemoteHandle(r, (AbstractResultSet) arr[i]);
                            }
                        }
                    }
                }
                break;
            }
            case 28673:{
                if (obj instanceof AbstractResultSet){
                    obj=toRemoteHandle(r,(AbstractResultSet) obj);
                }
                break;
            }
        }
        }catch (SQLException x){
            // A failure while building handles becomes the reply value, so the client still gets
            // an answer.
            obj=x;
        }
        // Borrowed only after the switch and returned once its bytes are written to the session
        // that sent the request.
        GrowableByteBuffer reply=link.server.borrowBuffer();
        writeResponse(r,obj,reply);
        r.session.write(
            reply.getBuffer(),0,reply.count());
        link.server.returnBuffer(reply);
    }
    /**
     * An ArrayResultSet is sent as it is. An UpdatableResultSet that cacheIfSmall can copy is sent
     * as that copy, and the original is closed. Any other result set stays open and is described
     * by an array: the request bytes plus the column count, the columns, the cursor name (null
     * unless updatable) and the concurrency in an int[].
     */
    private Object toRemoteHandle(ClientRequest r,AbstractResultSet rs) throws SQLException {
        Object handle=null;
        if (rs instanceof ArrayResultSet) {
            handle=rs;
        }
        else {
            if (rs instanceof UpdatableResultSet) {
                handle = ( (UpdatableResultSet) rs).cacheIfSmall();
            }
            if (handle != null) {
                rs.close();
            }else{
                String cursor=null;
                if (rs instanceof UpdatableResultSet) {
                    cursor=((UpdatableResultSet) rs).findCursorName();
                }
                handle = new Object[] {
                        appendInt(r.data,rs.getColumnCount()),rs.getColumns(), cursor,
                        new int[] {
                        rs.getConcurrency()}};
            }
        }
        return handle;
    }
    /**
     * Frame layout: 4-byte total length, 1-byte handle length, the handle bytes, the request's
     * offset and length fields as big-endian ints, then the encoded value. With an 8-byte handle
     * the value starts at byte 21. reset() is needed because pooled buffers come back with old
     * content.
     */
    protected static void writeResponse(ClientRequest clientRequest,Object obj,GrowableByteBuffer reply){
        reply.reset();
        reply.setCount(4);
        // Only the low eight bits of the handle length are stored.
        reply.writeByte((byte)clientRequest.data.length);
        reply.write(clientRequest.data);
        reply.writeIntBigEndian(clientRequest.offset);
        reply.writeIntBigEndian(clientRequest.length);
        try{
            ValueCodec.writeValue(reply, obj);
        }
        catch (SQLException x){
            // If the value cannot be encoded, the exception is written in its place through
            // ErrorCodes.
            try{
                ErrorCodes.writeException(reply, x);
            }catch (SQLException y){

            }
        }
        // Patched last, once the final size is known.
        reply.putIntBigEndian(0,reply.count());
    }
    // To complete the dispatching run at server
    protected void dispatchCommand(GrowableByteBuffer b) throws SQLException {
        // The buffer holds a big-endian int command at offset 0, followed by one encoded value.
        // Codes 100, 101, 103, 200 and 201 expect an int[] whose first element is a pool session
        // id; 102 expects an array whose element 1 is an addFromArray record. Other codes are
        // ignored.
        int code=b.readIntBigEndian(0);
        Object obj=ValueCodec.decodeValue(b.getBuffer(),4,b.count()-4);
        switch (code) {
            case 100: {
                ConnectionPool cced = link.server.findById(((int[])obj)[0]);
                if (cced != null) {
                    cced.start();
                }
                break;
            }
            case 101: {
                ConnectionPool cced = link.server.findById(((int[])obj)[0]);
                if (cced != null) {
                    cced.closeAllConnections();
                }
                break;
            }
            case 102: {
                link.server.addFromArray((Object[]) ( (Object[]) obj)[1]);
                break;
            }
            case 103: {
                ConnectionPool cced = link.server.findById(((int[])obj)[0]);

                // findById may return null here; removeConnection then returns null without
                // notifying the listener.
                link.server.removeConnection(cced);

                break;
            }
            case 200: {
                int id =  ( (int[]) obj)[0];
                ConnectionPool p = link.server.findById(id);
                if (p != null) {
                    // Opens a fresh driver connection on the pool's raw URL and closes it at once.
                    java.sql.DriverManager.getConnection(p.getRawUrl()).close();
                }
                break;
            }
            case 201: {
                int[] ints = ( (int[]) obj);
                int id = ints[0];
                ConnectionPool p = link.server.findById(id);
                if (p != null) {
                    // ints[1] selects one session inside the pool.
                    AbstractSession con = p.findConnection(ints[1]);
                    if (con != null) {
                        con.close();
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops the notice when link.hasResponses() is false. Otherwise the code is negated when
     * written, so a notice with code 9999 goes out as -9999.
     */
    private void sendNotice(Notice notice) throws SQLException{
        if (!link.hasResponses())return;
        GrowableByteBuffer reply=link.server.borrowBuffer();
        try{
            Notice.write(reply,-notice.code,notice.message,notice.cause);
            link.dispatchData(reply.getBuffer(),0,reply.count());
        }
        finally {
            link.server.returnBuffer(reply);
        }
    }

    /**
     * SQLExceptions never escape: a failing call's exception becomes the result. The error is
     * stored on the pool that owns the connection and reported to that pool's parent with code
     * 9999; failures while doing this are ignored. A CancelHandle given command 4099 is released
     * and yields null. Other commands on a CancelHandle go to AdminHandler, and any other object
     * goes to CallInterface with no target.
     */
    private static Object executeCall(int command,
                                      GrowableByteBuffer arg, Object obj) {
        Object result = null;
        try {
            if (obj instanceof BaseConnection) {
                result = com.valsalia.sql.CallInterface.response(command,arg,
                    (BaseConnection) obj
                    );
            }
            else if (obj instanceof AbstractStatement) {
                result = com.valsalia.sql.CallInterface.response(command,arg,
                    (AbstractStatement) obj);
            }
            else if (obj instanceof AbstractResultSet) {
                result = com.valsalia.sql.CallInterface.response(command,arg,
                    (AbstractResultSet) obj);
            }else if (obj instanceof CancelHandle) {
                if (command==4099){
                    ((CancelHandle)obj).release();
                }else{
                    result=com.valsalia.sql.admin.AdminHandler.
                          response(command,arg);
                }
            }
            else {
                result = com.valsalia.sql.CallInterface.response(command,arg);
            }
        }
        catch (SQLException x) {
            result = x;
            try {
                BaseConnection base = null;
                if (obj instanceof BaseConnection) {
                    base = (BaseConnection) obj;
                }
                else if (obj instanceof AbstractStatement) {
                    base = (BaseConnection) ( (AbstractStatement) obj).getConnection();
                }
                else if (obj instanceof AbstractResultSet) {
                    base = (BaseConnection)
                        ( (AbstractStatement)
                         ( (AbstractResultSet) obj).getStatement()).
                        getConnection();
                }
                if (base != null) {
                    ConnectionPool cener=base.getPool();
                    cener.setLastError(x);
                    cener.getParent().doTransaction(9999,cener);
                }
            }
            catch (Exception y) {
                ;
            }
        }
        return result;
    }

    /**
     * Commands 4099 and 4100 on a closed handle answer null and TRUE instead of an error.
     * Otherwise the handle's byte length names the closed object: 2 bytes is control, up to 4
     * server, up to 8 connection, up to 12 statement, and longer is resultSet. A 10-byte handle
     * gives "Remote statement has been closed."
     */
    protected static Object closedError(ClientRequest p){
        if (p.length==4099) {
            return null;
        }
        if (p.length==4100) {
            return Boolean.TRUE;
        }
        String prefix;
        if (p.data.length==2) {
            prefix="control";
        }else if (p.data.length<=4) {
            prefix= "server";
        }else if (p.data.length<=8) {
            prefix= "connection";
        }else if (p.data.length<=12) {
            prefix= "statement";
        }else {
            prefix= "resultSet";
        }
        return SQLState.
            SQLException("Remote " + prefix + " has been closed.",393216);
    }
}
