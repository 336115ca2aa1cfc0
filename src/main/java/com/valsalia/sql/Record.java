package com.valsalia.sql;

/**
 * A row changed in this session: its row number (negative while not stored yet), its values and
 * the values it had before the change.
 */
public class Record {

    public int key;

    public Object[] value;

    public Object[] oldValue;

    /**
     * The arrays are kept as given, not copied.
     */
    public Record(int key, Object[] value, Object[] oldValue) {
        this.key = key;
        this.value = value;
        this.oldValue = oldValue;
    }
}
