/*
 * Checks that SQLState builds exceptions whose SQLSTATE is the hex text of the int code.
 */
package com.valsalia.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.Test;

/** The SQLException factory: the int code is the SQLSTATE in hex. */
public class SQLStateTest {

    @Test
    public void codeIsTheHexSqlState() {
        // 139264 is 0x22000, so the state reads "22000", while getErrorCode keeps the int itself.
        SQLException e = SQLState.SQLException("bad value", 139264);
        assertEquals("22000", e.getSQLState());
        assertEquals(139264, e.getErrorCode());
        assertEquals("0A000", SQLState.limitedFunction("Access").getSQLState());
    }

    @Test
    public void causeGivesTheMessageWhenNoneIsGiven() {
        IOException cause = new IOException("disk gone");
        // With a null message, the exception keeps the cause and takes cause.toString() as its
        // message.
        SQLException e = SQLState.SQLException(null, cause, 0x34000);
        assertSame(cause, e.getCause());
        assertEquals("34000", e.getSQLState());
        assertEquals(cause.toString(), e.getMessage());
    }
}
