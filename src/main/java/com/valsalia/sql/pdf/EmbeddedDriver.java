/*
 * Opens embedded connections: connect turns the URL and properties into a b4 through em.a, tidies
 * its void_ path field, sets its i flag, then wraps it in a c and starts it with eB.
 */
package com.valsalia.sql.pdf;

import com.dorlafen.c.b4;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.em;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 代表一种嵌入式JDBC驱动程序。
 */
public class EmbeddedDriver extends HxttDriver {
    public EmbeddedDriver() throws SQLException {
        super(18);
    }

    /**
     * 尝试建立与指定URL代表的数据库的连接。
     * <p>如果URL不被本驱动程序接受，则返回null。</p>
     *
     * @param s url属性
     * @param properties 用命名-值对保存每个连接属性。
     */
    public Connection connect(String s, Properties properties) throws SQLException{
        // Returning null follows the JDBC rule that lets DriverManager try other registered
        // drivers for this URL.
        if (!this.acceptsURL(s)) {
            return null;
        }
        b4 clientinfo2 = em.a(do_, s, properties);
        // An empty void_ becomes null; otherwise one trailing '/' or '\\' is removed, so "db/"
        // becomes "db" while "db//" becomes "db/".
        if (clientinfo2.void_.length() == 0) {
            clientinfo2.void_ = null;
        } else if (clientinfo2.void_.length() > 0 && (clientinfo2.void_.charAt(clientinfo2.void_.length() - 1) == '/' || clientinfo2.void_.charAt(clientinfo2.void_.length() - 1) == '\\')) {
            clientinfo2.void_ = clientinfo2.void_.substring(0, clientinfo2.void_.length() - 1);
        }
        clientinfo2.i = true;
        Connection connection = new c(clientinfo2, HxttDriver.a());
        try {
			((c) connection).eB();
		} catch (Throwable ee) {
			// 初始化失败时仍返回该连接
		}
        return connection;
    }
}
