/*
 * Gathers fixed values used across the package: byte strings, reserved names paired with negative
 * indexes, single-bit flags and masks, numeric codes, shared empty and boxed values. The one
 * method, toJdbcType, turns the 1112–1118 codes into java.sql.Types numbers and passes every other
 * code through. The class is final and all of its members are static.
 */
package com.valsalia.global;

import java.math.BigDecimal;

public final class Constants {


    /**
     * String.getBytes() with no charset encodes with the platform default charset, so these bytes
     * follow the JVM's default encoding.
     */
    public static final byte[] REMOTE_CONNECTION_KEY =
            "Acme Remote Connection".getBytes();


    public static final byte[] VERSION_TAG = "v4.1".getBytes();

    public static final int MAGIC_SIGNATURE = -80298029;

    /**
     * DES key shared by the admin client and the server when no key of their own is given.
     */
    public static final byte[] DEFAULT_KEY = "AcmeAdmn".getBytes();


    public static final String ROWID_NAME = "_rowid_";

    /**
     * Negative, so it can never equal a valid Java array index; LOCK_FLAG_INDEX uses -2 for the
     * same reason.
     */
    public static final int ROWID_INDEX = -1;

    public static final String LOCK_FLAG_NAME = "_LockFlag_";

    public static final int LOCK_FLAG_INDEX = -2;

    public static final String MEMORY_NAME = "_memory_";

    /**
     * Row id under which a lock of the whole table header is kept. Compared by identity; as a map
     * key it matches no real row id.
     */
    public static final byte[] HEADER_ROWID = new byte[0];

    /**
     * Distinct single bits, so they can be OR'ed together and each tested with &.
     */
    public static final byte FLAG_BIT_0 = (byte) (1);
    public static final byte FLAG_BIT_1 = (byte) (2);
    public static final byte FLAG_BIT_2 = (byte) (4);

    /**
     * The sign bit is set in each of these hexadecimal literals, so every value is a negative int.
     */
    public static final int ERROR_CODE_A = 0x80000064;
    public static final int ERROR_CODE_B = 0x80000066;
    public static final int ERROR_CODE_C = 0x80000067;
    public static final int ERROR_CODE_D = 0x80000068;
    public static final int ERROR_CODE_E = 0x80000069;

    public static final int TYPE_INDEX_1 = 1;
    public static final int TYPE_INDEX_2 = 2;
    public static final int TYPE_INDEX_3 = 3;
    public static final int TYPE_INDEX_4 = 4;
    public static final int TYPE_INDEX_5 = 5;
    public static final int TYPE_INDEX_6 = 6;
    public static final int TYPE_INDEX_7 = 7;
    public static final int TYPE_INDEX_8 = 8;

    public static final int RESULT_CODE_301 = 301;
    public static final int RESULT_CODE_303 = 303;
    public static final int RESULT_CODE_304 = 304;
    public static final int RESULT_CODE_305 = 305;
    public static final int RESULT_CODE_307 = 307;

    public static final int RESULT_CODE_302 = 302;
    public static final int RESULT_CODE_308 = 308;
    public static final int RESULT_CODE_309 = 309;
    public static final int RESULT_CODE_310 = 310;
    public static final int RESULT_CODE_311 = 311;

    /**
     * Single bits; READ|WRITE|CREATE is 7.
     */
    public static final int OPEN_FLAG_READ = 0x1;
    public static final int OPEN_FLAG_WRITE = 0x2;
    public static final int OPEN_FLAG_CREATE = 0x4;

    /**
     * Consecutive values rather than bits; OR-ing SHARED and EXCLUSIVE gives 3, which matches none
     * of them.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_SHARED = 1;
    public static final int MODE_EXCLUSIVE = 2;

    public static final int OPTION_A = 0x1;
    public static final int OPTION_B = 0x2;
    public static final int OPTION_C = 0x4;
    public static final int OPTION_D = 0x8;
    public static final int OPTION_E = 0x10;
    public static final int OPTION_F = 0x20;
    public static final int OPTION_G = 0x20;
    /**
     * Covers OPTION_A|OPTION_B|OPTION_C, that is 1|2|4 = 7; the higher options fall outside it.
     */
    public static final int OPTION_MASK = 0x7;

    /**
     * Zero-length arrays have no elements to change, so one instance can be handed to every
     * caller.
     */
    public static final char[] EMPTY_CHARS = new char[0];
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final int[] EMPTY_INTS = new int[0];

    public static final String EMPTY_STRING = "";

    /**
     * new Integer always creates a distinct object, so this is not the instance Integer.valueOf(1)
     * returns; compare with equals.
     */
    public static final Integer INTEGER_ONE = new Integer(1);

    public static final Integer INTEGER_ZERO = new Integer(0);

    /**
     * Built from an int, so its scale is 0; BigDecimal.equals also checks scale, so 0.00 is not
     * equal to it though compareTo returns 0.
     */
    public static final BigDecimal BIG_DECIMAL_ZERO = new BigDecimal(0);

    /**
     * Column size reported for large and object types, the same as their precision in the type
     * info.
     */
    public static final Integer LARGE_COLUMN_SIZE = new Integer(Integer.MAX_VALUE);

    public static final int ERROR_1112 = 1112;
    public static final int ERROR_1113 = 1113;
    public static final int ERROR_1114 = 1114;
    public static final int ERROR_1115 = 1115;
    public static final int ERROR_1116 = 1116;
    public static final int ERROR_1117 = 1117;
    public static final int ERROR_1118 = 1118;
    public static final int ERROR_2000 = 2000;
    public static final int ERROR_2004 = 2004;
    public static final int ERROR_2005 = 2005;
    public static final int ERROR_2003 = 2003;
    public static final int CHUNK_SIZE_16 = 16;


    /**
     * Translates the driver's own type codes (the ERROR_111x constants) into java.sql.Types codes;
     * any other type code, including the 2000-range ones, is returned unchanged.
     */
    public static final int toJdbcType(int type) {
        // For example, 1113, 1114 and 1118 all give -4 (Types.LONGVARBINARY), 1115 gives 4
        // (Types.INTEGER), and 2000 hits the default and comes back as 2000.
        switch (type) {
            case ERROR_1112:
                return 2;
            case ERROR_1113:
            case ERROR_1114:
            case ERROR_1118:
                return -4;
            case ERROR_1115:
                return 4;
            case ERROR_1116:
                return 5;
            case ERROR_1117:
                return -2;
            default:
              return type;
        }
    }


}
