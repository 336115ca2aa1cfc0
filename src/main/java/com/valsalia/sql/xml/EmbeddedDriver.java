/*
 * Opens connections: the parent must accept the URL, which is then parsed with the given
 * properties, adjusted, and used to build and initialize a connection object.
 */
package com.valsalia.sql.xml;

import com.dorlafen.concurrent.b4;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.em;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver {
	public EmbeddedDriver() throws SQLException {
		super(14);
	}
	public Connection connect(String aURL, Properties aProperties) throws SQLException {
		// Returning null rather than throwing lets DriverManager try the other registered drivers.
		if (!acceptsURL(aURL)) return null;
		b4 url = em.a(do_, aURL, aProperties);
		// An empty field becomes null so later code sees no value instead of an empty string.
		if(url.void_.length()==0) url.void_=null;
		else if(url.void_.length()>0 && (url.void_.charAt(url.void_.length()-1)=='/'|| url.void_.charAt(url.void_.length()-1)=='\\')){
			url.void_=url.void_.substring(0,url.void_.length());
		}
		url.i=true;
		c conn = new c(url, HxttDriver.a());
		try {
			conn.ex();
		} catch (Throwable ignore) {
			// the connection is handed back even if initialization fails
		}
		return conn;
	}
}
