/*
 * Driver subclass that parses an accepted URL and its properties with em.a, trims the parsed void_
 * value, and builds an ar connection from it and HxttDriver.a(), calling ex but swallowing
 * anything ex throws.
 */
package com.valsalia.sql.cobol;

import com.dorlafen.concurrent.b4;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.em;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver {
    public EmbeddedDriver() throws SQLException {
        super(16);
    }

    public Connection connect(String id, Properties prop) throws SQLException {
        // Returning null for an unaccepted URL follows the JDBC rule, letting DriverManager try
        // other drivers.
        if (!acceptsURL(id)) {
            return null;
        } else {
            b4 urlInfo = em.a(do_, id, prop);
            // An empty void_ becomes null; otherwise only one trailing slash or backslash is
            // dropped, so "data/" becomes "data" but "data//" becomes "data/".
            if (urlInfo.void_.length() == 0) {
                urlInfo.void_ = null;
            } else if (urlInfo.void_.length() > 0
                    && (urlInfo.void_.charAt(urlInfo.void_.length() - 1) == '/' || urlInfo.void_.charAt(urlInfo.void_.length() - 1) == '\\')) {
                // strip the trailing path separator
                urlInfo.void_ = urlInfo.void_.substring(0, urlInfo.void_.length() - 1);

            }
            ar ret = new ar(urlInfo, HxttDriver.a());
            try {
                ret.ex();
            } catch (Throwable ignored) {
                // the connection is returned even if initialization fails
            }
            return ret;
        }
    }
}
