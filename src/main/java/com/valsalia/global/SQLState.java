package com.valsalia.global;

import java.sql.SQLException;

/**
 * Builds the SQLExceptions of the drivers and holds the tables that describe them. An error code
 * is the SQLSTATE written as a hexadecimal number, e.g. 0x22000 (139264) is SQLSTATE "22000" and
 * 0xA0100 is "A0100"; the exception keeps the number as its vendor code.
 */
public final class SQLState {

    private SQLState() {
    }

    /**
     * One row per driver index: BaseConnection reads the row of driver index n (the number a
     * driver passes to its HxttDriver constructor) at n - 1, while ConnectionSettings and
     * HxttDataSource read its sub-protocol at n, so the Access driver (9) fills rows 8 and 9. [0]
     * is the URL sub-protocol, [1] the URL prefix, [2] the driver class and [3] what the driver is
     * for. Indices with no driver in this build are left empty.
     */
    public static final String[][] Driver_Infos = {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {"access", "jdbc:access:", "com.valsalia.sql.access.AccessDriver", "Access databases"},
        {"access", "jdbc:access:", "com.valsalia.sql.access.AccessDriver", "Access databases"},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
    };

    /**
     * Major and minor version of each driver, in the rows of Driver_Infos.
     */
    public static final int[][] Version_Infos = {
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {5, 1},
        {5, 1},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
        {0, 0},
    };

    /**
     * Names of the serverType property, by server type: 0 is unset, 1 a socket server, 3 an RMI
     * server, 5 a server that is never reached through its host. 2 and 4 have no name.
     */
    public static final String[] Server_Type_Names = {
        "", "TCP", null, "RMI", null, "Embedded"
    };

    /**
     * Names of the cryptType property, by crypt method; 0 is no encryption.
     */
    private static final String[] Crypt_Method_Names = {
        "", "3DES"
    };

    /**
     * Version of the running Java VM as 10 * major + minor for the 1.x numbering (1.4 gives 14,
     * 1.5 gives 15), and 10 * major from Java 9 on (17 gives 170).
     */
    public static final int currentVMVersion = parseVMVersion(System.getProperty("java.specification.version"));

    private static int parseVMVersion(String version) {
        // Without the property, the version reads as 0.
        if (version == null)
            return 0;
        int dot = version.indexOf('.');
        try {
            // From Java 9 on the value has no dot, e.g. "17" gives 170.
            if (dot < 0)
                return Integer.parseInt(version) * 10;
            int major = Integer.parseInt(version.substring(0, dot));
            // Only one dot is expected: "1.4.2" leaves "4.2" here, which fails to parse and gives
            // 0.
            int minor = Integer.parseInt(version.substring(dot + 1));
            // 1.x numbering: "1.4" gives 14, "1.8" gives 18.
            if (major == 1)
                return 10 + minor;
            return major * 10 + minor;
        } catch (NumberFormatException e) {
            // Unparsable text gives 0, the same as an unset property.
            return 0;
        }
    }

    /**
     * The SQLSTATE of an error code: its five hexadecimal digits, e.g. 655616 gives "A0100".
     */
    public static String getSQLState(int code) {
        // Hex digits are uppercased so letters match the SQLSTATE form, e.g. 0xA0100 gives
        // "A0100".
        String hex = Integer.toHexString(code).toUpperCase();
        // Codes below 0x10000 are padded on the left, e.g. 0x0A000 gives "A000" and then "0A000";
        // a code above 0xFFFFF keeps all its digits.
        while (hex.length() < 5)
            hex = "0" + hex;
        return hex;
    }

    public static SQLException SQLException(String message, int code) {
        // One number serves twice: it is the vendor code, and its hexadecimal digits are the
        // SQLSTATE.
        return new SQLException(message, getSQLState(code), code);
    }

    /**
     * Without a message the cause's own text is used; the cause is kept as the exception's cause.
     */
    public static SQLException SQLException(String message, Throwable cause, int code) {
        // With a null message the cause must not be null.
        if (message == null)
            message = cause.toString();
        return new SQLException(message, getSQLState(code), code, cause);
    }

    /**
     * The error for a value that can't be converted into what the caller asked for, e.g. "a
     * boolean value".
     */
    public static SQLException transferValueException(Object value, String target) {
        // A null value is named "null"; otherwise the class name and the value's text, e.g.
        // "java.lang.String value abc".
        String from = value == null ? "null" : value.getClass().getName() + " value " + value;
        // 0x22018 gives SQLSTATE "22018".
        return SQLException("Can't convert " + from + " into " + target + ".", 0x22018);
    }

    /**
     * The refusal of an evaluation build that has used up the calls it allows in this VM.
     */
    public static SQLException limitedFunction(String product) {
        // 0x0A000 gives SQLSTATE "0A000" after padding.
        return SQLException(product + ": this evaluation build has reached its limit of SQL"
                + " commands for this Java VM and refuses to run more.", 0x0A000);
    }

    /**
     * The server type named by a serverType property; an unset or unknown name gives 0.
     */
    public static int getServerType(String name) {
        // Matching ignores case; "" also gives 0, and the null names at 2 and 4 never match.
        return indexOf(Server_Type_Names, name);
    }

    /**
     * The crypt method named by a cryptType property; an unset or unknown name gives 0, no
     * encryption.
     */
    public static int getCryptMethod(String name) {
        return indexOf(Crypt_Method_Names, name);
    }

    private static int indexOf(String[] names, String name) {
        if (name == null)
            return 0;
        for (int i = 0; i < names.length; i++)
            if (name.equalsIgnoreCase(names[i]))
                return i;
        return 0;
    }

    public static boolean isSunJVM() {
        String vendor = System.getProperty("java.vendor");
        // Only the prefix of the vendor string is checked; a missing property gives false.
        return vendor != null && vendor.startsWith("Sun");
    }

    /**
     * Whether the NIO file channels of this VM can't be trusted on Samba shares: the 1.4 releases
     * before 1.4.2.
     */
    public static boolean hasLameNIO4Samba() {
        String version = System.getProperty("java.version");
        // currentVMVersion 14 limits this to the 1.4 line, and the prefixes pick its releases
        // before 1.4.2.
        return currentVMVersion == 14 && version != null
                && (version.startsWith("1.4.0") || version.startsWith("1.4.1"));
    }
}
