/*
 * Opens a connection to a database in the same process: it rejects URLs it does not accept, builds
 * connection details from the URL and properties, turns an empty path into null, and returns the
 * connection object even if its setup call fails.
 */
package com.valsalia.sql.excel;

import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.em;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Driver for connecting to a database embedded in the same process.
 */
public class EmbeddedDriver extends HxttDriver
{
        public EmbeddedDriver() throws SQLException
        {
                super(12);
        }

        public Connection connect(String url, Properties prop)
                            throws SQLException
        {
                // Returning null for a URL this driver does not accept follows the JDBC contract,
                // so DriverManager can try other drivers.
                if (!acceptsURL(url)) return null;
                com.dorlafen.concurrent.b4 cInfo = em.a(do_, url, prop);
                if (cInfo.void_.length() == 0) cInfo.void_ = null;
                else if (cInfo.void_.length() > 0)
                {
                        if (cInfo.void_.charAt(cInfo.void_.length() - 1) == '/' ||
                            cInfo.void_.charAt(cInfo.void_.length() - 1) == '\\')
                                cInfo.void_ =
                                        cInfo.void_.substring(0, cInfo.void_.length());
                }
                cInfo.i = true;
                a6 conn = new a6(cInfo, a());

                try
                {
                        // Any Throwable thrown here, errors included, is swallowed.
                        conn.ex();
                }
                catch (Throwable e)
                {
                        // the connection is returned even if this step fails
                }
                return conn;
        }
}
