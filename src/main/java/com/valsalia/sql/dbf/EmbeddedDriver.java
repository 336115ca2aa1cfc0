package com.valsalia.sql.dbf;

import com.valsalia.concurrent.ab;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.dc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * EmbeddedDriver, which is responsible for creating connection objects.
 */
public class EmbeddedDriver extends HxttDriver {
    public EmbeddedDriver() throws SQLException {
        super(2);
    }

    /**
     * Tries to make a database connection to the given URL. The EmbeddedDriver
     * returns "null" if it realizes it is the wrong kind of driver to connect
     * to the given URL. This will be common, as when the JDBC driver manager is
     * asked to connect to a given URL it passes the URL to each loaded driver
     * in turn.
     *
     * <P>
     * The <code>java.util.Properties</code> argument can be used to pass
     * arbitrary string tag/value pairs as connection arguments.
     *
     * @param url
     *            The URL of the database to which to connect.
     * @param info
     *            A list of arbitrary string tag/value pairs as connection
     *            arguments.
     * @return A <code>Connection</code> object that represents a connection to
     *         the URL.
     * @exception SQLException
     *                if a database-access error occurs.
     */
    public Connection connect(String url, java.util.Properties info)
        throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // A null info is replaced by an empty Properties so later calls always receive a non-null
        // object.
        if (info == null) {
            info = new Properties();
        }

        ab temp = dc.a(this.do_, url, info);
        // An empty value is stored as null rather than as an empty string.
        if (0 == temp.b.length()) {
            temp.b = null;
        } else if (temp.b.length() > 0 &&
            (('/' == temp.b.charAt(temp.b.length() - 1)) ||
             ('\\' == temp.b.charAt(temp.b.length() - 1)))) {
            temp.b = temp.b.substring(0, temp.b.length());
        }

        // The connection is built with the parsed URL values and the caller's info.
        u tempConn = new u(temp, info, a());
        try {
            // Any Throwable is caught here, including Errors, so connect never fails because of
            // this step.
            tempConn.doTransaction(200, tempConn);
        } catch (Throwable e) {
            // the connection is returned even if this transaction fails
        }
        return tempConn;
    }
}
