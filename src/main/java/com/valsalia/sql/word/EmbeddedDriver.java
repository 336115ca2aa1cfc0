/*
 * Embedded variant of the base driver, built with code 20. connect parses the URL and properties
 * into a connection-info object with d6.a, adjusts its c field, sets e to true, then builds an aa
 * connection and calls fA on it before returning it.
 */
package com.valsalia.sql.word;

import com.valsalia.concurrent.bf;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.d6;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public class EmbeddedDriver extends HxttDriver
{
	public EmbeddedDriver() throws SQLException{
		super(20);
	}
	public Connection connect(String url, Properties info) throws SQLException{
		// Returning null for a URL this driver does not accept follows the JDBC contract, so
		// DriverManager can try other registered drivers.
		if (!acceptsURL(url))return null;
		if (info == null) {
			info = new Properties();
		}
		bf connectionInfo=d6.a(do_, url, info);
        // An empty c is replaced by null rather than kept as an empty string.
        if (connectionInfo.c.length()==0){
        	connectionInfo.c=null;
        }else if(connectionInfo.c.length()>0 && 
        		(connectionInfo.c.charAt(connectionInfo.c.length()-1)=='/' || 
        		connectionInfo.c.charAt(connectionInfo.c.length()-1)=='\\')
        		
        		){
        	connectionInfo.c=connectionInfo.c.substring(0, connectionInfo.c.length());
        }
		connectionInfo.e=true;
        aa con=new aa(connectionInfo,info,HxttDriver.a());
        try
        {
            con.fA();
        }
        catch(Throwable e)
        {
        }
		return con;
	}
}
