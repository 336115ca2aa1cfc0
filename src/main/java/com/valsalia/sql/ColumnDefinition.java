package com.valsalia.sql;

import com.valsalia.sql.common.AbstractColumn;
import com.valsalia.sql.common.JdbcTypes;

/**
 * A column definition of CREATE TABLE, ALTER TABLE or DECLARE: the type, its size (the length of
 * a text type, the precision of a number) and scale, and the column attributes the statement
 * gives. The type name is kept when the type is named rather than coded.
 */
public class ColumnDefinition extends AbstractColumn {

    private String name;

    private String typeName;

    private boolean unique;

    private boolean primaryKey;

    private String comment;

    /** Set while the size of a text column counts characters rather than bytes. */
    public boolean sizeInChars = true;

    /**
     * The one size stands for the length of a text type and the precision of a number, so the
     * constructor gives it to both.
     */
    public ColumnDefinition(int type, int size, int scale, String typeName) {
        setSqlType(type);
        setLength(size);
        setPrecision(size);
        setScale(scale);
        // a column takes nulls unless NOT NULL is given
        setNullable(1);
        this.typeName = typeName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return getSqlType();
    }

    public void setType(int type) {
        setSqlType(type);
    }

    public int getSize() {
        return getLength();
    }

    /**
     * Only the length changes here; the precision keeps the size the constructor was given.
     */
    public void setSize(int size) {
        setLength(size);
    }

    /**
     * The name the type was given by, or the standard name of the type code.
     */
    public String getTypeName() {
        if (typeName != null) {
            return typeName;
        }
        // With no name kept, the name is taken from the type code, and the auto increment flag is
        // passed along so the name can differ for such a column.
        return JdbcTypes.typeName(getType(), isAutoIncrement());
    }

    /** The DEFAULT value, kept as the column's value, so that it is copied with the column. */
    public Object getDefaultValue() {
        return getValue();
    }

    public void setDefaultValue(Object defaultValue) {
        setValue(defaultValue);
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
