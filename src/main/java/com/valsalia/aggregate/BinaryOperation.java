package com.valsalia.aggregate;

import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Applies an operator to a left and a right operand. Arithmetic, comparisons, AND, OR and the
 * bitwise operators are computed by Operators.operate. The predicates keep the NOT flag with their
 * operands: for LIKE (38) and ILIKE (39) right is {not, pattern, escape}, for IN (40) it is {not,
 * value, ...}, for BETWEEN (41) it is {not, low, high, function form}, and for EXISTS (43) left is
 * the NOT flag and right the subquery. A NOT flag is set when it is Boolean.TRUE.
 */
public class BinaryOperation
    implements Expression, ValueHolder, Serializable
{
    public BinaryOperation(int op, Object left, Object right)
    {
        operator = -80298029;
        this.left = null;
        this.right = null;
        operator = op;
        this.left = left;
        this.right = right;
    }

    public static BinaryOperation createIn(Object operand, Boolean not, Object values)
    {
        Object list[];
        if(values instanceof Object[])
        {
            Object items[] = (Object[])values;
            // The NOT flag takes index 0 and the values follow, so {1, 2} becomes {not, 1, 2}.
            list = new Object[items.length + 1];
            System.arraycopy(items, 0, list, 1, items.length);
        } else
        {
            // A single value, such as a subquery, takes index 1; index 0 is filled below.
            list = new Object[] {
                null, values
            };
        }
        list[0] = not;
        return new BinaryOperation(40, operand, list);
    }

    public static BinaryOperation createLike(Object value, Object pattern, Character escape, Boolean not)
    {
        return new BinaryOperation(38, value, new Object[] {
            not, pattern, escape
        });
    }

    /**
     * ILIKE is LIKE without regard to case.
     */
    public static BinaryOperation createIlike(Object value, Object pattern, Character escape, Boolean not)
    {
        return new BinaryOperation(39, value, new Object[] {
            not, pattern, escape
        });
    }

    /**
     * functionForm is TRUE for the BETWEEN(value, low, high) form, which is written back the same
     * way; it does not change the result.
     */
    public static BinaryOperation createBetween(Object value, Boolean not, Object low, Object high, Boolean functionForm)
    {
        return new BinaryOperation(41, value, new Object[] {
            not, low, high, functionForm
        });
    }

    public int getPriority()
    {
        return Operators.operatorPrecedence(operator);
    }

    public boolean containsParameter()
    {
        return Operators.containsRef(left) || Operators.containsRef(right);
    }

    /**
     * Swaps the operands and mirrors the operator, so a > b becomes b < a with the same meaning.
     */
    public void normalize()
    {
        Object t = left;
        left = right;
        right = t;
        // Other operators keep their code, so normalize keeps the meaning only for operators that
        // give the same result with the operands swapped. As hashCode is built from the written
        // text, normalizing changes it, so it must not happen while the operation is a key in a
        // hash table.
        switch(operator)
        {
        case 32:
            operator = 33;
            break;
        case 33:
            operator = 32;
            break;
        case 34:
            operator = 35;
            break;
        case 35:
            operator = 34;
            break;
        }
    }

    /**
     * If mapOperatorType gives no fixed result type, the result type is the common type of both
     * operands.
     */
    public int getSqlType()
    {
        int t = Operators.mapOperatorType(operator);
        if(t == -80298029)
            t = Operators.commonType(operator, JdbcTypes.typeOfValue(left), JdbcTypes.typeOfValue(right));
        return t;
    }

    public int getValueLength(int sdb)
        throws SQLException
    {
        return 
            Operators.totalLength(getSqlType(), new Object[] {
                left, right
            }, sdb, this);
    }

    public Object evaluate(int sdb, String sessionId)
        throws SQLException
    {
        switch(operator)
        {
        case 38:
        case 39:
        {
            // ILIKE matches with flag 8, which lowercases both sides.
            Object operands[] = (Object[])right;
            // A new operand array gets the evaluated pattern, so right keeps the unevaluated one
            // and the operation can be evaluated again.
            return 
                match(Operators.evaluate(left, sdb, sessionId), new Object[] {
                    operands[0], Operators.evaluate(operands[1], sdb, sessionId), operands[2]
                }, operator == 39 ? sdb | 8 : sdb, sessionId);
        }

        case 40:
        {
            // Each value is compared with '=', so NULL and empty text follow the same rules as in
            // a comparison.
            Object value = Operators.evaluate(left, sdb, sessionId);
            // This is the static overload, which skips the NOT flag at index 0 and flattens array
            // values.
            Object values[] = (Object[])evaluate(40, right, sdb, sessionId);
            boolean found = false;
            // The loop stops at the first TRUE. A comparison giving null or FALSE counts as no
            // match, so a null value or an empty list gives FALSE, or TRUE under NOT IN; the
            // result is never null.
            for(int i = 0; i < values.length && !found; i++)
                found = Boolean.TRUE.equals(Operators.operate(30, value, values[i], sdb, sessionId));

            return negate(((Object[])right)[0], found);
        }

        case 41:
        {
            Object value = Operators.evaluate(left, sdb, sessionId);
            Object bounds[] = (Object[])evaluate(41, right, sdb, sessionId);
            // Both bounds must compare TRUE, so a null value or bound gives FALSE, or TRUE under
            // NOT, never null.
            boolean inRange = 
                Boolean.TRUE.equals(Operators.operate(34, value, bounds[0], sdb, sessionId)) && 
                Boolean.TRUE.equals(Operators.operate(35, value, bounds[1], sdb, sessionId));
            return negate(((Object[])right)[0], inRange);
        }

        case 43:
        {
            // A subquery exists when it gives a value, and as an array, at least one element.
            Object rows = Operators.evaluate(right, sdb, sessionId);
            boolean exists = rows != null && (!(rows instanceof Object[]) || ((Object[])rows).length > 0);
            return negate(left, exists);
        }
        }
        // Both operands are evaluated before Operators.operate sees them, so AND and OR do not
        // skip their right side here.
        return 
            Operators.operate(operator, 
            Operators.evaluate(left, sdb, sessionId), 
            Operators.evaluate(right, sdb, sessionId), sdb, sessionId);
    }

    /**
     * Evaluates the right-hand operands of an operator: the list of values for IN, where a value
     * that is itself an array, such as the result of a subquery, gives its elements; {low, high}
     * for BETWEEN; the pattern for LIKE and ILIKE; otherwise the operand itself.
     */
    public static Object evaluate(int operator, Object operands, int sdb, String sessionId)
        throws SQLException
    {
        switch(operator)
        {
        case 38:
        case 39:
            return Operators.evaluate(((Object[])operands)[1], sdb, sessionId);

        case 40:
        {
            Object items[] = (Object[])operands;
            ObjectArrayList values = new ObjectArrayList(items.length);
            for(int i = 1; i < items.length; i++)
            {
                Object value = Operators.evaluate(items[i], sdb, sessionId);
                if(value instanceof Object[])
                    values.copyIntoFrom((Object[])value, 0);
                else
                    values.add(value);
            }

            return values.toArray();
        }

        case 41:
        {
            Object items[] = (Object[])operands;
            return new Object[] {
                Operators.evaluate(items[1], sdb, sessionId), Operators.evaluate(items[2], sdb, sessionId)
            };
        }
        }
        return Operators.evaluate(operands, sdb, sessionId);
    }

    /**
     * Gives the right-hand operands of an operator as an index search uses them: like evaluate,
     * except that a LIKE or ILIKE pattern gives its fixed prefix, the text before the first
     * wildcard.
     */
    public static Object convert(int operator, Object operands, int sdb, String sessionId)
        throws SQLException
    {
        switch(operator)
        {
        case 38:
        case 39:
        {
            String pattern = SqlValueConverter.toStringValue(evaluate(operator, operands, sdb, sessionId), sessionId);
            if(pattern == null)
                return null;
            int escape = escapeOf((Object[])operands);
            StringBuffer prefix = new StringBuffer(pattern.length());
            for(int i = 0; i < pattern.length(); i++)
            {
                char c = pattern.charAt(i);
                // An escaped character goes into the prefix as itself, and an escape at the end is
                // kept as text, as like() treats it. Example: ab\%c% with escape \ gives the
                // prefix ab%c, and a pattern that starts with a wildcard gives no prefix text.
                if(c == escape && i + 1 < pattern.length())
                    c = pattern.charAt(++i);
                else
                if(c == '%' || c == '_')
                    break;
                prefix.append(c);
            }

            return prefix.toString();
        }
        }
        return evaluate(operator, operands, sdb, sessionId);
    }

    /**
     * Matches a value against LIKE operands {not, pattern, escape}: '%' stands for any run of
     * characters, '_' for one, and the escape character makes the next one literal. Flag 2 trims
     * trailing spaces of the value and flag 8 ignores case. A null value or pattern counts as
     * empty text, as in Operators.operateStrings; with flag 4 the result is null instead.
     */
    public static Object match(Object value, Object operands[], int sdb, String sessionId)
        throws SQLException
    {
        String text = SqlValueConverter.toStringValue(value, sessionId);
        String pattern = SqlValueConverter.toStringValue(operands[1], sessionId);
        if(text == null || pattern == null)
        {
            if((sdb & 4) != 0)
                return null;
            if(text == null)
                text = "";
            if(pattern == null)
                pattern = "";
        }
        if((sdb & 2) != 0)
        {
            int end = text.length();
            while(end > 0 && text.charAt(end - 1) == ' ') 
                end--;
            text = text.substring(0, end);
        }
        if((sdb & 8) != 0)
        {
            text = text.toLowerCase();
            pattern = pattern.toLowerCase();
        }
        return negate(operands[0], like(text, pattern, escapeOf(operands)));
    }

    private static int escapeOf(Object operands[])
    {
        // Only a Character counts. Anything else, such as a longer escape text from
        // BuiltinFunction.createLiteral, gives -1, which no char equals, so the pattern has no
        // escape.
        return operands[2] instanceof Character ? ((Character)operands[2]).charValue() : -1;
    }

    /**
     * On a mismatch after a '%', the match is tried again one character further on. An escape
     * character at the end of the pattern stands for itself.
     */
    private static boolean like(String text, String pattern, int escape)
    {
        int t = 0;
        int p = 0;
        int starP = -1;
        int starT = 0;
        // Only the last '%' is remembered: starP is its place in the pattern and starT the text
        // position it has swallowed up to. Retrying from the last '%' is enough, since an earlier
        // '%' can already absorb any text the later one skips. Example: "abcb" against "a%b" first
        // matches the b at index 1 and reaches the pattern end with text left. It then retries one
        // character further each time until the last b matches, giving true.
        while(t < text.length()) 
        {
            if(p < pattern.length())
            {
                char c = pattern.charAt(p);
                // An escape matches only the same next character of the text. On a mismatch the
                // code goes straight to backtracking, so an escaped '%' or '_' never acts as a
                // wildcard.
                if(c == escape && p + 1 < pattern.length())
                {
                    if(pattern.charAt(p + 1) == text.charAt(t))
                    {
                        t++;
                        p += 2;
                        continue;
                    }
                } else
                if(c == '%')
                {
                    starP = p++;
                    starT = t;
                    continue;
                } else
                if(c == '_' || c == text.charAt(t))
                {
                    t++;
                    p++;
                    continue;
                }
            }
            if(starP < 0)
                return false;
            p = starP + 1;
            t = ++starT;
        }
        // The text is used up, and only trailing '%' can still match nothing, so an empty text
        // matches only a pattern made of '%' alone.
        while(p < pattern.length() && pattern.charAt(p) == '%') 
            p++;
        return p == pattern.length();
    }

    private static Boolean negate(Object not, boolean result)
    {
        // Exclusive or of the result with the NOT flag. Anything but Boolean.TRUE, null included,
        // counts as no NOT, so a match under NOT gives FALSE.
        return result != Boolean.TRUE.equals(not) ? Boolean.TRUE : Boolean.FALSE;
    }

    public boolean equals(Object obj)
    {
        // An Identifier, including nested ones, is unwrapped to its value, so it matches the
        // operation it wraps.
        while(obj instanceof Identifier) 
            obj = ((Identifier)obj).getValue();
        if(!(obj instanceof BinaryOperation) || operator != ((BinaryOperation)obj).operator)
        {
            return false;
        } else
        {
            BinaryOperation o = (BinaryOperation)obj;
            return 
                SqlValueConverter.valuesEqual(left, o.left) && SqlValueConverter.valuesEqual(right, o.right);
        }
    }

    public String toString()
    {
        return appendOperation(new StringBuffer(), false).toString();
    }

    public int hashCode()
    {
        // hashCode hashes the canonical text, while equals compares operands with valuesEqual, so
        // two operations that equals accepts must write the same canonical text.
        return appendTo(new StringBuffer()).toString().hashCode();
    }

    public StringBuffer appendTo(StringBuffer sb)
    {
        return appendOperation(sb, true);
    }

    /**
     * Writes an operand, in parentheses when it is an operation that binds no tighter than base.
     * canonical writes it as appendTo does, which hashCode and equals rely on; otherwise values
     * are written as literals, as toString does.
     */
    public static StringBuffer appendOperand(StringBuffer sb, int base, Object operand, boolean canonical)
    {
        int priority = 0;
        if(operand instanceof BinaryOperation)
            priority = ((BinaryOperation)operand).getPriority();
        else
        if(operand instanceof NaryOperation)
            priority = ((NaryOperation)operand).getPriority();
        else
        if(operand instanceof UnaryOperation)
            priority = ((UnaryOperation)operand).getPriority();
        // Priority 0 marks a plain value, which never gets parentheses, and a base of 0 turns them
        // off, as in the IN list, the function form of BETWEEN and EXISTS. An operand of equal
        // priority gets parentheses on either side, so nested uses of the same operator keep their
        // grouping in the text.
        boolean parenthesize = priority > 0 && priority <= base;
        if(parenthesize)
            sb.append('(');
        if(canonical)
            Operators.appendExpression(sb, operand);
        else
            Operators.appendValue(sb, operand, true);
        if(parenthesize)
            sb.append(')');
        return sb;
    }

    private StringBuffer appendOperation(StringBuffer sb, boolean canonical)
    {
        int base = getPriority();
        switch(operator)
        {
        case 38:
        case 39:
        {
            Object operands[] = (Object[])right;
            appendOperand(sb, base, left, canonical);
            sb.append(Boolean.TRUE.equals(operands[0]) ? " NOT " : " ");
            sb.append(operator == 38 ? "LIKE " : "ILIKE ");
            appendOperand(sb, base, operands[1], canonical);
            if(operands[2] != null)
            {
                sb.append(" {escape ");
                Operators.appendValue(sb, operands[2].toString(), true);
                sb.append('}');
            }
            return sb;
        }

        case 40:
        {
            Object operands[] = (Object[])right;
            appendOperand(sb, base, left, canonical);
            sb.append(Boolean.TRUE.equals(operands[0]) ? " NOT IN (" : " IN (");
            for(int i = 1; i < operands.length; i++)
            {
                if(i > 1)
                    sb.append(',');
                appendOperand(sb, 0, operands[i], canonical);
            }

            return sb.append(')');
        }

        case 41:
        {
            Object operands[] = (Object[])right;
            // Index 3 is the function form flag and index 0 the NOT flag.
            if(Boolean.TRUE.equals(operands[3]))
            {
                if(Boolean.TRUE.equals(operands[0]))
                    sb.append("NOT ");
                sb.append("BETWEEN(");
                appendOperand(sb, 0, left, canonical);
                sb.append(',');
                appendOperand(sb, 0, operands[1], canonical);
                sb.append(',');
                appendOperand(sb, 0, operands[2], canonical);
                return sb.append(')');
            }
            appendOperand(sb, base, left, canonical);
            sb.append(Boolean.TRUE.equals(operands[0]) ? " NOT BETWEEN " : " BETWEEN ");
            appendOperand(sb, base, operands[1], canonical);
            sb.append(" AND ");
            return appendOperand(sb, base, operands[2], canonical);
        }

        case 43:
            // For EXISTS, left holds the NOT flag, so only right is written as an operand.
            sb.append(Boolean.TRUE.equals(left) ? "NOT EXISTS (" : "EXISTS (");
            appendOperand(sb, 0, right, canonical);
            return sb.append(')');
        }
        // As in NaryOperation, only AND and OR get a space on each side of the symbol.
        String name = Operators.operatorSymbol(operator);
        appendOperand(sb, base, left, canonical);
        switch(operator)
        {
        case 63:
        case 64:
            sb.append(' ');
            sb.append(name);
            sb.append(' ');
            break;

        default:
            sb.append(name);
            break;
        }
        return appendOperand(sb, base, right, canonical);
    }

    /**
     * The fields are public and mutable, and normalize rewrites them in place.
     */
    public int operator;
    public Object left;
    public Object right;
}
