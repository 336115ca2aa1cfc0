package com.valsalia.sql.admin;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractSession;
import com.valsalia.sql.common.ConnectionPool;
import com.valsalia.sql.common.ValueCodec;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * Answers the requests of a remote admin (RemoteAdminClient) at the server
 */
public class AdminHandler {
    private AdminHandler() {
    }

    /**
     * 0x10000002: the known service ids in, the ids of services gone and the rows of services
     * new out. 0x10000003: a service id and its known connection ids in, the ids of connections
     * gone and the new connections ({service id, connection id, timeout}, host) out.
     */
    public static Object response(int command, GrowableByteBuffer arg) throws SQLException {
        // Each command answers with the pair from compare, so the client applies the same diff to
        // services and connections.
        switch (command) {
        case 0x10000002: {
            int[] known = (int[]) ValueCodec.readValue(arg);
            ServerRegistry server = AdminState.server;
            return compare(known, server.connectionIds(), server, null);
        }
        case 0x10000003: {
            // ids[0][0] is the service id and ids[1] the connection ids the client knows.
            int[][] ids = (int[][]) ValueCodec.readValue(arg);
            ConnectionPool pool = AdminState.server.findById(ids[0][0]);
            // An unknown service id gets null, not an empty diff.
            if (pool == null) {
                return null;
            }
            return compare(ids[1], pool.getConnectionIds(), null, pool);
        }
        }
        // Reached only by codes not handled above, since both cases return.
        throw SQLState.SQLException("Unsupported remote control command: " + command, 0x0A000);
    }

    /**
     * The ids known but gone, and the records of the ids current but not known: service rows
     * when server is given, else connections of pool.
     */
    private static Object[] compare(int[] known, int[] current, ServerRegistry server,
                                    ConnectionPool pool) {
        // Example: known {1,2,3}, current {2,3,4} gives removed {1} and one added record, for id
        // 4.
        IntList removed = new IntList();
        // Each id is looked up with a linear search, so the cost is the product of the two array
        // lengths.
        for (int i = 0; i < known.length; i++) {
            if (!ArrayUtil.containsInt(current, known[i])) {
                removed.add(known[i]);
            }
        }

        ObjectArrayList added = new ObjectArrayList();
        for (int i = 0; i < current.length; i++) {
            if (ArrayUtil.containsInt(known, current[i])) {
                continue;
            }
            if (server != null) {
                ConnectionPool p = server.findById(current[i]);
                // An id that is gone between listing and lookup is left out of added, and the next
                // call will not report it as removed either.
                if (p != null) {
                    added.add(ServerRegistry.toRecord(p));
                }
            } else {
                AbstractSession conn = pool.findConnection(current[i]);
                if (conn != null) {
                    added.add(new Object[] {
                            new int[] { pool.getSessionId(), conn.getSessionId(), conn.getTimeout() },
                            conn.getHost() });
                }
            }
        }
        // Always two elements: the removed ids and the added records, each possibly empty.
        return new Object[] { removed.toArray(), added.toArray() };
    }
}
