/*
 * Checks the expression nodes of the aggregate package by building them directly or through the
 * Operators factories and evaluating them with Operators.evaluate, using flag 0 and no context. A
 * one-column row is simulated by an IndexedRef at position 0 whose source always returns a fixed
 * value. This keeps an expression with a column from being folded into a constant, as an
 * expression of constant operands is. Many tests pair an evaluation with a toString check of how
 * the node prints back as SQL. The last test registers a user function library by class name
 * through a static call on Operators.
 */
package com.valsalia.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.sql.ExtendedFunctionInterface;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.junit.Test;

public class ExpressionsTest {

    /** A user function library: TWICE(x) doubles a whole number. */
    public static class Twice implements ExtendedFunctionInterface {
        /**
         * Accepts only the name TWICE, in any letter case, with exactly one argument; a null
         * argument array is refused rather than dereferenced.
         */
        public boolean isExtendedFunction(String name, Object[] arguments) {
            return "TWICE".equalsIgnoreCase(name) && arguments != null && arguments.length == 1;
        }

        public Object evaluate(String name, Object[] values) {
            // values[0] must be a Number; the product is returned as a Long, so 21 gives Long 42,
            // as asserted below.
            return new Long(((Number) values[0]).longValue() * 2);
        }
    }

    /** A row of values that IndexedRef reads by position. */
    private static IndexedRef column(final Object value) {
        // Position 0 is the only column. The anonymous source ignores the index it is asked for
        // and returns value every time, and close has nothing to release.
        IndexedRef ref = new IndexedRef(0);
        ref.setSource(new RowSource() {
            public Object valueAt(int index) {
                return value;
            }

            public void close() {
            }
        });
        return ref;
    }

    private static Object eval(Object exp) throws SQLException {
        // Flag 0 and a null context are the evaluation settings used throughout; the checks of
        // flag 4 call evaluate on the node directly.
        return Operators.evaluate(exp, 0, null);
    }

    private static Object call(String name, Object... args) throws SQLException {
        // The function is looked up by name first, so a wrong name or argument count fails here,
        // before evaluation.
        return eval(Operators.createFunctionCall(name, args));
    }

    @Test
    public void comparisonsAndNull() throws SQLException {
        // Operator codes are used as bare numbers; each assertion fixes the outcome for its
        // operands, such as TRUE for column 5 against constant 3 under code 32.
        assertEquals(Boolean.TRUE, eval(new BinaryOperation(32, column(5), new Integer(3))));
        assertEquals(Boolean.FALSE, eval(new BinaryOperation(37, column("a"), "b")));
        // Mixes a BigDecimal of scale 2 with a Double; the expected TRUE shows that the two number
        // types are compared rather than rejected.
        assertEquals(Boolean.TRUE, eval(new BinaryOperation(35, column(new BigDecimal("1.50")), new Double(1.5))));
        // As in Operators: an empty string equals NULL unless flag 4 keeps them apart.
        assertEquals(Boolean.TRUE, eval(new BinaryOperation(30, column(null), "")));
        assertEquals(Boolean.FALSE, new BinaryOperation(30, column(null), "").evaluate(4, null));
        assertEquals(Boolean.TRUE, eval(Operators.unaryOperation(151, column(null))));
        assertEquals(Boolean.FALSE, eval(Operators.unaryOperation(151, column(1))));
        // A constant comparison is computed at once; one with a column stays a node.
        assertEquals(Boolean.TRUE, Operators.operate(33, new Integer(1), new Integer(2), 0, null));
        assertTrue(Operators.operate(33, column(1), new Integer(2), 0, null) instanceof BinaryOperation);
        BinaryOperation gt = new BinaryOperation(32, column(7), new Integer(3));
        // normalize rewrites the node's code from 32 to 33, and evaluation still gives TRUE for 7
        // against 3.
        gt.normalize();
        assertEquals(33, gt.operator);
        assertEquals(Boolean.TRUE, eval(gt));
    }

    @Test
    public void likeWithEscape() throws SQLException {
        Character backslash = new Character('\\');
        // In a pattern, _ matches exactly one character and % any run, so abc fits a_c and abcdef
        // fits a%d%. Backslash is the escape character for the following lines.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createLike(column("abc"), "a_c", backslash, null)));
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createLike(column("abcdef"), "a%d%", backslash, null)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createLike(column("abc"), "b%", backslash, null)));
        // An escaped % is a literal percent sign: 50% matches and 500 does not.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createLike(column("50%"), "50\\%", backslash, null)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createLike(column("500"), "50\\%", backslash, null)));
        // Another character can serve as the escape; with ! the pattern a!_b needs a real
        // underscore.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createLike(column("a_b"), "a!_b", new Character('!'), null)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createLike(column("axb"), "a!_b", new Character('!'), null)));
        // A TRUE fourth argument negates the test, turning the non-match of abc against b% into
        // TRUE.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createLike(column("abc"), "b%", backslash, Boolean.TRUE)));
        // createIlike ignores letter case while createLike does not, so ABC fits a% only with the
        // first.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createIlike(column("ABC"), "a%", backslash, null)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createLike(column("ABC"), "a%", backslash, null)));
        // A null value under flag 4 gives null instead of a boolean.
        assertNull(BinaryOperation.createLike(column(null), "%", backslash, null).evaluate(4, null));
        // An index search uses the text before the first wildcard.
        assertEquals("5", BinaryOperation.convert(38, new Object[] {null, "5_0%", backslash}, 0, null));
        // An escaped % is kept as a literal percent, and the text stops at the first unescaped
        // wildcard, so a\%b% gives a%b, just as 5_0% gives 5.
        assertEquals("a%b", BinaryOperation.convert(38, new Object[] {null, "a\\%b%", backslash}, 0, null));
        // The escape clause prints in braces after the pattern.
        assertEquals("x LIKE 'a%' {escape '!'}",
            BinaryOperation.createLike(new Identifier("x"), "a%", new Character('!'), null).toString());
    }

    @Test
    public void inAndBetween() throws SQLException {
        Object[] list = {new Integer(1), new Integer(2), new Integer(3)};
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createIn(column(2), null, list)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createIn(column(5), null, list)));
        // TRUE as the second argument negates the IN test, so 5, which is outside the list, gives
        // TRUE.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createIn(column(5), Boolean.TRUE, list)));
        // A value that is itself a list, such as a subquery result, gives its elements.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createIn(column("c"), null, new Object[] {"a", new Object[] {"b", "c"}})));
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createBetween(column(5), null, new Integer(1), new Integer(10), null)));
        assertEquals(Boolean.FALSE, eval(BinaryOperation.createBetween(column(11), null, new Integer(1), new Integer(10), null)));
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createBetween(column(11), Boolean.TRUE, new Integer(1), new Integer(10), null)));
        // Strings work as bounds too: b lies between a and c.
        assertEquals(Boolean.TRUE, eval(BinaryOperation.createBetween(column("b"), null, "a", "c", null)));
        // The negating argument prints as NOT before BETWEEN.
        assertEquals("x NOT BETWEEN 1 AND 2",
            BinaryOperation.createBetween(new Identifier("x"), Boolean.TRUE, new Integer(1), new Integer(2), null).toString());
        // x == 1 OR x == 2 is grouped into x IN (1, 2).
        IndexedRef x = new IndexedRef(0);
        Object or = Operators.simplifyExpression(new BinaryOperation(64,
            new BinaryOperation(37, x, new Integer(1)), new BinaryOperation(37, x, new Integer(2))), 0, null);
        assertTrue(or instanceof BinaryOperation);
        assertEquals(40, ((BinaryOperation) or).operator);
        assertEquals(3, ((Object[]) ((BinaryOperation) or).right).length);
    }

    @Test
    public void castBetweenTypes() throws SQLException {
        // The string 42 becomes an Integer, and DECIMAL with precision 10 and scale 2 brings
        // 3.14159 to 3.14.
        assertEquals(new Integer(42), eval(BuiltinFunction.createCast("42", "INTEGER", 0, 0)));
        assertEquals(new BigDecimal("3.14"), eval(BuiltinFunction.createCast(new Double(3.14159), "DECIMAL", 10, 2)));
        assertEquals("123", eval(BuiltinFunction.createCast(new Integer(123), "VARCHAR", 0, 0)));
        // A CHAR length pads ab with spaces to four characters, while a VARCHAR length cuts abcdef
        // to abc.
        assertEquals("ab  ", eval(BuiltinFunction.createCast("ab", "CHAR", 4, 0)));
        assertEquals("abc", eval(BuiltinFunction.createCast("abcdef", "VARCHAR", 3, 0)));
        assertEquals(Date.valueOf("2001-02-03"), eval(BuiltinFunction.createCast("2001-02-03", "DATE", 0, 0)));
        assertNull(eval(BuiltinFunction.createCast(column(null), "INTEGER", 0, 0)));
        // {fn CONVERT(value, SQL_type)} is the same conversion.
        assertEquals(new Integer(12), call("CONVERT", "12", new Identifier("SQL_INTEGER")));
        // The lower-case type name varchar prints as VARCHAR with its length.
        assertEquals("CAST(x AS VARCHAR(10))", BuiltinFunction.createCast(new Identifier("x"), "varchar", 10, 0).toString());
        try {
            // An unknown type name is rejected when the cast is created, not when it is evaluated.
            BuiltinFunction.createCast("1", "NOSUCHTYPE", 0, 0);
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void stringFunctions() throws SQLException {
        assertEquals("ABC", call("UCASE", "abc"));
        assertEquals("ab", call("LEFT", "abc", new Integer(2)));
        assertEquals("bc", call("RIGHT", "abc", new Integer(2)));
        // LENGTH leaves trailing spaces out: ab followed by two spaces counts 2.
        assertEquals(new Integer(2), call("LENGTH", "ab  "));
        // The lower-case name still finds LOCATE; positions count from 1, so the first c of abcabc
        // is at 3.
        assertEquals(new Integer(3), call("locate", "c", "abcabc"));
        // A null argument adds nothing to CONCAT instead of making the result null.
        assertEquals("xyz", call("CONCAT", "xyz", null));
        assertEquals("a-b-c", call("REPLACE", "a b c", " ", "-"));
        assertEquals("R163", call("SOUNDEX", "Robert"));
        // SUBSTRING starts at position 2 and takes 3 characters, giving bcd; POSITION finds d at
        // 4.
        assertEquals("bcd", eval(BuiltinFunction.createWithThreeArgs("SUBSTRING", "abcde", new Integer(2), new Integer(3))));
        assertEquals(new Integer(4), eval(BuiltinFunction.createWithKeyword("POSITION", "d", "abcde")));
        // LEADING trims only the front and leaves the trailing xx; BOTH trims both sides.
        assertEquals("axx", eval(BuiltinFunction.createTrim("xxaxx", "x", "LEADING")));
        assertEquals("a", eval(BuiltinFunction.createTrim("  a  ", " ", "BOTH")));
        // The explicit array passes one null argument; a bare null would be taken as the varargs
        // array itself.
        assertNull(call("UCASE", new Object[] {null}));
    }

    @Test
    public void numericFunctions() throws SQLException {
        assertEquals(new Integer(5), call("ABS", new Integer(-5)));
        // ROUND rounds half to even, as Access does.
        assertEquals(new Long(2), call("ROUND", new Integer(2)));
        assertEquals(new BigDecimal("2"), call("ROUND", new BigDecimal("2.5")));
        assertEquals(new Double(2.34), call("ROUND", new Double(2.345), new Integer(2)));
        assertEquals(new Double(2.36), call("ROUND", new Double(2.355), new Integer(2)));
        // TRUNCATE drops digits rather than rounding: 2.349 becomes 2.34, where rounding to two
        // places would give 2.35.
        assertEquals(new Double(2.34), call("TRUNCATE", new Double(2.349), new Integer(2)));
        // MOD of two Integers yields a Long, SQRT of an Integer a Double, and SIGN of a Double an
        // Integer.
        assertEquals(new Long(1), call("MOD", new Integer(7), new Integer(3)));
        assertEquals(new Double(4.0), call("SQRT", new Integer(16)));
        assertEquals(new Integer(-1), call("SIGN", new Double(-0.5)));
        // PI() has no arguments and never changes, so it is computed when it is parsed.
        assertEquals(new Double(Math.PI), Operators.parseFunction("PI"));
        // RAND, unlike PI, comes back from parsing as a node.
        assertTrue(Operators.parseFunction("RAND") instanceof BuiltinFunction);
        try {
            // Two arguments for SQRT are refused when the call is built.
            Operators.createFunctionCall("SQRT", new Object[] {new Integer(1), new Integer(2)});
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void dateFunctions() throws SQLException {
        Date d = Date.valueOf("2001-02-03");
        assertEquals(new Integer(2001), call("YEAR", d));
        assertEquals(new Integer(2), call("MONTH", d));
        // DAYOFWEEK returns 7 for this Saturday, counting the week from Sunday as 1.
        assertEquals(new Integer(7), call("DAYOFWEEK", d));
        assertEquals("Saturday", call("DAYNAME", d));
        // EXTRACT takes the unit as an identifier and returns the day of the month, 3.
        assertEquals(new Integer(3), eval(BuiltinFunction.createWithKeyword("EXTRACT", new Identifier("DAY"), d)));
        // Adding 30 days runs through the 28 days of February 2001 and lands on the fifth of
        // March; the result is a Timestamp at midnight even though the input is a Date.
        assertEquals(Timestamp.valueOf("2001-03-05 00:00:00"), call("TIMESTAMPADD", new Identifier("SQL_TSI_DAY"), new Integer(30), d));
        // DATE_SUB with one WEEK goes back seven days, across the month boundary into January.
        assertEquals(Timestamp.valueOf("2001-01-27 00:00:00"), eval(BuiltinFunction.createWithUnit("DATE_SUB", d, new Integer(1), "WEEK")));
        // TIMESTAMPDIFF counts whole months: from the last day of January to the first of March
        // gives 1, not the 2 month boundaries crossed.
        assertEquals(new Integer(1), call("TIMESTAMPDIFF", new Identifier("SQL_TSI_MONTH"), Date.valueOf("2001-01-31"), Date.valueOf("2001-03-01")));
        // createLiteral turns a d escape into a Date and an escape escape into a Character.
        assertEquals(d, BuiltinFunction.createLiteral("d", "2001-02-03"));
        assertEquals(new Character('!'), BuiltinFunction.createLiteral("escape", "!"));
        // NOW changes from call to call, so it stays a function node.
        Object now = Operators.parseFunction("now");
        assertTrue(now instanceof BuiltinFunction);
        assertTrue(eval(now) instanceof Timestamp);
    }

    @Test
    public void caseAndIfnull() throws SQLException {
        // The leading null selects the searched form: the remaining entries are condition and
        // result pairs with a final else value. Here 5 against 9 under code 32 is not TRUE, so the
        // else value, small, is returned.
        Object searched = new BuiltinFunction(-2, new Object[] {null,
            new BinaryOperation(32, column(5), new Integer(9)), "big", "small"});
        assertEquals("small", eval(searched));
        // A non-null first entry is the operand of the simple form; it is compared with a and then
        // b, so b selects 2.
        Object simple = new BuiltinFunction(-2, new Object[] {column("b"), "a", new Integer(1), "b", new Integer(2)});
        assertEquals(new Integer(2), eval(simple));
        // Without a trailing else value, the printed CASE has no ELSE part.
        assertEquals("CASE WHEN 1=2 THEN 'x' END", new BuiltinFunction(-2,
            new Object[] {null, new BinaryOperation(30, new Integer(1), new Integer(2)), "x"}).toString());
        // IIF returns its second argument when the condition holds; IFNULL replaces a null column
        // with 5.
        assertEquals("yes", call("IIF", new BinaryOperation(37, column(1), new Integer(1)), "yes", "no"));
        assertEquals(new Integer(5), call("IFNULL", column(null), new Integer(5)));
    }

    @Test
    public void userFunctionRegisteredByClassName() throws SQLException {
        Operators.registerExtendedFunction(Twice.class.getName());
        // The lower-case name still matches, since Twice compares names case-insensitively, and
        // the call keeps that spelling when printed.
        Object twice = Operators.createFunctionCall("twice", new Object[] {column(21)});
        assertTrue(twice instanceof ExtendedFunction);
        assertEquals(new Long(42), eval(twice));
        assertEquals("twice(21)", twice.toString());
        // An unknown name stays an identifier with the call text.
        assertTrue(Operators.createFunctionCall("nosuch", new Object[] {new Integer(1)}) instanceof Identifier);
        try {
            // String does not implement ExtendedFunctionInterface, and the next name is expected
            // not to load; both registrations must raise SQLException.
            Operators.registerExtendedFunction(String.class.getName());
            fail();
        } catch (SQLException expected) {
        }
        try {
            Operators.registerExtendedFunction("com.example.Missing");
            fail();
        } catch (SQLException expected) {
        }
    }
}
