package com.valsalia.sql.dbf;

import com.valsalia.sql.HxttDriver;

public class DBFDriver extends HxttDriver {
    static {
        // Runs once when the class is loaded, for example through Class.forName, and hands a fresh
        // instance to a().
        a(new DBFDriver());
    }

    public DBFDriver() {
        super(1);
    }

    public static final void releaseAll() {
        i.dw();
        // Finalization and a collection follow i.dw() so released objects can be reclaimed at
        // once; both are only requests to the JVM.
        System.runFinalization();
        System.gc();
    }

    /**
     * Returns the current version of the driver
     * @ignore
     */
    protected static String int_() {
        return "Version 3.1";
    }

    /**
     * Returns the driver version and the build date.
     * @ignore
     */
    private final static String versionInfo() {
        return "HXTT DBF JDBC3.0 Driver (Version 3.1.045) Compiled: May 24, 2007";
    }

    /**
     * Prints the driver version and the build date.
     * @ignore
     */
    public static void main(String[] args)  {
        System.out.println(versionInfo());
    }
}
