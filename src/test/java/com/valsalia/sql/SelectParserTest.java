/*
 * Runs SQL text through the same steps BaseConnection.parseStatements uses and checks the
 * statement objects that come back. parse builds a fresh SelectParser, gives it the text with
 * parseSql, then calls parse and casts the value to an IndexBucket whose values hold one
 * RequestBase per statement. parseOne adds checks that exactly one statement came back and that
 * its class and requestType match, then returns it typed so each test can read its fields. Further
 * tests cover a script of several statements, the positions named in syntax errors, and
 * SelectParser.parseExpression on its own.
 */
package com.valsalia.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.aggregate.Operators;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ObjectArrayList;

import java.sql.SQLException;

import org.junit.Test;

/**
 * SQL text to the statements BaseConnection.executeOne runs: the class and the request type
 * code of each kind.
 */
public class SelectParserTest {

    /** as BaseConnection.parseStatements does it */
    static IndexBucket parse(String sql) throws Exception {
        // A new parser on each call, so no state carries from one test to the next; parseSql takes
        // the text first and parse then reads it.
        SelectParser parser = new SelectParser(new FileOptions(0, null, null, null));
        parser.parseSql(sql);
        return (IndexBucket) parser.parse().value;
    }

    /** the one statement of sql, checked to be of a class and request type */
    static <T extends RequestBase> T parseOne(String sql, Class<T> type, int requestType) throws Exception {
        IndexBucket script = parse(sql);
        // Fails when the text splits into no statement or into several, so parseOne is only for
        // single statements.
        assertEquals(1, script.values.size());
        RequestBase request = (RequestBase) script.values.get(0);
        // The SQL text is the assertion message, so a failure names the statement that parsed to
        // the wrong class or code.
        assertEquals(sql, type, request.getClass());
        assertEquals(sql, requestType, request.requestType);
        return type.cast(request);
    }

    @Test
    public void queries() throws Exception {
        // The plain SELECT, the UNION and the IN subquery below all expect the same code, 74.
        SelectStatement select = parseOne("SELECT TOP 5 o.Item, COUNT(*) AS n FROM Orders o INNER JOIN Customers c"
                + " ON o.CustomerId = c.Id WHERE c.Active = TRUE GROUP BY o.Item HAVING COUNT(*) > 1 ORDER BY o.Item DESC",
                SelectStatement.class, 74);
        // top is compared through Number.intValue, so any numeric type the parser stores for TOP 5
        // passes.
        assertEquals(5, ((Number) select.top).intValue());
        assertEquals(2, select.selectList.size());
        // The INNER JOIN turns the first FROM entry into a ConditionChain instead of a single
        // table.
        assertTrue(select.tables.get(0) instanceof ConditionChain);
        assertNotNull(select.where);
        // keys holds the GROUP BY items, here the single o.Item.
        assertEquals(1, select.keys.size());
        assertNotNull(select.having);
        // a descending ORDER BY item is wrapped in a one-element array
        assertTrue(select.orderBy.get(0) instanceof Object[]);
        // No locking clause is written, so lockMode stays 0.
        assertEquals(0, select.lockMode);

        SelectStatement union = parseOne("SELECT Id FROM Customers UNION SELECT CustomerId FROM Orders", SelectStatement.class, 74);
        // Both halves of the UNION sit in union.join.queries, not as two statements of the script.
        assertEquals(2, union.join.queries.size());

        SelectStatement outer = parseOne("SELECT Name FROM Customers WHERE Id IN (SELECT CustomerId FROM Orders)",
                SelectStatement.class, 74);
        // The IN subquery is counted in the outer statement's nestedExpressions rather than parsed
        // as a statement of its own.
        assertEquals(1, outer.nestedExpressions.length);
    }

    @Test
    public void dataChanges() throws Exception {
        InsertRequest values = parseOne("INSERT INTO Orders (CustomerId, Item) VALUES (1, 'fig')", InsertRequest.class, 73);
        assertEquals("Orders", values.table.getTable());
        assertEquals(2, values.columns.size());
        // The VALUES row is held as a query carrying the SELECT code 74, the same field an INSERT
        // ... SELECT fills.
        assertEquals(74, values.query.requestType);

        InsertRequest select = parseOne("INSERT INTO Archive SELECT * FROM Orders", InsertRequest.class, 73);
        // Without a column list, columns is null rather than an empty list.
        assertNull(select.columns);
        assertEquals(1, select.query.tables.size());

        ModifyStatement update = parseOne("UPDATE Orders SET {v 'Item'} = 'kiwi', Quantity = Quantity + 1 WHERE OrderId = 2",
                ModifyStatement.class, 76);
        // The {v 'Item'} escape resolves to the plain column name, stored first in the Object[]
        // pair of each SET item.
        assertEquals("Item", ((Object[]) update.setList.get(0))[0]);
        assertEquals(2, update.setList.size());
        assertNotNull(update.where);

        ModifyStatement delete = parseOne("DELETE FROM Orders WHERE Quantity < 2", ModifyStatement.class, 77);
        assertEquals("Orders", delete.table.getTable());
        // UPDATE and DELETE share ModifyStatement; they differ by code (76 against 77) and DELETE
        // has a null setList.
        assertNull(delete.setList);
    }

    @Test
    public void definitions() throws Exception {
        CacheSnapshot create = parseOne("CREATE TABLE Items (Id COUNTER PRIMARY KEY, Name VARCHAR(20) NOT NULL)", CacheSnapshot.class, 4);
        assertEquals(2, create.columns.size());
        // executeOne: 80 drops the table, 78 empties it, 81 packs it
        assertNotNull(parseOne("DROP TABLE IF EXISTS Items", ConfigOption.class, 80).ifExists);
        assertNull(parseOne("DROP TABLE Items", ConfigOption.class, 80).ifExists);
        assertEquals("Items", parseOne("TRUNCATE TABLE Items", ParamRequest.class, 78).options.getTable());
        parseOne("PACK TABLE Items", PackTableRequest.class, 81);

        CreateIndexStatement index = parseOne("CREATE UNIQUE INDEX ItemIdx ON Orders (Item DESC)", CreateIndexStatement.class, 3);
        assertNotNull(index.unique);
        // The first entry of columns gives the index name through nameAs(null), not the indexed
        // column Item.
        assertEquals("ItemIdx", index.columns[0].nameAs(null));
        // DROP INDEX runs as an ALTER TABLE whose action is the list of names under the key of INDEX
        ColumnListStatement dropIndex = parseOne("DROP INDEX ItemIdx ON Orders", ColumnListStatement.class, 119);
        assertEquals("ItemIdx", dropIndex.indexes.get(0));
        assertEquals("ItemIdx", ((ObjectArrayList) dropIndex.actions.get(140)).get(0));

        CreateViewRequest view = parseOne("CREATE VIEW Big AS SELECT * FROM Orders WHERE Quantity > 5", CreateViewRequest.class, 12);
        // The view name is kept as a table reference, read with getTable.
        assertEquals("Big", view.viewName.getTable());
        assertNotNull(view.query.where);
        parseOne("DROP VIEW Big", OptionedRequest.class, 13);

        assertEquals("shop2", parseOne("CREATE DATABASE shop2", StringParam.class, 5).name);
        assertEquals("shop2", parseOne("DROP DATABASE shop2", DropDatabaseStatement.class, 6).name);

        AlterTableStatement alter = parseOne("ALTER TABLE Orders ADD Note VARCHAR(10), DROP Quantity", AlterTableStatement.class, 119);
        // the actions by their keys: 120 ADD, 78 DROP
        assertTrue(((ObjectArrayList) alter.actions.get(120)).get(0) instanceof ColumnDefinition);
        assertEquals("Quantity", ((ObjectArrayList) alter.actions.get(78)).get(0));
    }

    @Test
    public void transactionsAndCalls() throws Exception {
        // START TRANSACTION and SET TRANSACTION share code 169; only the second carries options,
        // and 8 is the value of Connection.TRANSACTION_SERIALIZABLE.
        assertNull(parseOne("START TRANSACTION", BeginTransactionRequest.class, 169).options);
        assertEquals(8, parseOne("SET TRANSACTION ISOLATION LEVEL SERIALIZABLE", OwnedHandle.class, 169).options.isolationLevel);
        parseOne("COMMIT", CommitStatement.class, 179);
        // SAVEPOINT and RELEASE SAVEPOINT share code 182 but parse to different classes.
        assertEquals("s1", parseOne("SAVEPOINT s1", NamedItem.class, 182).name);
        assertEquals("s1", parseOne("ROLLBACK TO SAVEPOINT s1", RollbackStatement.class, 180).savepointName);
        assertEquals("s1", parseOne("RELEASE SAVEPOINT s1", ReleaseSavepointStatement.class, 182).name);

        // The JDBC call escape: the leading ? goes to resultRef, and each ? inside the argument
        // list becomes an IndexedRef.
        ProcedureParameter call = parseOne("{? = call total(?)}", ProcedureParameter.class, 186);
        assertEquals("total", call.procedureName);
        assertNotNull(call.resultRef);
        assertTrue(call.arguments.get(0) instanceof IndexedRef);
        // The script's index field is 2 for this text, which holds two ? markers.
        assertEquals(2, parse("{? = call total(?)}").index);
    }

    @Test
    public void scriptOfSeveralStatements() throws Exception {
        // The split needs no space after a semicolon, as between the second and third statements.
        IndexBucket script = parse("SELECT 1; UPDATE Orders SET Quantity = 0;DELETE FROM Orders");
        assertEquals(3, script.values.size());
        int[] types = new int[3];
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            types[i] = ((RequestBase) script.values.get(i)).requestType;
            texts[i] = ((RequestBase) script.values.get(i)).sql;
        }
        assertArrayEquals(new int[]{74, 76, 77}, types);
        // Each statement's sql keeps its own trailing semicolon and drops the space that followed
        // the one before; the last statement has none.
        assertArrayEquals(new String[]{"SELECT 1;", "UPDATE Orders SET Quantity = 0;", "DELETE FROM Orders"}, texts);
    }

    @Test
    public void syntaxErrorNamesWhere() throws Exception {
        try {
            parse("SELECT 1; SELECT Name FROM FROM Orders");
            fail();
        } catch (SQLException e) {
            // The position counts from the start of the whole script: the second FROM starts at
            // offset 27, not at 17 within its own statement.
            assertEquals("Syntax Error: unexpected 'FROM' at position 27.", e.getMessage());
        }
        try {
            parse("SELECT Name FROM Orders WHERE");
            fail();
        } catch (SQLException e) {
            // At the end of input the position is the text length: the 29 characters of the
            // statement.
            assertEquals("Syntax Error: unexpected end of statement at position 29.", e.getMessage());
        }
    }

    @Test
    public void parseExpressionGivesAnExpressionThatEvaluates() throws Exception {
        // ABS(2 - 5) * 2 gives 3 * 2 = 6, checked through both Expression.evaluate and
        // Operators.evaluate.
        Object expression = SelectParser.parseExpression(6, "ABS(2 - 5) * 2", 7, null);
        assertTrue(expression instanceof Expression);
        assertEquals(6, ((Number) ((Expression) expression).evaluate(7, null)).intValue());
        assertEquals(6, ((Number) Operators.evaluate(expression, 7, null)).intValue());
        // A lone escaped column parses to an Identifier, not an Expression, so the result must be
        // cast by what it holds.
        assertEquals("Item", ((Identifier) SelectParser.parseExpression(6, "{v 'Item'}", 7, null)).getColumnName());
    }
}
