/*
 * Serves query results held fully in memory. Each entry of rows2 is one row as an Object array,
 * and the cursor walks the list by index. moveByOffset copies the current entry into rows and
 * clamps rowIndex to -1 or the row count when a move leaves the range. writeObject and readObject
 * store the type, the sql string, the columns and then one value per column for each row. A
 * restored set starts before its first row.
 */
package com.valsalia.sql.common;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class ArrayResultSet extends AbstractResultSet2
    implements Serializable
{

    private ObjectList rows2;
    private String sql;
    private static final long serialVersionUID = 2L;

    public void setStatement(Statement statement1)
    {
        statement = statement1;
    }

    public void setWarnings(SQLWarning sqlwarning)
    {
        warnings = sqlwarning;
    }

    /**
     * The flag is ignored; the whole list size is returned because every row is already loaded.
     */
    public int fetchBlock(boolean flag)
        throws SQLException
    {
        return rows2.size();
    }

    public int getFetchSize()
        throws SQLException
    {
        return rows2.size();
    }

    public String getCursorName2()
    {
        return sql;
    }

    /**
     * columns and values refer to the same array, and columnLookup is built here from those
     * columns.
     */
    public ArrayResultSet(SqlIdentifier aresultsetcolumn[], ObjectList arraylist, String s)
    {
        rows2 = null;
        sql = null;
        columns = aresultsetcolumn;
        values = aresultsetcolumn;
        rows2 = arraylist;
        sql = s;
        rowIndex = -1;
        columnLookup = SqlIdentifier.buildNameIndex(aresultsetcolumn);
    }

    /**
     * The copy shares the row list, the columns and the lookup with this set, but its cursor
     * starts before the first row.
     */
    public Object clone()
    {
        ArrayResultSet arrayresultset = new ArrayResultSet(columns, rows2, sql);
        arrayresultset.columnLookup = columnLookup;
        return arrayresultset;
    }

    public void close()
        throws SQLException
    {
        closed = true;
        values = null;
        rows2 = null;
        columns = null;
        columnLookup = null;
        warnings = null;
    }

    protected void moveBeforeFirst()
        throws SQLException
    {
        rowIndex = -1;
        rows = null;
    }

    protected void moveAfterLast()
        throws SQLException
    {
        rowIndex = rows2.size();
        rows = null;
    }

    private void writeObject(ObjectOutputStream objectoutputstream)
        throws IOException
    {
        try
        {
            // Type 1005 is written as 1004, and any other type as it is.
            switch(getType())
            {
            case 1005: 
                objectoutputstream.writeInt(1004);
                break;

            default:
                objectoutputstream.writeInt(getType());
                break;
            }
            objectoutputstream.writeObject(getCursorName2());
            int j = columns != null ? columns.length : 0;
            objectoutputstream.writeInt(j);
            for(int k = 0; k < j; k++)
                objectoutputstream.writeObject(columns[k]);

            // Each row is written as exactly j values: a null row becomes j nulls, a short row is
            // padded with nulls, and a longer row is cut to j. This keeps readObject's fixed-size
            // reads aligned; with 3 columns, a 2-value row writes its 2 values and one null.
            int i1 = rows2 != null ? rows2.size() : 0;
            objectoutputstream.writeInt(i1);
            for(int l1 = 0; l1 < i1; l1++)
            {
                Object aobj[] = (Object[])(Object[])rows2.get(l1);
                if(aobj == null)
                {
                    for(int i2 = 0; i2 < j; i2++)
                        objectoutputstream.writeObject(null);

                } else
                if(aobj.length < j)
                {
                    for(int j2 = 0; j2 < aobj.length; j2++)
                        objectoutputstream.writeObject(aobj[j2]);

                    for(int k2 = aobj.length; k2 < j; k2++)
                        objectoutputstream.writeObject(null);

                } else
                {
                    for(int l2 = 0; l2 < j; l2++)
                        objectoutputstream.writeObject(aobj[l2]);

                }
            }

        }
        catch(NullPointerException nullpointerexception)
        {
            // Only the message carries over, because writeObject may throw IOException but not
            // these types.
            throw new IOException(nullpointerexception.getMessage());
        }
        catch(SQLException sqlexception)
        {
            throw new IOException(sqlexception.getMessage());
        }
    }

    private void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        // The stored type is read to advance the stream and is then replaced by 1004.
        setType(objectinputstream.readInt());
        setType(1004);
        sql = (String)objectinputstream.readObject();
        int j = objectinputstream.readInt();
        columns = new SqlIdentifier[j];
        values = columns;
        for(int k = 0; k < j; k++)
            columns[k] = (SqlIdentifier)objectinputstream.readObject();

        int i1 = objectinputstream.readInt();
        rows2 = new ObjectArrayList(i1);
        for(int l1 = 0; l1 < i1; l1++)
        {
            Object aobj[] = new Object[j];
            for(int i2 = 0; i2 < j; i2++)
                aobj[i2] = objectinputstream.readObject();

            rows2.add((Object)aobj);
        }

        fetchDirection = 1000;
        rowIndex = -1;
        columnLookup = SqlIdentifier.buildNameIndex(columns);
    }

    /**
     * Moves by i and, when the new index is a valid row, caches that row in rows. Otherwise it
     * clamps and returns false. With 3 rows, next from index 2 reaches 3 and stays after the last
     * row. previous from 0 reaches -1 and resets before the first.
     */
    protected synchronized boolean moveByOffset(int i)
        throws SQLException
    {
        checkOpen();
        rowIndex += i;
        if(rowIndex >= 0 && rowIndex < rows2.size())
        {
            rows = (Object[])(Object[])rows2.get(rowIndex);
            return true;
        }
        if(rowIndex < 0)
            moveBeforeFirst();
        else
            moveAfterLast();
        return false;
    }
}
