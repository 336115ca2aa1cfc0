/*
 * A SqlIdentifier that is also an Expression. evaluate reads its value through a RowAccessor
 * owner, getValueLength sizes a value by its SQL type, and equals compares the appendTo text of
 * two expressions. The static fromMetaData, fromObjects and fromValue build SqlIdentifier
 * descriptions from JDBC metadata, column definitions or plain values. fromValue works out the
 * type, display size, precision and scale, recursing into identifier values, function arguments
 * and aggregate values.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.AggregateFunction;
import com.valsalia.aggregate.BuiltinFunction;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnType;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.QualifiedName;
import com.valsalia.sql.common.SqlIdentifier;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class ResultColumn 
        extends SqlIdentifier 
        implements Expression {

    /**
     * The upper bound getValueLength uses for the listed variable-length types.
     */
    public static final int MAX_DISPLAY_SIZE = 128;

    public ResultColumn(QualifiedName qualifiedName, int sqlType, String name,
            int nullable, int dataAlignOf, int cardinality,
            int ordinal, int size, String schemaName) {
        super(qualifiedName, sqlType, name, nullable, dataAlignOf, cardinality, 
                ordinal, size, schemaName);
    }
    
    public ResultColumn(RowAccessor owner, QualifiedName name, int sqlType, 
            String schema, ColumnType col, String ownerName) {
        super(name, sqlType, schema, col);
        setSchemaName(ownerName);
        // owner is set only here and in copyFrom; columns made by the other constructors keep a
        // null owner, so evaluate returns null for them.
        this.owner = owner;
    }
    
    protected ResultColumn() {
        super();
    }

    protected Object clone() {
        // The copy is made through the no-argument constructor and copyFrom, so it shares the same
        // owner.
        ResultColumn col = new ResultColumn();
        col.copyFrom(this);
        return col;
    }
    
    public void copyFrom(ResultColumn src) {
        super.copyFrom(src);
        owner = src.owner;
    }
    
    public boolean equals(Object exp) {
    	if(exp == this)	return true;
    	// Only a ResultColumn or an Identifier can be equal; equality then depends only on
    	// matching appendTo text.
    	if(!(exp instanceof ResultColumn)
            && !(exp instanceof Identifier))
    		return false;
    	return appendTo(new StringBuffer())
        	.toString().equals((((Expression) exp)).appendTo(new StringBuffer())
                .toString());
    }

    protected transient RowAccessor owner = null;

    public int getValueLength(int cardinality) throws SQLException {
        // A positive fixed size is used as is; zero or less marks a type whose length must be
        // worked out below.
        int dataAlign = Operators.fixedTypeSize(getSqlType());
        if (dataAlign <= 0) {
            switch (getSqlType()) {
                case Types.LONGVARBINARY:
                case Types.LONGVARCHAR:
                case 1113:
                case 1114:
                case Types.JAVA_OBJECT:
                case Types.BLOB:
                case Types.CLOB:
                    dataAlign = getLength();
                    // The declared length is used only within 1 to 128; a length of 0 or 500 gives
                    // 128, and 40 stays 40.
                    if (dataAlign <= 0 || dataAlign > MAX_DISPLAY_SIZE) {
                         dataAlign = MAX_DISPLAY_SIZE;
                    }
                    break;
                default:
                    // Any other type without a fixed size falls back to its display size.
                    dataAlign = getDisplaySize();
            }
        }
        return dataAlign;
    }

    public Object evaluate(int indexToBuffer, String schemaName)
    throws SQLException {
        try {
            return owner.getColumnValue(this, indexToBuffer, schemaName);
        } catch (NullPointerException e) {
            // The NullPointerException is caught around the call, so a missing owner yields null.
            // Any other NullPointerException is wrapped in an SQLException with code 393216.
            if (owner == null) {
                return null;
            }
            throw SQLState.SQLException(null, e, 393216);
        }
    }

    protected static final SqlIdentifier[] fromMetaData(QualifiedName name,
            ResultSetMetaData meta, String ownerName) throws SQLException {
        SqlIdentifier[] cols = new SqlIdentifier[meta.getColumnCount()];
        // JDBC columns start at 1 while the array and the stored index start at 0; column 1 fills
        // slot 0 with index 0.
        for (int col = 1; col <= cols.length; col++) {
            // The column label, not the column name, becomes the identifier's name; display size,
            // precision and scale are copied.
            cols[col - 1] = new SqlIdentifier(
                name,
                col - 1,
                meta.getColumnLabel(col),
                meta.getColumnType(col),
                meta.isNullable(col),
                meta.getColumnDisplaySize(col),
                meta.getPrecision(col),
                meta.getScale(col),
                ownerName
            );
        }
        return cols;
    }
    
    protected static final SqlIdentifier[] fromObjects(Object[] values, String ownerName) {
        // Each value is described by fromValue in order; an empty array gives an empty result.
        SqlIdentifier[] cols = new SqlIdentifier[values.length];
        for (int i = 0; i < values.length; i++) {
            cols[i] = fromValue(values[i], ownerName);
        }
        return cols;
    }
    
    public static final SqlIdentifier fromValue(Object exp, String ownerName) {
        SqlIdentifier col;
        if (exp instanceof SqlIdentifier) {
            // An existing SqlIdentifier is returned as the same object, not a copy.
            col = (SqlIdentifier)exp;
        } else if (exp instanceof ColumnDefinition) {
            col = new SqlIdentifier(
                    null,
                    0,
                    ((ColumnDefinition) exp).getName(),
                    ((ColumnDefinition) exp).getType(),
                    ((ColumnDefinition) exp).getNullable(),
                    ((ColumnDefinition) exp).getDisplaySize(),
                    ((ColumnDefinition) exp).getPrecision(),
                    ((ColumnDefinition) exp).getScale(),
                    ownerName
                )
            ;
        } else if (exp instanceof Identifier) {
            Identifier other = (Identifier) exp;
            // The wrapped value is described first; when there is an alias, a copy takes it so the
            // description returned for the value is not changed.
            col = fromValue(other.getValue(), ownerName);
            if (other.getAlias() != null) {
                SqlIdentifier clone = new SqlIdentifier();
                clone.copyFrom(col);
                col = clone;
                col.setAlias(other.getAlias());
            }
        } else {
            int dataAlign = JdbcTypes.typeOfValue(exp);
            // This type code is turned into Types.OTHER before sizing.
            if (dataAlign == -80298029)
                dataAlign = Types.OTHER;
            // cardinality becomes the display size, ordinal the precision and size the scale of
            // the resulting identifier.
            int cardinality;
            int ordinal;
            int size;
            switch (dataAlign) {
                case Types.NUMERIC:
                case Types.DECIMAL:
                    // NUMERIC and DECIMAL start with display size 16, precision 16 and scale 4
                    // unless a later branch narrows them.
                    cardinality = 16;
                    ordinal = 16;
                    size = 4;
                    break;
                default:
                    try {
                        cardinality = Operators.fixedTypeSize(dataAlign);
                        if (cardinality <= 0) {
                            // When the type has no fixed size, the value's own size is measured;
                            // if either lookup throws, 16 is used. Precision then equals that size
                            // and scale is 0.
                            cardinality = Operators.valueSize(exp, 32);
                        }
                    } catch (SQLException ex1) {
                        cardinality = 16;
                    }
                    ordinal = cardinality;
                    size = 0;
            }
            if (exp instanceof Expression) {
                if (exp instanceof BuiltinFunction) {
                    BuiltinFunction func = (BuiltinFunction) exp;
                    // The arguments are read only when the function's type matches the type found
                    // for the value.
                    if (func.getSqlType() == dataAlign) {
                        Object[] args = func.getArguments();
                        if (args != null && args.length > 0) {
                            int checkScale,
                                checkPrecision,
                                checkCardinality;
                            checkScale = checkPrecision = checkCardinality = -1;
                            for (int i = 0; i < args.length; i++) {
                                SqlIdentifier identifier = fromValue(args[i],
                                        ownerName);
                                // NUMERIC and DECIMAL arguments count as the same type; the
                                // largest display size, precision and scale are each taken
                                // separately.
                                if (identifier.getSqlType() == dataAlign
                                        || (dataAlign == Types.NUMERIC 
                                                && identifier.getSqlType() == Types.DECIMAL)
                                        || (dataAlign == Types.DECIMAL 
                                                && identifier.getSqlType() == Types.NUMERIC)) {
                                    if (identifier.getDisplaySize() > checkCardinality) {
                                        checkCardinality = identifier.getDisplaySize();
                                    }
                                    if (identifier.getPrecision() > checkPrecision) {
                                        checkPrecision = identifier.getPrecision();
                                    }
                                    if (identifier.getScale() > checkScale) {
                                        checkScale = identifier.getScale();
                                    }
                                }
                            }
                            // The maxima are used only if precision exceeds scale. For DECIMAL
                            // arguments (display 12, precision 10, scale 2) and (display 10,
                            // precision 8, scale 4), the result is display 12, precision 10 and
                            // scale 4. With no matching argument all stay -1 and the defaults
                            // remain.
                            if (checkPrecision > checkScale) {
                                if (checkCardinality > 0) {
                                    cardinality = checkCardinality;
                                }
                                ordinal = checkPrecision;
                                size = checkScale;
                            }
                        }
                    }
                } else if (exp instanceof AggregateFunction) {
                    AggregateFunction aggregate = (AggregateFunction) exp;
                    // An aggregate of matching type takes all three sizes from its value's
                    // description, without the precision check used for functions.
                    if (aggregate.getSqlType() == dataAlign) {
                        SqlIdentifier identifier = fromValue(aggregate.getValue(), ownerName);
                        if (identifier.getSqlType() == dataAlign
                                || (dataAlign == Types.NUMERIC 
                                        && identifier.getSqlType() == Types.DECIMAL)
                                || (dataAlign == Types.DECIMAL 
                                        && identifier.getSqlType() == Types.NUMERIC)) {
                            cardinality = identifier.getDisplaySize();
                            ordinal = identifier.getPrecision();
                            size = identifier.getScale();
                        }
                    }
                }
            } else if (exp instanceof BigDecimal) {
                // A BigDecimal keeps the display size and precision found above but uses its own
                // scale; for example, 12.345 gives 3.
                size = ((BigDecimal)exp).scale();
            }
            if (exp == null) {
                // A null value is named "null" and marked nullable, while any other value is named
                // by its toString and marked as not nullable.
                col = new SqlIdentifier(
                    null, 
                    0, 
                    "null", 
                    dataAlign, 
                    ResultSetMetaData.columnNullable,
                    cardinality,
                    ordinal,
                    size,
                    ownerName
                );
            } else {
                col = new SqlIdentifier(
                    null,
                    0,
                    exp.toString(),
                    dataAlign,
                    ResultSetMetaData.columnNoNulls,
                    cardinality,
                    ordinal,
                    size,
                    ownerName
                );
                String key = col.getKey();
                // When the description has no key, the value's class name is cached as its key.
                if (key == null || key.length() == 0)
                    col.setCachedKey(exp.getClass().getName());
            }
        }
        return col;
    }
}
