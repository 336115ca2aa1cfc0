/*
 * Base for holders of parallel type-code and value arrays that append themselves to a
 * StringBuffer.
 */
package com.valsalia.sql;

import com.valsalia.global.StringAppender;

public abstract class ValueHolder implements StringAppender{
    public int[] typeCodes;

    public Object[] values = null;
}
