/*
 * Names a table by catalog, schema, table and an optional alias. It displays as the alias when one
 * is set, else as the table. The catalog and schema setters turn a lone dot, plain or inside
 * double quotes, into null. writeObject and readObject move the four strings in one fixed order.
 */
package com.valsalia.sql.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class QualifiedName implements Serializable
{

    private String catalog;
    private String schema;
    private String table;
    private String alias;
    private static final long serialVersionUID = 2L;

    public String getCatalog()
    {
        return catalog;
    }

    protected void setCatalog(String catalog)
    {
        // Both dot forms become null; any other text, null included, is stored as given.
        if(".".equals(catalog) || "\".\"".equals(catalog))
            catalog = null;
        this.catalog = catalog;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setSchema(String schema)
    {
        if(".".equals(schema) || "\".\"".equals(schema))
            schema = null;
        this.schema = schema;
    }

    public String getTable()
    {
        return table;
    }

    public void setTable(String table)
    {
        this.table = table;
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public String getDisplayName()
    {
        return toString();
    }

    public String toString()
    {
        return alias != null ? alias : table;
    }

    public QualifiedName(String table)
    {
        catalog = null;
        schema = null;
        alias = null;
        this.table = table;
    }

    /**
     * Catalog and schema go through the setters so the dot forms become null; table and alias are
     * stored as given.
     */
    public QualifiedName(String catalog, String schema, String table, String alias)
    {
        this.catalog = null;
        this.schema = null;
        this.table = null;
        this.alias = null;
        setCatalog(catalog);
        setSchema(schema);
        this.table = table;
        this.alias = alias;
    }

    protected QualifiedName()
    {
        catalog = null;
        schema = null;
        table = null;
        alias = null;
    }

    /**
     * Builds an empty instance and copies the four references into it.
     */
    protected Object clone()
    {
        QualifiedName qualifiedname = new QualifiedName();
        qualifiedname.copyFrom(this);
        return qualifiedname;
    }

    private void copyFrom(QualifiedName qualifiedname)
    {
        catalog = qualifiedname.catalog;
        schema = qualifiedname.schema;
        table = qualifiedname.table;
        alias = qualifiedname.alias;
    }

    /**
     * Writes catalog, schema, table and alias in this order, and readObject reads them back in the
     * same order.
     */
    protected void writeObject(ObjectOutputStream objectoutputstream)
        throws IOException
    {
        objectoutputstream.writeObject(catalog);
        objectoutputstream.writeObject(schema);
        objectoutputstream.writeObject(table);
        objectoutputstream.writeObject(alias);
    }

    protected void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        catalog = (String)objectinputstream.readObject();
        schema = (String)objectinputstream.readObject();
        table = (String)objectinputstream.readObject();
        alias = (String)objectinputstream.readObject();
    }
}
