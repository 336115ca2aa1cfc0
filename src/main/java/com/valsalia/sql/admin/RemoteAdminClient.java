package com.valsalia.sql.admin;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.security.DES;
import com.valsalia.security.DesKey;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ErrorCodes;
import com.valsalia.sql.common.ResponseMessage;
import com.valsalia.sql.remote.RemoteClientBase;
import com.valsalia.sql.remote.RemoteConnection;

import java.sql.SQLException;

/**
 * Talk with remote admin server.
 */
public class RemoteAdminClient extends RemoteClientBase implements Runnable {
    private boolean stopped = false;

    protected RemoteAdminClient(byte[] commonBuffer) {
        super(commonBuffer);
    }

    public static RemoteAdminClient connect(int libType, String host, int port,
                                            String password, int timeout) throws SQLException {
        RemoteConnection connection = RemoteConnection.openConnection(libType, host, port, password,
                timeout);
        RemoteAdminClient client = new RemoteAdminClient(connection.getBuffer());
        client.setConnection(connection);

        return client;
    }

    @Override
    protected void stop() {
        stopped = true;
        super.stop();
    }

    /**
     * Recv messages from admin server and process them in a loop. Also auto update all pools' info
     * from admin server after 30 seconds without messages
     */
    @Override
    public final void run() {
        // Counts only idle sleep, about 5 ms per empty poll, and resets on every message.
        // refreshAll therefore runs after roughly 30 seconds without one.
        int refreshTime = 0;

        while (!stopped) {
            GrowableByteBuffer buffer = session.pollBuffer();

            if (buffer != null) {
                try {
                    ResponseMessage msg = ResponseMessage.parse(buffer);

                    if (msg != null) {
                        refreshTime = 0;
                        handleCommand(msg.command, msg.arguments, msg.data);
                    }
                } catch (Exception e) {
                    // ignore
                } finally {
                    // A message that fails to parse or apply is dropped so the loop keeps running.
                    // The buffer is returned either way.
                    session.returnBuffer(buffer);
                }
            } else if (refreshTime > 30 * 1000) {
                refreshTime = 0;
                refreshAll();
            } else {
                try {
                    Thread.sleep(5);
                    refreshTime += 5;
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop. Only stop does.
                    ;
                }
            }
        }
    }

    /**
     * Do auth to admin server with des encrypted NONCE. Return initial data from admin server
     * 
     * @param encodedKey DES key, or null for the default key
     * @return initial rows sent by the admin server
     */
    public Object[][] fetchInitialData(byte[] encodedKey) throws SQLException {
        if (encodedKey == null) {
            encodedKey = com.valsalia.global.Constants.DEFAULT_KEY;
        }

        byte[] nonce = new byte[8];
        // The low 32 bits of the clock, then the same value minus 80298029, each as 4 bytes. A
        // clock of 100000000 gives 19701971.
        int now = (int) System.currentTimeMillis();
        ByteUtil.writeUint(now, nonce, 0, 4);
        ByteUtil.writeUint(now - 80298029, nonce, 4, 4);

        // The same key encrypts the nonce and decrypts the reply.
        DES des = new DES(new DesKey(encodedKey, 0, encodedKey.length, false));
        Object[] res = (Object[]) invoke(0x10000001, des.encrypt(nonce, 0, nonce.length));

        // The reply holds the session handle at [0] and the encrypted rows at [1].
        byte[] from = (byte[]) res[1];
        byte[] data = des.decrypt(from, 0, from.length);
        handle = (byte[]) res[0];

        // An empty session buffer is seeded with the first two bytes of the handle.
        if (session.getBuffer().length == 0) {
            session.setBuffer(ArrayUtil.copyBytes(handle, 0, 2));
        }

        return (Object[][]) ErrorCodes.parseRows(data, 0, data.length);
    }

    /**
     * Refresh info of pools and connections from admin server
     */
    public void refreshAll() {
        try {
            // Pools are synced first, so the id list read next already reflects their removals and
            // additions. Any failure ends this pass silently.
            applyRemovals(AdminState.server.connectionIds());

            int[] all = AdminState.server.connectionIds();

            for (int i = 0; i < all.length; i++) {
                ConnectionPool pool = AdminState.server.findById(all[i]);

                if (pool != null) {
                    applyUpdate(all[i], pool.getConnectionIds());
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Send the known pool ids to admin server and apply the pools it reports removed or added
     * 
     * @param currIds
     */
    public void applyRemovals(int[] currIds) throws SQLException {
        // The reply is {ids to remove, rows to add}. Either part may be null, and a null reply
        // changes nothing. Removals run before additions.
        Object[] obj = (Object[]) invoke(0x10000002, currIds);

        if (obj != null) {
            int[] toRemove = (int[]) obj[0];
            Object[] toAdd = (Object[]) obj[1];

            if (toRemove != null) {
                for (int i = 0; i < toRemove.length; i++) {
                    handleCommand(-103, new int[] { toRemove[i] }, null);
                }
            }

            if (toAdd != null) {
                for (int i = 0; i < toAdd.length; i++) {
                    handleCommand(-102, null, toAdd[i]);
                }
            }
        }
    }

    /**
     * Send the known connection ids of a pool to admin server and apply the connections it reports
     * removed or added
     * 
     * @param poolId
     * @param currIds
     */
    public void applyUpdate(int poolId, int[] currIds) throws SQLException {
        // The request is {{poolId}, currIds}. Each added row holds its id array at [0], which
        // handleCommand reads as pool, connection and a third id.
        Object[] obj = (Object[]) invoke(0x10000003, new int[][] { new int[] { poolId },
                currIds });

        if (obj != null) {
            int[] toRemove = (int[]) obj[0];
            Object[] toAdd = (Object[]) obj[1];

            if (toRemove != null) {
                for (int i = 0; i < toRemove.length; i++) {
                    handleCommand(-201, new int[] { poolId, toRemove[i] }, null);
                }
            }

            if (toAdd != null) {
                for (int i = 0; i < toAdd.length; i++) {
                    handleCommand(-200, (int[]) ((Object[]) toAdd[i])[0], toAdd[i]);
                }
            }
        }
    }

    /**
     * Send command to admin server
     * 
     * @param command Management command
     * @throws SQLException
     */
    public void sendStringCommand(String command) throws SQLException {
        invoke(0x10000011, command);
    }

    /**
     * Send command with an url to admin server
     * 
     * @param command Management command
     * @param url Database url
     * @throws SQLException
     */
    public void sendPairCommand(String command, String url) throws SQLException {
        invoke(0x10000012, new Object[] { command, url });
    }

    /**
     * Send command to admin server
     * 
     * @param command Management command
     * @throws SQLException
     */
    public void sendSingleCommand(String command) throws SQLException {
        invoke(0x10000013, command);
    }

    /**
     * Apply one event reported by admin server to local pools and connections
     */
    private void handleCommand(int command, int[] ids, Object obj) throws SQLException {
        ConnectionPool pool = null;

        // -102 builds a pool from obj and -9999 only prints obj. Every other code looks up the
        // pool by ids[0] and is dropped when that pool is unknown.
        if (command == -102) {
            pool = AdminState.server.addFromArray((Object[]) obj);
        } else {
            if (command == -9999) {
                System.err.println(obj);

                return;
            }

            pool = AdminState.server.findById(ids[0]);
        }

        if (pool == null) {
            return;
        }

        AbstractSession conn = null;

        switch (command) {
        case -200:
            // ids[0] is the pool, ids[1] the connection id, and ids[2] is passed on to
            // ConnectionEntry.
            conn = new ConnectionEntry(ids[1], ids[2], pool.getConfig(), pool);
            conn.doTransaction(200, conn);

            break;

        case -201:
            conn = pool.findConnection(ids[1]);

            if (conn != null) {
                conn.close();
            }

            break;

        case -203:
        case -202:
            conn = pool.findConnection(ids[1]);

            if (conn != null) {
                ((ConnectionEntry) conn).setDescription((String) obj);
                // -202 and -203 are re-fired as 202 and 203, the codes LogFormatter formats.
                conn.doTransaction(-command, conn);
            }

            break;

        case -301:
            conn = pool.findConnection(ids[1]);

            if (conn != null) {
                LockedConnection table = (LockedConnection) conn.findChild(ids[2]);

                if (table != null) {
                    table.close();
                }
            }

            break;

        case -103:
            AdminState.server.removeConnection(pool);

            break;

        case -101:
        case -100:
            pool.setState((command == -100) ? ConnectionPool.STATE_RUNNING : ConnectionPool.STATE_CLOSED);
            // The negative code is dispatched as it is. AdminFrame.doTransaction accepts both
            // signs.
            AdminState.context.doTransaction(command, pool);

            break;

        case -300: {
            conn = pool.findConnection(ids[1]);

            if (conn != null) {
                // obj must hold at least four strings.
                String[] fieldIds = (String[]) obj;
                conn.doTransaction(300, new LockedConnection(
                        ids[2], fieldIds[0], fieldIds[1], fieldIds[2], fieldIds[3], conn));
            }

            break;
        }
        }
    } // end:handleCommand()
}
