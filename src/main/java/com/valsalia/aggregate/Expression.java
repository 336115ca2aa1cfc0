/*
 * Contract for expression nodes: evaluate against a database handle and session, report a value
 * length, and append a text form to a StringBuffer.
 */
package com.valsalia.aggregate;

import com.valsalia.global.Sized;
import com.valsalia.global.StringAppender;

import java.sql.SQLException;

public interface Expression
    extends Sized, StringAppender
{
    public abstract Object evaluate(int i, String s)
        throws SQLException;

    public abstract int getValueLength(int i)
        throws SQLException;
}
