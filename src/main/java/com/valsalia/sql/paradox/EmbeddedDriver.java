package com.valsalia.sql.paradox;

import com.dorlafen.concurrent.b4;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.em;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Embedded Paradox JDBC driver.
 */
public class EmbeddedDriver extends HxttDriver
{
    public EmbeddedDriver() throws SQLException
    {
        super(8);
    }

    /**
     * s is a JDBC URL for a Paradox database. If s is not accepted by this driver,
     * null is returned, a connection is returned otherwise.
     */
    public Connection connect(String s, Properties info) throws SQLException
    {
        // Returning null for a URL this driver does not accept lets DriverManager try other
        // drivers.
        if (!acceptsURL(s)) return null;
        b4 ci = em.a(do_, s, info);
        // An empty path is turned into null; otherwise one trailing '/' or '\' is dropped, so
        // "db/" becomes "db" while "db//" becomes "db/".
        if (ci.void_.length() == 0) ci.void_ = null;
        else if (ci.void_.length() > 0 && (ci.void_.charAt(ci.void_.length() - 1) == '/' || ci.void_.charAt(ci.void_.length() - 1) == '\\'))
            ci.void_ = ci.void_.substring(0, ci.void_.length() - 1);
        ParadoxConnection pc = new ParadoxConnection(ci,a());
        try
        {
            // Any Throwable from this call is swallowed, so the caller gets pc even if it did not
            // complete.
            pc.ex();
        }
        catch (Throwable ex)
        {
            // the connection is returned even if this step fails
        }

        return pc;
    }

}
