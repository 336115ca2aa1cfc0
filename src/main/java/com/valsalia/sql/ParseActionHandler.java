/*
 * Turns each reduction of a table-driven SQL parse into a value: reduce receives an action number,
 * the parser handle and the symbol stack, reads the right-hand symbols as ParseValue entries below
 * index start, and returns a new ParseValue holding the built object under a result code. Actions
 * build small parts first, such as literals, operator trees, function calls, names, column
 * definitions and option tables, and later actions combine them into select, join, index,
 * sequence, transaction and other statements, ending with action 0, which closes the parse.
 * Subquery nesting is tracked through the shared SelectParser in parseContext: its cursor marks
 * the current level, and its stateStack and valueStack hold one list per level that actions 397
 * and 398 open, fill and hand to finished statements. Expressions are simplified or folded at once
 * through Operators, and malformed input raises SQLException through SQLState.
 */
package com.valsalia.sql;

import com.valsalia.aggregate.AggregateFunction;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.BuiltinFunction;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.Operators;
import com.valsalia.global.IntHashtable;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;
import com.valsalia.parser.ParseValue;
import com.valsalia.parser.ParserHandle;
import com.valsalia.sql.common.JdbcTypes;
import com.valsalia.sql.common.QualifiedName;

import java.sql.SQLException;

/**
 * Keeps no state of its own besides the link to the SelectParser, so every action that needs the
 * SQL text, source id and name, statement count or subquery stacks reads them from the parse that
 * parseContext points to at that moment.
 */
class ParseActionHandler {
    /**
     * Shared parse state that many actions read and some rewrite: the cursor and the stateStack
     * and valueStack lists are changed by actions 3, 45, 54, 397 and 398, so those actions depend
     * on running in the order the parse produces them. It must be set before reduce is first
     * called, because those actions dereference it without a null check.
     */
    SelectParser parseContext;

    /**
     * Gives a select item its alias and always returns an Identifier. An Identifier without an
     * alias is reused and aliased in place. A null becomes a new Identifier whose name and value
     * are both the text "null". Anything else, including an Identifier that already has an alias,
     * is wrapped in a new Identifier named by its toString and holding the original object as
     * value. For example the Integer 5 with alias n yields an Identifier named "5", with value 5
     * and alias n.
     */
    private static final Identifier toNamedValue(Object value, String alias) {
        Identifier aliased;
        // Only an unaliased Identifier is reused, so the object the caller passed is itself
        // changed and gains the alias. No copy is made.
        if (value instanceof Identifier && ((Identifier) value).getAlias() == null) {
            aliased = (Identifier) value;
        } else if (value == null) {
            // The null literal is stored as the string "null" both as name and as value, and its
            // column name is cleared explicitly, so later code sees a named constant rather than a
            // column reference.
            aliased = new Identifier("null");
            aliased.setValue("null");
            aliased.setColumnName(null);
        } else {
            // The wrapping keeps the earlier alias on the inner object and puts the new one on the
            // wrapper, so an already-aliased item can be aliased again without losing the first
            // alias.
            aliased = new Identifier(value.toString());
            aliased.setValue(value);
        }
        aliased.setAlias(alias);
        return aliased;
    }

    /**
     * Simplifies a WHERE, HAVING or check condition through Operators using the given source id
     * and name, and then asks JdbcTypes for the type code of the simplified result. The simplified
     * form, not the raw one, is returned and kept by callers. If the check fails, the error
     * message quotes the expression as it was passed in, before simplification.
     */
    private static final Object checkBooleanExpression(Object expr, int sourceId, String sourceName) throws SQLException {
        Object simplified = Operators.simplifyExpression(expr, sourceId, sourceName);
        // The type is taken from the simplified value, so a condition that folds to a constant is
        // judged by that constant's type rather than by the shape of the original expression.
        int tag = JdbcTypes.typeOf(simplified);
        // only BIT (-7) or the driver's own boolean type code is accepted
        if (tag != -7 && tag != -80298029) {
            // 270336 is the error code given to every SQLException raised in this handler except
            // the one for mismatched foreign key column counts in action 404, which uses 270337.
            throw SQLState.SQLException("Syntax Error: Can't confirm whether " + expr + " is a boolean expression.", 270336);
        }
        return simplified;
    }

    /**
     * Sets an alias only on cursors, qualified names and FROM subqueries. Any other target is left
     * as it is.
     */
    private static final void setAlias(Object target, String alias) throws SQLException {
        if (target instanceof AbstractCursor) {
            ((AbstractCursor) target).setAlias(alias);
        } else if (target instanceof QualifiedName) {
            ((QualifiedName) target).setAlias(alias);
        } else if (target instanceof SubqueryIndexReference) {
            ((SubqueryIndexReference) target).alias = alias;
        }
    }

    /**
     * Applies a binary operator code to two operands after passing each through unwrapSingle, and
     * passes the parse context's source id and name to Operators.operate. An operand given as an
     * array holding only x is passed as x. An array of two or more elements is passed unchanged as
     * an array.
     */
    private Object evaluateOperator(int operator, Object left, Object right) throws SQLException {
        return Operators.operate(operator, unwrapSingle(left), unwrapSingle(right), this.parseContext.getSourceId(), this.parseContext.getSourceName());
    }

    /**
     * Returns the only element of a one-element Object array and returns anything else unchanged.
     * An empty array, or one with two or more elements, is returned as it is, so callers can still
     * recognise a row value by testing for Object[] after unwrapping.
     */
    private static final Object unwrapSingle(Object obj) {
        if (obj instanceof Object[] && ((Object[]) obj).length == 1) {
            return ((Object[]) obj)[0];
        }
        return obj;
    }

    /**
     * Runs the action for one grammar reduction. The action number selects the case. The stack
     * holds the ParseValue of each right-hand symbol, with the rightmost at index start, so
     * stack.get(start - k) is the symbol k places to its left. Offsets that an action never reads
     * belong to symbols whose values it does not use. Each case returns a fresh ParseValue holding
     * the built object under that production's result code, and an action number with no case
     * raises a plain Exception.
     */
    public final ParseValue reduce(int action, ParserHandle handle, ObjectStack stack, int start) throws Exception {
        switch (action) {
            case 0: {
                // Action 0 accepts the input. The statement list one symbol below the top becomes
                // the final value, and the handle is told that parsing is done before that value
                // is returned.
                IndexBucket statements = (IndexBucket) ((ParseValue) stack.get(start - 1)).value;
                handle.doneParsing();
                return new ParseValue(0, statements);
            }
            case 1: {
                RequestBase last = (RequestBase) ((ParseValue) stack.get(start - 0)).value;
                IndexBucket root = new IndexBucket();
                // The first statement creates the root list, which also records the number of
                // parameter markers from the parse context.
                root.index = this.parseContext.statementCount;
                // The list starts with this first statement, and action 2 appends every later one,
                // so statements stay in source order.
                root.values.add(last);
                return new ParseValue(1, root);
            }
            case 2: {
                // Each further statement is appended to the same IndexBucket found one symbol
                // down, so the root is created only once and its index is set only by action 1.
                IndexBucket root = (IndexBucket) ((ParseValue) stack.get(start - 1)).value;
                RequestBase last = (RequestBase) ((ParseValue) stack.get(start - 0)).value;
                root.values.add(last);
                return new ParseValue(1, root);
            }
            case 3: {
                // Finishes one statement with its terminator. The terminator's value becomes the
                // delimiter, and its left and right positions cut the statement's own text out of
                // the full SQL.
                RequestBase request = (RequestBase) ((ParseValue) stack.get(start - 1)).value;
                ParseValue terminator = (ParseValue) stack.get(start - 0);
                request.delimiter = (String) terminator.value;
                // A right position of zero or less means the terminator has no location, so the
                // whole SQL text plus a semicolon is stored instead. Otherwise substring takes the
                // characters from left up to, but not including, right. With left 0 and right 9 on
                // "SELECT 1; SELECT 2", the stored text is "SELECT 1;".
                if (terminator.right <= 0) {
                    request.sql = this.parseContext.sql + ";";
                } else {
                    request.sql = this.parseContext.sql.substring(terminator.left, terminator.right);
                }
                // A per-level list exists for the current cursor only when the stack size equals
                // cursor plus one. With cursor 0 and one list, that list at index 0 is removed and
                // becomes the statement's child nodes, and the matching valueStack list becomes
                // its nested expressions. Both stacks are removed from at the same index, which
                // keeps them the same length, and the current level is left empty for the next
                // statement.
                if (this.parseContext.stateStack.size() == this.parseContext.cursor + 1) {
                    request.childNodes = ColumnNode.buildChildren((ObjectArrayList) this.parseContext.stateStack.removeAt(this.parseContext.cursor));
                    request.nestedExpressions = SubqueryExpression.buildNested((ObjectArrayList) this.parseContext.valueStack.removeAt(this.parseContext.cursor));
                }
                return new ParseValue(2, request);
            }
            // Actions 4 to 37 each take the single statement object on top and rewrap it under
            // result code 3, so every statement kind reaches action 3 in the same shape. Only the
            // cast differs from case to case, and a value of any other class would fail with
            // ClassCastException.
            case 5: {
                ModifyStatement insert = (ModifyStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, insert);
            }
            case 6: {
                CacheSnapshot update = (CacheSnapshot) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, update);
            }
            case 7: {
                ConfigOption show = (ConfigOption) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, show);
            }
            case 8: {
                LockTablesRequest explain = (LockTablesRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, explain);
            }
            case 9: {
                CreateViewRequest set = (CreateViewRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, set);
            }
            case 10: {
                CreateIndexStatement trun = (CreateIndexStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, trun);
            }
            case 11: {
                OwnedTable createTable = (OwnedTable) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createTable);
            }
            case 12: {
                ColumnListStatement createView = (ColumnListStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createView);
            }
            case 13: {
                DropDatabaseStatement createSequence = (DropDatabaseStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createSequence);
            }
            case 14: {
                StringParam alterTable = (StringParam) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, alterTable);
            }
            case 15: {
                DropSchemaStatement alterSequence = (DropSchemaStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, alterSequence);
            }
            case 16: {
                CreateSchemaStatement alterView = (CreateSchemaStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, alterView);
            }
            case 17: {
                NamedBooleanOption analyze = (NamedBooleanOption) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, analyze);
            }
            case 18: {
                AlterTableStatement dropTableOrView = (AlterTableStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, dropTableOrView);
            }
            case 19: {
                OptionedRequest dropSequence = (OptionedRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, dropSequence);
            }
            case 20: {
                PackTableRequest truncate = (PackTableRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, truncate);
            }
            case 21: {
                ParamRequest delete = (ParamRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, delete);
            }
            case 22: {
                ReindexTableStatement rollback = (ReindexTableStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, rollback);
            }
            case 23: {
                SequenceRequest reStartSequence = (SequenceRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, reStartSequence);
            }
            case 24: {
                SequenceRequest userDefinedVariable = (SequenceRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, userDefinedVariable);
            }
            case 25: {
                SequenceRequest createUser = (SequenceRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createUser);
            }
            case 26: {
                OwnedHandle deleteUser = (OwnedHandle) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, deleteUser);
            }
            case 27: {
                BeginTransactionRequest describeTable = (BeginTransactionRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, describeTable);
            }
            case 28: {
                CommitStatement createIndex = (CommitStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createIndex);
            }
            case 29: {
                RollbackStatement dropDatabase = (RollbackStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, dropDatabase);
            }
            case 30: {
                NamedItem dropIndex = (NamedItem) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, dropIndex);
            }
            case 31: {
                ReleaseSavepointStatement database = (ReleaseSavepointStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, database);
            }
            case 32: {
                EmptyStatement reindex = (EmptyStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, reindex);
            }
            case 33: {
                ProcedureParameter createDatabase = (ProcedureParameter) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, createDatabase);
            }
            case 34: {
                ValuesQuery grictBlock = (ValuesQuery) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, grictBlock);
            }
            case 35: {
                DeclareStatement grictSqlBlock = (DeclareStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, grictSqlBlock);
            }
            case 36: {
                InsertRequest grictIterator = (InsertRequest) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, grictIterator);
            }
            case 37: {
                DropFunctionStatement use = (DropFunctionStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, use);
            }
            // Action 4 follows the same pattern as actions 5 to 37 even though it is listed after
            // them; the order of cases in a switch does not change which case runs.
            case 4: {
                SelectStatement select = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(3, select);
            }
            case 38: {
                // Builds an EmptyStatement without reading the stack, because this production has
                // no symbol values to use.
                EmptyStatement exit = new EmptyStatement();
                return new ParseValue(14, exit);
            }
            case 39: {
                // Builds a CreateViewRequest from the qualified name one symbol below the top and
                // the object on top. The object on top is not cast and is passed as it is.
                QualifiedName indexName = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                Object onTable = ((ParseValue) stack.get(start - 0)).value;
                CreateViewRequest mergeOn = new CreateViewRequest(indexName, onTable);
                return new ParseValue(12, mergeOn);
            }
            case 40: {
                // Offsets 3, 1 and 0 supply the name, the list and the target. The symbol at
                // offset 2 is not read.
                QualifiedName triggerName = (QualifiedName) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList exec = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Object onTable = ((ParseValue) stack.get(start - 0)).value;
                LockTablesRequest unmergeOn = new LockTablesRequest(triggerName, exec, onTable);
                return new ParseValue(13, unmergeOn);
            }
            case 41: {
                ObjectArrayList row = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                // Wraps one collected list in a ValuesQuery under code 38.
                ValuesQuery values = new ValuesQuery(row);
                return new ParseValue(38, values);
            }
            case 42: {
                ObjectArrayList row = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                ColumnDefinition table = (ColumnDefinition) ((ParseValue) stack.get(start - 1)).value;
                // The optional trailing part arrives either as an Object array, whose first
                // element is used, or as null, in which case the statement receives null.
                Object[] full = (Object[]) ((ParseValue) stack.get(start - 0)).value;
                DeclareStatement details = new DeclareStatement(row, table, full == null ? null : full[0]);
                return new ParseValue(39, details);
            }
            case 43: {
                // Starts a list of two-element arrays, each pairing the column string two symbols
                // down with the value on top. The symbol between them is not read.
                String column = (String) ((ParseValue) stack.get(start - 2)).value;
                Object alias = ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(new Object[]{column, alias});
                return new ParseValue(60, list);
            }
            case 44: {
                // Appends another pair to the list found four symbols down, changing and returning
                // that same list object.
                ObjectArrayList head = (ObjectArrayList) ((ParseValue) stack.get(start - 4)).value;
                String column = (String) ((ParseValue) stack.get(start - 2)).value;
                Object alias = ((ParseValue) stack.get(start - 0)).value;
                head.add(new Object[]{column, alias});
                return new ParseValue(60, head);
            }
            case 45: {
                // Completes a select. The list at offset 1 is stored as orderBy, and the optional
                // flag on top asks for row locking.
                SelectStatement last = (SelectStatement) ((ParseValue) stack.get(start - 2)).value;
                ObjectArrayList leftJoins = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Boolean forUpdate = (Boolean) ((ParseValue) stack.get(start - 0)).value;
                last.orderBy = leftJoins;
                // A non-null flag asks for row locking. It is refused when the select has a join
                // or more than one table; otherwise lockMode is set to 75. With exactly one table
                // and no join, the statement is accepted.
                if (forUpdate != null) {
                    if (last.join != null || last.tables.size() > 1) {
                        throw SQLState.SQLException("Syntax Error: FOR UPDATE can only be used for one table.", 270336);
                    }
                    last.lockMode = 75;
                }
                // This step uses appendChildren and appendNested rather than the build variants,
                // so children that are already attached to the select are kept and the current
                // level's new entries are added after them.
                if (this.parseContext.stateStack.size() == this.parseContext.cursor + 1) {
                    last.childNodes = ColumnNode.appendChildren(last.childNodes, (ObjectArrayList) this.parseContext.stateStack.removeAt(this.parseContext.cursor));
                    last.nestedExpressions = SubqueryExpression.appendNested(last.nestedExpressions, (ObjectArrayList) this.parseContext.valueStack.removeAt(this.parseContext.cursor));
                }
                return new ParseValue(17, last);
            }
            case 46: {
                SelectStatement select = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(18, select);
            }
            case 47: {
                JoinClause rightJoin = (JoinClause) ((ParseValue) stack.get(start - 0)).value;
                // A bare JoinClause is wrapped in a new SelectStatement, so every value under code
                // 18 is a SelectStatement.
                return new ParseValue(18, new SelectStatement(rightJoin));
            }
            case 48: {
                SelectStatement left = (SelectStatement) ((ParseValue) stack.get(start - 2)).value;
                ParseValue type = (ParseValue) stack.get(start - 1);
                SelectStatement right = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                // Starts a join chain from two selects. The join type comes from the middle
                // token's kind, not from its value.
                JoinClause join = new JoinClause(left, type.kind, right);
                return new ParseValue(19, join);
            }
            case 49: {
                JoinClause last = (JoinClause) ((ParseValue) stack.get(start - 2)).value;
                ParseValue type = (ParseValue) stack.get(start - 1);
                SelectStatement right = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                // Extends the existing JoinClause in place with another select and join kind, and
                // returns the same object.
                last.join(type.kind, right);
                return new ParseValue(19, last);
            }
            case 50: {
                JoinClause join = (JoinClause) ((ParseValue) stack.get(start - 3)).value;
                ParseValue type = (ParseValue) stack.get(start - 1);
                SelectStatement right = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                // Instead of extending the chain, this action makes the existing clause the left
                // side of a new JoinClause, with the select on top as the right side.
                join = new JoinClause(join, type.kind, right);
                return new ParseValue(19, join);
            }
            case 51: {
                JoinClause last = (JoinClause) ((ParseValue) stack.get(start - 4)).value;
                ParseValue type = (ParseValue) stack.get(start - 3);
                JoinClause right = (JoinClause) ((ParseValue) stack.get(start - 1)).value;
                last.joinNested(type.kind, right);
                return new ParseValue(19, right);
            }
            case 52: {
                JoinClause join = (JoinClause) ((ParseValue) stack.get(start - 5)).value;
                ParseValue type = (ParseValue) stack.get(start - 3);
                JoinClause right = (JoinClause) ((ParseValue) stack.get(start - 1)).value;
                // The clause inside delimiters, at offset 1, becomes the right side of a new
                // JoinClause built over the clause found five symbols down. The join kind is read
                // at offset 3.
                join = new JoinClause(join, type.kind, right);
                return new ParseValue(19, join);
            }
            case 53: {
                SelectStatement from = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(16, from);
            }
            case 54: {
                // Assembles a full select. The FROM source lies deepest, at offset 7, and the
                // select list, option, where array, group by list, rollup flag and having value
                // follow toward the top. applyClauses may return a different object, so its result
                // replaces from before any children are attached.
                SelectStatement from = (SelectStatement) ((ParseValue) stack.get(start - 7)).value;
                ObjectArrayList selectExpressions = (ObjectArrayList) ((ParseValue) stack.get(start - 5)).value;
                Object option = ((ParseValue) stack.get(start - 4)).value;
                Object[] where = (Object[]) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList groupby = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Boolean withrollup = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object having = ((ParseValue) stack.get(start - 0)).value;
                from = from.applyClauses(selectExpressions, option, where, groupby, withrollup, having);
                // Children from subqueries at the current level are attached only after
                // applyClauses, so they land on the object that is actually returned.
                if (this.parseContext.stateStack.size() == this.parseContext.cursor + 1) {
                    from.childNodes = ColumnNode.buildChildren((ObjectArrayList) this.parseContext.stateStack.removeAt(this.parseContext.cursor));
                    from.nestedExpressions = SubqueryExpression.buildNested((ObjectArrayList) this.parseContext.valueStack.removeAt(this.parseContext.cursor));
                }
                return new ParseValue(16, from);
            }
            case 55: {
                Object selects = ((ParseValue) stack.get(start - 3)).value;
                Object union = ((ParseValue) stack.get(start - 2)).value;
                ObjectArrayList orderBys = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                ObjectArrayList params = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                // Combines the selects, the union part, an ordering list and a parameter list into
                // one SelectStatement under code 15.
                SelectStatement union2 = new SelectStatement(selects, union, orderBys, params);
                return new ParseValue(15, union2);
            }
            case 56: {
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                Object userExpression = ((ParseValue) stack.get(start - 0)).value;
                // Passes null for the expression list, so this form carries only the target name
                // and the trailing value.
                ModifyStatement insert = new ModifyStatement(qualifiedName, null, userExpression);
                return new ParseValue(11, insert);
            }
            case 57: {
                // The name lies four symbols down and the expression list two symbols down. The
                // trailing value is passed as the third argument, and the symbols at offsets 3 and
                // 1 are not read.
                QualifiedName updateTable = (QualifiedName) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList updateExpressions = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object whereClause = ((ParseValue) stack.get(start - 0)).value;
                ModifyStatement update = new ModifyStatement(updateTable, updateExpressions, whereClause);
                return new ParseValue(11, update);
            }
            case 58: {
                // Actions 58 to 60 put a list, a select or an expression under the same code 53,
                // so later code has to test the value's class to tell them apart.
                ObjectArrayList selects = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(53, selects);
            }
            case 59: {
                SelectStatement select = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(53, select);
            }
            case 60: {
                Expression selects = (Expression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(53, selects);
            }
            case 61: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                QualifiedName table = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                // The flag may be null when the optional keyword is absent, and it is passed to
                // SequenceRequest unchanged.
                SequenceRequest vd = new SequenceRequest(table, temp);
                return new ParseValue(29, vd);
            }
            case 62: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                IntHashtable properties = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                // The property keyed 161, which the message calls RESTART, is refused on this
                // form. A null property table passes, because containsKey is called only after the
                // null check.
                if (properties != null && properties.containsKey(161)) {
                    throw SQLState.SQLException("Syntax Error: RESTART properity can't be used in CREATE SEQUENCE.", 270336);
                }
                SequenceRequest cs = new SequenceRequest(qualifiedName, temp, properties);
                return new ParseValue(28, cs);
            }
            case 63: {
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                IntHashtable properties = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                // The matching check on this form refuses the property keyed 159, which the
                // message calls START. As above, a null table is accepted.
                if (properties != null && properties.containsKey(159)) {
                    throw SQLState.SQLException("Syntax Error: START properity can't be used in ALTER SEQUENCE.", 270336);
                }
                SequenceRequest as = new SequenceRequest(qualifiedName, properties);
                return new ParseValue(30, as);
            }
            case 64: {
                // With no options, null is returned rather than an empty IntHashtable, so the
                // statement receives null.
                return new ParseValue(127, null);
            }
            case 65: {
                IntHashtable options = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(127, options);
            }
            case 66: {
                IntHashtable option;
                // Each option arrives as a nested ParseValue whose key and value are handed to
                // SequenceOptions.put. Action 66 creates the table for the first option, and
                // action 67 adds to the table found one symbol down, so all options of one
                // statement end up in a single table.
                ParseValue kv = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                option = new IntHashtable();
                SequenceOptions.put(option, kv.key, kv.value);
                return new ParseValue(128, option);
            }
            case 67: {
                IntHashtable option = (IntHashtable) ((ParseValue) stack.get(start - 1)).value;
                ParseValue kv = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                SequenceOptions.put(option, kv.key, kv.value);
                return new ParseValue(128, option);
            }
            case 68: {
                // Actions 68 to 75 each take one nested option ParseValue out of the symbol and
                // rewrap it, unchanged, under code 126.
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 69: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 70: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 71: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 72: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 73: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 74: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 75: {
                ParseValue val = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(126, val);
            }
            case 76: {
                // Only the four integer kinds named in the message are accepted. The check reads
                // the token's kind, not its value, and any other kind stops the statement with a
                // syntax error. The token itself is forwarded.
                ParseValue val = (ParseValue) stack.get(start - 0);
                if (val.kind != 5 && val.kind != -6 && val.kind != 4 && val.kind != -5) {
                    throw SQLState.SQLException("Syntax Error: CREATE SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT", 270336);
                }
                return new ParseValue(118, val);
            }
            case 77: {
                // Actions 77 to 85 reuse the keyword token as the option. They overwrite its value
                // with the number that follows, or with null, so the stack entry itself is
                // changed, and the same token object is returned inside the new ParseValue.
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(119, val);
            }
            case 78: {
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(124, val);
            }
            case 79: {
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(120, val);
            }
            case 80: {
                ParseValue val = (ParseValue) stack.get(start - 0);
                // A keyword with no number stores null as its value, which no numeric form
                // produces.
                val.value = null;
                return new ParseValue(121, val);
            }
            case 81: {
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(121, val);
            }
            case 82: {
                ParseValue val = (ParseValue) stack.get(start - 0);
                val.value = null;
                return new ParseValue(122, val);
            }
            case 83: {
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(122, val);
            }
            case 84: {
                ParseValue val = (ParseValue) stack.get(start - 0);
                val.value = null;
                return new ParseValue(123, val);
            }
            case 85: {
                ParseValue val = (ParseValue) stack.get(start - 1);
                val.value = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(123, val);
            }
            case 86: {
                ParseValue val = (ParseValue) stack.get(start - 0);
                val.value = null;
                return new ParseValue(125, val);
            }
            case 87: {
                // Action 87 keeps the token as it is, including its original value.
                ParseValue val = (ParseValue) stack.get(start - 0);
                return new ParseValue(125, val);
            }
            case 88: {
                // Builds a statement with no arguments; nothing is read from the stack.
                CommitStatement indexName = new CommitStatement();
                return new ParseValue(33, indexName);
            }
            case 89: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                RollbackStatement dropDatabase = new RollbackStatement(name);
                return new ParseValue(34, dropDatabase);
            }
            case 90: {
                // An absent optional name gives null. Action 91 supplies the string when it is
                // present.
                return new ParseValue(133, null);
            }
            case 91: {
                String ON = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(133, ON);
            }
            case 92: {
                String on = (String) ((ParseValue) stack.get(start - 0)).value;
                NamedItem dropIndex = new NamedItem(on);
                return new ParseValue(35, dropIndex);
            }
            case 93: {
                String schema = (String) ((ParseValue) stack.get(start - 0)).value;
                ReleaseSavepointStatement database = new ReleaseSavepointStatement(schema);
                return new ParseValue(36, database);
            }
            case 94: {
                IntHashtable kv = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                // Reads the options table through TransactionOptions.readOptions before building
                // the statement. Action 96 passes null when no options were given.
                OwnedHandle deleteUser = new OwnedHandle(TransactionOptions.readOptions(kv));
                return new ParseValue(31, deleteUser);
            }
            case 95: {
                IntHashtable kv = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                BeginTransactionRequest describeTable = new BeginTransactionRequest(TransactionOptions.readOptions(kv));
                return new ParseValue(32, describeTable);
            }
            case 96: {
                BeginTransactionRequest describeTable = new BeginTransactionRequest(null);
                return new ParseValue(32, describeTable);
            }
            case 97: {
                IntHashtable option;
                ParseValue kv = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                option = new IntHashtable();
                // As with sequence options, action 97 creates the table and action 98 adds to the
                // table found two symbols down. The separator at offset 1 is not read.
                TransactionOptions.setOption(option, kv.key, kv.value);
                return new ParseValue(129, option);
            }
            case 98: {
                IntHashtable option = (IntHashtable) ((ParseValue) stack.get(start - 2)).value;
                ParseValue kv = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                TransactionOptions.setOption(option, kv.key, kv.value);
                return new ParseValue(129, option);
            }
            case 99: {
                ParseValue opt = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(130, opt);
            }
            case 100: {
                ParseValue option = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(130, option);
            }
            case 101: {
                // Actions 101 to 104 build fixed option pairs under code 169 that hold 1, 2, 4 and
                // 8 respectively. The four alternatives differ only in the number stored.
                ParseValue option = new ParseValue(169, new Integer(1));
                return new ParseValue(131, option);
            }
            case 102: {
                ParseValue option = new ParseValue(169, new Integer(2));
                return new ParseValue(131, option);
            }
            case 103: {
                ParseValue option = new ParseValue(169, new Integer(4));
                return new ParseValue(131, option);
            }
            case 104: {
                ParseValue option = new ParseValue(169, new Integer(8));
                return new ParseValue(131, option);
            }
            case 105: {
                // Actions 105 and 106 differ only in the Boolean stored under code 178.
                ParseValue option = new ParseValue(178, Boolean.TRUE);
                return new ParseValue(132, option);
            }
            case 106: {
                ParseValue option = new ParseValue(178, Boolean.FALSE);
                return new ParseValue(132, option);
            }
            case 107: {
                // Without the leading expression, null is passed as the first constructor
                // argument. Action 108 passes the expression found five symbols down instead.
                String schema = (String) ((ParseValue) stack.get(start - 2)).value;
                ObjectArrayList options = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                ProcedureParameter createDatabase = new ProcedureParameter(null, schema, options);
                return new ParseValue(37, createDatabase);
            }
            case 108: {
                Expression aliasListExpression = (Expression) ((ParseValue) stack.get(start - 5)).value;
                String schema = (String) ((ParseValue) stack.get(start - 2)).value;
                ObjectArrayList options = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                ProcedureParameter createDatabase = new ProcedureParameter(aliasListExpression, schema, options);
                return new ParseValue(37, createDatabase);
            }
            case 109: {
                // Actions 109 and 110 both give null, so later code cannot tell those two forms
                // apart. Action 111 gives the list found inside the delimiters.
                return new ParseValue(115, null);
            }
            case 110: {
                return new ParseValue(115, null);
            }
            case 111: {
                ObjectArrayList options = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(115, options);
            }
            case 112: {
                // Actions 112 and 113 build a comma-separated list of expressions. The second
                // appends to the list two symbols down and does not read offset 1.
                Expression option = (Expression) ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(option);
                return new ParseValue(114, list);
            }
            case 113: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Expression option = (Expression) ((ParseValue) stack.get(start - 0)).value;
                list.add(option);
                return new ParseValue(114, list);
            }
            case 114: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                QualifiedName table = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                ConfigOption show = new ConfigOption(table, temp);
                return new ParseValue(5, show);
            }
            case 115: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                QualifiedName table = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                Object where = ((ParseValue) stack.get(start - 0)).value;
                // This form has no name or value lists, only the where value. Actions 116 and 117
                // take both lists from a two-element array.
                CacheSnapshot describe = new CacheSnapshot(table, temp, null, null, where);
                return new ParseValue(4, describe);
            }
            case 116: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 4)).value;
                QualifiedName tableName = (QualifiedName) ((ParseValue) stack.get(start - 3)).value;
                // The array at offset 1 holds two lists, and element 0 and element 1 are passed in
                // that order. This form has no where value, so null is passed.
                ObjectArrayList[] nameExpressions = (ObjectArrayList[]) ((ParseValue) stack.get(start - 1)).value;
                CacheSnapshot describe = new CacheSnapshot(tableName, temp, nameExpressions[0], nameExpressions[1], null);
                return new ParseValue(4, describe);
            }
            case 117: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 5)).value;
                QualifiedName tableName = (QualifiedName) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList[] nameExpressions = (ObjectArrayList[]) ((ParseValue) stack.get(start - 2)).value;
                Object where = ((ParseValue) stack.get(start - 0)).value;
                CacheSnapshot describe = new CacheSnapshot(tableName, temp, nameExpressions[0], nameExpressions[1], where);
                return new ParseValue(4, describe);
            }
            case 118: {
                ColumnDefinition column = (ColumnDefinition) ((ParseValue) stack.get(start - 0)).value;
                // Starts a two-slot array. Slot 0 collects column definitions, and slot 1, left
                // null here, collects table constraints.
                ObjectArrayList[] lists = new ObjectArrayList[]{new ObjectArrayList(10), null};
                lists[0].add(column);
                return new ParseValue(75, lists);
            }
            case 119: {
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseValue) stack.get(start - 2)).value;
                ColumnDefinition column = (ColumnDefinition) ((ParseValue) stack.get(start - 0)).value;
                lists[0].add(column);
                return new ParseValue(75, lists);
            }
            case 120: {
                ObjectArrayList[] lists = (ObjectArrayList[]) ((ParseValue) stack.get(start - 2)).value;
                TableConstraint constraint = (TableConstraint) ((ParseValue) stack.get(start - 0)).value;
                // The constraint list is created only when the first constraint arrives, so slot 1
                // stays null for a definition without constraints. Later constraints are added to
                // the same list.
                if (lists[1] == null) {
                    lists[1] = new ObjectArrayList();
                }
                lists[1].add(constraint);
                return new ParseValue(75, lists);
            }
            case 121: {
                // Actions 121 and 122 let either a select or an expression stand in the same place
                // under code 63.
                SelectStatement select = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(63, select);
            }
            case 122: {
                Expression selectExpression = (Expression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(63, selectExpression);
            }
            case 123: {
                // Actions 123 to 145 pass on the token's whole ParseValue, not just its value, so
                // its kind and positions remain available to later actions.
                ParseValue call = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, call);
            }
            case 124: {
                ParseValue createSyntaxFunction = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, createSyntaxFunction);
            }
            case 125: {
                ParseValue fromDual = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, fromDual);
            }
            case 126: {
                ParseValue processList = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, processList);
            }
            case 127: {
                ParseValue keyword = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, keyword);
            }
            case 128: {
                ParseValue str = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, str);
            }
            case 129: {
                ParseValue schema = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, schema);
            }
            case 130: {
                ParseValue kill = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, kill);
            }
            case 131: {
                ParseValue vars = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, vars);
            }
            case 132: {
                ParseValue engines = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, engines);
            }
            case 133: {
                ParseValue schemas = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, schemas);
            }
            case 134: {
                ParseValue plugin = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, plugin);
            }
            case 135: {
                ParseValue global = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, global);
            }
            case 136: {
                ParseValue collations = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, collations);
            }
            case 137: {
                ParseValue charSet = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, charSet);
            }
            case 138: {
                ParseValue stmt = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, stmt);
            }
            case 139: {
                ParseValue columns = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, columns);
            }
            case 140: {
                ParseValue status = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, status);
            }
            case 141: {
                ParseValue grants = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, grants);
            }
            case 142: {
                ParseValue statement = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, statement);
            }
            case 143: {
                ParseValue statement = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, statement);
            }
            case 144: {
                ParseValue statement = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, statement);
            }
            case 145: {
                ParseValue statement = (ParseValue) stack.get(start - 0);
                return new ParseValue(43, statement);
            }
            case 146: {
                // A function name arrives either as a plain string or, in action 147, as a keyword
                // token nested inside the symbol's value, whose string is then taken.
                String function = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(44, function);
            }
            case 147: {
                ParseValue first = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                String function = (String) first.value;
                return new ParseValue(44, function);
            }
            case 148: {
                String column = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(46, column);
            }
            case 149: {
                Object column = ((ParseValue) stack.get(start - 0)).value;
                // Only an Identifier is accepted as a column name here, and its column name string
                // replaces it. Any other value fails with the message below.
                if (column instanceof Identifier)
                    return new ParseValue(46, ((Identifier) column).getColumnName());
                throw SQLState.SQLException("Syntax Error: {v 'columnName'} should be used as column name", 270336);
            }
            case 150: {
                String left = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(47, left);
            }
            case 151: {
                // Joins two names with a dot, so "s" and "t" become "s.t". The symbol between them
                // is not read.
                String left = (String) ((ParseValue) stack.get(start - 2)).value;
                String right = (String) ((ParseValue) stack.get(start - 0)).value;
                left += "." + right;
                return new ParseValue(47, left);
            }
            case 152: {
                String left = (String) ((ParseValue) stack.get(start - 0)).value;
                // Actions 152 and 153 build a list of name strings; the second appends to the list
                // found two symbols down.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(left);
                return new ParseValue(71, list);
            }
            case 153: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                String left = (String) ((ParseValue) stack.get(start - 0)).value;
                list.add(left);
                return new ParseValue(71, list);
            }
            case 154: {
                // A select item with no alias passes through unchanged.
                Object columnName = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(64, columnName);
            }
            case 155: {
                // When an alias follows the value directly, the pair goes through toNamedValue.
                // Action 156 does the same, with one symbol skipped between the value and the
                // alias.
                Object value = ((ParseValue) stack.get(start - 1)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                Identifier namedValue = toNamedValue(value, name);
                return new ParseValue(64, namedValue);
            }
            case 156: {
                Object value = ((ParseValue) stack.get(start - 2)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                Identifier namedValue = toNamedValue(value, name);
                return new ParseValue(64, namedValue);
            }
            case 157: {
                // Returns an empty String array rather than null, giving a list of zero names.
                String[] names = new String[0];
                return new ParseValue(64, names);
            }
            case 158: {
                String name = (String) ((ParseValue) stack.get(start - 2)).value;
                // Wraps the name found two symbols down in a one-element String array.
                String[] names = new String[]{name};
                return new ParseValue(64, names);
            }
            case 159: {
                // Code 78 can carry either a Boolean or a list: action 159 forwards a flag, 160
                // forwards the list inside delimiters, and 161 gives the default Boolean.FALSE.
                Boolean flag = (Boolean) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(78, flag);
            }
            case 160: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(78, list);
            }
            case 161: {
                Boolean flag = Boolean.FALSE;
                return new ParseValue(78, flag);
            }
            case 162: {
                // Many optional flags here follow the same pattern: an absent keyword gives null
                // and a present one gives a non-null Boolean. Some actions, such as 161, 228 and
                // 371, give FALSE, and action 199 reads a flag's value, so the value is not always
                // ignored.
                return new ParseValue(48, null);
            }
            case 163: {
                Boolean flag = Boolean.TRUE;
                return new ParseValue(48, flag);
            }
            case 164: {
                // With no top clause the result is null. Action 165 gives the count as a Number,
                // and 166 gives a percentage wrapped in a one-element array, so the three forms
                // differ by class.
                return new ParseValue(79, null);
            }
            case 165: {
                Number top = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(79, top);
            }
            case 166: {
                Number top = (Number) ((ParseValue) stack.get(start - 1)).value;
                // The bound check uses intValue, so a fractional value is truncated first: 100.5
                // becomes 100 and passes, while 101 fails.
                if (top.intValue() < 0 || top.intValue() > 100)
                    throw SQLState.SQLException("Syntax Error: n of 'top n percent' should between 0~100.", 270336);
                Object[] topPercent = new Object[]{top};
                return new ParseValue(79, topPercent);
            }
            case 167: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                // Actions 167 and 168 collect values into a list; the second appends to the list
                // found two symbols down.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(value);
                return new ParseValue(72, list);
            }
            case 168: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object value = ((ParseValue) stack.get(start - 0)).value;
                list.add(value);
                return new ParseValue(72, list);
            }
            case 169: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                // Actions 169 and 170 make a one-part name. Actions 171 and 172 fill database,
                // schema and name from the symbols at even offsets, passing null for a missing
                // database and null as the last argument.
                QualifiedName qualifiedName = new QualifiedName(name);
                return new ParseValue(66, qualifiedName);
            }
            case 170: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                QualifiedName qualifiedName = new QualifiedName(name);
                return new ParseValue(66, qualifiedName);
            }
            case 171: {
                String database = (String) ((ParseValue) stack.get(start - 4)).value;
                String schema = (String) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                QualifiedName qualifiedName = new QualifiedName(database, schema, name, null);
                return new ParseValue(66, qualifiedName);
            }
            case 172: {
                String schema = (String) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                QualifiedName qualifiedName = new QualifiedName(null, schema, name, null);
                return new ParseValue(66, qualifiedName);
            }
            case 173: {
                // Code 68 covers several FROM sources: a qualified name, a reference to a
                // subquery, a chain in parentheses, or a lookup statement.
                QualifiedName qulifiedName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(68, qulifiedName);
            }
            case 174: {
                // Refers to the subquery registered most recently at the current cursor level. The
                // index is the size of that level's list minus one, so with three registered
                // subqueries it is 2. The list read here is the one to which action 398 adds each
                // closed subquery.
                ObjectArrayList list = (ObjectArrayList) this.parseContext.stateStack.get(this.parseContext.cursor);
                SubqueryIndexReference variable = new SubqueryIndexReference(list.size() - 1, this.parseContext.context);
                return new ParseValue(68, variable);
            }
            case 175: {
                ConditionChain groupConcatFunction = (ConditionChain) ((ParseValue) stack.get(start - 1)).value;
                // Marks the chain as parenthesized and returns the same object instead of wrapping
                // it.
                groupConcatFunction.parenthesized = true;
                return new ParseValue(68, groupConcatFunction);
            }
            case 176: {
                ObjectArrayList selectExpressions = (ObjectArrayList) ((ParseValue) stack.get(start - 6)).value;
                String table = (String) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList conditions = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                // Takes the select list six symbols down, a table name and a condition list,
                // together with the context and source name from parseContext.
                ValuesStatement lookup = new ValuesStatement(table, conditions, selectExpressions, this.parseContext.context, this.parseContext.getSourceName());
                return new ParseValue(68, lookup);
            }
            case 177: {
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(67, qualifiedName);
            }
            case 178: {
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                String alias = (String) ((ParseValue) stack.get(start - 0)).value;
                // setAlias is called with a QualifiedName here, so the alias always lands on the
                // name. Action 179 is the same, except that it skips the symbol between the name
                // and the alias.
                setAlias(qualifiedName, alias);
                return new ParseValue(67, qualifiedName);
            }
            case 179: {
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 2)).value;
                String alias = (String) ((ParseValue) stack.get(start - 0)).value;
                setAlias(qualifiedName, alias);
                return new ParseValue(67, qualifiedName);
            }
            case 180: {
                // Action 180 forwards any FROM target without an alias. Actions 181 and 182 pass
                // the target through setAlias, so an alias on a target of another type is dropped
                // without error.
                Object target = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(69, target);
            }
            case 181: {
                Object target = ((ParseValue) stack.get(start - 1)).value;
                String alias = (String) ((ParseValue) stack.get(start - 0)).value;
                setAlias(target, alias);
                return new ParseValue(69, target);
            }
            case 182: {
                Object target = ((ParseValue) stack.get(start - 2)).value;
                String as = (String) ((ParseValue) stack.get(start - 0)).value;
                setAlias(target, as);
                return new ParseValue(69, target);
            }
            case 183: {
                // Reads five of the twelve symbols of this form, at offsets 11, 8, 6, 3 and 0, and
                // builds a PivotAggregate with the parse context. Action 184 is one symbol
                // shorter, so each of its offsets except the alias on top is one less.
                Object table = ((ParseValue) stack.get(start - 11)).value;
                String dense_rank = (String) ((ParseValue) stack.get(start - 8)).value;
                Object partitionBy = ((ParseValue) stack.get(start - 6)).value;
                Object orderBy = ((ParseValue) stack.get(start - 3)).value;
                String alias = (String) ((ParseValue) stack.get(start - 0)).value;
                PivotAggregate function = new PivotAggregate(table, dense_rank, partitionBy, orderBy, alias, this.parseContext.context);
                return new ParseValue(69, function);
            }
            case 184: {
                Object table = ((ParseValue) stack.get(start - 10)).value;
                String rankFunction = (String) ((ParseValue) stack.get(start - 7)).value;
                Object partitionBy = ((ParseValue) stack.get(start - 5)).value;
                Object orderBy = ((ParseValue) stack.get(start - 2)).value;
                String alias = (String) ((ParseValue) stack.get(start - 0)).value;
                PivotAggregate function = new PivotAggregate(table, rankFunction, partitionBy, orderBy, alias, this.parseContext.context);
                return new ParseValue(69, function);
            }
            case 185: {
                // Reads offsets 12, 9, 7, 4 and 0 into a PivotResultSet. Action 186 is one symbol
                // shorter and moves each of the first four offsets down by one.
                Object source = ((ParseValue) stack.get(start - 12)).value;
                String dense_rank = (String) ((ParseValue) stack.get(start - 9)).value;
                String partitionTableName = (String) ((ParseValue) stack.get(start - 7)).value;
                ObjectArrayList partitionExpressions = (ObjectArrayList) ((ParseValue) stack.get(start - 4)).value;
                String orderByColumnOrRowName = (String) ((ParseValue) stack.get(start - 0)).value;
                PivotResultSet function = new PivotResultSet(source, dense_rank, partitionTableName, partitionExpressions, orderByColumnOrRowName, this.parseContext.context);
                return new ParseValue(69, function);
            }
            case 186: {
                Object source = ((ParseValue) stack.get(start - 11)).value;
                String dense_rank = (String) ((ParseValue) stack.get(start - 8)).value;
                String partitionTableName = (String) ((ParseValue) stack.get(start - 6)).value;
                ObjectArrayList partitionExpressions = (ObjectArrayList) ((ParseValue) stack.get(start - 3)).value;
                String orderByColumnOrRowName = (String) ((ParseValue) stack.get(start - 0)).value;
                PivotResultSet function = new PivotResultSet(source, dense_rank, partitionTableName, partitionExpressions, orderByColumnOrRowName, this.parseContext.context);
                return new ParseValue(69, function);
            }
            case 187: {
                Object column = ((ParseValue) stack.get(start - 3)).value;
                ParseValue operator = (ParseValue) stack.get(start - 2);
                Object expression = ((ParseValue) stack.get(start - 1)).value;
                Object check = ((ParseValue) stack.get(start - 0)).value;
                // The operator token supplies its kind as the operator code and, through whether
                // its value is non-null, a second Boolean argument. The last symbol is an optional
                // check part.
                ConditionChain groupConcatFunction = new ConditionChain(column, expression, operator.kind, operator.value != null, check);
                return new ParseValue(59, groupConcatFunction);
            }
            case 188: {
                ConditionChain groupConcatFunction = (ConditionChain) ((ParseValue) stack.get(start - 3)).value;
                ParseValue operator = (ParseValue) stack.get(start - 2);
                Object expression = ((ParseValue) stack.get(start - 1)).value;
                Object check = ((ParseValue) stack.get(start - 0)).value;
                // Chains by making the existing ConditionChain the left operand of a new one, so
                // each step wraps the previous chain and the first link ends up innermost.
                ConditionChain chain = new ConditionChain(groupConcatFunction, expression, operator.kind, operator.value != null, check);
                return new ParseValue(59, chain);
            }
            case 189: {
                // With no check part the result is null. Action 190 checks that a condition is
                // boolean, and action 191 passes on a list found one symbol down.
                return new ParseValue(58, null);
            }
            case 190: {
                Object checkCondition = ((ParseValue) stack.get(start - 0)).value;
                // A condition that cannot be shown to be boolean stops the parse here, and the
                // simplified form replaces the raw one.
                checkCondition = checkBooleanExpression(checkCondition, this.parseContext.getSourceId(), this.parseContext.getSourceName());
                return new ParseValue(58, checkCondition);
            }
            case 191: {
                ObjectArrayList when = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(58, when);
            }
            case 192: {
                // Actions 192 and 193 accept a plain value or a ConditionChain in the same
                // position.
                Object when = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(70, when);
            }
            case 193: {
                ConditionChain groupConcatFunction = (ConditionChain) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(70, groupConcatFunction);
            }
            case 194: {
                Object when = ((ParseValue) stack.get(start - 0)).value;
                // Actions 194 to 197 build two separate lists, under codes 74 and 84, in the same
                // way: the first item starts a ten-slot list and each later item is appended to
                // the list found two symbols down.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(when);
                return new ParseValue(74, list);
            }
            case 195: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object when = ((ParseValue) stack.get(start - 0)).value;
                list.add(when);
                return new ParseValue(74, list);
            }
            case 196: {
                Object when = ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(when);
                return new ParseValue(84, list);
            }
            case 197: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object when = ((ParseValue) stack.get(start - 0)).value;
                list.add(when);
                return new ParseValue(84, list);
            }
            case 198: {
                // Simplifies the expression at once but, unlike WHERE and HAVING, does not check
                // that it is boolean.
                Object condition = Operators.simplifyExpression(((ParseValue) stack.get(start - 0)).value, this.parseContext.getSourceId(), this.parseContext.getSourceName());
                return new ParseValue(83, condition);
            }
            case 199: {
                // Applies column options to the definition found six symbols down. The name is set
                // first, and each optional part is applied only when present, so absent options
                // leave the values from the type action unchanged.
                String hint = (String) ((ParseValue) stack.get(start - 7)).value;
                ColumnDefinition table = (ColumnDefinition) ((ParseValue) stack.get(start - 6)).value;
                Boolean only = (Boolean) ((ParseValue) stack.get(start - 5)).value;
                Boolean autoIncrement = (Boolean) ((ParseValue) stack.get(start - 4)).value;
                Object[] column = (Object[]) ((ParseValue) stack.get(start - 3)).value;
                Boolean firstColumn = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Boolean lastColumn = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String indexes = (String) ((ParseValue) stack.get(start - 0)).value;
                table.setName(hint);
                if (only != null) {
                    // Here the flag's value matters: TRUE stores 1, FALSE stores 0, and null
                    // leaves nullability as it was.
                    table.setNullable(only.booleanValue() ? 1 : 0);
                }
                if (autoIncrement != null) {
                    table.setAutoIncrement(true);
                }
                if (column != null) {
                    // A present default arrives as a one-element array, so an array holding null
                    // still sets a null default, while a null array skips the call.
                    table.setDefaultValue(column[0]);
                }
                if (firstColumn != null) {
                    // Presence alone turns on the unique and primary key settings; the Boolean
                    // values are not read.
                    table.setUnique(true);
                }
                if (lastColumn != null) {
                    table.setPrimaryKey(true);
                }
                if (indexes != null) {
                    table.setComment(indexes);
                }
                return new ParseValue(61, table);
            }
            case 200: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                // Actions 200 to 219 build a ColumnDefinition from a type code, a size, a scale
                // and an optional name string. Actions 200 to 206 take the code from the type
                // token's kind, and 207 onward use fixed codes. Forms with a number read it at
                // offset 1 and the type at offset 3, skipping offsets 2 and 0.
                ColumnDefinition table = new ColumnDefinition(type.kind, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 201: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                Number precision = (Number) ((ParseValue) stack.get(start - 1)).value;
                // The number is truncated by intValue before it becomes the size, and no range
                // check is made here.
                ColumnDefinition table = new ColumnDefinition(type.kind, precision.intValue(), 0, null);
                return new ParseValue(62, table);
            }
            case 202: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(type.kind, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 203: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                Number length = (Number) ((ParseValue) stack.get(start - 1)).value;
                // Actions 203 and 205 read a length in the same way that 201 reads a precision,
                // and the number goes into the same constructor argument.
                ColumnDefinition table = new ColumnDefinition(type.kind, length.intValue(), 0, null);
                return new ParseValue(62, table);
            }
            case 204: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(type.kind, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 205: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                Number length = (Number) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(type.kind, length.intValue(), 0, null);
                return new ParseValue(62, table);
            }
            case 206: {
                ParseValue type = (ParseValue) stack.get(start - 5);
                Number precision = (Number) ((ParseValue) stack.get(start - 3)).value;
                Number digit = (Number) ((ParseValue) stack.get(start - 1)).value;
                // The two numbers become precision and scale in that order, so numbers 10 and 2
                // give precision 10 and scale 2.
                ColumnDefinition table = new ColumnDefinition(type.kind, precision.intValue(), digit.intValue(), null);
                return new ParseValue(62, table);
            }
            case 207: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                // The type token is read but its kind is not used; the code 4 is fixed, as 1115 is
                // in actions 208 and 210.
                ColumnDefinition table = new ColumnDefinition(4, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 208: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(1115, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 209: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                Number size = (Number) ((ParseValue) stack.get(start - 1)).value;
                // Only the size at offset 1 is taken; instead of the token's kind, the fixed code
                // 1 is used, as in action 211.
                ColumnDefinition table = new ColumnDefinition(1, size.intValue(), 0, null);
                return new ParseValue(62, table);
            }
            case 210: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(1115, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 211: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                Number size = (Number) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(1, size.intValue(), 0, null);
                return new ParseValue(62, table);
            }
            case 212: {
                String name = (String) ((ParseValue) stack.get(start - 1)).value;
                // A named type keeps its name string as the last argument under the fixed code
                // 1111. Action 213 also takes a size.
                ColumnDefinition table = new ColumnDefinition(1111, 0, 0, name);
                return new ParseValue(62, table);
            }
            case 213: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                Number size = (Number) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(1111, size.intValue(), 0, name);
                return new ParseValue(62, table);
            }
            case 214: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                // Actions 214 to 219 use the fixed codes 91, 92 and 93. Their longer forms store
                // the string found at offset 1 as the last argument, not as a number.
                ColumnDefinition table = new ColumnDefinition(91, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 215: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                String length = (String) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(91, 0, 0, length);
                return new ParseValue(62, table);
            }
            case 216: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(92, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 217: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                String length = (String) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(92, 0, 0, length);
                return new ParseValue(62, table);
            }
            case 218: {
                ParseValue type = (ParseValue) stack.get(start - 0);
                ColumnDefinition table = new ColumnDefinition(93, 0, 0, null);
                return new ParseValue(62, table);
            }
            case 219: {
                ParseValue type = (ParseValue) stack.get(start - 3);
                String length = (String) ((ParseValue) stack.get(start - 1)).value;
                ColumnDefinition table = new ColumnDefinition(93, 0, 0, length);
                return new ParseValue(62, table);
            }
            case 220: {
                // An absent WHERE gives null. Otherwise action 221 checks that the condition is
                // boolean and keeps its simplified form.
                return new ParseValue(54, null);
            }
            case 221: {
                Object where = ((ParseValue) stack.get(start - 0)).value;
                where = checkBooleanExpression(where, this.parseContext.getSourceId(), this.parseContext.getSourceName());
                return new ParseValue(54, where);
            }
            case 222: {
                // Actions 222 to 231 give null for each absent optional clause and the clause's
                // value when present. Action 230 applies the same boolean check as WHERE.
                return new ParseValue(51, null);
            }
            case 223: {
                ObjectArrayList groupBy = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(51, groupBy);
            }
            case 224: {
                return new ParseValue(49, null);
            }
            case 225: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(49, list);
            }
            case 226: {
                return new ParseValue(56, null);
            }
            case 227: {
                // Actions 227 and 228 give TRUE and FALSE, both non-null, so a null test treats
                // either as present. Action 226 gives null when the keyword is absent.
                Boolean flag = Boolean.TRUE;
                return new ParseValue(56, flag);
            }
            case 228: {
                Boolean flag = Boolean.FALSE;
                return new ParseValue(56, flag);
            }
            case 229: {
                return new ParseValue(55, null);
            }
            case 230: {
                Object having = ((ParseValue) stack.get(start - 0)).value;
                having = checkBooleanExpression(having, this.parseContext.getSourceId(), this.parseContext.getSourceName());
                return new ParseValue(55, having);
            }
            case 231: {
                return new ParseValue(52, null);
            }
            case 232: {
                // Packs a five-slot array: the select list; a distinct marker that is TRUE when
                // the distinct token's kind is non-zero and null otherwise; a Boolean that tells
                // this form from the one in action 233; the value read next; and the top value.
                // Actions 234 and 235 use the same layout with null in slot 0.
                Object selectExpressions = ((ParseValue) stack.get(start - 5)).value;
                ParseValue distinct = (ParseValue) stack.get(start - 4);
                Object where = ((ParseValue) stack.get(start - 2)).value;
                Object topN = ((ParseValue) stack.get(start - 0)).value;
                // Slot 2 is TRUE here, which marks slot 3 as the value read at offset 2.
                Object[] clause = new Object[]{selectExpressions, distinct.kind != 0 ? Boolean.TRUE : null, Boolean.TRUE, where, topN};
                return new ParseValue(52, clause);
            }
            case 233: {
                Object selectExpressions = ((ParseValue) stack.get(start - 5)).value;
                ParseValue distinct = (ParseValue) stack.get(start - 4);
                Object limitNumExpression = ((ParseValue) stack.get(start - 3)).value;
                Object topN = ((ParseValue) stack.get(start - 0)).value;
                // Slot 2 is FALSE here, and slot 3 holds the value read at offset 3 instead.
                Object[] clause = new Object[]{selectExpressions, distinct.kind != 0 ? Boolean.TRUE : null, Boolean.FALSE, limitNumExpression, topN};
                return new ParseValue(52, clause);
            }
            case 234: {
                ParseValue distinct = (ParseValue) stack.get(start - 4);
                Object where = ((ParseValue) stack.get(start - 2)).value;
                Object topN = ((ParseValue) stack.get(start - 0)).value;
                Object[] clause = new Object[]{null, distinct.kind != 0 ? Boolean.TRUE : null, Boolean.TRUE, where, topN};
                return new ParseValue(52, clause);
            }
            case 235: {
                ParseValue distinct = (ParseValue) stack.get(start - 4);
                Object limitNumExpression = ((ParseValue) stack.get(start - 3)).value;
                Object topN = ((ParseValue) stack.get(start - 0)).value;
                Object[] clause = new Object[]{null, distinct.kind != 0 ? Boolean.TRUE : null, Boolean.FALSE, limitNumExpression, topN};
                return new ParseValue(52, clause);
            }
            case 236: {
                return new ParseValue(50, null);
            }
            case 237: {
                // An absent ORDER BY gives null; when present, the result is the list of items
                // built by actions 240 and 241.
                ObjectArrayList orderBy = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(50, orderBy);
            }
            case 238: {
                return new ParseValue(57, null);
            }
            case 239: {
                Boolean flag = Boolean.TRUE;
                return new ParseValue(57, flag);
            }
            case 240: {
                Object column = ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(column);
                return new ParseValue(86, list);
            }
            case 241: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object column = ((ParseValue) stack.get(start - 0)).value;
                list.add(column);
                return new ParseValue(86, list);
            }
            case 242: {
                // Actions 242 to 244 give an order item: the bare expression in 242 and 243, and
                // in 244 the expression wrapped in a one-element array, which differs by class
                // from the bare forms.
                Object columnExpression = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(85, columnExpression);
            }
            case 243: {
                Object columnExpression = ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(85, columnExpression);
            }
            case 244: {
                Object columnExpression = ((ParseValue) stack.get(start - 1)).value;
                Object[] order = new Object[]{columnExpression};
                return new ParseValue(85, order);
            }
            case 245: {
                // Actions 245 to 255 pass the operator token itself on under code 45, keeping its
                // kind for actions that read operator.kind.
                ParseValue update = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, update);
            }
            case 246: {
                ParseValue update = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, update);
            }
            case 247: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 248: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 249: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 250: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 251: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 252: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 253: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 254: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 255: {
                ParseValue symbol = (ParseValue) stack.get(start - 0);
                return new ParseValue(45, symbol);
            }
            case 256: {
                // Actions 256 to 264 turn literals and primaries into expression values: numbers,
                // strings and other values pass as they are, a name string becomes an Identifier,
                // and action 260 gives null.
                Number number = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, number);
            }
            case 257: {
                String text = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, text);
            }
            case 258: {
                String text = (String) ((ParseValue) stack.get(start - 0)).value;
                Identifier identifier = new Identifier(text);
                return new ParseValue(87, identifier);
            }
            case 259: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, value);
            }
            case 260: {
                return new ParseValue(87, null);
            }
            case 261: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, value);
            }
            case 262: {
                Expression value = (Expression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, value);
            }
            case 263: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                // A parenthesized list with one item yields that item, so (x) is just x. Two or
                // more items yield an Object array that acts as a row value, so (1, 2) becomes a
                // two-element array.
                Object value = list.size() == 1 ? list.get(0) : list.toArray();
                return new ParseValue(87, value);
            }
            case 264: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                // Wraps the list's items in a BuiltinFunction with the fixed code -2.
                BuiltinFunction function = new BuiltinFunction(-2, list.toArray());
                return new ParseValue(87, function);
            }
            case 265: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                // Actions 265 to 276 apply a binary operator through evaluateOperator, with the
                // left operand two symbols down and the right operand on top. Most use a fixed
                // operator code; 273 and 274 take the code from the middle token's kind.
                result = evaluateOperator(22, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 266: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(26, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 267: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(27, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 268: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(23, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 269: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(20, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 270: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(24, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 271: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(25, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 272: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(37, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 273: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                ParseValue operator = (ParseValue) stack.get(start - 1);
                Object right = ((ParseValue) stack.get(start - 0)).value;
                result = evaluateOperator(operator.kind, result, right);
                return new ParseValue(87, result);
            }
            case 274: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                ParseValue operator = (ParseValue) stack.get(start - 1);
                Object right = ((ParseValue) stack.get(start - 0)).value;
                result = evaluateOperator(operator.kind, result, right);
                return new ParseValue(87, result);
            }
            case 275: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(63, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 276: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(64, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 277: {
                // Actions 277, 278 and 280 apply a unary operator code to the single operand, and
                // 279 returns its operand unchanged.
                Object result = Operators.unaryOperation(65, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 278: {
                Object result = Operators.unaryOperation(72, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 279: {
                Object result = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, result);
            }
            case 280: {
                Object result = Operators.unaryOperation(29, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(87, result);
            }
            case 281: {
                Object booleanExpression = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                // Uses operator 151 when the optional NOT is absent and 152 when it is present;
                // the last symbol is not read.
                booleanExpression = Operators.unaryOperation(not == null ? 151 : 152, booleanExpression);
                return new ParseValue(87, booleanExpression);
            }
            case 282: {
                Object variable = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object values = ((ParseValue) stack.get(start - 0)).value;
                // Both sides are unwrapped. A left side that is still an array after unwrapping,
                // meaning a row of two or more values, is refused. The right side may remain an
                // array and becomes the value list.
                Object operand = unwrapSingle(variable);
                if (operand instanceof Object[])
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                BinaryOperation in = BinaryOperation.createIn(operand, not,
                        unwrapSingle(values));
                return new ParseValue(87, in);
            }
            case 283: {
                // Reads the left operand and the NOT flag but no list, and returns a constant:
                // FALSE without NOT and TRUE with it. A row-valued left side is still refused
                // first.
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                expr1 = unwrapSingle(expr1);
                if (expr1 instanceof Object[])
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                Boolean aBoolean = not == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseValue(87, aBoolean);
            }
            case 284: {
                Object expr1 = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object expr2 = ((ParseValue) stack.get(start - 0)).value;
                // Without an ESCAPE part the escape character is a backslash.
                expr1 = BinaryOperation.createLike(expr1, expr2, new Character('\\'), not);
                return new ParseValue(87, expr1);
            }
            case 285: {
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                Object escape = ((ParseValue) stack.get(start - 0)).value;
                // The escape value must be a Character; a value of any other class fails with the
                // message below.
                if (escape instanceof Character) {
                    expr1 = BinaryOperation.createLike(expr1, expr2,
                            (Character) escape, not);
                    return new ParseValue(87, expr1);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'} should be used in SQL LIKE clause", 270336);
            }
            case 286: {
                // Works like the LIKE form but goes through createIlike, also with a backslash as
                // the default escape.
                Object expr1 = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                expr1 = BinaryOperation.createIlike(expr1,
                        ((ParseValue) stack.get(start - 0)).value, new Character('\\'), not);
                return new ParseValue(87, expr1);
            }
            case 287: {
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                Object escape = ((ParseValue) stack.get(start - 0)).value;
                if (escape instanceof Character) {
                    expr1 = BinaryOperation.createIlike(expr1, expr2,
                            (Character) escape, not);
                    return new ParseValue(87, expr1);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'} should be used in SQL ILIKE clause", 270336);
            }
            case 288: {
                Object booleanExpression = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, booleanExpression);
            }
            case 289: {
                // There are two BETWEEN forms. This one reads the flag deepest, at offset 7, and
                // the operands at 5, 3 and 1, and passes TRUE last. Action 290 reads offsets 4, 3,
                // 2 and 0 and passes null last.
                Boolean checkRange = (Boolean) ((ParseValue) stack.get(start - 7)).value;
                Object expr1 = ((ParseValue) stack.get(start - 5)).value;
                expr1 = BinaryOperation.createBetween(expr1,
                        checkRange, ((ParseValue) stack.get(start - 3)).value,
                        ((ParseValue) stack.get(start - 1)).value, Boolean.TRUE);
                return new ParseValue(87, expr1);
            }
            case 290: {
                Object expr1 = ((ParseValue) stack.get(start - 4)).value;
                Boolean checkRange = (Boolean) ((ParseValue) stack.get(start - 3)).value;
                Object expr2 = ((ParseValue) stack.get(start - 2)).value;
                Object expr3 = ((ParseValue) stack.get(start - 0)).value;
                expr1 = BinaryOperation.createBetween(expr1,
                        checkRange, expr2, expr3, null);
                return new ParseValue(87, expr1);
            }
            case 291: {
                SubqueryExpression correlationNameExpression = (SubqueryExpression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(87, correlationNameExpression);
            }
            case 292: {
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                SubqueryExpression correlationNameExpression = (SubqueryExpression) ((ParseValue) stack.get(start - 0)).value;
                // Builds a BinaryOperation with code 43 from the NOT flag and the subquery.
                Object expr = new BinaryOperation(43, not, correlationNameExpression);
                return new ParseValue(87, expr);
            }
            case 293: {
                SubqueryExpression correlationNameExpression = (SubqueryExpression) ((ParseValue) stack.get(start - 0)).value;
                // Sets the subquery's quantifier to 137, or to 138 in action 294, on the existing
                // object instead of wrapping it.
                correlationNameExpression.quantifier = 137;
                return new ParseValue(87, correlationNameExpression);
            }
            case 294: {
                SubqueryExpression correlationNameExpression = (SubqueryExpression) ((ParseValue) stack.get(start - 0)).value;
                correlationNameExpression.quantifier = 138;
                return new ParseValue(87, correlationNameExpression);
            }
            case 295: {
                String name = (String) ((ParseValue) stack.get(start - 2)).value;
                // Handles a function with no arguments: the name two symbols down is resolved by
                // parseFunction. Action 296 passes the argument list to createFunctionCall as an
                // array.
                Object expr1 = Operators.parseFunction(name);
                return new ParseValue(93, expr1);
            }
            case 296: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList args = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Object expr1 = Operators.createFunctionCall(name, args.toArray());
                return new ParseValue(93, expr1);
            }
            case 297: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                // Only COUNT, matched without regard to case, may take a star. It is given one
                // null argument, so count(*) and COUNT(*) both become a call with a single null
                // slot. Any other name fails.
                if (name.equalsIgnoreCase("COUNT")) {
                    Object expr1 = Operators.createFunctionCall(name, new Object[1]);
                    return new ParseValue(93, expr1);
                }
                throw SQLState.SQLException("Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.", 270336);
            }
            case 298: {
                // Actions 298 and 299 differ from 295 and 296 only in that the name is a token
                // nested inside the symbol's value.
                ParseValue nameSymbol = (ParseValue) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) nameSymbol.value;
                Object expr1 = Operators.parseFunction(name);
                return new ParseValue(93, expr1);
            }
            case 299: {
                ParseValue nameSymbol = (ParseValue) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList args = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Object expr1 = Operators.createFunctionCall((String) nameSymbol.value, args.toArray());
                return new ParseValue(93, expr1);
            }
            case 300: {
                Object expr1 = ((ParseValue) stack.get(start - 6)).value;
                Object expr2 = ((ParseValue) stack.get(start - 4)).value;
                Object expr3 = ((ParseValue) stack.get(start - 2)).value;
                String len = (String) ((ParseValue) stack.get(start - 1)).value;
                // The deepest symbol must be a String function name. The two operand values and
                // the unit string, at offsets 4, 2 and 1, are passed to createWithUnit.
                expr1 = BuiltinFunction.createWithUnit((String) expr1, expr2, expr3, len);
                return new ParseValue(93, expr1);
            }
            case 301: {
                String extract = (String) ((ParseValue) stack.get(start - 7)).value;
                Object datePartExpression = ((ParseValue) stack.get(start - 5)).value;
                Object fromExpression = ((ParseValue) stack.get(start - 3)).value;
                Object argument = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createWithThreeArgs(extract, datePartExpression, fromExpression, argument);
                return new ParseValue(93, function);
            }
            case 302: {
                Object intervalExpression = ((ParseValue) stack.get(start - 5)).value;
                Object time = ((ParseValue) stack.get(start - 3)).value;
                Object timestamp = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createWithKeyword((String) intervalExpression, time, timestamp);
                return new ParseValue(93, function);
            }
            case 303: {
                Object intervalExpression = ((ParseValue) stack.get(start - 3)).value;
                String time = (String) ((ParseValue) stack.get(start - 1)).value;
                // Actions 303 to 305 build casts: with no number the sizes are 0 and 0, with one
                // number they are that number and 0, and with two numbers both are used, each
                // truncated by intValue.
                BuiltinFunction function = BuiltinFunction.createCast(intervalExpression, time, 0, 0);
                return new ParseValue(93, function);
            }
            case 304: {
                Object intervalExpression = ((ParseValue) stack.get(start - 6)).value;
                String time = (String) ((ParseValue) stack.get(start - 4)).value;
                Number amount = (Number) ((ParseValue) stack.get(start - 2)).value;
                BuiltinFunction function = BuiltinFunction.createCast(intervalExpression, time, amount.intValue(), 0);
                return new ParseValue(93, function);
            }
            case 305: {
                Object expr2 = ((ParseValue) stack.get(start - 8)).value;
                String time = (String) ((ParseValue) stack.get(start - 6)).value;
                Number hour = (Number) ((ParseValue) stack.get(start - 4)).value;
                Number minute = (Number) ((ParseValue) stack.get(start - 2)).value;
                BuiltinFunction function = BuiltinFunction.createCast(expr2, time, hour.intValue(), minute.intValue());
                return new ParseValue(93, function);
            }
            case 306: {
                Object source = ((ParseValue) stack.get(start - 1)).value;
                // Actions 306 to 309 build trims. A missing pad becomes a single space and a
                // missing side becomes "BOTH", while the longest form passes pad and side as read.
                BuiltinFunction function = BuiltinFunction.createTrim(source, " ", "BOTH");
                return new ParseValue(93, function);
            }
            case 307: {
                String type = (String) ((ParseValue) stack.get(start - 3)).value;
                Object source = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(source, type, "BOTH");
                return new ParseValue(93, function);
            }
            case 308: {
                String str = (String) ((ParseValue) stack.get(start - 3)).value;
                Object source = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(source, " ", str);
                return new ParseValue(93, function);
            }
            case 309: {
                String type = (String) ((ParseValue) stack.get(start - 4)).value;
                String pad = (String) ((ParseValue) stack.get(start - 3)).value;
                Object substr = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(substr, pad, type);
                return new ParseValue(93, function);
            }
            case 310: {
                Boolean distinct = (Boolean) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList expressions = (ObjectArrayList) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList orderBy = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                String separator = (String) ((ParseValue) stack.get(start - 1)).value;
                // Packs the GROUP_CONCAT arguments as one element that is itself an array holding
                // the expression array, the ordering array or null, and the separator. The
                // distinct flag is true whenever the optional marker is present.
                AggregateFunction function = AggregateFunction.create("GROUP_CONCAT", distinct != null, new Object[]{new Object[]{expressions.toArray(), orderBy == null ? null : orderBy.toArray(), separator}});
                return new ParseValue(93, function);
            }
            case 311: {
                String name = (String) ((ParseValue) stack.get(start - 4)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                // The second argument to create is true only for COUNT, SUM and AVG, compared
                // without regard to case, and false for other names. A null returned by create is
                // reported as a syntax error.
                AggregateFunction function = AggregateFunction.create(name, name.equalsIgnoreCase("COUNT") || name.equalsIgnoreCase("SUM") || name.equalsIgnoreCase("AVG"), new Object[]{expr2});
                if (function == null)
                    throw SQLState.SQLException("Syntax Error: DISTINCT is only for aggregate function.", 270336);
                return new ParseValue(93, function);
            }
            case 312: {
                // No separator gives null. Action 313 requires the keyword to read SEPARATOR, in
                // any case, and returns the string that follows it.
                return new ParseValue(95, null);
            }
            case 313: {
                String separator = (String) ((ParseValue) stack.get(start - 1)).value;
                String expr1 = (String) ((ParseValue) stack.get(start - 0)).value;
                if (separator.equalsIgnoreCase("SEPARATOR"))
                    return new ParseValue(95, expr1);
                throw SQLState.SQLException("Syntax Error: you should use SEPARATOR for GROUP_CONCAT.", 270336);
            }
            case 314: {
                Object expr1 = ((ParseValue) stack.get(start - 0)).value;
                // Actions 314 and 315 build an expression list under code 112, each later item
                // appended to the list two symbols down.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(expr1);
                return new ParseValue(112, list);
            }
            case 315: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object expr1 = ((ParseValue) stack.get(start - 0)).value;
                list.add(expr1);
                return new ParseValue(112, list);
            }
            case 316: {
                // Actions 316 and 317 both forward a Number under code 82.
                Number offsetValue = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(82, offsetValue);
            }
            case 317: {
                Number offsetValue = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(82, offsetValue);
            }
            case 318: {
                String lookFunction = (String) ((ParseValue) stack.get(start - 2)).value;
                Object key = ((ParseValue) stack.get(start - 1)).value;
                // Builds a literal through createLiteral from the string two symbols down and the
                // value that follows it.
                Object value = BuiltinFunction.createLiteral(lookFunction, key);
                return new ParseValue(89, value);
            }
            case 319: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(91, value);
            }
            case 320: {
                Expression schemaExpression = (Expression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(91, schemaExpression);
            }
            case 321: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                String input = (String) ((ParseValue) stack.get(start - 1)).value;
                // Calls the named function with a single argument: a string in action 321 and an
                // expression in 322.
                Object call = Operators.createFunctionCall(name, new Object[]{input});
                return new ParseValue(91, call);
            }
            case 322: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                Expression input = (Expression) ((ParseValue) stack.get(start - 1)).value;
                Object call = Operators.createFunctionCall(name, new Object[]{input});
                return new ParseValue(91, call);
            }
            case 323: {
                Object value = ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(91, value);
            }
            case 324: {
                String value = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(92, value);
            }
            case 325: {
                Object value = ((ParseValue) stack.get(start - 2)).value;
                // Extends a value with another string through operator 26, so a sequence of
                // strings folds from left to right into one value.
                value = evaluateOperator(26, value, (String) ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(92, value);
            }
            case 326: {
                ObjectArrayList list = new ObjectArrayList(10);
                // Starts a list whose first item is null, unlike action 327, where the first item
                // comes from the stack.
                list.add(null);
                return new ParseValue(117, list);
            }
            case 327: {
                Object item = ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(item);
                return new ParseValue(117, list);
            }
            case 328: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 4)).value;
                Object item = ((ParseValue) stack.get(start - 2)).value;
                Object expr1 = ((ParseValue) stack.get(start - 0)).value;
                // Each step appends two items, the one at offset 2 and the one on top, so after
                // the first item the list grows in pairs.
                list.add(item);
                list.add(expr1);
                return new ParseValue(117, list);
            }
            case 329: {
                // Action 329 forwards the list inside the delimiters; 330 appends one more item to
                // it before forwarding.
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                return new ParseValue(116, list);
            }
            case 330: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 3)).value;
                Object item = ((ParseValue) stack.get(start - 1)).value;
                list.add(item);
                return new ParseValue(116, list);
            }
            case 331: {
                Boolean explain = (Boolean) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList display = (ObjectArrayList) ((ParseValue) stack.get(start - 3)).value;
                String expr = (String) ((ParseValue) stack.get(start - 2)).value;
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                // The argument order differs from the stack order: the name on top comes first,
                // then the string at offset 2, the list at offset 3 and the flag at offset 4.
                OwnedTable statement = new OwnedTable(qualifiedName, expr, display, explain);
                return new ParseValue(21, statement);
            }
            case 332: {
                return new ParseValue(97, null);
            }
            case 333: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(97, list);
            }
            case 334: {
                String subQuery = (String) ((ParseValue) stack.get(start - 0)).value;
                // Items in this list are either plain strings (actions 334 and 335) or two-element
                // arrays of a string and a Number (336 and 337), so one list can hold both kinds.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(subQuery);
                return new ParseValue(96, list);
            }
            case 335: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                String subQuery = (String) ((ParseValue) stack.get(start - 0)).value;
                list.add(subQuery);
                return new ParseValue(96, list);
            }
            case 336: {
                String subQuery = (String) ((ParseValue) stack.get(start - 3)).value;
                Number expr2 = (Number) ((ParseValue) stack.get(start - 1)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                Object[] resultFields = new Object[]{subQuery, expr2};
                list.add(resultFields);
                return new ParseValue(96, list);
            }
            case 337: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 5)).value;
                String subQuery = (String) ((ParseValue) stack.get(start - 3)).value;
                Number expr2 = (Number) ((ParseValue) stack.get(start - 1)).value;
                Object[] resultFields = new Object[]{subQuery, expr2};
                list.add(resultFields);
                return new ParseValue(96, list);
            }
            case 338: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                QualifiedName qualifiedName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                // Builds its statement from the list two symbols down and the name on top.
                ColumnListStatement statement = new ColumnListStatement(qualifiedName, list);
                return new ParseValue(22, statement);
            }
            case 339: {
                return new ParseValue(98, null);
            }
            case 340: {
                ObjectArrayList expression = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(98, expression);
            }
            case 341: {
                // Actions 341 and 342 build a name string; the second form joins two parts with a
                // dot.
                String columnExpression = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(65, columnExpression);
            }
            case 342: {
                String table = (String) ((ParseValue) stack.get(start - 2)).value;
                String columnExpression = (String) ((ParseValue) stack.get(start - 0)).value;
                table += "." + columnExpression;
                return new ParseValue(65, table);
            }
            case 343: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(name);
                return new ParseValue(73, list);
            }
            case 344: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                list.add(name);
                return new ParseValue(73, list);
            }
            case 345: {
                return new ParseValue(103, null);
            }
            case 346: {
                String switchExpression = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(103, switchExpression);
            }
            case 347: {
                return new ParseValue(100, null);
            }
            case 348: {
                Boolean indexKey = Boolean.TRUE;
                return new ParseValue(100, indexKey);
            }
            case 349: {
                // Reads the parts of the index statement at offsets 9, 7, 6, 5, 3 and 1. The list
                // of index names must match the list of keys one to one, except for the
                // single-name merge handled below.
                Object indexName = ((ParseValue) stack.get(start - 9)).value;
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 7)).value;
                ObjectArrayList indexNames = (ObjectArrayList) ((ParseValue) stack.get(start - 6)).value;
                String indexKind = (String) ((ParseValue) stack.get(start - 5)).value;
                QualifiedName table = (QualifiedName) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList keys = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                // More names than keys fails, and the message counts the missing expressions:
                // three names and one key report 2.
                if (indexNames.size() != keys.size())
                    if (indexNames.size() > keys.size())
                        throw SQLState.SQLException("Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed " + (indexNames.size() - keys.size()) + " index expression.", 270336);
                    else if (indexNames.size() < keys.size()) {
                        boolean abort = true;
                        // a single index name over several plain columns of one kind becomes one composite key
                        if (indexNames.size() == 1) {
                            // The merged key starts as a copy of the first key and then receives
                            // an Identifier array of all the columns, each key's first unique flag
                            // in order, and a formatted expression.
                            IndexDefinition mergedKey = new IndexDefinition();
                            Identifier[] columns = new Identifier[keys.size()];
                            boolean[] booleans = new boolean[columns.length];
                            int i = 0;
                            for (Object name = null; i < columns.length; i++) {
                                IndexDefinition key = (IndexDefinition) keys.get(i);
                                // A key with an ordering, or with a compiled expression that is
                                // not an Identifier, stops the loop and leaves i below the key
                                // count.
                                if (key.ordering != null || !(key.compiledExpression instanceof Identifier)) {
                                    break;
                                }
                                if (i == 0) {
                                    key = (IndexDefinition) keys.get(i);
                                    mergedKey.copyFrom(key);
                                } else if (mergedKey.dataType != key.dataType) {
                                    break;
                                }
                                columns[i] = (Identifier) key.compiledExpression;
                                booleans[i] = key.unique[0];
                            }
                            // Only a full pass replaces the list's contents with the single merged
                            // key. The list is changed in place, so the copy below sees one entry,
                            // matching the one name.
                            if (i == keys.size()) {
                                keys.clear();
                                keys.add(mergedKey);
                                mergedKey.compiledExpression = columns;
                                mergedKey.unique = booleans;
                                mergedKey.expression = Operators.formatExpression(columns);
                                abort = false;
                            }
                        }

                        // When merging fails, the message counts keys minus names, so one name and
                        // three keys report 2 missing names.
                        if (abort)
                            throw SQLState.SQLException("Create Index Grammar Error: indexName list must correspond to index expression list, but you had missed " + (keys.size() - indexNames.size()) + " indexName.", 270336);
                    }
                // Copies the keys into an array and names each one from the matching entry in the
                // name list.
                IndexDefinition[] ahs = new IndexDefinition[keys.size()];
                keys.copyTo(ahs);
                for (int i = 0; i < ahs.length; i++) {
                    Object name = indexNames.get(i);
                    // A name given as an Object array carries the name in element 0 and a Number
                    // length in element 1; a plain name sets the length to 0.
                    if (name instanceof Object[]) {
                        ahs[i].setName(((Object[]) name)[0]);
                        ahs[i].length = ((Number) ((Object[]) name)[1]).intValue();
                    } else {
                        ahs[i].setName(name);
                        ahs[i].length = 0;
                    }
                }

                CreateIndexStatement statement = new CreateIndexStatement(table, indexKind, temp, indexName, ahs);
                return new ParseValue(20, statement);
            }
            case 350: {
                ObjectArrayList list = new ObjectArrayList(10);
                IndexDefinition key = (IndexDefinition) ((ParseValue) stack.get(start - 0)).value;
                list.add(key);
                return new ParseValue(99, list);
            }
            case 351: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                IndexDefinition key = (IndexDefinition) ((ParseValue) stack.get(start - 0)).value;
                list.add(key);
                return new ParseValue(99, list);
            }
            case 352: {
                Object columnExpression = ((ParseValue) stack.get(start - 1)).value;
                IndexDefinition key = (IndexDefinition) ((ParseValue) stack.get(start - 0)).value;
                // Stores both a string form and the compiled object of the column expression on
                // the key built by action 353.
                key.expression = columnExpression.toString();
                key.compiledExpression = columnExpression;
                return new ParseValue(101, key);
            }
            case 353: {
                // The three values at offsets 3, 2 and 1 are optional markers; only whether each
                // is null is used.
                Boolean firstModifier = (Boolean) ((ParseValue) stack.get(start - 3)).value;
                Boolean secondModifier = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Boolean expr = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object ordering = ((ParseValue) stack.get(start - 0)).value;
                IndexDefinition key = new IndexDefinition();
                // dataType defaults to 1 and becomes 2 or 3 with the first or second modifier.
                // When both are present, 3 wins because it is assigned last.
                key.dataType = 1;
                if (firstModifier != null)
                    key.dataType = 2;
                if (secondModifier != null)
                    key.dataType = 3;
                // The unique flag is kept as a one-element array, and action 349 reads element 0
                // of it for each key that it merges.
                key.unique = new boolean[]{expr != null};
                // An ordering, when present, is stored both as its string form and as the object;
                // action 349 refuses to merge keys that have one.
                if (ordering != null) {
                    key.keyExpression = ordering.toString();
                    key.ordering = ordering;
                }
                return new ParseValue(102, key);
            }
            case 354: {
                // Actions 354 to 371 give optional markers: null when absent, and when present
                // TRUE, a string, a value or a one-element array; 371 is the one that gives FALSE.
                return new ParseValue(104, null);
            }
            case 355: {
                return new ParseValue(104, null);
            }
            case 356: {
                Boolean previous = Boolean.TRUE;
                return new ParseValue(104, previous);
            }
            case 357: {
                return new ParseValue(105, null);
            }
            case 358: {
                Boolean previous = Boolean.TRUE;
                return new ParseValue(105, previous);
            }
            case 359: {
                return new ParseValue(106, null);
            }
            case 360: {
                Boolean previous = Boolean.TRUE;
                return new ParseValue(106, previous);
            }
            case 361: {
                return new ParseValue(107, null);
            }
            case 362: {
                Boolean previous = Boolean.TRUE;
                return new ParseValue(107, previous);
            }
            case 363: {
                return new ParseValue(108, null);
            }
            case 364: {
                String streamType = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(108, streamType);
            }
            case 365: {
                return new ParseValue(109, null);
            }
            case 366: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(109, value);
            }
            case 367: {
                return new ParseValue(111, null);
            }
            case 368: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                // Wraps the value in a one-element array, so a present value that is null still
                // differs from the null of action 367.
                Object[] shardingColumn = new Object[]{value};
                return new ParseValue(111, shardingColumn);
            }
            case 369: {
                return new ParseValue(110, null);
            }
            case 370: {
                Boolean raw = Boolean.TRUE;
                return new ParseValue(110, raw);
            }
            case 371: {
                Boolean raw = Boolean.FALSE;
                return new ParseValue(110, raw);
            }
            case 372: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 0)).value;
                // Actions 372 to 379 build small statements from an optional flag and a name.
                // Action 374 also takes a trailing expression, which 373 leaves null.
                DropDatabaseStatement statement = new DropDatabaseStatement(columnName, key);
                return new ParseValue(23, statement);
            }
            case 373: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 0)).value;
                StringParam statement = new StringParam(columnName, key, null);
                return new ParseValue(24, statement);
            }
            case 374: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 1)).value;
                Expression option = (Expression) ((ParseValue) stack.get(start - 0)).value;
                StringParam statement = new StringParam(columnName, key, option);
                return new ParseValue(24, statement);
            }
            case 375: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 0)).value;
                DropSchemaStatement statement = new DropSchemaStatement(columnName, key);
                return new ParseValue(25, statement);
            }
            case 376: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 0)).value;
                CreateSchemaStatement statement = new CreateSchemaStatement(columnName, key);
                return new ParseValue(26, statement);
            }
            case 377: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                String columnName = (String) ((ParseValue) stack.get(start - 0)).value;
                NamedBooleanOption statement = new NamedBooleanOption(columnName, key);
                return new ParseValue(27, statement);
            }
            case 378: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                QualifiedName columnName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                OptionedRequest statement = new OptionedRequest(columnName, key);
                return new ParseValue(7, statement);
            }
            case 379: {
                Boolean key = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                QualifiedName columnName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                PackTableRequest statement = new PackTableRequest(columnName, key);
                return new ParseValue(8, statement);
            }
            case 380: {
                QualifiedName tableName = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                // Passes null as the second argument, with only the name taken from the stack.
                ParamRequest statement = new ParamRequest(tableName, null);
                return new ParseValue(9, statement);
            }
            case 381: {
                QualifiedName schema = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                ReindexTableStatement statement = new ReindexTableStatement(schema);
                return new ParseValue(10, statement);
            }
            case 382: {
                QualifiedName schema = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                IntHashtable options = (IntHashtable) ((ParseValue) stack.get(start - 0)).value;
                // The options table comes from actions 384 and 385.
                AlterTableStatement statement = new AlterTableStatement(schema, options);
                return new ParseValue(6, statement);
            }
            case 383: {
                QualifiedName schema = (QualifiedName) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                // Builds the same table shape directly: key 83 mapped to a list holding one name,
                // the same key that action 391 uses.
                IntHashtable options = new IntHashtable();
                ObjectArrayList objects = new ObjectArrayList(10);
                objects.add(name);
                options.put(83, objects);
                AlterTableStatement statement = new AlterTableStatement(schema, options);
                return new ParseValue(6, statement);
            }
            case 384: {
                // Each change arrives as a nested ParseValue whose key and value are used. The
                // first change creates a table that maps that key to a one-item list.
                ParseValue key = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                IntHashtable actions = new IntHashtable();
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(key.value);
                actions.put(key.key, list);
                return new ParseValue(76, actions);
            }
            case 385: {
                IntHashtable actions = (IntHashtable) ((ParseValue) stack.get(start - 2)).value;
                ParseValue key = (ParseValue) ((ParseValue) stack.get(start - 0)).value;
                // A later change whose key is already present is appended to that key's list, so
                // repeated changes of one kind keep their order; a new key gets a fresh list.
                ObjectArrayList list = (ObjectArrayList) actions.get(key.key);
                if (list == null) {
                    list = new ObjectArrayList(10);
                    actions.put(key.key, list);
                }
                list.add(key.value);
                return new ParseValue(76, actions);
            }
            case 386: {
                ColumnDefinition definition = (ColumnDefinition) ((ParseValue) stack.get(start - 0)).value;
                // Actions 386 to 392 tag each change with a fixed code and its payload. Actions
                // 387 and 388 share code 124, and 390 carries its two names as a two-element
                // String array.
                ParseValue key = new ParseValue(120, definition);
                return new ParseValue(77, key);
            }
            case 387: {
                ColumnDefinition definition = (ColumnDefinition) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(124, definition);
                return new ParseValue(77, key);
            }
            case 388: {
                ColumnDefinition definition = (ColumnDefinition) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(124, definition);
                return new ParseValue(77, key);
            }
            case 389: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(78, name);
                return new ParseValue(77, key);
            }
            case 390: {
                String oldName = (String) ((ParseValue) stack.get(start - 2)).value;
                String newName = (String) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(122, new String[]{oldName, newName});
                return new ParseValue(77, key);
            }
            case 391: {
                String name = (String) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(83, name);
                return new ParseValue(77, key);
            }
            case 392: {
                TableConstraint constraint = (TableConstraint) ((ParseValue) stack.get(start - 0)).value;
                ParseValue key = new ParseValue(194, constraint);
                return new ParseValue(77, key);
            }
            case 393: {
                // Actions 393 to 396 give optional flags: null when absent, TRUE or FALSE when
                // present.
                return new ParseValue(80, null);
            }
            case 394: {
                Boolean next = Boolean.TRUE;
                return new ParseValue(80, next);
            }
            case 395: {
                return new ParseValue(81, null);
            }
            case 396: {
                Boolean next = Boolean.FALSE;
                return new ParseValue(81, next);
            }
            case 397: {
                // The marker token is read but not used; only the cursor change matters, and the
                // result value is null.
                ParseValue marker = (ParseValue) stack.get(start - 0);
                // opens a nested subquery level
                this.parseContext.cursor++;
                return new ParseValue(136, null);
            }
            case 398: {
                // Closes a subquery: the select one symbol below the top becomes a ColumnNode and
                // a new SubqueryExpression, which together describe it to the enclosing level.
                SubqueryExpression correlation = (SubqueryExpression) ((ParseValue) stack.get(start - 2)).value;
                ParseValue alternativeTableName = (ParseValue) stack.get(start - 3);
                SelectStatement subQuery = (SelectStatement) ((ParseValue) stack.get(start - 1)).value;
                ColumnNode node = new ColumnNode(subQuery);
                SubqueryExpression expression = new SubqueryExpression();
                // If the subquery registered subqueries of its own, a list exists at the cursor.
                // It is removed from both stacks and becomes the children and nested expressions,
                // shared by the node, the select and the expression. With cursor 1 and two lists,
                // index 1 is removed and one list remains.
                if (this.parseContext.stateStack.size() > this.parseContext.cursor) {
                    node.children = subQuery.childNodes = ColumnNode.buildChildren((ObjectArrayList) this.parseContext.stateStack.removeAt(this.parseContext.cursor));
                    expression.nestedExpressions = subQuery.nestedExpressions = SubqueryExpression.buildNested((ObjectArrayList) this.parseContext.valueStack.removeAt(this.parseContext.cursor));
                }
                // Pads both stacks with empty lists until their size reaches the cursor, so the
                // enclosing level's list exists once the cursor drops by one. With cursor 2 and
                // one list, one pair is added, the cursor becomes 1, and the subquery is added to
                // the new list at index 1.
                while (this.parseContext.stateStack.size() < this.parseContext.cursor) {
                    this.parseContext.stateStack.add(new ObjectArrayList(5));
                    this.parseContext.valueStack.add(new ObjectArrayList(5));
                }
                // closes the nested level and registers the subquery with the enclosing one
                this.parseContext.cursor--;
                ((ObjectArrayList) this.parseContext.stateStack.get(this.parseContext.cursor)).add(node);
                ((ObjectArrayList) this.parseContext.valueStack.get(this.parseContext.cursor)).add(expression);
                return new ParseValue(42, expression);
            }
            case 399: {
                String name = (String) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                // Actions 399 to 404 build TableConstraint objects from a kind code, an optional
                // name and a column list; 400 is 399 without a name.
                TableConstraint constraint = new TableConstraint(139, name, columns);
                return new ParseValue(134, constraint);
            }
            case 400: {
                ObjectArrayList columns = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                TableConstraint constraint = new TableConstraint(139, null, columns);
                return new ParseValue(134, constraint);
            }
            case 401: {
                String name = (String) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                TableConstraint constraint = new TableConstraint(114, name, columns);
                return new ParseValue(134, constraint);
            }
            case 402: {
                String constraintName = (String) ((ParseValue) stack.get(start - 5)).value;
                String name = (String) ((ParseValue) stack.get(start - 2)).value;
                Object check = ((ParseValue) stack.get(start - 1)).value;
                // A check constraint has no column list; its check value is stored in a separate
                // field.
                TableConstraint constraint = new TableConstraint(136, constraintName, null);
                constraint.checkExpression = check;
                return new ParseValue(134, constraint);
            }
            case 403: {
                String name = (String) ((ParseValue) stack.get(start - 10)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseValue) stack.get(start - 7)).value;
                String referencedTable = (String) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList referencedColumns = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                ParseValue group = (ParseValue) stack.get(start - 0);
                TableConstraint constraint = new TableConstraint(195, name, columns);
                constraint.referencedTable = referencedTable;
                constraint.referencedColumns = referencedColumns;
                // The reference action comes from the last token's kind, not from its value.
                constraint.referenceAction = group.kind;
                return new ParseValue(134, constraint);
            }
            case 404: {
                String name = (String) ((ParseValue) stack.get(start - 9)).value;
                ObjectArrayList group = (ObjectArrayList) ((ParseValue) stack.get(start - 6)).value;
                String referencedTable = (String) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList referencedColumns = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                TableConstraint constraint = new TableConstraint(195, name, group);
                constraint.referencedTable = referencedTable;
                constraint.referencedColumns = referencedColumns;
                // This form needs as many referencing columns as referenced ones, for example two
                // and two. A mismatch fails with code 270337.
                if (constraint.columns.size() != constraint.referencedColumns.size()) {
                    throw SQLState.SQLException("Insert Grammar Error: primary key column-name list must correspond to foreign key column-name list", 270337);
                }
                return new ParseValue(134, constraint);
            }
            case 405: {
                Boolean temp = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                QualifiedName pwd = (QualifiedName) ((ParseValue) stack.get(start - 0)).value;
                DropFunctionStatement statement = new DropFunctionStatement(pwd, temp);
                return new ParseValue(41, statement);
            }
            case 406: {
                ParseValue triggerName = (ParseValue) ((ParseValue) stack.get(start - 3)).value;
                QualifiedName onTable = (QualifiedName) ((ParseValue) stack.get(start - 1)).value;
                SelectStatement execute = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                // Two forms build an InsertRequest from a nested ParseValue name, a table, an
                // optional column list (null in 406) and a select.
                InsertRequest statement = new InsertRequest(triggerName, onTable, null, execute);
                return new ParseValue(40, statement);
            }
            case 407: {
                ParseValue triggerName = (ParseValue) ((ParseValue) stack.get(start - 6)).value;
                QualifiedName onTable = (QualifiedName) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList columns = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                SelectStatement select = (SelectStatement) ((ParseValue) stack.get(start - 0)).value;
                InsertRequest statement = new InsertRequest(triggerName, onTable, columns, select);
                return new ParseValue(40, statement);
            }
            case 408: {
                // Actions 408 and 409 forward the token itself. Actions 410 and 411 take the token
                // one symbol below the top, overwrite its kind with 1 and forward it, so both of
                // those forms reach later actions with kind 1.
                ParseValue session = (ParseValue) stack.get(start - 0);
                return new ParseValue(135, session);
            }
            case 409: {
                ParseValue global = (ParseValue) stack.get(start - 0);
                return new ParseValue(135, global);
            }
            case 410: {
                ParseValue stmt3 = (ParseValue) stack.get(start - 1);
                stmt3.kind = 1;
                return new ParseValue(135, stmt3);
            }
            case 411: {
                ParseValue stmt3 = (ParseValue) stack.get(start - 1);
                stmt3.kind = 1;
                return new ParseValue(135, stmt3);
            }
            case 412: {
                // Actions 412 to 446 mirror actions 256 to 290 step for step, with the same
                // offsets, operator codes and checks, but return their results under code 88
                // instead of 87.
                Number constant = (Number) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, constant);
            }
            case 413: {
                String text = (String) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, text);
            }
            case 414: {
                String text = (String) ((ParseValue) stack.get(start - 0)).value;
                Identifier identifier = new Identifier(text);
                return new ParseValue(88, identifier);
            }
            case 415: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, value);
            }
            case 416: {
                return new ParseValue(88, null);
            }
            case 417: {
                Object value = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, value);
            }
            case 418: {
                Expression value = (Expression) ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, value);
            }
            case 419: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                // As in action 263, a single item is unwrapped and two or more items become a row
                // array.
                Object value = list.size() == 1 ? list.get(0) : list.toArray();
                return new ParseValue(88, value);
            }
            case 420: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 0)).value;
                BuiltinFunction function = new BuiltinFunction(-2, list.toArray());
                return new ParseValue(88, function);
            }
            case 421: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(22, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 422: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(26, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 423: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(27, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 424: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(23, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 425: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(20, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 426: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(24, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 427: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(25, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 428: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(37, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 429: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                ParseValue operator = (ParseValue) stack.get(start - 1);
                Object right = ((ParseValue) stack.get(start - 0)).value;
                result = evaluateOperator(operator.kind, result, right);
                return new ParseValue(88, result);
            }
            case 430: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                ParseValue operator = (ParseValue) stack.get(start - 1);
                Object right = ((ParseValue) stack.get(start - 0)).value;
                result = evaluateOperator(operator.kind, result, right);
                return new ParseValue(88, result);
            }
            case 431: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                // The fixed operator codes here match those of actions 265 to 276, so both
                // expression families fold the same way.
                result = evaluateOperator(63, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 432: {
                Object result = ((ParseValue) stack.get(start - 2)).value;
                result = evaluateOperator(64, result, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 433: {
                Object result = Operators.unaryOperation(65, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 434: {
                Object result = Operators.unaryOperation(72, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 435: {
                Object result = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, result);
            }
            case 436: {
                Object result = Operators.unaryOperation(29, ((ParseValue) stack.get(start - 0)).value);
                return new ParseValue(88, result);
            }
            case 437: {
                Object booleanExpression = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                booleanExpression = Operators.unaryOperation(not == null ? 151 : 152, booleanExpression);
                return new ParseValue(88, booleanExpression);
            }
            case 438: {
                Object variable = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object values = ((ParseValue) stack.get(start - 0)).value;
                Object operand = unwrapSingle(variable);
                // The same row check as action 282: a left side that is still an array after
                // unwrapping fails.
                if (operand instanceof Object[])
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                BinaryOperation in = BinaryOperation.createIn(operand, not,
                        unwrapSingle(values));
                return new ParseValue(88, in);
            }
            case 439: {
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                expr1 = unwrapSingle(expr1);
                if (expr1 instanceof Object[])
                    throw SQLState.SQLException("Syntax Error on IN expression.", 270336);
                // As in action 283, the result is a constant that depends only on whether NOT is
                // present.
                Boolean aBoolean = not == null ? Boolean.FALSE : Boolean.TRUE;
                return new ParseValue(88, aBoolean);
            }
            case 440: {
                Object expr1 = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                Object expr2 = ((ParseValue) stack.get(start - 0)).value;
                // The default escape is again a backslash, as in action 284.
                expr1 = BinaryOperation.createLike(expr1, expr2, new Character('\\'), not);
                return new ParseValue(88, expr1);
            }
            case 441: {
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                Object escape = ((ParseValue) stack.get(start - 0)).value;
                if (escape instanceof Character) {
                    expr1 = BinaryOperation.createLike(expr1, expr2,
                            (Character) escape, not);
                    return new ParseValue(88, expr1);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'} should be used in SQL LIKE clause", 270336);
            }
            case 442: {
                Object expr1 = ((ParseValue) stack.get(start - 2)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 1)).value;
                expr1 = BinaryOperation.createIlike(expr1,
                        ((ParseValue) stack.get(start - 0)).value, new Character('\\'), not);
                return new ParseValue(88, expr1);
            }
            case 443: {
                Object expr1 = ((ParseValue) stack.get(start - 3)).value;
                Boolean not = (Boolean) ((ParseValue) stack.get(start - 2)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                Object escape = ((ParseValue) stack.get(start - 0)).value;
                if (escape instanceof Character) {
                    expr1 = BinaryOperation.createIlike(expr1, expr2,
                            (Character) escape, not);
                    return new ParseValue(88, expr1);
                }
                throw SQLState.SQLException("Syntax Error: {escape 'escape-character'} should be used in SQL ILIKE clause", 270336);
            }
            case 444: {
                Object expr = ((ParseValue) stack.get(start - 0)).value;
                return new ParseValue(88, expr);
            }
            case 445: {
                Boolean checkRange = (Boolean) ((ParseValue) stack.get(start - 7)).value;
                Object expr1 = ((ParseValue) stack.get(start - 5)).value;
                // The two BETWEEN forms read the same offsets and pass the same last arguments as
                // actions 289 and 290.
                expr1 = BinaryOperation.createBetween(expr1,
                        checkRange, ((ParseValue) stack.get(start - 3)).value,
                        ((ParseValue) stack.get(start - 1)).value, Boolean.TRUE);
                return new ParseValue(88, expr1);
            }
            case 446: {
                Object expr1 = ((ParseValue) stack.get(start - 4)).value;
                Boolean checkRange = (Boolean) ((ParseValue) stack.get(start - 3)).value;
                Object expr2 = ((ParseValue) stack.get(start - 2)).value;
                Object expr3 = ((ParseValue) stack.get(start - 0)).value;
                expr1 = BinaryOperation.createBetween(expr1,
                        checkRange, expr2, expr3, null);
                return new ParseValue(88, expr1);
            }
            case 447: {
                Object columnName = ((ParseValue) stack.get(start - 0)).value;
                // Actions 447 and 448 build a list of column names under code 113.
                ObjectArrayList list = new ObjectArrayList(10);
                list.add(columnName);
                return new ParseValue(113, list);
            }
            case 448: {
                ObjectArrayList list = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                Object columnName = ((ParseValue) stack.get(start - 0)).value;
                list.add(columnName);
                return new ParseValue(113, list);
            }
            case 449: {
                String userName = (String) ((ParseValue) stack.get(start - 2)).value;
                Object password = ((ParseValue) stack.get(start - 1)).value;
                // Builds a literal from the string and the value that follows it, like action 318
                // but under code 90.
                Object literal = BuiltinFunction.createLiteral(userName, password);
                return new ParseValue(90, literal);
            }
            case 450: {
                String name = (String) ((ParseValue) stack.get(start - 2)).value;
                // Actions 450 to 466 mirror actions 295 to 311, including the COUNT(*) and
                // DISTINCT checks, and return their results under code 94 instead of 93.
                ParseValue result = new ParseValue(94, Operators.parseFunction(name));
                return result;
            }
            case 451: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList args = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Object expr1 = Operators.createFunctionCall(name, args.toArray());
                return new ParseValue(94, expr1);
            }
            case 452: {
                String name = (String) ((ParseValue) stack.get(start - 3)).value;
                if (name.equalsIgnoreCase("COUNT")) {
                    // As in action 297, only COUNT, matched without regard to case, receives a
                    // single null argument for the star.
                    Object expr1 = Operators.createFunctionCall(name, new Object[1]);
                    return new ParseValue(94, expr1);
                }
                throw SQLState.SQLException("Syntax Error: COUNT(*) is only the aggregate function which could use * as parameter.", 270336);
            }
            case 453: {
                ParseValue nameSymbol = (ParseValue) ((ParseValue) stack.get(start - 2)).value;
                String name = (String) nameSymbol.value;
                Object expr1 = Operators.parseFunction(name);
                return new ParseValue(94, expr1);
            }
            case 454: {
                ParseValue nameSymbol = (ParseValue) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList args = (ObjectArrayList) ((ParseValue) stack.get(start - 1)).value;
                Object expr1 = Operators.createFunctionCall((String) nameSymbol.value, args.toArray());
                return new ParseValue(94, expr1);
            }
            case 455: {
                Object expr1 = ((ParseValue) stack.get(start - 6)).value;
                Object expr2 = ((ParseValue) stack.get(start - 4)).value;
                Object expr3 = ((ParseValue) stack.get(start - 2)).value;
                String len = (String) ((ParseValue) stack.get(start - 1)).value;
                expr1 = BuiltinFunction.createWithUnit((String) expr1, expr2, expr3, len);
                return new ParseValue(94, expr1);
            }
            case 456: {
                String extract = (String) ((ParseValue) stack.get(start - 7)).value;
                Object datePartExpression = ((ParseValue) stack.get(start - 5)).value;
                Object fromExpression = ((ParseValue) stack.get(start - 3)).value;
                Object argument = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createWithThreeArgs(extract, datePartExpression, fromExpression, argument);
                return new ParseValue(94, function);
            }
            case 457: {
                Object intervalExpression = ((ParseValue) stack.get(start - 5)).value;
                Object time = ((ParseValue) stack.get(start - 3)).value;
                Object timestamp = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createWithKeyword((String) intervalExpression, time, timestamp);
                return new ParseValue(94, function);
            }
            case 458: {
                Object intervalExpression = ((ParseValue) stack.get(start - 3)).value;
                String time = (String) ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createCast(intervalExpression, time, 0, 0);
                return new ParseValue(94, function);
            }
            case 459: {
                Object intervalExpression = ((ParseValue) stack.get(start - 6)).value;
                String time = (String) ((ParseValue) stack.get(start - 4)).value;
                Number amount = (Number) ((ParseValue) stack.get(start - 2)).value;
                BuiltinFunction function = BuiltinFunction.createCast(intervalExpression, time, amount.intValue(), 0);
                return new ParseValue(94, function);
            }
            case 460: {
                Object expr2 = ((ParseValue) stack.get(start - 8)).value;
                String time = (String) ((ParseValue) stack.get(start - 6)).value;
                Number hour = (Number) ((ParseValue) stack.get(start - 4)).value;
                Number minute = (Number) ((ParseValue) stack.get(start - 2)).value;
                BuiltinFunction function = BuiltinFunction.createCast(expr2, time, hour.intValue(), minute.intValue());
                return new ParseValue(94, function);
            }
            case 461: {
                Object source = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(source, " ", "BOTH");
                return new ParseValue(94, function);
            }
            case 462: {
                String type = (String) ((ParseValue) stack.get(start - 3)).value;
                Object source = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(source, type, "BOTH");
                return new ParseValue(94, function);
            }
            case 463: {
                String str = (String) ((ParseValue) stack.get(start - 3)).value;
                Object source = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(source, " ", str);
                return new ParseValue(94, function);
            }
            case 464: {
                String type = (String) ((ParseValue) stack.get(start - 4)).value;
                String pad = (String) ((ParseValue) stack.get(start - 3)).value;
                Object substr = ((ParseValue) stack.get(start - 1)).value;
                BuiltinFunction function = BuiltinFunction.createTrim(substr, pad, type);
                return new ParseValue(94, function);
            }
            case 465: {
                Boolean distinct = (Boolean) ((ParseValue) stack.get(start - 4)).value;
                ObjectArrayList expressions = (ObjectArrayList) ((ParseValue) stack.get(start - 3)).value;
                ObjectArrayList orderBy = (ObjectArrayList) ((ParseValue) stack.get(start - 2)).value;
                String separator = (String) ((ParseValue) stack.get(start - 1)).value;
                AggregateFunction function = AggregateFunction.create("GROUP_CONCAT", distinct != null, new Object[]{new Object[]{expressions.toArray(), orderBy == null ? null : orderBy.toArray(), separator}});
                return new ParseValue(94, function);
            }
            case 466: {
                String name = (String) ((ParseValue) stack.get(start - 4)).value;
                Object expr2 = ((ParseValue) stack.get(start - 1)).value;
                // The same DISTINCT rule as action 311: the flag is true only for COUNT, SUM and
                // AVG, and a null from create is reported as an error.
                AggregateFunction function = AggregateFunction.create(name, name.equalsIgnoreCase("COUNT") || name.equalsIgnoreCase("SUM") || name.equalsIgnoreCase("AVG"), new Object[]{expr2});
                if (function == null)
                    throw SQLState.SQLException("Syntax Error: DISTINCT is only for aggregate function.", 270336);
                return new ParseValue(94, function);
            }
            default: {
                // An action number with no case here is reported as a plain Exception rather than
                // as one of the SQLExceptions that the other actions raise.
                throw new Exception("Invalid action number found in internal parse table");
            }
        }
    }

}
