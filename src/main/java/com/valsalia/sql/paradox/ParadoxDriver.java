/*
 * Registers a driver instance when the class is loaded, passes 7 to the parent constructor, and
 * provides a static release hook plus a console entry point that prints a banner built from the
 * shared version constant.
 */
package com.valsalia.sql.paradox;

import com.valsalia.sql.HxttDriver;

public class ParadoxDriver extends HxttDriver
{
    private static final String version = "7.1.250";

    static
    {
        // register an instance of this driver on class load
        HxttDriver.a(new ParadoxDriver());
    }

    public ParadoxDriver()
    {
        super(7);
    }

    /**
     * Releases shared resources and requests a garbage collection.
     */
    public final static void releaseAll()
    {
        k.dV();
        // Pending finalizers run before the collection is requested, and the JVM is free to ignore
        // that request.
        System.runFinalization();
        System.gc();
    }

    public String toString()
    {
        // Shares the version constant with the banner, so both strings change together.
        return "HXTT Paradox " + version;
    }

    private final static String banner()
    {
        return "HXTT Paradox JDBC3.0 Driver (Version " + version + ") For Evaluation Purpose. Compiled: March 15, 2024\r\nCopyright: Example Author";
    }

    public static void main(String[] args)
    {
        System.out.println(banner());
    }
}
