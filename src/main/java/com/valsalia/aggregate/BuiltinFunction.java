/*
 * Builds, evaluates, types and writes calls of scalar SQL functions, each held as a function code
 * plus an argument array whose layout depends on the code. The parser side resolves a name with
 * lookup, then either argumentsFor or one of the create methods puts the arguments into the fixed
 * layout that evaluate, getSqlType, getValueLength and appendCall index directly, such as CASE's
 * leading operand slot or CAST's four entries. evaluate first handles the special forms IFNULL and
 * CASE, which evaluate arguments lazily. It then evaluates all arguments once, answers the
 * null-tolerant calls, returns null on any null argument, and computes the rest. appendCall gives
 * the SQL text behind toString, appendTo and hashCode. The only shared state is the static name
 * index, filled once when the class loads.
 */
package com.valsalia.aggregate;

import com.valsalia.global.IndexMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

/**
 * A call of a scalar SQL function: the JDBC escape functions ({fn ...}) and the forms the grammar
 * builds itself (CAST, TRIM, EXTRACT, POSITION, SUBSTRING ... FROM ... FOR, DATE_ADD/DATE_SUB with
 * an INTERVAL, CASE). The function code is the index of its name in FUNCTION_NAMES. Two codes are
 * special forms that evaluate only the arguments they need: -1 gives the first argument that is not
 * null (IFNULL), and -2 is a CASE with arguments {operand or null, when, then, ..., [else]}, which
 * the Access functions IIF and SWITCH build too.
 */
public final class BuiltinFunction
    implements Expression, ValueHolder, Serializable
{
    /**
     * The position of each name is its function code. MIN_ARGUMENTS and MAX_ARGUMENTS are indexed
     * the same way, and nameOf reads the name back for messages and SQL text, so a new function
     * needs a name here, a constant with its index and an entry in both count arrays.
     */
    private static final String FUNCTION_NAMES[] = {
        "ASCII", "CHAR", "CHAR_LENGTH", "CONCAT", "DIFFERENCE", "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", 
        "LTRIM", "OCTET_LENGTH", "REPEAT", "REPLACE", "RIGHT", "RTRIM", "SOUNDEX", "SPACE", "SUBSTRING", "UCASE", 
        "TRIM", "ABS", "ACOS", "ASIN", "ATAN", "ATAN2", "CEILING", "COS", "COT", "DEGREES", 
        "EXP", "FLOOR", "LOG", "LOG10", "MOD", "PI", "POWER", "RADIANS", "RAND", "ROUND", 
        "SIGN", "SIN", "SQRT", "TAN", "TRUNCATE", "CURDATE", "CURTIME", "NOW", "DAYNAME", "DAYOFMONTH", 
        "DAYOFWEEK", "DAYOFYEAR", "EXTRACT", "HOUR", "MINUTE", "MONTH", "MONTHNAME", "QUARTER", "SECOND", "TIMESTAMPADD", 
        "TIMESTAMPDIFF", "WEEK", "YEAR", "CAST"
    };
    /**
     * Each of these constants equals the index of its name in FUNCTION_NAMES; evaluate, getSqlType
     * and appendCall switch on them.
     */
    private static final int ASCII = 0;
    private static final int CHAR = 1;
    private static final int CHAR_LENGTH = 2;
    private static final int CONCAT = 3;
    private static final int DIFFERENCE = 4;
    private static final int INSERT = 5;
    private static final int LCASE = 6;
    private static final int LEFT = 7;
    private static final int LENGTH = 8;
    private static final int LOCATE = 9;
    private static final int LTRIM = 10;
    private static final int OCTET_LENGTH = 11;
    private static final int REPEAT = 12;
    private static final int REPLACE = 13;
    private static final int RIGHT = 14;
    private static final int RTRIM = 15;
    private static final int SOUNDEX = 16;
    private static final int SPACE = 17;
    private static final int SUBSTRING = 18;
    private static final int UCASE = 19;
    private static final int TRIM = 20;
    private static final int ABS = 21;
    private static final int ACOS = 22;
    private static final int ASIN = 23;
    private static final int ATAN = 24;
    private static final int ATAN2 = 25;
    private static final int CEILING = 26;
    private static final int COS = 27;
    private static final int COT = 28;
    private static final int DEGREES = 29;
    private static final int EXP = 30;
    private static final int FLOOR = 31;
    private static final int LOG = 32;
    private static final int LOG10 = 33;
    private static final int MOD = 34;
    private static final int PI = 35;
    private static final int POWER = 36;
    private static final int RADIANS = 37;
    private static final int RAND = 38;
    private static final int ROUND = 39;
    private static final int SIGN = 40;
    private static final int SIN = 41;
    private static final int SQRT = 42;
    private static final int TAN = 43;
    private static final int TRUNCATE = 44;
    private static final int CURDATE = 45;
    private static final int CURTIME = 46;
    private static final int NOW = 47;
    private static final int DAYNAME = 48;
    private static final int DAYOFMONTH = 49;
    private static final int DAYOFWEEK = 50;
    private static final int DAYOFYEAR = 51;
    private static final int EXTRACT = 52;
    private static final int HOUR = 53;
    private static final int MINUTE = 54;
    private static final int MONTH = 55;
    private static final int MONTHNAME = 56;
    private static final int QUARTER = 57;
    private static final int SECOND = 58;
    private static final int TIMESTAMPADD = 59;
    private static final int TIMESTAMPDIFF = 60;
    private static final int WEEK = 61;
    private static final int YEAR = 62;
    private static final int CAST = 63;
    /**
     * Both special codes are negative, so they have no FUNCTION_NAMES entry and no argument
     * counts; argumentsFor and nameOf deal with them before any array is indexed.
     */
    private static final int FIRST_NOT_NULL = -1;
    private static final int CASE = -2;
    /**
     * Fewest and most arguments of each function, as argumentsFor leaves them.
     */
    private static final int MIN_ARGUMENTS[] = {
        1, 1, 1, 2, 2, 4, 1, 2, 1, 2, 
        1, 1, 2, 3, 2, 1, 1, 1, 2, 1, 
        3, 1, 1, 1, 1, 2, 1, 1, 1, 1, 
        1, 1, 1, 1, 2, 0, 2, 1, 0, 2, 
        1, 1, 1, 1, 2, 0, 0, 0, 1, 1, 
        1, 1, 2, 1, 1, 1, 1, 1, 1, 3, 
        3, 1, 1, 4
    };
    /**
     * Three functions take a range. LOCATE and SUBSTRING take 2 or 3 arguments and RAND takes 0 or
     * 1. TRIM, ROUND, TRUNCATE and CAST have only their full count here because argumentsFor
     * expands the short forms first; TRIM with two arguments is still rejected.
     */
    private static final int MAX_ARGUMENTS[] = {
        1, 1, 1, 2, 2, 4, 1, 2, 1, 3, 
        1, 1, 2, 3, 2, 1, 1, 1, 3, 1, 
        3, 1, 1, 1, 1, 2, 1, 1, 1, 1, 
        1, 1, 1, 1, 2, 0, 2, 1, 1, 2, 
        1, 1, 1, 1, 2, 0, 0, 0, 1, 1, 
        1, 1, 2, 1, 1, 1, 1, 1, 1, 3, 
        3, 1, 1, 4
    };
    /**
     * The index is created with four times as many slots as there are names, 256 for the 64 names,
     * which leaves room for the aliases added below.
     */
    private static IndexMap functionIndex = new IndexMap(FUNCTION_NAMES.length << 2, true);

    /**
     * The loop runs once when the class loads; it registers the canonical names before the
     * aliases, and lookup relies on both.
     */
    static 
    {
        for(int i = 0; i < FUNCTION_NAMES.length; i++)
            functionIndex.put(FUNCTION_NAMES[i], i);

        // Other names for the same functions: the SQL names of CURDATE, CURTIME and NOW, Access's
        // DATE(), UPPER for UCASE, and CONVERT, which argumentsFor turns into a CAST.
        functionIndex.put("CHARACTER_LENGTH", CHAR_LENGTH);
        functionIndex.put("CURRENT_DATE", CURDATE);
        // DATE shares CURDATE's code, whose argument counts are 0 and 0, so a DATE call with an
        // argument fails the count check in argumentsFor.
        functionIndex.put("DATE", CURDATE);
        functionIndex.put("UPPER", UCASE);
        functionIndex.put("CURRENT_TIME", CURTIME);
        functionIndex.put("CURRENT_TIMESTAMP", NOW);
        functionIndex.put("CONVERT", CAST);
        // Aliases may map to the negative special codes; lookup returns these codes unchanged, and
        // only argumentsFor gives them their layout.
        functionIndex.put("IFNULL", FIRST_NOT_NULL);
        // Both names share the CASE code, and argumentsFor leaves the operand slot null for them.
        // IIF(c, a, b) therefore becomes the searched form {null, c, a, b}, that is WHEN c THEN a
        // ELSE b.
        functionIndex.put("IIF", CASE);
        functionIndex.put("SWITCH", CASE);
    }

    /**
     * The array is kept as given, without a count check. evaluate reads fixed indexes, so the
     * array must already have the layout that argumentsFor or a create method produces.
     */
    public BuiltinFunction(int function, Object arguments[])
    {
        this.function = function;
        this.arguments = arguments;
    }

    /**
     * The function code of a name, in any case. A name that is no built-in function gives
     * Integer.MIN_VALUE, which is below -2. The arguments are checked later, by argumentsFor.
     */
    public static int lookup(String name, Object arguments[])
    {
        // The arguments parameter is not read; the code depends on the name alone.
        return functionIndex.get(name);
    }

    /**
     * Brings the arguments of a call into the form evaluate expects, and checks their number. null
     * stands for no arguments. IIF(c, a, b) and SWITCH(c1, v1, ...) become CASE arguments, a
     * unit or type name given as an identifier becomes its text, CONVERT(v, type) becomes CAST(v
     * AS type), and the optional arguments of TRIM, ROUND and TRUNCATE get their defaults.
     */
    public static Object[] argumentsFor(int function, Object arguments[])
        throws SQLException
    {
        // An empty array stands in for null here, so that the length checks below and the message
        // of argumentError can read arguments.length.
        if(arguments == null)
            arguments = new Object[0];
        switch(function)
        {
        case CASE:
        {
            // A CASE needs at least one condition and its result.
            if(arguments.length < 2)
                throw argumentError(function, arguments);
            // Shifting by one leaves slot 0 null, which evaluate reads as no operand. SWITCH(c1,
            // v1, c2, v2) becomes {null, c1, v1, c2, v2}, which has no ELSE, so the call gives
            // null when neither condition holds.
            Object list[] = new Object[arguments.length + 1];
            System.arraycopy(arguments, 0, list, 1, arguments.length);
            return list;
        }

        case FIRST_NOT_NULL:
            // IFNULL takes exactly two arguments, and evaluate reads only indexes 0 and 1.
            if(arguments.length != 2)
                throw argumentError(function, arguments);
            return arguments;

        case TRIM:
            // TRIM(x) gets the pad " " and mode BOTH. Any other count falls through to the range
            // check, which asks for exactly three.
            if(arguments.length == 1)
                return new Object[] {
                    arguments[0], " ", "BOTH"
                };
            break;

        case ROUND:
        case TRUNCATE:
            // ROUND(x) and TRUNCATE(x) get 0 places, so they round or cut to a whole number.
            if(arguments.length == 1)
                return new Object[] {
                    arguments[0], SqlValueConverter.boxInt(0)
                };
            break;

        case EXTRACT:
        case TIMESTAMPADD:
        case TIMESTAMPDIFF:
            if(arguments.length > 0)
            {
                // The array is cloned before the unit is replaced, so the caller's array keeps its
                // original first element.
                arguments = (Object[])arguments.clone();
                // unitOf throws for a missing or unknown unit, so evaluate can cast the unit slot
                // to String without a check.
                arguments[0] = unitOf(arguments[0]);
            }
            break;

        case CAST:
            // CONVERT(v, SQL_INTEGER) becomes {v, code of INTEGER, 0, 0}, where the length and
            // scale of 0 mean none. A CAST that already has four entries passes through to the
            // count check unchanged.
            if(arguments.length == 2)
                return new Object[] {
                    arguments[0], SqlValueConverter.boxInt(typeOf(keywordOf(arguments[1]))), SqlValueConverter.boxInt(0), SqlValueConverter.boxInt(0)
                };
            break;
        }
        // The count check applies to every code that the cases above did not return for, including
        // the UNIT cases after their unit is normalized.
        if(arguments.length < MIN_ARGUMENTS[function] || arguments.length > MAX_ARGUMENTS[function])
            throw argumentError(function, arguments);
        return arguments;
    }

    private static SQLException argumentError(int function, Object arguments[])
    {
        // The message lists the arguments as the caller gave them; for CASE it is built before the
        // shift, so it holds no null operand slot.
        return 
            SQLState.SQLException("function " + nameOf(function) + "(" + 
                Operators.appendLiterals(new StringBuffer(), arguments, 0, arguments.length) + 
                ") has an error parameters list", 139299);
    }

    private static String nameOf(int function)
    {
        switch(function)
        {
        // IIF and SWITCH calls are reported and written back as CASE, because they share its code.
        case FIRST_NOT_NULL:
            return "IFNULL";

        case CASE:
            return "CASE";
        }
        return FUNCTION_NAMES[function];
    }

    /**
     * Whether the call reads values of a row or parameters, through its arguments.
     */
    public static boolean dependsOnRow(BuiltinFunction function)
    {
        // Only the argument array is searched; the function code has no part in the result.
        return Operators.containsRef(function.arguments);
    }

    /**
     * Whether the call can give another value each time: the current date and time, and RAND.
     */
    public static boolean isNondeterministic(BuiltinFunction function)
    {
        switch(function.function)
        {
        case CURDATE:
        case CURTIME:
        case NOW:
        case RAND:
            return true;
        }
        return false;
    }

    /**
     * CAST(value AS type), CAST(value AS type(length)) and CAST(value AS type(length, scale)); an
     * omitted length or scale is 0.
     */
    public static BuiltinFunction createCast(Object value, String typeName, int length, int scale)
        throws SQLException
    {
        // typeOf runs before the object is built, so an unknown type name fails here at parse time
        // and not during evaluation.
        return new BuiltinFunction(CAST, new Object[] {
            value, SqlValueConverter.boxInt(typeOf(typeName)), SqlValueConverter.boxInt(length), SqlValueConverter.boxInt(scale)
        });
    }

    /**
     * TRIM([mode] [pad] FROM value): mode is BOTH, LEADING or TRAILING.
     */
    public static BuiltinFunction createTrim(Object value, String pad, String mode)
        throws SQLException
    {
        // The mode is upper-cased because trim compares it by equals with "LEADING" and
        // "TRAILING"; every other value trims both ends.
        mode = mode.toUpperCase();
        if(!mode.equals("BOTH") && !mode.equals("LEADING") && !mode.equals("TRAILING"))
            throw SQLState.SQLException("Syntax Error: TRIM expects BOTH, LEADING or TRAILING but meets " + mode + ".", 270336);
        return new BuiltinFunction(TRIM, new Object[] {
            value, pad, mode
        });
    }

    /**
     * DATE_ADD(date, INTERVAL amount unit) and DATE_SUB(date, INTERVAL amount unit), which are
     * TIMESTAMPADD with the amount, or its negation, in that unit.
     */
    public static BuiltinFunction createWithUnit(String name, Object date, Object amount, String unit)
        throws SQLException
    {
        // DATE_SUB(d, INTERVAL 3 DAY) becomes TIMESTAMPADD with unit DAY, the amount wrapped in a
        // unary operation with code 29, and date d. The operation is built here, so the amount is
        // evaluated only when the call is.
        if(name.equalsIgnoreCase("DATE_SUB"))
            amount = Operators.unaryOperation(29, amount);
        else
        if(!name.equalsIgnoreCase("DATE_ADD"))
            throw SQLState.SQLException("Syntax Error: " + name + " doesn't take an INTERVAL argument.", 270336);
        // The order is {unit, amount, date}, which is how evaluate reads TIMESTAMPADD and how
        // argumentsFor leaves the escape form.
        return new BuiltinFunction(TIMESTAMPADD, new Object[] {
            unitOf(unit), amount, date
        });
    }

    /**
     * SUBSTRING(value FROM start FOR length).
     */
    public static BuiltinFunction createWithThreeArgs(String name, Object value, Object start, Object length)
        throws SQLException
    {
        // SUBSTRING is the only function that accepts the FROM ... FOR syntax.
        if(!name.equalsIgnoreCase("SUBSTRING"))
            throw SQLState.SQLException("Syntax Error: " + name + " doesn't take FROM and FOR.", 270336);
        return new BuiltinFunction(SUBSTRING, new Object[] {
            value, start, length
        });
    }

    /**
     * EXTRACT(field FROM value), POSITION(search IN value) and SUBSTRING(value FROM start).
     */
    public static BuiltinFunction createWithKeyword(String name, Object first, Object second)
        throws SQLException
    {
        // The EXTRACT unit is normalized here because these calls bypass argumentsFor.
        if(name.equalsIgnoreCase("EXTRACT"))
            return new BuiltinFunction(EXTRACT, new Object[] {
                unitOf(first), second
            });
        // POSITION(search IN value) keeps the search text first, the same order as LOCATE(search,
        // value), so LOCATE's code evaluates it unchanged with start 1.
        if(name.equalsIgnoreCase("POSITION"))
            return new BuiltinFunction(LOCATE, new Object[] {
                first, second
            });
        if(name.equalsIgnoreCase("SUBSTRING"))
            return new BuiltinFunction(SUBSTRING, new Object[] {
                first, second
            });
        throw SQLState.SQLException("Syntax Error: " + name + " isn't a function with a keyword argument.", 270336);
    }

    /**
     * The JDBC escape literals {d '...'}, {t '...'} and {ts '...'} and the typed literals DATE '...',
     * TIME '...' and TIMESTAMP '...' give the date value. {escape 'c'} gives the Character c, or the
     * text itself when it is not a single character. {v 'name'} gives the column name as an
     * Identifier.
     */
    public static Object createLiteral(String kind, Object value)
        throws SQLException
    {
        // Each kind is compared without regard to case, so {D '...'} and date '...' are accepted
        // as well.
        if(kind.equalsIgnoreCase("d") || kind.equalsIgnoreCase("DATE"))
            return SqlValueConverter.toDate(value, null, null);
        if(kind.equalsIgnoreCase("t") || kind.equalsIgnoreCase("TIME"))
            return SqlValueConverter.toTime(value, null, null);
        if(kind.equalsIgnoreCase("ts") || kind.equalsIgnoreCase("TIMESTAMP"))
            return SqlValueConverter.toTimestamp(value, null, null);
        if(kind.equalsIgnoreCase("escape"))
        {
            String text = SqlValueConverter.toStringValue(value, null);
            // Only a one-character text becomes a Character. BinaryOperation's escapeOf uses only
            // a Character as the escape, so longer text gives no escape at all.
            if(text != null && text.length() == 1)
                return new Character(text.charAt(0));
            return text;
        }
        // The text is wrapped as an Identifier, so it is later read as a column reference and not
        // as a string literal.
        if(kind.equalsIgnoreCase("v"))
            return new Identifier(SqlValueConverter.toStringValue(value, null));
        throw SQLState.SQLException("Syntax Error: unknown escape {" + kind + " ...}.", 270336);
    }

    /**
     * The type code of a type name of CAST, or of CONVERT with its SQL_ prefix.
     */
    private static int typeOf(String name)
        throws SQLException
    {
        // Names are upper-cased and lose an SQL_ prefix, so sql_varchar, SQL_VARCHAR and varchar
        // all give Types.VARCHAR.
        String type = name.toUpperCase();
        if(type.startsWith("SQL_"))
            type = type.substring(4);
        if(type.equals("BIT") || type.equals("BOOLEAN") || type.equals("YESNO"))
            return Types.BIT;
        if(type.equals("TINYINT"))
            return Types.TINYINT;
        if(type.equals("SMALLINT"))
            return Types.SMALLINT;
        if(type.equals("INT") || type.equals("INTEGER") || type.equals("LONG"))
            return Types.INTEGER;
        if(type.equals("BIGINT"))
            return Types.BIGINT;
        if(type.equals("REAL") || type.equals("SINGLE"))
            return Types.REAL;
        if(type.equals("FLOAT"))
            return Types.FLOAT;
        if(type.equals("DOUBLE"))
            return Types.DOUBLE;
        if(type.equals("NUMERIC"))
            return Types.NUMERIC;
        if(type.equals("DECIMAL"))
            return Types.DECIMAL;
        if(type.equals("CURRENCY") || type.equals("MONEY"))
            return 1112;
        if(type.equals("CHAR") || type.equals("CHARACTER"))
            return Types.CHAR;
        if(type.equals("VARCHAR") || type.equals("TEXT"))
            return Types.VARCHAR;
        if(type.equals("LONGVARCHAR") || type.equals("MEMO"))
            return Types.LONGVARCHAR;
        if(type.equals("DATE"))
            return Types.DATE;
        if(type.equals("TIME"))
            return Types.TIME;
        if(type.equals("TIMESTAMP") || type.equals("DATETIME"))
            return Types.TIMESTAMP;
        if(type.equals("BINARY"))
            return Types.BINARY;
        if(type.equals("VARBINARY"))
            return Types.VARBINARY;
        if(type.equals("LONGVARBINARY"))
            return Types.LONGVARBINARY;
        // The message quotes the name as given, before it was upper-cased or lost its prefix.
        throw SQLState.SQLException("Syntax Error: unknown SQL type " + name + " in CAST.", 270336);
    }

    /**
     * A unit or field name given as an identifier, a string or a token: DAY, SQL_TSI_DAY and day
     * all give "DAY".
     */
    private static String unitOf(Object unit)
        throws SQLException
    {
        // keywordOf accepts an Identifier, a string or any other token, so DAY written bare, 'day'
        // and SQL_TSI_DAY all arrive here as text.
        String name = keywordOf(unit);
        if(name == null)
            throw SQLState.SQLException("Syntax Error: a date or time unit is missing.", 270336);
        name = name.toUpperCase();
        // Stripping the JDBC prefix lets SQL_TSI_MONTH and MONTH store the same text; appendCall
        // adds the prefix back when it writes TIMESTAMPADD and TIMESTAMPDIFF.
        if(name.startsWith("SQL_TSI_"))
            name = name.substring(8);
        // unitField is the single list of valid units: SECOND, MINUTE, HOUR, DAY, WEEK, MONTH,
        // QUARTER and YEAR.
        if(unitField(name) < 0)
            throw SQLState.SQLException("Syntax Error: unknown date or time unit " + unit + ".", 270336);
        return name;
    }

    private static String keywordOf(Object value)
    {
        // A bare keyword such as DAY is parsed as an Identifier, and its column name is the
        // keyword text.
        if(value instanceof Identifier)
            return ((Identifier)value).getColumnName();
        return value == null ? null : value.toString();
    }

    /**
     * The Calendar field of a unit; WEEK and QUARTER count 7 days and 3 months.
     */
    private static int unitField(String unit)
    {
        // The -1 for an unknown name is what unitOf rejects. HOUR maps to HOUR_OF_DAY, so field
        // gives hours 0 to 23.
        if(unit.equals("SECOND"))
            return Calendar.SECOND;
        if(unit.equals("MINUTE"))
            return Calendar.MINUTE;
        if(unit.equals("HOUR"))
            return Calendar.HOUR_OF_DAY;
        if(unit.equals("DAY") || unit.equals("WEEK"))
            return Calendar.DAY_OF_MONTH;
        if(unit.equals("MONTH") || unit.equals("QUARTER"))
            return Calendar.MONTH;
        if(unit.equals("YEAR"))
            return Calendar.YEAR;
        return -1;
    }

    /**
     * The factor scales amounts in TIMESTAMPADD and divides counts in TIMESTAMPDIFF.
     * TIMESTAMPADD(WEEK, 2, d) adds 2 * 7 = 14 days, and a QUARTER difference is a month count
     * divided by 3.
     */
    private static int unitFactor(String unit)
    {
        if(unit.equals("WEEK"))
            return 7;
        return unit.equals("QUARTER") ? 3 : 1;
    }

    public Object[] getArguments()
    {
        // The internal array itself is returned, so changes to it change this call.
        return arguments;
    }

    public boolean containsParameter()
    {
        // NOW, RAND and the other nondeterministic calls count as containing a parameter even when
        // they read no row, so their value is not treated as fixed.
        return dependsOnRow(this) || isNondeterministic(this);
    }

    public Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        switch(function)
        {
        // The second argument is evaluated only when the first gives null, so its side effects and
        // errors are skipped otherwise.
        case FIRST_NOT_NULL:
        {
            Object value = Operators.evaluate(arguments[0], sdb, sessionId);
            return value != null ? value : Operators.evaluate(arguments[1], sdb, sessionId);
        }

        case CASE:
        {
            // Pairs of when and then follow the operand; a last argument without a pair is the
            // ELSE value. Without an operand each when is a condition, otherwise it is compared
            // with the operand.
            int end = arguments.length - (arguments.length - 1) % 2;
            // The operand is evaluated once, before any WHEN is tried. A null slot selects the
            // searched form; it does not stand for a NULL operand value.
            Object operand = arguments[0] == null ? null : Operators.evaluate(arguments[0], sdb, sessionId);
            for(int i = 1; i < end; i += 2)
            {
                // Only a TRUE comparison matches, so a null operand or a null WHEN value never
                // matches and the search moves on to the next pair.
                boolean matched = 
                    arguments[0] == null ? 
                        Operators.evaluateBoolean(arguments[i], sdb, sessionId) : 
                        Boolean.TRUE.equals(Operators.operate(30, operand, Operators.evaluate(arguments[i], sdb, sessionId), sdb, sessionId));
                if(matched)
                    return Operators.evaluate(arguments[i + 1], sdb, sessionId);
            }

            // With {op, w1, t1, e} the length is 4 and end = 4 - (3 % 2) = 3, so the loop tries
            // only i = 1 and e at index 3 is the ELSE value. With five arguments end is 5 and
            // there is no ELSE.
            return end < arguments.length ? Operators.evaluate(arguments[end], sdb, sessionId) : null;
        }
        }
        // All arguments are evaluated once, up front, so every case below reads the same values
        // and each argument is evaluated only once.
        Object values[] = Operators.evaluateArray(arguments, sdb, sessionId);
        switch(function)
        {
        case CONCAT:
            // '||' keeps the other side when one side is null.
            return Operators.operate(26, values[0], values[1], sdb, sessionId);

        case CURDATE:
        {
            // The current local date with the time set to midnight.
            Calendar calendar = new GregorianCalendar();
            clearTime(calendar);
            return SqlValueConverter.dateFromLong(calendar.getTimeInMillis());
        }

        case CURTIME:
        {
            Calendar calendar = new GregorianCalendar();
            // Only the year, month and day are replaced, so the current time of day, milliseconds
            // included, is kept on a fixed day.
            calendar.set(1970, 0, 1);
            return new Time(calendar.getTimeInMillis());
        }

        case NOW:
            return SqlValueConverter.timestampFromLong(System.currentTimeMillis());

        case PI:
            return SqlValueConverter.boxDouble(Math.PI);

        // RAND without a seed is answered here. With a seed, control breaks out to the null check,
        // so RAND(NULL) gives null and otherwise the seeded case below runs.
        case RAND:
            if(values.length == 0)
                return SqlValueConverter.boxDouble(Math.random());
            break;
        }
        // Every other function gives null when an argument is null.
        for(int i = 0; i < values.length; i++)
            if(values[i] == null)
                return null;

        switch(function)
        {
        case ASCII:
        {
            // ASCII of empty text gives 0; otherwise it gives the code of the first character.
            String s = string(values[0], sessionId);
            return SqlValueConverter.boxInt(s.length() == 0 ? 0 : s.charAt(0));
        }

        case CHAR:
            // The number is cast to char, keeping its low 16 bits; CHAR(65) gives "A".
            return String.valueOf((char)integer(values[0], sessionId));

        case CHAR_LENGTH:
            return SqlValueConverter.boxInt(string(values[0], sessionId).length());

        case DIFFERENCE:
        {
            // the number of equal places of the two Soundex codes, 0 to 4
            String a = soundex(string(values[0], sessionId));
            // soundex always returns exactly four characters, so comparing indexes 0 to 3 is
            // always in range.
            String b = soundex(string(values[1], sessionId));
            int equal = 0;
            for(int i = 0; i < 4; i++)
                if(a.charAt(i) == b.charAt(i))
                    equal++;

            return SqlValueConverter.boxInt(equal);
        }

        case INSERT:
        {
            // INSERT(s, start, length, t) replaces length characters of s from start with t.
            String s = string(values[0], sessionId);
            // INSERT('abcdef', 2, 3, 'XY'): start = clamp(1, 6) = 1 and end = clamp(4, 6) = 4,
            // giving "a" + "XY" + "ef" = "aXYef". A negative length counts as 0, so nothing is
            // removed.
            int start = clamp(integer(values[1], sessionId) - 1, s.length());
            int end = clamp(start + Math.max(integer(values[2], sessionId), 0), s.length());
            return s.substring(0, start) + string(values[3], sessionId) + s.substring(end);
        }

        case LCASE:
            return string(values[0], sessionId).toLowerCase();

        case UCASE:
            return string(values[0], sessionId).toUpperCase();

        case LEFT:
        {
            String s = string(values[0], sessionId);
            // clamp makes a negative count give "" and a count past the end give the whole text.
            return s.substring(0, clamp(integer(values[1], sessionId), s.length()));
        }

        case RIGHT:
        {
            String s = string(values[0], sessionId);
            // RIGHT('abc', 5) clamps the count to 3 and gives substring(0), the whole "abc".
            return s.substring(s.length() - clamp(integer(values[1], sessionId), s.length()));
        }

        case LENGTH:
            // LENGTH leaves out trailing blanks, CHAR_LENGTH counts them.
            return SqlValueConverter.boxInt(trim(string(values[0], sessionId), " ", "TRAILING").length());

        case LOCATE:
        {
            // LOCATE(search, s[, start]) gives the 1-based place of search in s, or 0.
            String s = string(values[1], sessionId);
            // LOCATE('b', 'abcb', 3) searches from index 2 and finds index 3, giving 4. A start
            // below 1 counts as 1, a start past the end gives 0, and indexOf's -1 for no match
            // becomes 0.
            int start = values.length > 2 ? integer(values[2], sessionId) : 1;
            if(start < 1)
                start = 1;
            return SqlValueConverter.boxInt(start > s.length() + 1 ? 0 : s.indexOf(string(values[0], sessionId), start - 1) + 1);
        }

        case LTRIM:
            return trim(string(values[0], sessionId), " ", "LEADING");

        case RTRIM:
            return trim(string(values[0], sessionId), " ", "TRAILING");

        case TRIM:
            // The pad may be longer than one character, and the mode is the upper-case text that
            // argumentsFor or createTrim stored.
            return trim(string(values[0], sessionId), string(values[1], sessionId), (String)values[2]);

        case OCTET_LENGTH:
            return SqlValueConverter.boxInt(SqlValueConverter.toBytes(values[0], sessionId).length);

        case REPEAT:
        {
            String s = string(values[0], sessionId);
            // A count of zero or less gives empty text.
            int count = integer(values[1], sessionId);
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < count; i++)
                sb.append(s);

            return sb.toString();
        }

        case REPLACE:
        {
            String s = string(values[0], sessionId);
            String search = string(values[1], sessionId);
            // An empty search text is returned unchanged, because String.replace with an empty
            // target would insert the replacement between every pair of characters.
            if(search.length() == 0)
                return s;
            return s.replace(search, string(values[2], sessionId));
        }

        case SOUNDEX:
            return soundex(string(values[0], sessionId));

        case SPACE:
            // A count of zero or less gives empty text.
            return repeat(' ', integer(values[0], sessionId));

        case SUBSTRING:
        {
            // SUBSTRING(s, start[, length]) with a 1-based start.
            String s = string(values[0], sessionId);
            // SUBSTRING('hello', 2, 3): start = clamp(1, 5) = 1 and end = clamp(4, 5) = 4, giving
            // "ell". A start of 0 or below acts as 1, and without a length the rest of the text is
            // taken.
            int start = clamp(integer(values[1], sessionId) - 1, s.length());
            int end = values.length > 2 ? clamp(start + Math.max(integer(values[2], sessionId), 0), s.length()) : s.length();
            return s.substring(start, end);
        }

        case ABS:
        {
            Number n = number(values[0], sessionId);
            // A value that is not negative is returned as the same object. A negative one is
            // negated through the unary operation with code 29, which the DATE_SUB path also uses.
            return signum(n) < 0 ? Operators.unaryOperation(29, n) : n;
        }

        case CEILING:
        case FLOOR:
        {
            Number n = number(values[0], sessionId);
            // Integral values already have no fraction. BigDecimal rounds exactly, so CEILING of
            // -2.5 is -2 and FLOOR is -3. Other numbers go through double and come back as a
            // Double.
            if(Operators.isIntegral(n))
                return n;
            if(n instanceof BigDecimal)
                return ((BigDecimal)n).setScale(0, function == CEILING ? BigDecimal.ROUND_CEILING : BigDecimal.ROUND_FLOOR);
            return SqlValueConverter.boxDouble(function == CEILING ? Math.ceil(n.doubleValue()) : Math.floor(n.doubleValue()));
        }

        case ROUND:
        case TRUNCATE:
        {
            // ROUND rounds half to even, as Access does; TRUNCATE drops the digits. A negative
            // number of places works left of the decimal point.
            Number n = number(values[0], sessionId);
            int places = integer(values[1], sessionId);
            // Going through toString keeps the decimal digits as written, so 2.675 is rounded as
            // 2.675 and not as its binary double expansion.
            BigDecimal d = n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal(n.toString());
            // ROUND(2.5, 0) gives 2 and ROUND(3.5, 0) gives 4. ROUND(125, -1) gives 1.2E+2, which
            // longValue turns into 120, and TRUNCATE(-2.7, 0) gives -2.
            d = d.setScale(places, function == ROUND ? BigDecimal.ROUND_HALF_EVEN : BigDecimal.ROUND_DOWN);
            if(n instanceof BigDecimal)
                return d;
            // An integral input comes back as a Long even when it was an Integer, and other
            // numbers that are not BigDecimal come back as a Double.
            if(Operators.isIntegral(n))
                return SqlValueConverter.boxLong(d.longValue());
            return SqlValueConverter.boxDouble(d.doubleValue());
        }

        case MOD:
            // Text arguments become BigDecimal first, and the result comes from the same binary
            // operator code that getSqlType gives commonType for MOD.
            return Operators.operate(25, number(values[0], sessionId), number(values[1], sessionId), sdb, sessionId);

        case SIGN:
            return SqlValueConverter.boxInt(signum(number(values[0], sessionId)));

        case ACOS:
            return SqlValueConverter.boxDouble(Math.acos(real(values[0], sessionId)));

        case ASIN:
            return SqlValueConverter.boxDouble(Math.asin(real(values[0], sessionId)));

        case ATAN:
            return SqlValueConverter.boxDouble(Math.atan(real(values[0], sessionId)));

        case ATAN2:
            return SqlValueConverter.boxDouble(Math.atan2(real(values[0], sessionId), real(values[1], sessionId)));

        case COS:
            return SqlValueConverter.boxDouble(Math.cos(real(values[0], sessionId)));

        case COT:
            // The cotangent is 1 / tan, so an argument of 0 gives positive infinity in double
            // arithmetic rather than an error.
            return SqlValueConverter.boxDouble(1.0 / Math.tan(real(values[0], sessionId)));

        case DEGREES:
            return SqlValueConverter.boxDouble(Math.toDegrees(real(values[0], sessionId)));

        case EXP:
            return SqlValueConverter.boxDouble(Math.exp(real(values[0], sessionId)));

        case LOG:
            return SqlValueConverter.boxDouble(Math.log(real(values[0], sessionId)));

        case LOG10:
            return SqlValueConverter.boxDouble(Math.log10(real(values[0], sessionId)));

        case POWER:
            return SqlValueConverter.boxDouble(Math.pow(real(values[0], sessionId), real(values[1], sessionId)));

        case RADIANS:
            return SqlValueConverter.boxDouble(Math.toRadians(real(values[0], sessionId)));

        case RAND:
            // A new generator is seeded on each call, so the same seed always gives the same
            // value.
            return SqlValueConverter.boxDouble(new Random(integer(values[0], sessionId)).nextDouble());

        case SIN:
            return SqlValueConverter.boxDouble(Math.sin(real(values[0], sessionId)));

        case SQRT:
            return SqlValueConverter.boxDouble(Math.sqrt(real(values[0], sessionId)));

        case TAN:
            return SqlValueConverter.boxDouble(Math.tan(real(values[0], sessionId)));

        case DAYNAME:
            // The weekday names are indexed by DAY_OF_WEEK, 1 for Sunday to 7. Locale.ENGLISH
            // fixes the names whatever the default locale is.
            return new DateFormatSymbols(Locale.ENGLISH).getWeekdays()[calendar(values[0], sessionId).get(Calendar.DAY_OF_WEEK)];

        case MONTHNAME:
            // Calendar.MONTH is 0-based, which matches the 0-based array of month names.
            return new DateFormatSymbols(Locale.ENGLISH).getMonths()[calendar(values[0], sessionId).get(Calendar.MONTH)];

        case DAYOFMONTH:
            return field(values[0], "DAY", sessionId);

        case DAYOFWEEK:
            // 1 is Sunday, as in Access's Weekday
            return SqlValueConverter.boxInt(calendar(values[0], sessionId).get(Calendar.DAY_OF_WEEK));

        case DAYOFYEAR:
            return SqlValueConverter.boxInt(calendar(values[0], sessionId).get(Calendar.DAY_OF_YEAR));

        case HOUR:
            return field(values[0], "HOUR", sessionId);

        case MINUTE:
            return field(values[0], "MINUTE", sessionId);

        case MONTH:
            return field(values[0], "MONTH", sessionId);

        case QUARTER:
            return field(values[0], "QUARTER", sessionId);

        case SECOND:
            return field(values[0], "SECOND", sessionId);

        case WEEK:
            return field(values[0], "WEEK", sessionId);

        case YEAR:
            return field(values[0], "YEAR", sessionId);

        case EXTRACT:
            // For EXTRACT the unit text that unitOf stored is the first value and the date is the
            // second, the reverse of the other date functions.
            return field(values[1], (String)values[0], sessionId);

        case TIMESTAMPADD:
        {
            String unit = (String)values[0];
            Calendar calendar = calendar(values[2], sessionId);
            // The amount is scaled by unitFactor, so QUARTER 2 adds 6 months. Calendar.add clamps
            // the day, so the 31st plus one MONTH lands on the last day of a shorter month.
            calendar.add(unitField(unit), integer(values[1], sessionId) * unitFactor(unit));
            return SqlValueConverter.timestampFromLong(calendar.getTimeInMillis());
        }

        case TIMESTAMPDIFF:
        {
            // Whole units from the second argument to the third. Months count only when the later
            // day and time of the month have been reached.
            String unit = (String)values[0];
            Calendar from = calendar(values[1], sessionId);
            Calendar to = calendar(values[2], sessionId);
            int field = unitField(unit);
            long diff;
            if(field == Calendar.MONTH || field == Calendar.YEAR)
            {
                // From the 15th at noon of one month to the 10th two months later, the raw
                // difference is 2, but from shifted by 2 months passes to, so 1 is counted. The
                // test mirrors for negative differences.
                diff = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + (to.get(Calendar.MONTH) - from.get(Calendar.MONTH));
                Calendar shifted = (Calendar)from.clone();
                shifted.add(Calendar.MONTH, (int)diff);
                if(diff > 0 && shifted.after(to))
                    diff--;
                else
                if(diff < 0 && shifted.before(to))
                    diff++;
                // Long division cuts toward zero, so 23 months are 1 YEAR and 8 months are 2
                // QUARTERs.
                diff /= field == Calendar.YEAR ? 12 : unitFactor(unit);
            } else
            {
                // SECOND, MINUTE, HOUR and DAY use fixed spans in milliseconds, and WEEK is 7
                // DAYs. A day is therefore a full 24-hour span, and partial spans are dropped
                // toward zero.
                long millis = field == Calendar.SECOND ? 1000L : field == Calendar.MINUTE ? 60000L : field == Calendar.HOUR_OF_DAY ? 3600000L : 86400000L * unitFactor(unit);
                diff = (to.getTimeInMillis() - from.getTimeInMillis()) / millis;
            }
            // The long difference is cut to an int for the result.
            return SqlValueConverter.boxInt((int)diff);
        }

        case CAST:
            // The type, length and scale slots hold the Integers that argumentsFor or createCast
            // boxed; after evaluation they are read as Numbers.
            return cast(values[0], ((Number)values[1]).intValue(), ((Number)values[2]).intValue(), ((Number)values[3]).intValue(), sdb, sessionId);
        }
        // Every code from -2 to 63 returns above, so only a code outside that range reaches here.
        throw SQLState.SQLException("Unknown function code " + function, 139264);
    }

    /**
     * Converts to the type, then fits a text value to the length, CHAR padding it with spaces, and
     * gives a decimal value the scale.
     */
    private static Object cast(Object value, int type, int length, int scale, int sdb, String sessionId)
        throws SQLException
    {
        // A length of 0 leaves the converted value unchanged. CAST('ab' AS CHAR(4)) gives "ab  ",
        // and CAST('abcdef' AS VARCHAR(3)) gives "abc".
        value = Operators.convertValue(type, value, sdb, sessionId);
        if(value instanceof String && length > 0)
        {
            String s = (String)value;
            if(s.length() > length)
                return s.substring(0, length);
            if(type == Types.CHAR && s.length() < length)
                return s + repeat(' ', length - s.length());
        } else
        if(value instanceof BigDecimal && length > 0)
            return ((BigDecimal)value).setScale(scale, BigDecimal.ROUND_HALF_UP);
        else
        if(value instanceof byte[] && length > 0 && ((byte[])value).length > length)
        {
            // Binary values longer than the length keep only their first length bytes; shorter
            // ones are not padded.
            byte bytes[] = new byte[length];
            System.arraycopy(value, 0, bytes, 0, length);
            return bytes;
        }
        return value;
    }

    private static String string(Object value, String sessionId)
        throws SQLException
    {
        return SqlValueConverter.toStringValue(value, sessionId);
    }

    private static int integer(Object value, String sessionId)
        throws SQLException
    {
        return SqlValueConverter.toInt(value, sessionId);
    }

    private static double real(Object value, String sessionId)
        throws SQLException
    {
        return SqlValueConverter.toPrimitiveDouble(value, sessionId, null);
    }

    private static Number number(Object value, String sessionId)
        throws SQLException
    {
        // Numbers keep their own class, and everything else is parsed to BigDecimal, so the
        // numeric cases always see a Number.
        return value instanceof Number ? (Number)value : SqlValueConverter.toBigDecimal(value, sessionId);
    }

    private static int signum(Number n)
    {
        if(n instanceof BigDecimal)
            return ((BigDecimal)n).signum();
        // Numbers that are not BigDecimal are compared as doubles.
        double d = Operators.toDouble(n);
        return d > 0 ? 1 : d < 0 ? -1 : 0;
    }

    private static int clamp(int index, int length)
    {
        // Brings an index into the range 0 to length, so substring never gets an index out of
        // range.
        return index < 0 ? 0 : index > length ? length : index;
    }

    private static String repeat(char c, int count)
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < count; i++)
            sb.append(c);

        return sb.toString();
    }

    /**
     * Removes the pad text as often as it stands at the start (LEADING), the end (TRAILING) or
     * both.
     */
    private static String trim(String s, String pad, String mode)
    {
        // An empty pad would match at every index and never move start or end, so the loops below
        // would not end.
        if(pad.length() == 0)
            return s;
        int start = 0;
        int end = s.length();
        // trim("ababcab", "ab", BOTH) moves start to 4 and end to 5, giving "c". The check on end
        // - start keeps the trailing pass from overlapping text the leading pass removed.
        if(!mode.equals("TRAILING"))
            while(end - start >= pad.length() && s.startsWith(pad, start)) 
                start += pad.length();
        if(!mode.equals("LEADING"))
            while(end - start >= pad.length() && s.startsWith(pad, end - pad.length())) 
                end -= pad.length();
        return s.substring(start, end);
    }

    /**
     * American Soundex: the first letter, then the digits of the following consonant groups, cut
     * or padded with zeros to 4 characters. Text without letters gives "0000".
     */
    private static String soundex(String s)
    {
        // codes has one digit for each letter from A to Z, indexed by c - 'A'. A '0' letter adds
        // no digit.
        String codes = "01230120022455012623010202";
        StringBuffer sb = new StringBuffer(4);
        // last holds the code of the previous counted letter, so a run of letters with the same
        // code adds one digit. A '0' letter resets it, so the same digit may follow again.
        char last = 0;
        for(int i = 0; i < s.length() && sb.length() < 4; i++)
        {
            char c = Character.toUpperCase(s.charAt(i));
            if(c < 'A' || c > 'Z')
                continue;
            char code = codes.charAt(c - 'A');
            // The first letter is kept as the letter itself, but its code still becomes last, so a
            // following letter with the same code adds nothing.
            if(sb.length() == 0)
                sb.append(c);
            else
            if(code != '0' && code != last)
                sb.append(code);
            // H and W do not separate two letters of the same code.
            if(c != 'H' && c != 'W')
                last = code;
        }

        if(sb.length() == 0)
            return "0000";
        while(sb.length() < 4) 
            sb.append('0');
        return sb.toString();
    }

    /**
     * A calendar that counts weeks from Sunday, with week 1 the one that holds January 1, as
     * Access's DatePart does.
     */
    private static Calendar calendar(Object value, String sessionId)
        throws SQLException
    {
        // The calendar uses the default time zone and locale; only the week rules are set
        // explicitly.
        Calendar calendar = new GregorianCalendar();
        calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        calendar.setMinimalDaysInFirstWeek(1);
        calendar.setTime(SqlValueConverter.toUtilDate(value, sessionId));
        return calendar;
    }

    private static void clearTime(Calendar calendar)
    {
        // Clears only the time fields, so the date of the calendar stays as it was.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * One field of a date: YEAR, QUARTER, MONTH (1 to 12), WEEK, DAY, HOUR, MINUTE or SECOND.
     */
    private static Integer field(Object value, String unit, String sessionId)
        throws SQLException
    {
        // QUARTER uses the 0-based month, so index 4 gives 4 / 3 + 1 = 2. Every other unit, DAY
        // and HOUR included, reads its field through unitField.
        Calendar calendar = calendar(value, sessionId);
        int result;
        if(unit.equals("QUARTER"))
            result = calendar.get(Calendar.MONTH) / 3 + 1;
        else
        if(unit.equals("MONTH"))
            result = calendar.get(Calendar.MONTH) + 1;
        else
        if(unit.equals("WEEK"))
            result = calendar.get(Calendar.WEEK_OF_YEAR);
        else
            result = calendar.get(unitField(unit));
        return SqlValueConverter.boxInt(result);
    }

    /**
     * The result type: text functions give VARCHAR, counts and date fields INTEGER, the
     * mathematical functions DOUBLE, and ABS, CEILING, FLOOR, ROUND, TRUNCATE and MOD keep the type
     * of their argument. IFNULL and CASE give the common type of their possible results.
     */
    public int getSqlType()
    {
        switch(function)
        {
        case FIRST_NOT_NULL:
            return Operators.commonType(0, JdbcTypes.typeOfValue(arguments[0]), JdbcTypes.typeOfValue(arguments[1]));

        case CASE:
        {
            // Only the THEN values and the ELSE value count. With {null, c1, v1, c2, v2, e} the
            // length is 6 and end is 5, so indexes 2 and 4 and then 5 are combined, starting from
            // the constant t.
            int end = arguments.length - (arguments.length - 1) % 2;
            int t = -80298029;
            for(int i = 2; i < end; i += 2)
                t = Operators.commonType(0, t, JdbcTypes.typeOfValue(arguments[i]));

            if(end < arguments.length)
                t = Operators.commonType(0, t, JdbcTypes.typeOfValue(arguments[end]));
            return t;
        }

        case CHAR:
        case CONCAT:
        case INSERT:
        case LCASE:
        case LEFT:
        case LTRIM:
        case REPEAT:
        case REPLACE:
        case RIGHT:
        case RTRIM:
        case SOUNDEX:
        case SPACE:
        case SUBSTRING:
        case UCASE:
        case TRIM:
        case DAYNAME:
        case MONTHNAME:
            return Types.VARCHAR;

        // These report the type of the argument expression itself.
        case ABS:
        case CEILING:
        case FLOOR:
        case ROUND:
        case TRUNCATE:
            return JdbcTypes.typeOfValue(arguments[0]);

        case MOD:
            return Operators.commonType(25, JdbcTypes.typeOfValue(arguments[0]), JdbcTypes.typeOfValue(arguments[1]));

        case ACOS:
        case ASIN:
        case ATAN:
        case ATAN2:
        case COS:
        case COT:
        case DEGREES:
        case EXP:
        case LOG:
        case LOG10:
        case PI:
        case POWER:
        case RADIANS:
        case RAND:
        case SIN:
        case SQRT:
        case TAN:
            return Types.DOUBLE;

        case CURDATE:
            return Types.DATE;

        case CURTIME:
            return Types.TIME;

        case NOW:
        case TIMESTAMPADD:
            return Types.TIMESTAMP;

        case CAST:
            // The type code is the one typeOf stored in slot 1.
            return ((Number)arguments[1]).intValue();
        }
        // Every code without a case here, such as the counts, the date fields and TIMESTAMPDIFF,
        // is reported as INTEGER.
        return Types.INTEGER;
    }

    /**
     * The length of the result: the fixed size of its type, the length a CAST gives, or else the
     * lengths of the arguments added up, or for a call without arguments that of its value.
     */
    public int getValueLength(int sdb)
        throws SQLException
    {
        int type = getSqlType();
        // Only a CAST with a positive length to a string or binary type reports that length
        // directly.
        if(function == CAST && ((Number)arguments[2]).intValue() > 0 && Operators.isStringOrBinaryType(type))
            return ((Number)arguments[2]).intValue();
        // Calls without arguments, such as NOW or PI, are evaluated with no session to measure
        // their value.
        if(arguments.length == 0)
            return Operators.typeLength(type, evaluate(sdb, null), sdb);
        return Operators.totalLength(type, arguments, sdb, this);
    }

    public String toString()
    {
        // The literal form writes argument values as literals; appendTo writes them as
        // expressions.
        return appendCall(new StringBuffer(), false).toString();
    }

    public StringBuffer appendTo(StringBuffer sb)
    {
        return appendCall(sb, true);
    }

    public int hashCode()
    {
        // The hash comes from the canonical text of appendTo, so two calls that write the same SQL
        // hash the same.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public boolean equals(Object obj)
    {
        // An Identifier, including nested ones, is unwrapped to its value, so it matches the call
        // it wraps.
        while(obj instanceof Identifier) 
            obj = ((Identifier)obj).getValue();
        // The codes must match first; the argument arrays are then compared element by element
        // through arraysEqual.
        if(!(obj instanceof BuiltinFunction) || function != ((BuiltinFunction)obj).function)
            return false;
        return SqlValueConverter.arraysEqual(arguments, ((BuiltinFunction)obj).arguments);
    }

    /**
     * canonical writes the arguments as expressions, as appendTo does, and otherwise as literals.
     */
    private StringBuffer appendCall(StringBuffer sb, boolean canonical)
    {
        switch(function)
        {
        case CASE:
        {
            // {null, c, a, b} is written as "CASE WHEN c THEN a ELSE b END", so IIF and SWITCH
            // calls come back as CASE. A non-null slot 0 is written right after CASE.
            int end = arguments.length - (arguments.length - 1) % 2;
            sb.append("CASE");
            if(arguments[0] != null)
                appendArgument(sb.append(' '), arguments[0], canonical);
            for(int i = 1; i < end; i += 2)
            {
                appendArgument(sb.append(" WHEN "), arguments[i], canonical);
                appendArgument(sb.append(" THEN "), arguments[i + 1], canonical);
            }

            if(end < arguments.length)
                appendArgument(sb.append(" ELSE "), arguments[end], canonical);
            return sb.append(" END");
        }

        case CAST:
        {
            appendArgument(sb.append("CAST("), arguments[0], canonical);
            sb.append(" AS ");
            sb.append(JdbcTypes.typeName(((Number)arguments[1]).intValue(), false));
            // The length is written only when it is positive, and the scale only when both are
            // positive, matching the omitted parts of createCast.
            if(((Number)arguments[2]).intValue() > 0)
            {
                sb.append('(');
                sb.append(arguments[2]);
                if(((Number)arguments[3]).intValue() > 0)
                {
                    sb.append(',');
                    sb.append(arguments[3]);
                }
                sb.append(')');
            }
            return sb.append(')');
        }

        case TRIM:
            sb.append("TRIM(");
            // The stored arguments are written in TRIM syntax order: mode, pad, then FROM and the
            // value, as in TRIM(BOTH ' ' FROM x).
            sb.append(arguments[2]);
            appendArgument(sb.append(' '), arguments[1], canonical);
            appendArgument(sb.append(" FROM "), arguments[0], canonical);
            return sb.append(')');

        case EXTRACT:
            sb.append("EXTRACT(");
            // The unit is written as plain text and not as a literal, so it reads back as a
            // keyword.
            sb.append(arguments[0]);
            appendArgument(sb.append(" FROM "), arguments[1], canonical);
            return sb.append(')');

        case TIMESTAMPADD:
        case TIMESTAMPDIFF:
            sb.append(nameOf(function));
            // The SQL_TSI_ prefix is added again, and unitOf removes it when the text is read
            // back, so the stored unit survives a round trip. DATE_ADD calls come back as
            // TIMESTAMPADD.
            sb.append("(SQL_TSI_");
            sb.append(arguments[0]);
            appendArgument(sb.append(','), arguments[1], canonical);
            appendArgument(sb.append(','), arguments[2], canonical);
            return sb.append(')');
        }
        // All other calls are written as name(arguments) through their canonical name, so an alias
        // such as UPPER comes back as UCASE.
        sb.append(nameOf(function));
        sb.append('(');
        if(canonical)
            Operators.appendArguments(sb, arguments, 0, arguments.length);
        else
            Operators.appendLiterals(sb, arguments, 0, arguments.length);
        return sb.append(')');
    }

    private static StringBuffer appendArgument(StringBuffer sb, Object argument, boolean canonical)
    {
        // The canonical form writes an argument as an expression and the literal form as a value,
        // matching appendTo and toString.
        return canonical ? Operators.appendExpression(sb, argument) : Operators.appendValue(sb, argument, true);
    }

    /**
     * The function code, either an index into FUNCTION_NAMES or one of the two negative special
     * codes.
     */
    private int function;
    /**
     * The evaluated arguments; their number and order depend on the code.
     */
    private Object arguments[];
}
