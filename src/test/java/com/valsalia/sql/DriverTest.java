/*
 * Checks how AccessDriver is found and how it answers. DriverManager locates it by URL, it accepts
 * URLs with a host and port, it refuses foreign URLs, and main prints a banner.
 */
package com.valsalia.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.Test;

import com.valsalia.sql.access.AccessDriver;

/** The Access driver as DriverManager and the command line see it. */
public class DriverTest {

    @Test
    public void driverManagerFindsTheDriverByItsUrl() throws Exception {
        // No Class.forName: the driver is found through META-INF/services/java.sql.Driver.
        Driver driver = DriverManager.getDriver("jdbc:access:/data/sales.mdb");
        assertTrue(driver instanceof AccessDriver);
        // A URL with host and port is accepted, as well as the plain path form looked up above.
        assertTrue(driver.acceptsURL("jdbc:access://localhost:8029/data/sales.mdb"));
    }

    @Test
    public void urlOfAnotherDriverGetsNull() throws Exception {
        AccessDriver driver = new AccessDriver();
        assertFalse(driver.acceptsURL("jdbc:odbc:sales"));
        // connect returns null instead of throwing for a URL it does not accept, which lets
        // DriverManager go on to other drivers.
        assertNull(driver.connect("jdbc:odbc:sales", new Properties()));
    }

    @Test
    public void mainPrintsTheBanner() throws Exception {
        // System.out is global, so it is swapped for a UTF-8 buffer and restored in finally even
        // if main throws.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            AccessDriver.main(new String[0]);
        } finally {
            System.setOut(saved);
        }
        // The banner must match exactly, ending in the platform line separator.
        assertEquals("Acme Access JDBC4.0 Driver (Version 5.1.023) For Evaluation Purpose. Compiled: December 14, 2011"
                + System.lineSeparator(), out.toString("UTF-8"));
    }
}
