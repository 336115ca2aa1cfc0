/*
 * Turns a raw connection URL, a database name and a Properties object into typed connection
 * settings with defaults. The constructor reads host, port, user, password, charSet, lockTimeout,
 * maxIdleTime, serverType and timezone. It then builds a normalized url from the database name,
 * the host and SQLState's driver and server-type tables. When a host is given and the server type
 * is 0, it writes the resolved type back into the caller's Properties. The static helpers read
 * single properties with fallback names, null markers or boolean defaults.
 */
package com.valsalia.global;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Container class for connection configuration input.
 */
public class ConnectionSettings {

    /**
     * Row index into SQLState.Driver_Infos, whose first column supplies the driver part of url.
     */
    public int driverIndex;

    public Properties properties;

    /**
     * Set to the same value as rawUrl by the constructor.
     */
    public String urlPrefix=null;

    public String rawUrl=null;

    // Normalized URL built from the database name, host and server type
    public String url=null;

    /**
     * True only when a host is present and the server type is not 5.
     */
    public boolean hostConfigured=false;

    public String host=null;

    /**
     * Stays 0 unless a host is configured, and then defaults to 8029.
     */
    public int port=0;

    // Name of the database to connect to
    public String database=null;

    /**
     * Code returned by SQLState.getServerType. It is also used as an index into
     * SQLState.Server_Type_Names.
     */
    public int serverType;

    // User name
    public String user=null;

    // Password
    public String password=null;

    // Lock timeout property
    public int lockTimeout=1000;

    // Character set property
    public String charSet=null;

	public boolean enabledFlag=false;

	// Maximum idle time for the connection, in milliseconds.
	public int maxIdleTime=30*60*1000;

	/**
	 * Calendar for the timezone property, or null when none is given.
	 */
	public Calendar timeZone=null;

    /**
     * Derive property settings from external input.
     */
    public ConnectionSettings (int driverIndex,
                               String rawUrl, Properties properties,
                               String dbName
                               ) throws SQLException {

        this.driverIndex=driverIndex;

        this.properties=properties;
        this.rawUrl = rawUrl;
        this.urlPrefix = rawUrl;
        this.database = dbName;

        // Without properties only the raw inputs are kept: host, user and url stay null, and port
        // stays 0.
        if (properties == null)
            return;
        host=properties.getProperty("host");
        // An empty host string counts as no host.
        if(host!=null&&host.length()==0)
            host=null;
        if(host!=null) {
            String pt=properties.getProperty("port");
            // Integer.parseInt throws NumberFormatException for a non-numeric port, and that
            // exception leaves the constructor.
            if(pt!=null)
                port=Integer.parseInt(pt);
            // A missing, zero or negative port becomes 8029.
            if(port<=0)
                port=8029;
        }
        // User name
        user=properties.getProperty("user");

        // Password
        password=properties.getProperty("password");

        // Character set property
        charSet=getPropertyOrNull(properties,"charSet",null);

        // Lock timeout property
        String lockTimeoutStr=
        properties.getProperty("lockTimeout");
        if(lockTimeoutStr!=null) {
            lockTimeout=Integer.parseInt(lockTimeoutStr);
            // Zero means the default of 1000, but negative values are kept as given.
            if(lockTimeout==0)
                lockTimeout=1000;
        }

        // Maximum idle time, given in minutes and kept in milliseconds.
        String maxIdleTimeStr=
        properties.getProperty("maxIdleTime");
        if(maxIdleTimeStr!=null) {
            maxIdleTime =Integer.parseInt(maxIdleTimeStr);
            // The minutes are clamped: zero or less becomes 30, and anything above 1440 (a day)
            // becomes 1440. Then they are scaled, so "90" gives 5,400,000 ms and "5000" gives
            // 86,400,000 ms.
            if(maxIdleTime<=0)
                maxIdleTime=30;
            else if(maxIdleTime>24*60)
                maxIdleTime=24*60;
            maxIdleTime*=60*1000;
        }

        // Query server type
        serverType=
        SQLState.getServerType(properties.getProperty("serverType"));

        // Type 5, or a missing host, leaves hostConfigured false and the type unchanged.
        if (serverType == 5 ||
            (host == null) ) {
            ;
        } else {
            hostConfigured=true;
            if (serverType==0) {
                serverType=1;
                // Mutates the caller's Properties so later readers see the promoted type name.
                properties.setProperty("serverType",
                    SQLState.Server_Type_Names[serverType]);
            }
        }

        if (rawUrl != null) {
            // The url is built only when rawUrl is non-null, and it uses the lower-cased database
            // name.
            url=database.toLowerCase();
            if(url.length()>0) {
                // Only one trailing slash or backslash is removed.
                char ch=url.charAt(url.length()-1);
                if(ch=='/'||ch=='\\')
                    url=url.substring(0,url.length()-1);
            }
            // For example, database "Sales/" without a host gives Driver_Infos[driverIndex][0] +
            // "/sales". With host "db" and the default port it gives "//db:8029/" + that driver
            // entry + the server type name + "/sales".
            if( host==null )
                url=SQLState.Driver_Infos[driverIndex][0]+"/"
                                +url;
            else
                url="//"+host+":"+port+"/"
                            +SQLState.Driver_Infos[driverIndex][0]
                            +SQLState.Server_Type_Names[serverType]
                            +"/"+url;
        }

        String tm=properties.getProperty("timezone");
        if (tm != null) {
            // "local" is matched without regard to case and uses CalendarFactory's calendar. Any
            // other value goes to TimeZone.getTimeZone, which falls back to GMT for an unknown ID.
            if (tm.equalsIgnoreCase("local")) {
                timeZone= CalendarFactory.localCalendar();
            }
            else
                timeZone=Calendar.getInstance(TimeZone.getTimeZone(tm));
        }
    }

    /*********************************************************
     * Parsing/extraction functions
     *********************************************************/
    public static final String getPropertyWithFallback(Properties properties,
        String name, String fallbackName) {
        String value = properties.getProperty(name);
        // The fallback name is consulted only when the first name is absent, not when it is empty.
        if (value == null)
            value = properties.getProperty(fallbackName);
        return value;
    }

    public static final String getPropertyOrNull(Properties properties,
                                                  String name,
												  String defaultS) {
        // An absent property yields defaultS, while a present value of "null" or "" yields null.
        String value = properties.getProperty(name);
        if (value == null)
            value=defaultS;
        else if( "null".equals(value) || value.length() == 0 )
			value = null;
        return value;
    }

    public static final boolean getBooleanProperty(Properties properties,
                                                  String name,
                                                  boolean defaultValue) {
        // A present value counts as true only for "true" in any case, and anything else, such as
        // "yes" or "1", is false.
        String value = properties.getProperty(name);
        if( value == null ) return defaultValue;
        else return value != null && value.equalsIgnoreCase("true");
    }

    public static final boolean getBooleanPropertyWithFallback(Properties properties,
												    String name,
												    String fallbackName,
												    boolean defaultValue) {
        // Same rule as getBooleanProperty, applied to whichever of the two names is found first.
        String value = getPropertyWithFallback(properties,name,fallbackName);
        if( value == null ) return defaultValue;
        return value != null && value.equalsIgnoreCase("true");
    }
}
