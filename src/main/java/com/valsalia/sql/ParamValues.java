package com.valsalia.sql;

import java.sql.SQLException;

public class ParamValues implements ValueSource {
    private transient CachedStatement owner;
    /**
     * 设置的参数个数
     */
    public transient int count;
    /**
     * The bound values, or null when none have been set.
     */
    private transient Object[] values;

    private CachedStatement getOwner() throws SQLException {
        return owner;
    }

    public int getCount2() {
        return count;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Creates a new ParamValues object.
     *
     * @param owner the owner of these values
     */
    public ParamValues(CachedStatement owner) {
        this.owner = owner;
    }

    /**
     * Sets count and values.
     *
     * @param count  The count to set.
     * @param values The values to set.
     */
    public void setValues(int count, Object[] values) {
        this.count = count;
        this.values = values;
    }

    /**
     * @return true if no values have been set
     * @see ValueSource#isEmpty()
     */
    @Override
    public boolean isEmpty() throws SQLException {
        // Emptiness depends on the array reference alone, so an array of length zero still counts
        // as set.
        return this.values == null;
    }

    /**
     * @see ValueSource#getValue(ResultColumn, int, java.lang.String)
     */
    @Override
    public Object getValue(ResultColumn c, int index, String name)
            throws SQLException {
        Object value = null;
        // A column index at or past the end of the bound array yields null instead of an
        // exception, so fewer bound values than columns is allowed.
        if (this.values != null && this.values.length > c.getColumnIndex()) {
            value = this.values[c.getColumnIndex()];
        }
        return value;
    }
}
