/*
 * Base for admin windows that react to database service events. On construction each frame
 * registers itself as a transaction listener with the shared service manager, joins the static
 * list of frames, and registers as a configuration handle when a config listener is set. Closing
 * the window undoes all three, and closing the last frame stops AdminState. Static helpers switch
 * a pool on or off, either locally or through the remote client, and manage the single
 * process-wide config listener, connecting it to every open frame and the log writer.
 */
package com.valsalia.sql.admin;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * 本类的作用是对ServiceManagerBase所提供的数据库服务的变化作出观察,并
 * 做出界面响应
 */
public abstract class ServerFrame extends JFrame
        implements com.valsalia.sql.common.TransactionHandler,ServerConfigChangeHandle {
    /**
     * Shared by all frames in creation order; handleWindowClosed counts it to detect the last open
     * frame.
     */
    static Vector instances = new Vector();
    private static ServerConfigListener configListener = null;

    static {
        com.valsalia.swing.util.PopupMenus.installMenuColors();
    }

    public ServerFrame() {
        super();
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                handleWindowClosed(e);
            }
        });
        if (getServiceManager() != null) {
            getServiceManager().addTransactionListener(this); 
        }

        if (getFrameList() != null)
            getFrameList().addElement(this);
        if (getConfigListener() != null)
            getConfigListener().addServerConfigChangeHandle(this);
    }

    public ServiceManagerBase getServiceManager() {
    	return AdminState.context;
    }

    public com.valsalia.sql.server.ServerRegistry getServer() {
    	return AdminState.server;
    }

    public static ServerConfigListener getConfigListener(){
        return configListener;
    }

    public static void setConfigListener(ServerConfigListener listener) throws Exception{
        // A null listener clears the current one, leaving none set.
        if (listener == null) { clearConfigListener(); return; }
        // Only one listener may be set; clearConfigListener must run before a different one is
        // installed.
        if (configListener != null)
            throw new Exception(
                    "Have set ServerConfigChangeListener object,can redo call this method,"
                            + "please first call clearServerConfigChangeListener method");
        configListener = listener;

        // Frames and the log writer that existed before the listener was set are registered with
        // it now.
        for (int i = 0; i < instances.size(); i++)
            configListener.addServerConfigChangeHandle((ServerConfigChangeHandle)instances.elementAt(i));
        if (AdminState.logWriter != null)
            configListener.addServerConfigChangeHandle(AdminState.logWriter);
    }

    public static void clearConfigListener(){
    	// Nothing to detach when no listener is set.
    	if (configListener == null) return;
        for (int i = 0; i < instances.size(); i++)
            configListener.removeServerConfigChangeHandle((ServerConfigChangeHandle)instances.elementAt(i));
        if (AdminState.logWriter != null)
            configListener.removeServerConfigChangeHandle(AdminState.logWriter);
        configListener = null;
    }

    /**
     * 说明是否存在远程客户端
     * @return true表示通过远程客户端访问服务,相反则需要本地访问服务
     */
    protected static boolean isServerRunning() {
    	// A non-null remote client makes setConnectionActive send events instead of acting on the
    	// pool directly.
    	return AdminState.remoteClient != null;
    }

    /**
     * 通过远程客户端发送服务端事件,调用前请确认远程客户端存在
     */
    protected static void sendServerEvent(int eventId, int[] ids) throws SQLException {
        sendServerEventWithData(eventId, ids, null);
    }

    /**
     * 通过远程客户端发送服务端事件,调用前请确认远程客户端存在
     */
    protected static void sendServerEventWithData(int eventId, int[] ids, Object data)
            throws SQLException {
    	// Throws NullPointerException when no remote client is set, which is why callers check
    	// isServerRunning first.
    	AdminState.remoteClient.sendCommand(new com.valsalia.sql.common.ServerEvent(eventId, ids, data));
    }

    /**
     * Stops the service when it is active and starts it otherwise.
     */
    protected static void setConnectionActive(com.valsalia.sql.common.ConnectionPool pool, boolean active) throws SQLException {
        // Null and anonymous pools are ignored without any message.
        if (pool == null || pool.isAnonymous()) return;
        if (isServerRunning()) {
            // For example, an active pool yields event 101 with its session id; an inactive one
            // yields event 100.
            if (active) {
                sendServerEvent(101, new int[]{pool.getSessionId()});
            }
            else {
                sendServerEvent(100, new int[]{pool.getSessionId()});
            }
        }
        else { // local server connection
            // Locally, true closes the pool and false starts it, mirroring events 101 and 100.
            if (active) {
                pool.close();
            }
            else {
                pool.start();
            }
        }
    }

    public Vector getFrameList(){
    	return instances;
    }

    /**
     * Empty by default; subclasses override it to react to dispatched events.
     */
    public void doTransaction(
        int type,
        com.valsalia.sql.common.TransactionParticipant target) throws SQLException {

    }

    public void configChanged(int type, com.valsalia.sql.common.ServerInfo l) {

    }

    public static void printException(Exception e) {
        e.printStackTrace();
    }


    public ServerFrame findFrameByTitle(String title) {
        Vector vector = getFrameList();
        for (int i = 0; i < vector.size(); i++) {
            // Returns the first registered frame whose title matches exactly, or null when none
            // does.
            if (((ServerFrame) vector.elementAt(i)).getTitle().equals(title)) {
                return (ServerFrame) vector.elementAt(i);
            }
        }
        return null;
    }

    protected void onClosed(WindowEvent e) {
    }

    protected void unregisterFrame(WindowEvent e) {
        if (getServiceManager() != null)
            getServiceManager().removeTransactionListener(this);
        if (getFrameList() != null)
            getFrameList().removeElement(this);
        if (getConfigListener() != null)
            getConfigListener().removeServerConfigChangeHandle(this);
    }

    public void close() {
    	this.dispose();
    }

    void handleWindowClosed(WindowEvent e) {
    	// Unregistering first means the frame list below no longer counts this frame.
    	unregisterFrame(e);
        onClosed(e);
        this.setVisible(false);
        if (getFrameList() != null && getFrameList().size() > 0)
        	return;
        // Reached only when no registered frame remains, so the admin state is stopped once, by
        // the last window.
        AdminState.stop();
        System.gc();
    }
}
