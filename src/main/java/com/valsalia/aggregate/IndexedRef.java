/*
 * Positional placeholder that reads the value at a fixed index from a RowSource attached later
 * through setSource. Until a source is set, it renders as "?" or its name. Once a source is set,
 * its text, type and evaluation all come from the current value at that index. Equality and
 * hashing compare the canonical text, so the result changes with the row.
 */
package com.valsalia.aggregate;

import com.valsalia.sql.common.JdbcTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

public final class IndexedRef implements com.valsalia.aggregate.Expression, java.io.Serializable
{
    public int getIndex()
    {
        return index;
    }

    public IndexedRef(int index)
    {
        this.index = index;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSource(RowSource source)
    {
        this.source = source;
    }

    /**
     * When no source is set, the NullPointerException is caught and the node returns itself,
     * leaving the placeholder unresolved. An NPE thrown inside valueAt is handled the same way.
     */
    public Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        try { 
            return source.valueAt(index); 
        } catch (NullPointerException e) { 
            return IndexedRef.this; 
        }
    }

    /**
     * Unlike evaluate, this has no guard, so it needs a source.
     */
    public int getValueLength(int sdb)
        throws SQLException
    {
        return 
            Operators.valueSize(source.valueAt(index), sdb);
    }

    public String toString()
    {
        return  
            source == null ? 
                "?" : 
                (source.valueAt(index) == null ? 
                    null : 
                    source.valueAt(index).toString());
    }

    /**
     * Without a source, this writes the lowercased name, or "?" plus the index when unnamed (index
     * 3 gives "?3"). With a source, a null value is written as the word null.
     */
    public StringBuffer appendTo(StringBuffer sb)
    {
        return
            source == null ?
                sb.append(name == null ? "?" + index : name.toLowerCase()) :
                source.valueAt(index) == null ?
                    sb.append("null") :
                    Operators.appendExpression(sb, source.valueAt(index));
    }

    public int hashCode()
    {
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        } else
        {
            return 
                    obj instanceof com.valsalia.aggregate.Expression ? 
                        appendTo(new StringBuffer()).toString().equals(((com.valsalia.aggregate.Expression)obj).appendTo(new StringBuffer()).toString()) : 
                        false;
        }
    }

    /**
     * With no source, this yields -80298029, the constant that operation nodes treat as "derive
     * from operands".
     */
    public int getSqlType()
    {
        try { 
            return JdbcTypes.typeOfValue(source.valueAt(index)); 
        } catch (NullPointerException e) {
            return -80298029; 
        }
    }

    private void writeFields(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(index);
        out.writeObject(name);
    }

    private void readFields(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        index = in.readInt();
        name = (String)in.readObject();
    }

    /**
     * Only index and name go through writeFields and readFields. The transient source must be set
     * again after reading.
     */
    private int index;
    private String name = null;
    private transient RowSource source = null;
    private static final long version = 2L;
}
