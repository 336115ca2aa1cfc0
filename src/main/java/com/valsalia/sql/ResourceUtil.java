package com.valsalia.sql;

import com.valsalia.aggregate.AggregateFunction;
import com.valsalia.aggregate.BinaryOperation;
import com.valsalia.aggregate.BuiltinFunction;
import com.valsalia.aggregate.Expression;
import com.valsalia.aggregate.ExtendedFunction;
import com.valsalia.aggregate.Identifier;
import com.valsalia.aggregate.IndexedRef;
import com.valsalia.aggregate.NaryOperation;
import com.valsalia.aggregate.Operators;
import com.valsalia.aggregate.RecordBuffer;
import com.valsalia.aggregate.RowCallback;
import com.valsalia.aggregate.RowSource;
import com.valsalia.aggregate.UnaryOperation;
import com.valsalia.concurrent.BaseStream;
import com.valsalia.concurrent.DbFile;
import com.valsalia.concurrent.FileFactory2;
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.access.AccessTable;
import com.valsalia.sql.common.ArrayResultSet;
import com.valsalia.sql.common.QualifiedName;
import com.valsalia.sql.common.SqlIdentifier;

import java.sql.SQLException;
import java.util.WeakHashMap;

/**
 * The planner and executor of the SQL engine. The build and prepare methods turn a parsed request
 * into a plan: they open the tables of the request through its connection, and bind every column
 * name of the request's expressions to a column of one of those tables. The execute methods run a
 * plan: the tables are joined in order by nested loops, each predicate is tested as soon as the
 * tables it reads have a row, and the output is grouped, filtered, made distinct, ordered and cut
 * as the request asks. Expressions are evaluated by aggregate.Operators; a bound column reads the
 * current row of its table's cursor.
 */
public class ResourceUtil {

    /**
     * The class has only static methods and is never instantiated.
     */
    private ResourceUtil() {
    }

    /* ==================== columns and binding ==================== */

    /**
     * A column of a plan's source, as a bound Identifier refers to it. It describes the column as
     * the table's own column does, and reads its value through the plan, so that the plan decides
     * which row it comes from.
     */
    static final class Column extends ResultColumn {

        final transient JoinPlan plan;

        final int source;

        final int position;

        final ResultColumn model;

        Column(JoinPlan plan, int source, int position, ResultColumn model) {
            // The model's description is copied first. The alias is then set to the model's alias,
            // or else its name, so the column can be found by its label.
            copyFrom(model);
            setAlias(model.getAlias() != null ? model.getAlias() : model.getColumnName());
            this.plan = plan;
            this.source = source;
            this.position = position;
            this.model = model;
        }

        public Object evaluate(int flags, String charset) throws SQLException {
            // The value is read through the plan each time, so it follows whichever row the plan
            // has made current for this source.
            return plan.valueOf(source, position, model, flags, charset);
        }

        public int getValueLength(int flags) throws SQLException {
            int size = Operators.fixedTypeSize(getDataType());
            return size > 0 ? size : getCharSetId();
        }

        public int getDisplaySize() {
            // a text column's size in characters, as the table's own column gives it
            return model.getDisplaySize();
        }

    }

    /**
     * A subquery inside an expression. In list form (IN, EXISTS, ANY, ALL) it gives the first
     * column of all its rows as an array; otherwise it gives the single value of its first row, or
     * null when it has no row.
     */
    static final class Subquery implements Expression {

        final QueryPlan plan;

        final boolean list;

        Subquery(QueryPlan plan, boolean list) {
            this.plan = plan;
            this.list = list;
        }

        public Object evaluate(int flags, String charset) throws SQLException {
            // A single value needs at most 2 rows: one to give back, and a second to show there is
            // more than one. The plan runs afresh on every evaluation, so a correlated subquery
            // sees the current outer row.
            ObjectArrayList rows = materialize(plan, list ? Integer.MAX_VALUE : 2);
            if (list) {
                Object[] values = new Object[rows.size()];
                for (int i = 0; i < values.length; i++) {
                    // Only the first column of each row is kept, so a subquery of three rows gives
                    // an array of three values.
                    values[i] = ((Object[]) rows.get(i))[0];
                }
                return values;
            }
            if (rows.size() > 1) {
                throw SQLState.SQLException("Subquery returns more than one row", 139299);
            }
            // No row gives null, not an error.
            return rows.size() == 0 ? null : ((Object[]) rows.get(0))[0];
        }

        public int getValueLength(int flags) throws SQLException {
            Object[] items = ((QueryDescriptor) plan.descriptor).columnValues;
            // The length and the type come from the first output column. A subquery with no
            // columns gives 0 and NULL.
            return items.length == 0 ? 0 : Operators.valueSize(items[0], flags);
        }

        public int getSqlType() {
            Object[] items = ((QueryDescriptor) plan.descriptor).columnValues;
            return items.length == 0 ? java.sql.Types.NULL : ResultColumn.fromValue(items[0], null).getDataType();
        }

        public StringBuffer appendTo(StringBuffer sb) {
            return sb.append("(subquery)");
        }

        public String toString() {
            return "(subquery)";
        }
    }

    /**
     * A comparison with ANY or ALL of the values of a subquery. ANY holds when the comparison
     * holds for one of the values, ALL when it holds for each (so for no value at all). Where the
     * answer depends on a null comparison, it is null.
     */
    static final class Quantified implements Expression {

        final int operator;

        final Object left;

        final Subquery right;

        final boolean all;

        Quantified(int operator, Object left, Subquery right, boolean all) {
            this.operator = operator;
            this.left = left;
            this.right = right;
            this.all = all;
        }

        public Object evaluate(int flags, String charset) throws SQLException {
            Object value = Operators.evaluate(left, flags, charset);
            Object[] values = (Object[]) right.evaluate(flags, charset);
            boolean unknown = false;
            for (int i = 0; i < values.length; i++) {
                Object result = Operators.operate(operator, value, values[i], flags, charset);
                // A null comparison decides nothing, so later values may still settle the result.
                if (result == null) {
                    unknown = true;
                } else if (Boolean.TRUE.equals(result) != all) {
                    return Boolean.valueOf(!all);
                }
            }
            // When no value decided, the result is null if any comparison was null. Otherwise ALL
            // gives TRUE and ANY gives FALSE. So 5 > ALL (1, NULL) is null, and 5 > ANY over no
            // rows is FALSE.
            return unknown ? null : Boolean.valueOf(all);
        }

        public int getValueLength(int flags) {
            return 1;
        }

        public int getSqlType() {
            return java.sql.Types.BIT;
        }

        public StringBuffer appendTo(StringBuffer sb) {
            Operators.appendExpression(sb, left);
            return right.appendTo(sb.append(all ? " ALL " : " ANY "));
        }
    }

    /**
     * What binding the expressions of one plan needs: the plan's sources, where parameters come
     * from, the descriptor of the enclosing query for correlated names, and what binding finds.
     */
    private static final class Binder {

        final JoinCondition descriptor;

        final JoinPlan plan;

        Source[] sources;

        final Binder outer;

        final RowSource parameters;

        /** the aggregate functions found, when they are allowed */
        ObjectArrayList aggregates;

        /** the parameter markers found */
        final ObjectArrayList markers;

        /** the select items with their labels, for names that refer to an output column */
        Object[] items;

        String[] labels;

        /** set when an expression reads a subquery, which is then tested last */
        boolean subquery;

        /** pairs of a subquery expression of the statement and its SELECT */
        final ObjectArrayList subqueries = new ObjectArrayList(2);

        /** pairs of the position of an outer join's source and its ON condition */
        final ObjectArrayList outerConditions = new ObjectArrayList(2);

        /** the rank the next source takes in the order the FROM list writes them */
        int nextRank;

        /** the ON conditions of the inner joins */
        final ObjectArrayList joinConditions = new ObjectArrayList(2);

        Binder(JoinCondition descriptor, Binder outer) {
            this.descriptor = descriptor;
            // The binder works on the descriptor's own JoinPlan. markers is that plan's parameter
            // list, so every marker found goes straight into the plan.
            this.plan = descriptor.context;
            this.outer = outer;
            // Without a statement there are no parameters to point markers at.
            this.parameters = descriptor.statement == null ? null : descriptor.statement.resources;
            this.markers = plan.parameters;
            // Sources start empty and grow one at a time in addSource.
            this.sources = new Source[0];
        }
    }

    /**
     * The binders of plans being built, by descriptor, so that a plan built through buildPlan for
     * a descriptor whose parent is being planned finds the binder of that parent.
     */
    private static final WeakHashMap binders = new WeakHashMap();

    /**
     * Finds the column a name refers to, in the plan's sources first and then in the enclosing
     * queries; null when there is none.
     */
    private static Column resolve(Binder b, String table, String name) throws SQLException {
        // Only an unqualified name is split, at its last dot, so "s.t.c" is tried as column c of
        // table "s.t".
        int dot = table == null ? name.lastIndexOf('.') : -1;
        // dot > 0 keeps a name that starts with a dot whole.
        if (dot > 0) {
            // The parser gives a qualified name t.c as the one name "t.c".
            Column col = resolve(b, name.substring(0, dot), name.substring(dot + 1));
            // When the split finds nothing, the whole name is tried as a column name.
            if (col != null) {
                return col;
            }
        }
        // Scopes are searched from the inside out and the first scope with a match wins, so an
        // inner column hides an outer one of the same name.
        for (Binder scope = b; scope != null; scope = scope.outer) {
            Column found = null;
            for (int i = 0; i < scope.sources.length; i++) {
                Source s = scope.sources[i];
                if (table != null && !s.isNamed(table)) {
                    continue;
                }
                AbstractCursor cursor = scope.plan.tables[s.position];
                int position = indexOfColumn(cursor, name);
                if (position < 0) {
                    continue;
                }
                // Two matches in one scope are an error unless a table name tells them apart.
                if (found != null) {
                    throw SQLState.SQLException("Ambiguous column name " + name, 139299);
                }
                // The column records the scope's plan, so a correlated column reads the outer
                // plan's current row.
                found = new Column(scope.plan, s.position, position, cursor.getColumn(position));
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The position of a column of a cursor by name, ignoring case, or -1.
     */
    private static int indexOfColumn(AbstractCursor cursor, String name) throws SQLException {
        int count = cursor.getColumnCount();
        // The first column whose name or alias matches wins, ignoring case.
        for (int j = 0; j < count; j++) {
            ResultColumn col = cursor.getColumn(j);
            if (name.equalsIgnoreCase(col.getColumnName())
                    || (col.getAlias() != null && name.equalsIgnoreCase(col.getAlias()))) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Binds an expression tree in place and returns it, or the node that replaces it. Column
     * names become columns of the plan's sources, parameter markers read the statement's
     * parameters, and subqueries become Subquery nodes with a plan of their own. list tells
     * whether a subquery at this place gives a list.
     */
    private static Object bind(Object exp, Binder b, boolean list) throws SQLException {
        if (exp == null) {
            return null;
        }
        if (exp instanceof Identifier) {
            Identifier id = (Identifier) exp;
            Object value = id.getValue();
            // A name bound by an earlier plan of the same statement is bound again.
            if (value == null || value instanceof Column) {
                Column col = resolve(b, id.getTableName(), id.getColumnName());
                if (col == null) {
                    int output = indexOfLabel(b, id);
                    if (output < 0) {
                        // A bare name that is neither a column nor an output label is a named
                        // parameter while a callable statement plans its body before it counts
                        // its parameters, as for a saved query; elsewhere nothing would set it.
                        if (id.getTableName() == null && b.parameters != null && !b.descriptor.statement.reusable) {
                            // The parameter's node is bound in turn and takes the name's place.
                            return bind(b.descriptor.statement.getNamedParameter(id.getColumnName()), b, list);
                        }
                        throw SQLState.SQLException("Column not found: " + id, 139299);
                    }
                    // A name of an output column stands for that column's expression.
                    return b.items[output];
                }
                id.setValue(col);
            } else if (!(value instanceof ResultColumn)) {
                id.setValue(bind(value, b, list));
            }
            return id;
        }
        if (exp instanceof IndexedRef) {
            // Every marker met is added to the plan's list, even one met again, so rebinding
            // reaches each place it appears.
            b.markers.add(exp);
            // With no parameters yet, rebindParameters points the marker later.
            if (b.parameters != null) {
                ((IndexedRef) exp).setSource(b.parameters);
            }
            return exp;
        }
        if (exp instanceof SubqueryExpression) {
            return bindSubquery((SubqueryExpression) exp, b, list);
        }
        if (exp instanceof AggregateFunction) {
            AggregateFunction agg = (AggregateFunction) exp;
            // A null list means aggregates are not allowed where this expression stands, as in
            // WHERE and GROUP BY.
            if (b.aggregates == null) {
                throw SQLState.SQLException("Aggregate function " + agg + " can't be used here", 139299);
            }
            // The argument of an aggregate is read row by row, so no aggregate may nest in it.
            ObjectArrayList found = b.aggregates;
            // While the argument is bound the list is null, so an aggregate inside an aggregate
            // fails. The finally puts the list back even when binding throws.
            b.aggregates = null;
            try {
                agg.setValue(bind(agg.getValue(), b, false));
            } finally {
                b.aggregates = found;
            }
            // Each aggregate keeps its own running state, so equal ones are all kept.
            for (int i = 0; i < found.size(); i++) {
                // The same node reached twice, as through an output label, is listed once. Equal
                // but distinct nodes each get their own entry.
                if (found.get(i) == agg) {
                    return agg;
                }
            }
            found.add(agg);
            return agg;
        }
        if (exp instanceof BinaryOperation) {
            BinaryOperation op = (BinaryOperation) exp;
            // IN and EXISTS read a subquery as a list; so do comparisons with ANY and ALL.
            if (isQuantified(op.right)) {
                // The right side is bound as a list and the left as a single value. all is true
                // only for quantifier 137.
                boolean all = ((SubqueryExpression) op.right).quantifier == 137;
                Object left = bind(op.left, b, false);
                return new Quantified(op.operator, left, (Subquery) bind(op.right, b, true), all);
            }
            // For operators 40 and 43 both sides are bound as lists, so a subquery there gives all
            // its rows.
            boolean listed = op.operator == 40 || op.operator == 43;
            op.left = bind(op.left, b, listed);
            op.right = bind(op.right, b, listed);
            return op;
        }
        if (exp instanceof UnaryOperation) {
            UnaryOperation op = (UnaryOperation) exp;
            op.operand = bind(op.operand, b, list);
            return op;
        }
        if (exp instanceof NaryOperation) {
            bindAll(((NaryOperation) exp).operands, b, list);
            return exp;
        }
        if (exp instanceof BuiltinFunction) {
            bindAll(((BuiltinFunction) exp).getArguments(), b, list);
            return exp;
        }
        if (exp instanceof ExtendedFunction) {
            bindAll(((ExtendedFunction) exp).getArguments(), b, list);
            return exp;
        }
        if (exp instanceof Object[]) {
            bindAll((Object[]) exp, b, list);
            return exp;
        }
        return exp;
    }

    private static void bindAll(Object[] items, Binder b, boolean list) throws SQLException {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // Items are replaced in place, because bind may return a different node.
                items[i] = bind(items[i], b, list);
            }
        }
    }

    private static boolean isQuantified(Object operand) {
        // Only quantifiers 137 and 138 mark a comparison with ANY or ALL.
        return operand instanceof SubqueryExpression
                && (((SubqueryExpression) operand).quantifier == 137
                    || ((SubqueryExpression) operand).quantifier == 138);
    }

    /**
     * The output column an unresolved name refers to by its label, or -1.
     */
    private static int indexOfLabel(Binder b, Identifier id) {
        // Only an unqualified name can be an output label.
        if (b.labels == null || id.getTableName() != null) {
            return -1;
        }
        for (int i = 0; i < b.labels.length; i++) {
            // An item is never taken for itself, so a select item x that is still unresolved does
            // not bind to its own node.
            if (id.getColumnName().equalsIgnoreCase(b.labels[i]) && b.items[i] != id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Plans the SELECT of a subquery under the current plan and returns the node that runs it.
     */
    private static Object bindSubquery(SubqueryExpression sub, Binder b, boolean list) throws SQLException {
        SelectStatement select = null;
        // The SELECT may be paired in this binder or in any enclosing one, and the innermost
        // pairing wins.
        for (Binder scope = b; scope != null && select == null; scope = scope.outer) {
            for (int i = 0; i < scope.subqueries.size(); i += 2) {
                if (scope.subqueries.get(i) == sub) {
                    select = (SelectStatement) scope.subqueries.get(i + 1);
                    break;
                }
            }
        }
        if (select == null) {
            throw SQLState.SQLException("Inner error: no SELECT for subquery " + sub, 393216);
        }
        QueryDescriptor inner;
        if (b.descriptor instanceof QueryDescriptor) {
            // Under a query descriptor, the subquery's descriptor names it as parent, so a
            // buildPlan started from inside can find this binder through binders.
            inner = new QueryDescriptor((QueryDescriptor) b.descriptor);
            inner.parent = (QueryDescriptor) b.descriptor;
        } else {
            inner = new QueryDescriptor(b.descriptor.statement);
        }
        // This binder is passed as outer, so names the subquery cannot resolve are looked up in
        // this plan's sources. planOwned closes the new descriptor if planning fails.
        QueryPlan plan = planOwned(1, select, inner, b, 0, b.plan.settings);
        // The subplan is kept with this plan's subplans.
        b.plan.subplans.add(plan);
        // Marks the predicate being bound as reading a subquery, so planSelect tests it at the
        // last source.
        b.subquery = true;
        return new Subquery(plan, list);
    }

    /**
     * Collects the sources of a plan that a bound expression reads.
     */
    private static void collectSources(Object exp, JoinPlan plan, boolean[] used) {
        if (exp instanceof Column) {
            // A column of another plan, read from an enclosing query, is a constant within this
            // plan and marks nothing.
            if (((Column) exp).plan == plan) {
                used[((Column) exp).source] = true;
            }
        } else if (exp instanceof Identifier) {
            collectSources(((Identifier) exp).getValue(), plan, used);
        } else if (exp instanceof AggregateFunction) {
            collectSources(((AggregateFunction) exp).getValue(), plan, used);
        } else if (exp instanceof BinaryOperation) {
            collectSources(((BinaryOperation) exp).left, plan, used);
            collectSources(((BinaryOperation) exp).right, plan, used);
        } else if (exp instanceof UnaryOperation) {
            collectSources(((UnaryOperation) exp).operand, plan, used);
        } else if (exp instanceof NaryOperation) {
            collectSources(((NaryOperation) exp).operands, plan, used);
        } else if (exp instanceof BuiltinFunction) {
            collectSources(((BuiltinFunction) exp).getArguments(), plan, used);
        } else if (exp instanceof ExtendedFunction) {
            collectSources(((ExtendedFunction) exp).getArguments(), plan, used);
        } else if (exp instanceof Object[]) {
            Object[] items = (Object[]) exp;
            for (int i = 0; i < items.length; i++) {
                collectSources(items[i], plan, used);
            }
        } else if (exp instanceof Subquery) {
            // What a correlated subquery reads of this plan is not looked into: it is tested once
            // every source has a row.
            for (int i = 0; i < used.length; i++) {
                used[i] = true;
            }
        }
    }

    /**
     * Splits a condition at its ANDs.
     */
    private static void conjuncts(Object exp, ObjectArrayList out) {
        // Operator 63 is the AND here. Nested ANDs flatten, so a AND (b AND c) gives a, b, c; a
        // null condition adds nothing.
        if (exp instanceof BinaryOperation && ((BinaryOperation) exp).operator == 63) {
            conjuncts(((BinaryOperation) exp).left, out);
            conjuncts(((BinaryOperation) exp).right, out);
        } else if (exp instanceof NaryOperation && ((NaryOperation) exp).operator == 63) {
            Object[] ops = ((NaryOperation) exp).operands;
            for (int i = 0; i < ops.length; i++) {
                conjuncts(ops[i], out);
            }
        } else if (exp != null) {
            out.add(exp);
        }
    }

    /**
     * The last source a bound predicate reads, or 0 when it reads none.
     */
    private static int lastSource(Object predicate, JoinPlan plan) {
        boolean[] used = new boolean[plan.tables.length];
        collectSources(predicate, plan, used);
        // The loop stops before 0, so a predicate that reads only source 0, or no source at all (a
        // constant), is tested at 0.
        for (int i = used.length - 1; i > 0; i--) {
            if (used[i]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The table number that every entry names, or -1 when they name more than one table or none.
     * Entries are table numbers in the join, as ConditionInfo keeps them per operand.
     */
    public static int tableOf(int[] tables) {
        if (tables == null || tables.length == 0) {
            return -1;
        }
        // {2, 2, 2} gives 2, and {1, 2} gives -1.
        int table = tables[0];
        for (int i = 1; i < tables.length; i++) {
            if (tables[i] != table) {
                return -1;
            }
        }
        return table;
    }

    /**
     * Binds a default value or calculated column expression of an Access table to the table's
     * columns: each column name becomes a column of the table that reads the evaluator's current
     * row, the row being written.
     */
    public static void bind(Object exp, RowRef evaluator, AccessTable table, QualifiedName name)
            throws SQLException {
        if (exp instanceof Identifier) {
            Identifier id = (Identifier) exp;
            // An identifier that is already bound is not bound again; its value is walked instead.
            if (id.getValue() == null) {
                TableHandle handle = table;
                // Only the table's own columns resolve here, with no enclosing query and no
                // parameters.
                int position = handle.indexOfColumn(id.getColumnName());
                if (position < 0) {
                    throw SQLState.SQLException("Column not found: " + id + " in " + name.getTable(), 139299);
                }
                // The column reads the evaluator's current row, the row being written, using the
                // index looked up for its name.
                id.setValue(handle.createColumn(evaluator, position, name,
                        handle.lookupIndex(null, id.getColumnName()), null));
            } else {
                bind(id.getValue(), evaluator, table, name);
            }
        } else if (exp instanceof AggregateFunction) {
            bind(((AggregateFunction) exp).getValue(), evaluator, table, name);
        } else if (exp instanceof BinaryOperation) {
            bind(((BinaryOperation) exp).left, evaluator, table, name);
            bind(((BinaryOperation) exp).right, evaluator, table, name);
        } else if (exp instanceof UnaryOperation) {
            bind(((UnaryOperation) exp).operand, evaluator, table, name);
        } else if (exp instanceof NaryOperation) {
            bind(((NaryOperation) exp).operands, evaluator, table, name);
        } else if (exp instanceof BuiltinFunction) {
            bind(((BuiltinFunction) exp).getArguments(), evaluator, table, name);
        } else if (exp instanceof ExtendedFunction) {
            bind(((ExtendedFunction) exp).getArguments(), evaluator, table, name);
        } else if (exp instanceof Object[]) {
            Object[] items = (Object[]) exp;
            for (int i = 0; i < items.length; i++) {
                bind(items[i], evaluator, table, name);
            }
        }
    }

    /* ==================== planning a SELECT ==================== */

    /**
     * A source over the rows of a plan, for a subquery or a view in FROM.
     */
    static final class PlanSource extends DerivedSource {

        QueryPlan plan;

        /** set when the rows read are from an earlier run of the plan around this source */
        boolean stale;

        PlanSource(String name, QueryPlan plan, FileOptions options) {
            super(name, options);
            this.plan = plan;
            QueryDescriptor d = (QueryDescriptor) plan.descriptor;
            Object[] columns = new Object[d.columnValues.length];
            for (int i = 0; i < columns.length; i++) {
                // Output column i of the plan becomes column i of this source, named by its label.
                columns[i] = new SqlIdentifier(null, i, d.names[i],
                        ResultColumn.fromValue(d.columnValues[i], options.charSet));
            }
            setColumns(columns, false, options.charSet);
        }

        protected java.sql.ResultSet getResultSet() throws SQLException {
            return executeSelect(false, plan, null, 0, 0, false, false, options);
        }

        public void open() throws SQLException {
            // prepareRun of the plan around this source sets stale. The old rows are then released
            // and the subquery runs again on open.
            if (stale) {
                // The subquery is run again once for each run of the plan around it.
                super.releaseRows(0);
                stale = false;
            }
            super.open();
        }

        protected void releaseRows(int debug) throws SQLException {
            super.releaseRows(debug);
            // A release with a nonzero cause also closes the plan's descriptor. plan is cleared
            // first, so the descriptor is closed only once. A release with 0, as from open, keeps
            // the plan.
            if (plan != null && debug != 0) {
                QueryPlan p = plan;
                plan = null;
                p.descriptor.close(debug);
            }
        }
    }

    /**
     * Builds the plan of a SELECT. The tables of the FROM list are opened through the connection of
     * the descriptor's statement and kept in the descriptor's context for the plan's executions.
     *
     * @param depth      0 for a statement, more for a subquery
     * @param parentPlan the plan of the enclosing query, or null
     * @param readOnly   false when the rows may be changed through the result set
     */
    protected static QueryPlan buildPlan(int depth, QueryPlan parentPlan, SelectStatement select,
            QueryDescriptor descriptor, int fetchSize, boolean readOnly, FileOptions settings)
            throws SQLException {
        Binder outer;
        synchronized (binders) {
            // A parent that is not being planned right now has no binder, so names then resolve
            // only in this plan.
            outer = descriptor.parent == null ? null : (Binder) binders.get(descriptor.parent);
        }
        return planSelect(depth, select, descriptor, outer, fetchSize, readOnly, settings);
    }

    /**
     * Builds the plan of a SELECT whose names not found in its own sources are looked up through
     * outer, the binder of the enclosing query, or null.
     */
    private static QueryPlan planSelect(int depth, SelectStatement select, QueryDescriptor descriptor,
            Binder outer, int fetchSize, boolean readOnly, FileOptions settings) throws SQLException {
        // The first settings given stay for every later plan in the descriptor's context.
        if (descriptor.context.settings == null) {
            descriptor.context.settings = settings;
        }
        // A compound query is split before any PIVOT rewrite, and each operand is planned on its
        // own.
        if (select.join != null) {
            return buildUnion(depth, select, descriptor, outer, fetchSize, settings);
        }
        select = rewritePivot(select, descriptor, fetchSize, settings);
        Binder b = new Binder(descriptor, outer);
        synchronized (binders) {
            // The binder is registered before the sources are opened, so a buildPlan for a child
            // descriptor finds it. The finally removes it even on failure.
            binders.put(descriptor, b);
        }
        try {
            addSubqueries(b, select);
            // 75 is asked for FOR UPDATE and 74 otherwise, as the purpose of every table opened.
            int purposes = select.lockMode == 75 ? 75 : 74;
            // Set before the tables are opened through this context.
            descriptor.context.writable = !readOnly;
            openSources(b, select, purposes, fetchSize);
            JoinPlan jp = descriptor.context;
            // There is at least one condition list, so a SELECT without FROM still has
            // conditions[0] for its WHERE.
            PlanNodes nodes = new PlanNodes(Math.max(1, jp.tables.length));
            PlanFlags flags = new PlanFlags();
            flags.distinct = select.distinct != null;
            flags.forUpdate = select.lockMode == 75;

            // The select list: every * is spelled out, then each item is bound.
            ObjectArrayList items = new ObjectArrayList(8);
            ObjectArrayList labels = new ObjectArrayList(8);
            expandItems(b, select.selectList, select.outputs, items, labels);
            b.items = items.toArray();
            b.labels = new String[labels.size()];
            labels.copyTo(b.labels);
            // Aggregates are allowed only in the select list, HAVING and ORDER BY, and all of them
            // are gathered into this list.
            b.aggregates = new ObjectArrayList(4);
            for (int i = 0; i < b.items.length; i++) {
                b.items[i] = bind(b.items[i], b, false);
            }

            // WHERE and the extra conditions are split at their ANDs; each part is tested at the
            // last source it reads.
            ObjectArrayList aggregates = b.aggregates;
            // WHERE and ON conditions may not hold aggregates.
            b.aggregates = null;
            ObjectArrayList parts = new ObjectArrayList(4);
            conjuncts(select.where, parts);
            for (int i = 0; i < b.joinConditions.size(); i++) {
                conjuncts(b.joinConditions.get(i), parts);
            }
            if (select.expressions != null) {
                for (int i = 0; i < select.expressions.size(); i++) {
                    conjuncts(select.expressions.get(i), parts);
                }
            }
            for (int i = 0; i < parts.size(); i++) {
                // The flag is reset for each part, so only a part that reads a subquery is put off
                // to the last source.
                b.subquery = false;
                Object predicate = bind(parts.get(i), b, false);
                // Over sources a and b, WHERE a.x = 1 AND a.y = b.y tests the first part at 0 and
                // the second at 1. With no FROM and a subquery the level is -1, and the part goes
                // to 0.
                int level = b.subquery ? jp.tables.length - 1 : lastSource(predicate, jp);
                nodes.addCondition(level < 0 ? 0 : level, predicate);
            }
            for (int i = 0; i < b.outerConditions.size(); i += 2) {
                int level = ((Integer) b.outerConditions.get(i)).intValue();
                // An outer join's ON condition is kept per source rather than with WHERE, since it
                // decides whether a row matches, not whether it passes.
                nodes.outerConditions[level] = bind(b.outerConditions.get(i + 1), b, false);
            }

            // GROUP BY, then HAVING and ORDER BY, which may use aggregates.
            Object[] keys = null;
            if (select.keys != null && select.keys.size() > 0) {
                keys = select.keys.toArray();
                // Keys are bound while aggregates are off, so an aggregate in GROUP BY fails.
                bindAll(keys, b, false);
            }
            // The same list gathers the aggregates of HAVING and ORDER BY, so they are fed like
            // those of the select list.
            b.aggregates = aggregates;
            nodes.having = bind(select.having, b, false);
            if (select.orderBy != null && select.orderBy.size() > 0) {
                bindOrder(b, select.orderBy, nodes);
            }
            descriptor.keyColumns = keys;
            // callback stays null when there is no aggregate, and group() allows for that.
            descriptor.callback = aggregates.size() > 0 ? aggregates : null;
            // HAVING without GROUP BY makes all rows one group.
            flags.grouped = keys != null || aggregates.size() > 0 || nodes.having != null;
            setTop(flags, select.top);
            descriptor.columnValues = b.items;
            descriptor.names = b.labels;
            descriptor.values = new Object[b.items.length];
            descriptor.nullFlags = new boolean[b.items.length];
            // A result over one stored table, row for row, can change that table's rows.
            flags.updatable = !readOnly && jp.tables.length == 1 && b.sources[0].subquery == null
                    && jp.tables[0] instanceof Database && !flags.grouped && !flags.distinct;

            Source[] sources = b.sources;
            // The plan takes b.sources as they stand, in join order rather than FROM order.
            QueryPlan plan = new QueryPlan(descriptor, sources, nodes, flags, null, null, null,
                    true, true, depth, (short) jp.tables.length, false);
            nodes.owner = plan;
            return plan;
        } finally {
            synchronized (binders) {
                binders.remove(descriptor);
            }
        }
    }

    /**
     * A SELECT whose first FROM item is a PIVOT or UNPIVOT source is read through that source:
     * the source takes the SELECT as the query it reads its rows from, and the SELECT it gives
     * back, which reads the source, is planned instead.
     */
    private static SelectStatement rewritePivot(SelectStatement select, QueryDescriptor descriptor,
            int fetchSize, FileOptions settings) throws SQLException {
        // Only the first FROM item is checked.
        Object first = select.tables == null || select.tables.size() == 0 ? null : select.tables.get(0);
        if (first instanceof PivotAggregate) {
            PivotAggregate pivot = (PivotAggregate) first;
            SelectStatement outer = pivot.buildPivot(select);
            // The pivot clears the parent of the descriptor it is given, so it gets a copy.
            pivot.bindPivotValues(new QueryDescriptor(descriptor), new QueryDescriptor(descriptor.statement),
                    fetchSize, settings);
            return outer;
        }
        if (first instanceof PivotResultSet) {
            PivotResultSet pivot = (PivotResultSet) first;
            SelectStatement outer = pivot.rewriteQuery(select);
            QueryDescriptor inner = new QueryDescriptor(descriptor.statement);
            pivot.openPivot(inner, inner, fetchSize, settings);
            return outer;
        }
        return select;
    }

    /**
     * Plans a SELECT under a descriptor made for it, which is closed, giving back what it opened,
     * when planning fails.
     */
    private static QueryPlan planOwned(int depth, SelectStatement select, QueryDescriptor descriptor,
            Binder outer, int fetchSize, FileOptions settings) throws SQLException {
        try {
            return planSelect(depth, select, descriptor, outer, fetchSize, true, settings);
        } catch (SQLException e) {
            // close(-1) gives back whatever the failed planning opened, and the error is rethrown
            // unchanged.
            descriptor.close(-1);
            throw e;
        }
    }

    /**
     * Pairs each subquery expression of the statement with its SELECT, which the ColumnNode at the
     * same position holds.
     */
    private static void addSubqueries(Binder b, RequestBase request) {
        if (request.childNodes == null || request.nestedExpressions == null) {
            return;
        }
        // Only as many pairs as both arrays have are made; extra entries in either are ignored.
        int n = Math.min(request.childNodes.length, request.nestedExpressions.length);
        for (int i = 0; i < n; i++) {
            b.subqueries.add(request.nestedExpressions[i]);
            // What is stored is the ColumnNode's owner, the SELECT.
            b.subqueries.add(request.childNodes[i].owner);
        }
    }

    /**
     * Opens the FROM items as sources of the plan, joins in the order they are written.
     */
    private static void openSources(Binder b, SelectStatement select, int purposes, int fetchSize)
            throws SQLException {
        for (int i = 0; select.tables != null && i < select.tables.size(); i++) {
            openItem(b, select, select.tables.get(i), purposes, fetchSize);
        }
    }

    /**
     * Opens one FROM item: a table or view, a subquery, a source the parser built, or a join. The
     * ON condition of an inner join is kept with the WHERE conditions; a LEFT join makes its right
     * source optional, and a RIGHT join is read as the LEFT join of its two sides swapped.
     */
    private static void openItem(Binder b, SelectStatement select, Object item, int purposes, int fetchSize)
            throws SQLException {
        JoinPlan jp = b.plan;
        if (item instanceof ConditionChain) {
            ConditionChain join = (ConditionChain) item;
            switch (join.joinType) {
            case SqlLexer.LEFT:
            case SqlLexer.RIGHT: {
                // The kept side is opened first, so the optional side comes after it in join
                // order, where the nested loops can give its null row.
                Object kept = join.joinType == SqlLexer.LEFT ? join.left : join.right;
                Object optional = join.joinType == SqlLexer.LEFT ? join.right : join.left;
                // The left side of a RIGHT join is joined last but keeps its place for *.
                int rank = join.joinType == SqlLexer.RIGHT ? b.nextRank++ : -1;
                openItem(b, select, kept, purposes, fetchSize);
                int first = b.sources.length;
                openItem(b, select, optional, purposes, fetchSize);
                // The optional side must add exactly one source; a join there would add more.
                if (b.sources.length != first + 1) {
                    throw SQLState.SQLException("The optional side of an outer join must be a single table", 139299);
                }
                b.sources[first].outer = true;
                if (rank >= 0) {
                    b.sources[first].order = rank;
                }
                Object on = joinCondition(b, join, first);
                // Stored as a pair: the optional source's position, then its ON condition.
                b.outerConditions.add(new Integer(first));
                b.outerConditions.add(on);
                return;
            }
            case SqlLexer.FULL:
                // FULL fails before either side is opened.
                throw SQLState.SQLException("FULL OUTER JOIN isn't supported", 139299);
            default: {
                openItem(b, select, join.left, purposes, fetchSize);
                int first = b.sources.length;
                openItem(b, select, join.right, purposes, fetchSize);
                Object on = joinCondition(b, join, first);
                // A join with no condition adds nothing to test.
                if (on != null) {
                    b.joinConditions.add(on);
                }
                return;
            }
            }
        }
        String alias = null;
        if (item instanceof SubqueryIndexReference) {
            int index = ((SubqueryIndexReference) item).index;
            alias = ((SubqueryIndexReference) item).alias;
            // The reference gives the alias, and the SELECT is the owner of the statement's child
            // node at its index.
            item = select.childNodes[index].owner;
        } else if (item instanceof ColumnNode) {
            item = ((ColumnNode) item).owner;
        }
        Source source;
        if (item instanceof AbstractCursor) {
            // A source the parser made, such as VALUES, belongs to the statement.
            AbstractCursor cursor = (AbstractCursor) item;
            source = new Source(cursor, cursor.getAlias(), jp.addSource(cursor, false));
        } else if (item instanceof SelectStatement) {
            // A derived table is planned with no outer binder, so it cannot read columns of the
            // query around it. Its descriptor is closed if planning fails.
            QueryPlan sub = planOwned(1, (SelectStatement) item, new QueryDescriptor(b.descriptor.statement),
                    null, fetchSize, jp.settings);
            source = new Source(null, alias, jp.addSource(new PlanSource("subquery", sub, jp.settings), true));
            source.subquery = sub;
        } else if (item instanceof QualifiedName) {
            source = openTableOrView(b, (QualifiedName) item, purposes, fetchSize);
        } else {
            throw SQLState.SQLException("Inner error: unknown FROM item " + item, 393216);
        }
        addSource(b, source);
    }

    /**
     * The condition of a join whose right side starts at source first: its ON condition, or for
     * USING and NATURAL the equality of the columns of those names on both sides. Null for none.
     */
    private static Object joinCondition(Binder b, ConditionChain join, int first) throws SQLException {
        Object condition = join.condition;
        ObjectArrayList names = null;
        // A list condition is a USING list of column names.
        if (condition instanceof ObjectArrayList) {
            names = (ObjectArrayList) condition;
        } else if (join.flag && condition == null) {
            // NATURAL: the columns the two sides have in common.
            names = new ObjectArrayList(4);
            // NATURAL joins on every column of the right side whose name also appears in a source
            // before it.
            AbstractCursor right = b.plan.tables[b.sources[first].position];
            for (int j = 0; j < right.getColumnCount(); j++) {
                String name = right.getColumn(j).getColumnName();
                if (findColumn(b, 0, first, name) != null) {
                    names.add(name);
                }
            }
        }
        if (names == null) {
            return condition;
        }
        Object result = null;
        for (int i = 0; i < names.size(); i++) {
            // USING (a, b) gives left.a = right.a AND left.b = right.b, built from left to right
            // with 30 as the equality.
            String name = nameOf(names.get(i));
            // The left column comes from the first source before first that has the name; the
            // right one is looked for from first on.
            Column left = findColumn(b, 0, first, name);
            Column right = findColumn(b, first, b.sources.length, name);
            if (left == null || right == null) {
                throw SQLState.SQLException("Column not found on both sides of the join: " + name, 139299);
            }
            Object equal = new BinaryOperation(30, left, right);
            result = result == null ? equal : new BinaryOperation(63, result, equal);
        }
        // An empty name list, as from a NATURAL join with no common column, gives null, which
        // means no condition.
        return result;
    }

    /**
     * The column of a name in the sources from up to to, or null.
     */
    private static Column findColumn(Binder b, int from, int to, String name) throws SQLException {
        for (int i = from; i < to; i++) {
            Source s = b.sources[i];
            AbstractCursor cursor = b.plan.tables[s.position];
            int position = indexOfColumn(cursor, name);
            if (position >= 0) {
                return new Column(b.plan, s.position, position, cursor.getColumn(position));
            }
        }
        return null;
    }

    private static void addSource(Binder b, Source source) {
        // Ranks follow the order in which sources are added. That is FROM order, except for the
        // optional side of a RIGHT join.
        source.order = b.nextRank++;
        Source[] s = new Source[b.sources.length + 1];
        System.arraycopy(b.sources, 0, s, 0, b.sources.length);
        s[b.sources.length] = source;
        b.sources = s;
    }

    /**
     * Opens a table, or plans a view of the connection as a subquery.
     */
    private static Source openTableOrView(Binder b, QualifiedName name, int purposes, int fetchSize)
            throws SQLException {
        JoinPlan jp = b.plan;
        String alias = name.getAlias() != null ? name.getAlias() : name.getTable();
        // A view name is looked up before a table of the same name. Without a connection there are
        // no views.
        String viewSql = jp.connection == null ? null : jp.connection.getViewSql(name);
        if (viewSql != null) {
            CreateViewRequest view = viewQuery(jp.connection, viewSql);
            QueryDescriptor d = new QueryDescriptor(b.descriptor.statement);
            // The view is planned like a derived table, with no outer binder.
            QueryPlan sub = planOwned(1, view.query, d, null, fetchSize, jp.settings);
            Source source = new Source(name, alias, jp.addSource(new PlanSource(alias, sub, jp.settings), true));
            source.subquery = sub;
            return source;
        }
        return new Source(name, alias, jp.openSource(purposes, name, fetchSize));
    }

    /**
     * The SELECT of a stored view definition.
     */
    private static CreateViewRequest viewQuery(BaseConnection connection, String viewSql) throws SQLException {
        IndexBucket script = connection.parseStatements(viewSql);
        // The first CREATE VIEW request in the parsed text gives the SELECT; any others are
        // ignored.
        for (int i = 0; i < script.values.size(); i++) {
            Object request = script.values.get(i);
            if (request instanceof CreateViewRequest) {
                return (CreateViewRequest) request;
            }
        }
        throw SQLState.SQLException("Can't find the SELECT of view " + viewSql, 139299);
    }

    /**
     * Spells out * and t.* as one column per column of the sources, and takes each item's label:
     * its given output name, its alias, its column name, or its text.
     */
    private static void expandItems(Binder b, ObjectArrayList list, ObjectArrayList outputs,
            ObjectArrayList items, ObjectArrayList labels) throws SQLException {
        JoinPlan jp = b.plan;
        for (int i = 0; list != null && i < list.size(); i++) {
            Object item = list.get(i);
            String table = null;
            boolean all = false;
            if ("*".equals(item)) {
                all = true;
            } else if (item instanceof String[]) {
                // The parser gives * as no name and t.* as the name of t.
                all = true;
                // An empty array is a bare *.
                table = ((String[]) item).length == 0 ? null : ((String[]) item)[0];
            } else if (item instanceof Identifier && ((Identifier) item).getValue() == null
                    && "*".equals(((Identifier) item).getColumnName())) {
                all = true;
                table = ((Identifier) item).getTableName();
            }
            if (!all) {
                items.add(item);
                String label = null;
                // A given output name wins, then the identifier's alias, then its column name,
                // then its text.
                if (outputs != null && i < outputs.size() && outputs.get(i) != null) {
                    label = outputs.get(i).toString();
                } else if (item instanceof Identifier) {
                    Identifier id = (Identifier) item;
                    label = id.getAlias() != null ? id.getAlias()
                            : id.getColumnName() != null ? id.getColumnName() : String.valueOf(id);
                } else {
                    label = String.valueOf(item);
                }
                labels.add(label);
                continue;
            }
            boolean found = false;
            for (int s = 0; s < b.sources.length; s++) {
                // * follows FROM order, not join order.
                Source source = inOrder(b.sources, s);
                if (table != null && !source.isNamed(table)) {
                    continue;
                }
                found = true;
                AbstractCursor cursor = jp.tables[source.position];
                int count = cursor.getColumnCount();
                for (int j = 0; j < count; j++) {
                    ResultColumn col = cursor.getColumn(j);
                    Identifier id = new Identifier(col.getColumnName());
                    // The alias is set so that the rebinding in bind finds the column in its own
                    // source, even when another source has a column of the same name.
                    id.setTableName(source.alias);
                    id.setValue(new Column(jp, source.position, j, col));
                    items.add(id);
                    labels.add(col.getAlias() != null ? col.getAlias() : col.getColumnName());
                }
            }
            if (!found) {
                // A t.* that names no source fails. So does * when there is no source at all,
                // which reports a null table.
                throw SQLState.SQLException("Table not found: " + table, 139299);
            }
        }
    }

    /**
     * The source of rank index in the order the FROM list writes them.
     */
    private static Source inOrder(Source[] sources, int index) {
        // A sorted copy is made on each call, so sources stays in join order.
        Source[] sorted = (Source[]) sources.clone();
        for (int i = 1; i < sorted.length; i++) {
            for (int j = i; j > 0 && sorted[j - 1].order > sorted[j].order; j--) {
                Source t = sorted[j];
                sorted[j] = sorted[j - 1];
                sorted[j - 1] = t;
            }
        }
        return sorted[index];
    }

    /**
     * Binds the ORDER BY items. A number names an output column by its position from 1, a name
     * that is an output label names that column, and anything else is an expression.
     */
    private static void bindOrder(Binder b, ObjectArrayList orderBy, PlanNodes nodes) throws SQLException {
        Object[] keys = new Object[orderBy.size()];
        boolean[] descending = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            Object item = orderBy.get(i);
            if (item instanceof Object[]) {
                // A one-element array wraps a DESC item.
                item = ((Object[]) item)[0];
                descending[i] = true;
            }
            if (item instanceof Number) {
                int position = ((Number) item).intValue();
                // Positions count from 1, so ORDER BY 2 takes the second select item: the same
                // node, not a copy.
                if (position < 1 || position > b.items.length) {
                    throw SQLState.SQLException("ORDER BY position " + position + " is out of the select list", 139299);
                }
                keys[i] = b.items[position - 1];
            } else {
                // Any other item is bound with aggregates allowed, as in HAVING.
                keys[i] = bind(item, b, false);
            }
        }
        nodes.orderBy = keys;
        nodes.descending = descending;
    }

    /**
     * TOP n, or TOP n PERCENT as a one-element array.
     */
    private static void setTop(PlanFlags flags, Object top) throws SQLException {
        if (top instanceof Number) {
            // TOP n sets top and TOP n PERCENT sets percent; when neither is set, all rows are
            // given.
            flags.top = ((Number) top).intValue();
        } else if (top instanceof Object[]) {
            flags.percent = ((Number) ((Object[]) top)[0]).intValue();
        }
    }

    /**
     * Plans a compound query: each operand gets a plan of its own, and their rows are combined in
     * order by the operators of the JoinClause.
     */
    private static QueryPlan buildUnion(int depth, SelectStatement select, QueryDescriptor descriptor,
            Binder outer, int fetchSize, FileOptions settings) throws SQLException {
        JoinClause join = select.join;
        QueryPlan[] children = new QueryPlan[join.queries.size()];
        for (int i = 0; i < children.length; i++) {
            Object operand = join.queries.get(i);
            SelectStatement query = operand instanceof JoinClause
                    ? new SelectStatement((JoinClause) operand) : (SelectStatement) operand;
            // Each operand gets a descriptor with the same parent, so correlated names resolve as
            // they do for the whole query.
            QueryDescriptor d = new QueryDescriptor(descriptor);
            children[i] = planOwned(depth + 1, query, d, outer, fetchSize, settings);
            descriptor.context.subplans.add(children[i]);
        }
        QueryDescriptor first = (QueryDescriptor) children[0].descriptor;
        for (int i = 1; i < children.length; i++) {
            // Only the column count is checked, not the types.
            if (((QueryDescriptor) children[i].descriptor).columnValues.length != first.columnValues.length) {
                throw SQLState.SQLException("The queries of a UNION must have the same number of columns", 139299);
            }
        }
        QueryPlan plan = new QueryPlan(descriptor, children, null);
        // The output columns and labels are the first operand's.
        descriptor.columnValues = first.columnValues;
        descriptor.names = first.names;
        descriptor.values = new Object[first.columnValues.length];
        descriptor.nullFlags = new boolean[first.columnValues.length];
        PlanFlags flags = new PlanFlags();
        setTop(flags, select.top);
        flags.operators = join.operators.toArray();
        plan.flags = flags;
        PlanNodes nodes = new PlanNodes(0);
        nodes.owner = plan;
        if (select.orderBy != null && select.orderBy.size() > 0) {
            // The ORDER BY of a compound query names output columns.
            Binder b = new Binder(descriptor, null);
            b.items = first.columnValues;
            b.labels = first.names;
            bindOrder(b, select.orderBy, nodes);
        }
        plan.nodes = nodes;
        return plan;
    }

    /* ==================== running a SELECT ==================== */

    /**
     * Puts the plan before its first joined row.
     */
    private static void restart(QueryPlan plan) {
        JoinPlan jp = plan.descriptor.context;
        // The rows the plan saved are dropped, and every source's visit is moved before its first
        // row.
        jp.resume();
        jp.started = false;
        jp.produced = 0;
        for (int i = 0; i < jp.visits.length; i++) {
            jp.visits[i].position = -1;
        }
    }

    /**
     * Moves the cursor of a source to its next row. An outer source whose cursor has no matching
     * row gives its null row once.
     */
    private static boolean nextRow(QueryPlan plan, int level, int flags, String charset) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        // Once the null row has been given, the source has no more rows until it is rewound.
        if (jp.nulled[level]) {
            return false;
        }
        AbstractCursor cursor = jp.tables[level];
        boolean outer = plan.sources[level].outer;
        Object on = plan.nodes.outerConditions[level];
        while (jp.visits[level].next(cursor)) {
            // The ON condition is tested on each row of this source, and any matched row rules out
            // the null row.
            if (on == null || Operators.evaluateBoolean(on, flags, charset)) {
                jp.matched[level] = true;
                return true;
            }
        }
        if (outer && !jp.matched[level]) {
            // An outer source with no matching row gives one row of nulls, so the rows of the
            // sources before it still come out.
            jp.nulled[level] = true;
            return true;
        }
        return false;
    }

    /**
     * Puts a source before its first row.
     */
    private static void rewind(JoinPlan jp, int level) throws SQLException {
        jp.visits[level].rewind(jp.tables[level]);
        // The match state and the null-row state belong to one pass over the source and start over
        // with it.
        jp.matched[level] = false;
        jp.nulled[level] = false;
        jp.held[level] = null;
    }

    private static boolean passes(Object[] conditions, int flags, String charset) throws SQLException {
        for (int i = 0; i < conditions.length; i++) {
            // Null slots, the empty placeholder of a source, are skipped.
            if (conditions[i] != null && !Operators.evaluateBoolean(conditions[i], flags, charset)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the plan to its next joined row that passes every test; false when none is left. The
     * sources are joined by nested loops: the last source moves fastest.
     */
    private static boolean advance(QueryPlan plan) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        PlanNodes nodes = plan.nodes;
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        int n = jp.tables.length;
        // With no FROM, one row is given, and only once per run.
        if (n == 0) {
            // Without FROM there is one row, if the conditions hold.
            if (jp.started) {
                return false;
            }
            jp.started = true;
            if (passes(nodes.conditions[0], flags, charset)) {
                jp.produced++;
                return true;
            }
            return false;
        }
        int level;
        // A first call starts at source 0. Later calls go on from the last source, whose next row
        // comes first.
        if (!jp.started) {
            level = 0;
            rewind(jp, 0);
        } else {
            level = n - 1;
        }
        jp.started = true;
        while (level >= 0) {
            if (!nextRow(plan, level, flags, charset)) {
                // A source with no more rows hands over to the source before it.
                level--;
                continue;
            }
            if (!passes(nodes.conditions[level], flags, charset)) {
                // A row that fails stays at the same level, which then tries its next row.
                continue;
            }
            if (level == n - 1) {
                jp.produced++;
                return true;
            }
            // The next source is rewound, so it is read in full again for each row of the sources
            // before it. Sources of 2 and 3 rows give (a1,b1), (a1,b2), (a1,b3), (a2,b1), and so
            // on.
            level++;
            rewind(jp, level);
        }
        return false;
    }

    /**
     * Reopens the tables that a result set took over, and points the parameter markers at the
     * statement's current parameters.
     */
    private static void prepareRun(QueryPlan plan) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        // A result set may have taken a table over, so the tables are reopened before the plan
        // runs.
        jp.reopen();
        for (int i = 0; i < jp.tables.length; i++) {
            if (jp.tables[i] instanceof PlanSource) {
                ((PlanSource) jp.tables[i]).stale = true;
            }
        }
        rebindParameters(plan.descriptor);
    }

    /**
     * The output row of the current joined row: the select items, then the ORDER BY keys, then,
     * for an updatable result, the row marker of the table's current row.
     */
    private static Object[] outputRow(QueryPlan plan, Object[] items, Object[] order, boolean marker)
            throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        int keys = order == null ? 0 : order.length;
        // A row holds the items, then one value per ORDER BY key, then the marker. 3 items, 2 keys
        // and a marker give 6 slots, with the marker at 5.
        Object[] row = new Object[items.length + keys + (marker ? 1 : 0)];
        Operators.evaluateArrayInto(items, row, flags, charset);
        for (int i = 0; i < keys; i++) {
            row[items.length + i] = Operators.evaluate(order[i], flags, charset);
        }
        if (marker) {
            RowMarker rowMarker = new RowMarker();
            // The marker always comes from source 0.
            rowMarker.rowBytes = jp.tables[0].getBytes();
            row[row.length - 1] = rowMarker;
        }
        return row;
    }

    /**
     * The rows of a plan, for a subquery: at most limit of them, without row markers.
     */
    static ObjectArrayList materialize(QueryPlan plan, int limit) throws SQLException {
        return collect(plan, false, limit);
    }

    /**
     * Runs a plan to its end and returns its output rows, grouped, distinct, ordered and cut as
     * the plan says, and at most limit of them.
     */
    private static ObjectArrayList collect(QueryPlan plan, boolean marker, int limit) throws SQLException {
        if (plan.children != null) {
            return collectCompound(plan, limit);
        }
        prepareRun(plan);
        QueryDescriptor d = (QueryDescriptor) plan.descriptor;
        JoinPlan jp = d.context;
        PlanFlags flags = plan.flags;
        Object[] items = d.columnValues;
        Object[] order = plan.nodes.orderBy;
        ObjectArrayList out = new ObjectArrayList(16);
        restart(plan);
        try {
            if (flags.grouped) {
                group(plan, out, order);
            } else {
                // ORDER BY, DISTINCT and PERCENT need every row before any is cut; otherwise
                // reading stops early. TOP 10 with a limit of 5 reads 5 rows.
                boolean whole = order != null || flags.distinct || flags.percent < 100;
                int want = whole ? Integer.MAX_VALUE : flags.top >= 0 && flags.top < limit ? flags.top : limit;
                while (out.size() < want && advance(plan)) {
                    out.add((Object) outputRow(plan, items, order, marker));
                }
            }
        } finally {
            // The saved rows are dropped even when reading fails.
            jp.resume();
        }
        finish(out, plan, items.length, order, marker, limit);
        return out;
    }

    /**
     * Groups the joined rows by the GROUP BY keys and gives one output row per group that passes
     * HAVING. Each joined row is saved with its keys, the saved rows are sorted by the keys, and
     * each run of equal keys is fed to the aggregates; the output row is then evaluated with the
     * last row of the group put back. Without GROUP BY all rows are one group, which gives a row
     * even when there is no row.
     */
    private static void group(QueryPlan plan, ObjectArrayList out, Object[] order) throws SQLException {
        QueryDescriptor d = (QueryDescriptor) plan.descriptor;
        JoinPlan jp = d.context;
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        Object[] keys = d.keyColumns;
        int k = keys == null ? 0 : keys.length;
        ObjectArrayList entries = new ObjectArrayList(64);
        while (advance(plan)) {
            // Each entry holds k key values followed by a snapshot of the sources' rows.
            Object[] entry = new Object[k + 1];
            for (int i = 0; i < k; i++) {
                entry[i] = Operators.evaluate(keys[i], flags, charset);
            }
            entry[k] = jp.snapshot(flags, charset);
            entries.add((Object) entry);
        }
        // Entries are sorted ascending by their keys, so equal keys lie together. The sameKeys
        // test below has to agree with this order.
        if (k > 0 && entries.size() > 1) {
            int[] positions = new int[k];
            for (int i = 0; i < k; i++) {
                positions[i] = i;
            }
            entries.markMatches(positions, new boolean[k], charset);
        }
        ObjectArrayList aggregates = d.callback;
        Object having = plan.nodes.having;
        if (entries.size() == 0) {
            // With no GROUP BY, no rows still give one row: the aggregates start from reset and
            // the sources are restored from an all-null snapshot. So SELECT COUNT(*) over an empty
            // table gives one row. With GROUP BY, no rows give no groups.
            if (k == 0) {
                resetAll(aggregates);
                jp.restore(new Object[jp.tables.length]);
                if (having == null || Operators.evaluateBoolean(having, flags, charset)) {
                    out.add((Object) outputRow(plan, d.columnValues, order, false));
                }
            }
            return;
        }
        int i = 0;
        while (i < entries.size()) {
            Object[] first = (Object[]) entries.get(i);
            // The aggregates start over for each group.
            resetAll(aggregates);
            int j = i;
            do {
                Object[] entry = (Object[]) entries.get(j);
                // Each row of the group is made current again before the aggregates read it.
                jp.restore((Object[]) entry[k]);
                for (int a = 0; aggregates != null && a < aggregates.size(); a++) {
                    ((AggregateFunction) aggregates.get(a)).accumulate(flags, charset);
                }
                j++;
            } while (j < entries.size() && sameKeys((Object[]) entries.get(j), first, k, charset));
            // HAVING and the output row are evaluated with the group's last row current, so a
            // plain column takes that row's value.
            if (having == null || Operators.evaluateBoolean(having, flags, charset)) {
                out.add((Object) outputRow(plan, d.columnValues, order, false));
            }
            i = j;
        }
    }

    private static void resetAll(ObjectArrayList aggregates) {
        for (int a = 0; aggregates != null && a < aggregates.size(); a++) {
            ((AggregateFunction) aggregates.get(a)).reset();
        }
    }

    private static boolean sameKeys(Object[] a, Object[] b, int k, String charset) throws SQLException {
        for (int i = 0; i < k; i++) {
            if (ArrayUtil.compareObjects(a[i], b[i], charset) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes the rows distinct, sorts them by their ORDER BY keys, drops the keys, and cuts them to
     * TOP and to limit.
     */
    private static void finish(ObjectArrayList out, QueryPlan plan, int width, Object[] order,
            boolean marker, int limit) throws SQLException {
        String charset = plan.descriptor.context.settings.charSet;
        PlanFlags flags = plan.flags;
        if (flags.distinct) {
            // Duplicates are removed before the rows are sorted.
            out.removeDuplicates(charset);
        }
        if (order != null) {
            int[] positions = new int[order.length];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = width + i;
            }
            // A copy of descending is passed, so nothing the sort does reaches the plan's array.
            out.markMatches(positions, (boolean[]) plan.nodes.descending.clone(), charset);
            for (int i = 0; i < out.size(); i++) {
                Object[] row = (Object[]) out.get(i);
                // The keys are cut off after sorting, and a marker stays at the end, right after
                // the items.
                Object[] kept = new Object[width + (marker ? 1 : 0)];
                System.arraycopy(row, 0, kept, 0, width);
                if (marker) {
                    kept[width] = row[row.length - 1];
                }
                out.set(i, (Object) kept);
            }
        }
        int count = out.size();
        if (flags.percent < 100) {
            // PERCENT rounds up, so 50 PERCENT of 7 rows keeps 4. PERCENT wins over TOP.
            count = (int) Math.ceil(out.size() * (double) flags.percent / 100);
        } else if (flags.top >= 0 && flags.top < count) {
            count = flags.top;
        }
        // The limit from maxRows cuts last.
        if (limit < count) {
            count = limit;
        }
        if (count < out.size()) {
            out.removeRange(count, out.size());
        }
    }

    /**
     * Runs the operands of a compound query and combines their rows from left to right: UNION
     * (57) keeps distinct rows of both, UNION ALL (60) all of them, INTERSECT (58, ALL 61) the rows
     * of the left found on the right, and EXCEPT (59, ALL 62) those not found there.
     */
    private static ObjectArrayList collectCompound(QueryPlan plan, int limit) throws SQLException {
        String charset = plan.descriptor.context.settings.charSet;
        int[] operators = plan.flags.operators;
        // Every operand is read in full, because combining needs all of its rows; the limit is
        // applied only at the end.
        ObjectArrayList result = collect(plan.children[0], false, Integer.MAX_VALUE);
        for (int i = 1; i < plan.children.length; i++) {
            ObjectArrayList next = collect(plan.children[i], false, Integer.MAX_VALUE);
            // operators[i - 1] joins operand i to the result so far, working from left to right.
            switch (operators[i - 1]) {
            case 60:
                result.appendAll(next);
                break;
            case 58:
                result.removeMatching(true, next, charset);
                break;
            case 61:
                // The ALL forms first sort the result on all of its columns.
                sortAll(result, charset);
                result.removeMatching(false, next, charset);
                break;
            case 59:
                result.retainMatching(true, next, charset);
                break;
            case 62:
                sortAll(result, charset);
                result.retainMatching(false, next, charset);
                break;
            default:
                // Any other operator, as UNION (57) is, keeps each distinct row once.
                result.addAllUnique(true, next, charset);
                break;
            }
        }
        Object[] order = plan.nodes.orderBy;
        Object[] items = ((QueryDescriptor) plan.descriptor).columnValues;
        int width = items.length;
        if (order != null) {
            // The keys of a compound query are output columns: each row gets a copy of them.
            int[] positions = new int[order.length];
            for (int i = 0; i < order.length; i++) {
                positions[i] = -1;
                for (int p = 0; p < width; p++) {
                    // A key must be the very node of an output item, as bindOrder gives for
                    // positions and labels; an equal expression does not match.
                    if (items[p] == order[i]) {
                        positions[i] = p;
                        break;
                    }
                }
                if (positions[i] < 0) {
                    throw SQLState.SQLException("ORDER BY of a compound query must name an output column: "
                            + order[i], 139299);
                }
            }
            for (int r = 0; r < result.size(); r++) {
                Object[] row = (Object[]) result.get(r);
                Object[] keyed = new Object[width + order.length];
                System.arraycopy(row, 0, keyed, 0, width);
                for (int i = 0; i < order.length; i++) {
                    // Each row gets copies of its key columns at the end, which finish sorts by
                    // and then cuts off.
                    keyed[width + i] = row[positions[i]];
                }
                result.set(r, (Object) keyed);
            }
        }
        finish(result, plan, width, order, false, limit);
        return result;
    }

    private static void sortAll(ObjectArrayList rows, String charset) throws SQLException {
        if (rows.size() > 0) {
            // The width comes from the first row, and all rows are taken to be that wide.
            int width = ((Object[]) rows.get(0)).length;
            int[] positions = new int[width];
            for (int i = 0; i < width; i++) {
                positions[i] = i;
            }
            // Sorts on all columns ascending; an empty list is left as it is.
            rows.markMatches(positions, new boolean[width], charset);
        }
    }

    /**
     * Runs a select plan and returns its result set. A plan over one table, read by a statement
     * that asked for CONCUR_UPDATABLE, gives a result set that changes the table's rows: it takes
     * over the table's cursor. Other results are read-only. With a fetch size, a plan that needs
     * no sorting, grouping or distinct rows is read block by block as the result set moves;
     * otherwise all its rows are read at once.
     *
     * @param reusable true when the plan stays cached for later executions
     * @param maxRows  the most rows to give, 0 for all
     * @param locking  true to lock the rows read
     * @param detached true when the result set must not release the cursors it reads
     */
    protected static UpdatableResultSet executeSelect(boolean reusable, QueryPlan plan,
            AbstractStatement statement, int maxRows, int fetchSize, boolean locking,
            boolean detached, FileOptions settings) throws SQLException {
        QueryDescriptor d = (QueryDescriptor) plan.descriptor;
        PlanFlags flags = plan.flags;
        // maxRows of 0 or less means no limit.
        int limit = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
        // Only a single-table plan that is not compound, read by a statement that asked for
        // CONCUR_UPDATABLE, gives an updatable result.
        boolean updatable = plan.children == null && flags.updatable && statement != null
                && statement.getResultSetConcurrency() == java.sql.ResultSet.CONCUR_UPDATABLE;
        // FOR UPDATE in the SQL locks rows just as locking does.
        boolean lock = locking || flags.forUpdate;
        // A streamed result reads the plan's own cursors, so it must not take them for updating.
        boolean streamed = fetchSize > 0 && plan.children == null && !updatable && !flags.grouped
                && !flags.distinct && plan.nodes.orderBy == null && flags.percent >= 100
                && (statement == null
                    || statement.getResultSetConcurrency() != java.sql.ResultSet.CONCUR_UPDATABLE);
        ObjectArrayList rows;
        PreparedStatementState state = null;
        if (streamed) {
            prepareRun(plan);
            restart(plan);
            rows = new ObjectArrayList(fetchSize);
            int width = d.columnValues.length;
            state = new PreparedStatementState(plan, d, d.columnValues, width, width);
            JoinPlan jp = d.context;
            int n = jp.tables.length;
            // Only the diagonal is filled: cache[i][i] is the visit of source i.
            state.cache = new ResultRows[n][n];
            for (int i = 0; i < n; i++) {
                state.cache[i][i] = jp.visits[i];
            }
            state.source = plan;
            state.baseCursors = jp.tables;
            // The cap is TOP when TOP is below the limit.
            state.maxRows = flags.top >= 0 && flags.top < limit ? flags.top : limit;
            state.initialFetchSize = fetchSize;
        } else {
            // Markers are added only for an updatable result.
            rows = collect(plan, updatable, limit);
        }
        AbstractCursor[] cursors = null;
        if (updatable) {
            // The result set takes over source 0's cursor, and prepareRun reopens the table for
            // the plan's next run.
            cursors = new AbstractCursor[] { d.context.handOver(0) };
        } else if (streamed) {
            // The result set moves the plan's cursors but leaves them to the plan.
            cursors = d.context.tables;
            // Forced on, so the result set does not release the plan's cursors.
            detached = true;
        }
        UpdatableResultSet rs = new UpdatableResultSet(statement, cursors, null, d.columnValues, rows,
                updatable && lock, settings);
        rs.detached = detached;
        if (state != null) {
            rs.applyFetchPlan(state, true);
        }
        // Rows are locked only for an updatable result.
        if (updatable && lock) {
            rs.lockRows();
        }
        return rs;
    }

    /* ==================== fetching block by block ==================== */

    /**
     * The number of joined rows the plan of a state has passed.
     */
    private static int producedOf(QueryPlan plan) {
        return plan.descriptor.context.produced;
    }

    /**
     * Moves the plan to just after its row number target (rows counted from 0), so that the next
     * row fetched is row target.
     */
    private static void seek(QueryPlan plan, int target) throws SQLException {
        // Going back means starting over and stepping forward again; going forward steps on from
        // where the plan is.
        if (target < producedOf(plan)) {
            restart(plan);
        }
        // The target counts rows from 0, so seek(plan, 3) passes 3 rows and row 3 comes next.
        while (producedOf(plan) < target && advance(plan)) {
            // the rows passed are not kept
        }
    }

    /**
     * Adds the next rows of a state's plan to rowStore, at most size of them and never past the
     * state's maxRows. A row is evaluated from values, the output columns of the result set, and
     * carries a row marker when the result set changes a table.
     */
    protected static void fetchRows(AbstractCursor[] statements, Object[] values, ObjectList rowStore,
            ResultStateBase state, int size, boolean lockFirst, FileOptions context) throws SQLException {
        QueryPlan plan = state.source;
        // A marker is added only when the result set's one cursor is the plan's source 0.
        boolean marker = plan.flags.updatable && statements != null && statements.length == 1
                && statements[0] == plan.descriptor.context.tables[0];
        // Stops after size rows, at maxRows counted from the plan's start, or at the end of the
        // rows.
        for (int i = 0; i < size && producedOf(plan) < state.maxRows && advance(plan); i++) {
            rowStore.add((Object) outputRow(plan, values, null, marker));
        }
    }

    /**
     * Moves a single cursor of a result set by n rows, without reading them: forward by stepping,
     * backward by starting over.
     */
    protected static void skipRows(AbstractCursor cursor, ResultRows visited, int n) throws SQLException {
        JoinPlan.Visit rows = (JoinPlan.Visit) visited;
        // position is -1 before the first row, so position + 1 is the number of rows passed.
        // Position 4 with n = 3 gives a target of 8.
        int target = rows.position + 1 + n;
        if (n < 0) {
            rows.rewind(cursor);
            // A backward move rewinds and steps forward again, and a move before the first row
            // stops at 0.
            if (target < 0) {
                target = 0;
            }
        }
        while (rows.position + 1 < target && rows.next(cursor)) {
            // the rows passed are not kept
        }
        rows.plan.started = true;
        // The plan's counters are set to match this single cursor, so seek and fetchRows go on
        // from here.
        rows.plan.produced = rows.position + 1;
    }

    /**
     * Moves a joined result by n rows, without evaluating them.
     */
    protected static void skipJoinRows(int n, AbstractCursor[] statements, Object[] values,
            PreparedStatementState state, int maxRows, FileOptions context) throws SQLException {
        int target = producedOf(state.source) + n;
        // The target is clamped between 0 and maxRows.
        seek(state.source, target < 0 ? 0 : target > maxRows ? maxRows : target);
    }

    /**
     * Moves the result of a state by n rows.
     */
    protected static void skipCursorRows(int n, AbstractCursor[] statements, AbstractCursor[] baseCursors,
            RecordBuffer cursorData, QueryPlan parentPlan, FileOptions context) throws SQLException {
        if (cursorData != null) {
            cursorData.moveTo(n);
        }
    }

    /**
     * Puts a cursor and the rows it visits before the first row; its plan starts over.
     */
    protected static void rewindCursor(AbstractCursor cursor, ResultRows visited) throws SQLException {
        if (!(visited instanceof JoinPlan.Visit)) {
            // A cursor without a visit is simply opened again.
            cursor.open();
            return;
        }
        JoinPlan.Visit rows = (JoinPlan.Visit) visited;
        rows.rewind(cursor);
        rows.plan.resume();
        rows.plan.started = false;
        rows.plan.produced = 0;
    }

    /**
     * Puts buffered result rows before the first one.
     */
    protected static void rewindCursorData(RecordBuffer cursorData) throws SQLException {
        if (cursorData != null) {
            cursorData.open();
        }
    }

    /**
     * Puts buffered result rows after the last one.
     */
    protected static void skipToEnd(RecordBuffer cursorData) throws SQLException {
        if (cursorData != null) {
            cursorData.close();
        }
    }

    /**
     * Makes a state read its rows again from the start: the base cursors are rewound and the
     * aggregate state of the key comparator is cleared.
     */
    protected static void reopenCursor(ResultRowState state, Object[] sources, AbstractCursor[] statements,
            Object[] columns, RowCallback keyComparator, int maxRows, FileOptions context) throws SQLException {
        if (keyComparator != null) {
            // The comparator's state is cleared before the rows are read again.
            keyComparator.reset();
        }
        if (state.source != null) {
            prepareRun(state.source);
            restart(state.source);
        }
        if (state.cursorData != null) {
            state.cursorData.open();
        }
        // The new cap applies from the restart on.
        state.maxRows = maxRows;
    }

    /**
     * The number of rows of a result that is fetched block by block, read by running its plan
     * through; the plan is then put back where it was. real is false when an estimate would do;
     * the count is exact either way.
     */
    protected static int countRows(AbstractCursor[] statements, ResultStateBase state, boolean real)
            throws SQLException {
        QueryPlan plan = state.source;
        if (plan == null) {
            return 0;
        }
        int position = producedOf(plan);
        // Counting costs a full run, capped at maxRows, plus a replay up to the old position.
        restart(plan);
        int count = 0;
        while (count < state.maxRows && advance(plan)) {
            count++;
        }
        restart(plan);
        // seek puts the plan back, so the next row fetched is the same as before.
        seek(plan, position);
        return count;
    }

    /**
     * Points the parameter markers of a plan at the statement's current parameters and starts the
     * plan over, for a result set that is read again with new parameter values.
     */
    protected static void bindParameters(ResultRows[][] cache, int connectionId, PlanNodes nodes,
            AbstractCursor[] statements, int purposes, int maxRows, FileOptions context) throws SQLException {
        QueryPlan plan = nodes.owner;
        prepareRun(plan);
        restart(plan);
        for (int i = 0; cache != null && i < cache.length; i++) {
            // Only cached visits on the diagonal that have a matching cursor are rewound.
            if (cache[i] != null && cache[i][i] instanceof JoinPlan.Visit && i < statements.length) {
                ((JoinPlan.Visit) cache[i][i]).rewind(statements[i]);
            }
        }
    }

    /**
     * A row inserted through a result set that is fetched block by block is one more row of the
     * result.
     */
    protected static void addInsertedRow(ResultStateBase state, byte[] rowId, int flags, String cursorName) {
        // MAX_VALUE means no cap, so it is left as it is and cannot overflow.
        if (state.maxRows < Integer.MAX_VALUE) {
            state.maxRows++;
        }
    }

    /**
     * A row deleted through a result set that is fetched block by block is one row less.
     */
    protected static void removeRow(ResultStateBase state, int rowIndex) {
        // The cap never goes below 0, and an uncapped result stays uncapped.
        if (state.maxRows < Integer.MAX_VALUE && state.maxRows > 0) {
            state.maxRows--;
        }
    }

    /**
     * A row whose id changed when it was updated: the plan reads its rows from the table, so the
     * row is found under its new id; a row the plan saved is dropped.
     */
    protected static void updateRowBytes(ResultStateBase state, int rowIndex, byte[] rowId) {
        if (state.source != null) {
            // The saved rows are dropped, so the plan reads the row again from the table.
            state.source.descriptor.context.resume();
        }
    }

    /**
     * A change made to a table through another handle while the result was fetched: the plan
     * reads its rows from the tables, so only the rows it saved are dropped.
     */
    protected static void applyUpdate(Object unused, PlanNodes nodes, AbstractCursor[] statements,
            Object changed) {
        if (nodes.owner != null) {
            nodes.owner.descriptor.context.resume();
        }
    }

    /* ==================== INSERT, UPDATE and DELETE ==================== */

    /**
     * The table of a source as the record writer it must be.
     */
    private static Database writable(AbstractCursor cursor) throws SQLException {
        // Only a Database takes writes; any other source fails with the error below.
        if (cursor instanceof Database) {
            return (Database) cursor;
        }
        throw SQLState.SQLException("Can't change " + cursor.getTable()
                + " because it's a read-only table or view.", 147456);
    }

    /**
     * The position of each named column in a table, or of every column when names is null.
     */
    private static int[] columnPositions(AbstractCursor cursor, ObjectArrayList names) throws SQLException {
        if (names == null) {
            // No column list means every column, in table order.
            int[] all = new int[cursor.getColumnCount()];
            for (int i = 0; i < all.length; i++) {
                all[i] = i;
            }
            return all;
        }
        int[] positions = new int[names.size()];
        for (int i = 0; i < positions.length; i++) {
            String name = nameOf(names.get(i));
            positions[i] = indexOfColumn(cursor, name);
            if (positions[i] < 0) {
                throw SQLState.SQLException("Column not found: " + name + " in " + cursor.getTable(), 139299);
            }
        }
        return positions;
    }

    private static String nameOf(Object column) {
        return column instanceof Identifier ? ((Identifier) column).getColumnName() : String.valueOf(column);
    }

    /**
     * Opens the target table of an INSERT, UPDATE or DELETE as the only source of a handler.
     */
    private static Source openTarget(JoinCondition handler, QualifiedName table, int purposes, int fetchSize,
            FileOptions settings) throws SQLException {
        JoinPlan jp = handler.context;
        // The first settings given stay.
        if (jp.settings == null) {
            jp.settings = settings;
        }
        // The alias defaults to the table name.
        String alias = table.getAlias() != null ? table.getAlias() : table.getTable();
        return new Source(table, alias, jp.openSource(purposes, table, fetchSize));
    }

    /**
     * Prepares an INSERT: its VALUES rows, or the plan of its SELECT, and the columns they go to.
     */
    protected static InsertPlan prepareInsert(boolean isScrollable, InsertRequest request, JoinCondition handler,
            int fetchSize, FileOptions settings) throws SQLException {
        // INSERT opens its table with 73, just as UPDATE and DELETE below use 76 and 77.
        Source target = openTarget(handler, request.table, 73, fetchSize, settings);
        AbstractCursor cursor = handler.context.tables[target.position];
        int[] columns = columnPositions(cursor, request.columns);
        // This binder has no source, so a VALUES row cannot name a target column; such a name is
        // either a named parameter or an error.
        Binder b = new Binder(handler, null);
        addSubqueries(b, request);
        ObjectArrayList list = new ObjectArrayList(1);
        Object[][] rows = null;
        if (!valueRows(request.query, list)) {
            QueryDescriptor d = new QueryDescriptor(handler.statement);
            // The SELECT is planned read-only, with no outer binder.
            target.subquery = planOwned(1, request.query, d, null, fetchSize, settings);
            handler.context.subplans.add(target.subquery);
            // The SELECT must give one column per target column.
            if (d.columnValues.length != columns.length) {
                throw SQLState.SQLException("INSERT has " + columns.length + " columns but its SELECT gives "
                        + d.columnValues.length, 139299);
            }
        } else {
            rows = new Object[list.size()][];
            list.copyTo(rows);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i].length != columns.length) {
                    throw SQLState.SQLException("INSERT has " + columns.length + " columns but "
                            + rows[i].length + " values", 139299);
                }
                // Each VALUES row is bound once, here. executeInsert evaluates it again on every
                // run.
                bindAll(rows[i], b, false);
            }
        }
        return new InsertPlan(handler, target, columns, rows);
    }

    /**
     * Collects the rows of a VALUES list, which the parser reads as a SELECT without FROM, or of
     * a UNION ALL of such SELECTs. Returns false, with nothing collected, for any other SELECT.
     */
    private static boolean valueRows(SelectStatement query, ObjectArrayList rows) {
        if (query.join != null) {
            // Only a chain of UNION ALL (60) can be VALUES rows.
            int[] operators = query.join.operators.toArray();
            for (int i = 0; i < operators.length; i++) {
                if (operators[i] != 60) {
                    return false;
                }
            }
            for (int i = 0; i < query.join.queries.size(); i++) {
                Object operand = query.join.queries.get(i);
                if (!(operand instanceof SelectStatement) || !valueRows((SelectStatement) operand, rows)) {
                    // The rows of earlier operands are cleared, so a false result leaves nothing
                    // collected.
                    rows.clear();
                    return false;
                }
            }
            return true;
        }
        // Any FROM, WHERE, GROUP BY, HAVING, DISTINCT or TOP makes this an ordinary SELECT.
        if ((query.tables != null && query.tables.size() > 0) || query.where != null || query.keys != null
                || query.having != null || query.distinct != null || query.top != null
                || query.selectList == null) {
            return false;
        }
        // The lexer reads VALUES (a, b), (c, d) as SELECT (a, b), (c, d), whose items are the rows;
        // a SELECT of single values is one row.
        Object[] items = query.selectList.toArray();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof Object[]) {
                for (int j = 0; j < items.length; j++) {
                    // When any item is a row, every item is taken as one, and a single value
                    // becomes a one-value row. VALUES (1, 2), (3, 4) gives two rows, and SELECT 1,
                    // 2 gives the one row 1, 2.
                    rows.add(items[j] instanceof Object[] ? items[j] : new Object[] { items[j] });
                }
                return true;
            }
        }
        rows.add((Object) items);
        return true;
    }

    /**
     * Runs an INSERT and returns the number of rows inserted. With outputHolder, whose first
     * element asks for generated keys (TRUE for the auto-increment columns, or the columns by
     * number from 1 or by name), the keys of the new rows are put there as a result set.
     */
    protected static int executeInsert(boolean reusable, InsertPlan plan, AbstractStatement statement,
            Object[] outputHolder, FileOptions settings) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        // Tables a result set took over are reopened, and the markers repointed, on every run.
        jp.reopen();
        rebindParameters(plan.descriptor);
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        AbstractCursor cursor = jp.tables[plan.target.position];
        Database table = writable(cursor);
        // Key columns are worked out only when an output holder is given.
        int[] keys = outputHolder == null ? null : keyColumns(cursor, outputHolder[0]);
        ObjectArrayList keyRows = keys == null ? null : new ObjectArrayList(4);
        Object[][] rows;
        if (plan.target.subquery != null) {
            // All of the SELECT's rows are read before the first insert, so the insert never reads
            // its own new rows.
            ObjectArrayList selected = collect(plan.target.subquery, false, Integer.MAX_VALUE);
            rows = new Object[selected.size()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = (Object[]) selected.get(i);
            }
        } else {
            rows = new Object[plan.valueRows.length][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = Operators.evaluateArray(plan.valueRows[i], flags, charset);
            }
        }
        for (int i = 0; i < rows.length; i++) {
            byte[] id = table.insertRecord(plan.columnIndexes, rows[i], null);
            // The keys are read by moving the cursor to the new row; a row that is not found adds
            // no key row.
            if (keyRows != null && id != null && cursor.tryBytes(id)) {
                Object[] key = new Object[keys.length];
                for (int k = 0; k < keys.length; k++) {
                    key[k] = cursor.getValue(cursor.getColumn(keys[k]), flags, charset);
                }
                keyRows.add((Object) key);
            }
        }
        if (keyRows != null) {
            SqlIdentifier[] columns = new SqlIdentifier[keys.length];
            for (int k = 0; k < keys.length; k++) {
                columns[k] = cursor.getColumn(keys[k]);
            }
            ArrayResultSet generated = new ArrayResultSet(columns, keyRows, charset);
            generated.setStatement(statement);
            // The request in outputHolder[0] is replaced by the result set of keys.
            outputHolder[0] = generated;
        }
        // Counts every row given to insertRecord, whether or not a key row was read for it.
        return rows.length;
    }

    /**
     * The columns of generated keys a request names: TRUE for the auto-increment columns, an
     * int[] of column numbers from 1, or a String[] of names; null when it asks for none.
     */
    private static int[] keyColumns(AbstractCursor cursor, Object request) throws SQLException {
        if (request instanceof int[]) {
            int[] numbers = (int[]) request;
            int[] positions = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                if (numbers[i] < 1 || numbers[i] > cursor.getColumnCount()) {
                    throw SQLState.SQLException("Invalid column index " + numbers[i], 139299);
                }
                // Numbers count from 1, so {1, 3} gives positions {0, 2}.
                positions[i] = numbers[i] - 1;
            }
            return positions;
        }
        if (request instanceof String[]) {
            String[] names = (String[]) request;
            int[] positions = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                positions[i] = indexOfColumn(cursor, names[i]);
                if (positions[i] < 0) {
                    throw SQLState.SQLException("Column not found: " + names[i], 139299);
                }
            }
            return positions;
        }
        if (Boolean.TRUE.equals(request)) {
            IntList found = new IntList();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (cursor.getColumn(i).isAutoIncrement()) {
                    found.add(i);
                }
            }
            // An empty array when the table has no auto-increment column.
            return found.toArray();
        }
        // Any other request asks for no keys.
        return null;
    }

    /**
     * Inserts the rows of a batch in one pass. preResult holds the values that are the same for
     * every row; columns[k] is a target column whose value is parameter indexes[k] of each row.
     * The update count of each row goes to batchParametersArray[1].
     *
     * @return the number of rows inserted
     */
    protected static int insertBatch(InsertPlan plan, CachedStatement query, Object[] batchParametersArray,
            int len, Object[] preResult, int[] columns, int[] indexes, FileOptions settings) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        jp.reopen();
        Database table = writable(jp.tables[plan.target.position]);
        // The batch's first row is found through batchParametersArray[0][0].
        int start = ((int[]) batchParametersArray[0])[0];
        Object[][] parameterRows = query.statementInfo.valueRows;
        int[] slots = null;
        if (columns != null) {
            slots = new int[columns.length];
            for (int k = 0; k < columns.length; k++) {
                for (int i = 0; i < plan.columnIndexes.length; i++) {
                    if (plan.columnIndexes[i] == columns[k]) {
                        // slots[k] is where column k sits in the insert's column list.
                        slots[k] = i;
                        break;
                    }
                }
            }
        }
        int[] counts = new int[len];
        int done = 0;
        try {
            for (; done < len; done++) {
                // preResult is cloned so that every row has its own array.
                Object[] row = (Object[]) preResult.clone();
                if (slots != null) {
                    Object[] parameters = parameterRows[start + done];
                    for (int k = 0; k < slots.length; k++) {
                        row[slots[k]] = parameters[indexes[k]];
                    }
                }
                table.insertRecord(plan.columnIndexes, row, null);
                counts[done] = 1;
            }
        } finally {
            // This runs on failure too, so the counts of the rows done before the failure are
            // stored.
            batchParametersArray[1] = done < len ? ArrayUtil.copyInts(counts, 0, done, done) : counts;
        }
        return done;
    }

    /**
     * Prepares an UPDATE: its SET items, each {column, value} or column = value, and its WHERE.
     */
    protected static UpdatePlan prepareRowUpdate(ModifyStatement request, JoinCondition handler, int fetchSize,
            FileOptions settings) throws SQLException {
        Source target = openTarget(handler, request.table, 76, fetchSize, settings);
        AbstractCursor cursor = handler.context.tables[target.position];
        Binder b = new Binder(handler, null);
        addSource(b, target);
        addSubqueries(b, request);
        // setList is never null here, since only an UPDATE comes this way.
        int n = request.setList.size();
        int[] columns = new int[n];
        Object[] values = new Object[n];
        for (int i = 0; i < n; i++) {
            Object item = request.setList.get(i);
            Object column;
            Object value;
            // A two-element array is {column, value}, and a binary operation is column = value.
            if (item instanceof Object[]) {
                column = ((Object[]) item)[0];
                value = ((Object[]) item)[1];
            } else if (item instanceof BinaryOperation) {
                column = ((BinaryOperation) item).left;
                value = ((BinaryOperation) item).right;
            } else {
                throw SQLState.SQLException("Syntax Error: " + item + " isn't a SET item", 270336);
            }
            columns[i] = indexOfColumn(cursor, nameOf(column));
            if (columns[i] < 0) {
                throw SQLState.SQLException("Column not found: " + nameOf(column) + " in " + cursor.getTable(), 139299);
            }
            // Values are bound with the target as the only source, so they read the current row.
            values[i] = bind(value, b, false);
        }
        Object where = bind(request.where, b, false);
        return new UpdatePlan(handler, target, columns, values, where);
    }

    /**
     * Prepares a DELETE.
     */
    protected static DeletePlan prepareQuery(ModifyStatement request, JoinCondition handler, int fetchSize,
            FileOptions settings) throws SQLException {
        Source target = openTarget(handler, request.table, 77, fetchSize, settings);
        Binder b = new Binder(handler, null);
        addSource(b, target);
        addSubqueries(b, request);
        // The WHERE is bound with the target as the only source.
        return new DeletePlan(handler, target, bind(request.where, b, false));
    }

    /**
     * The ids of the rows of a plan's target that pass its WHERE, read before any is changed so
     * that a change never meets its own rows again.
     */
    private static ObjectArrayList matchingRows(JoinPlan jp, int position, Object where) throws SQLException {
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        AbstractCursor cursor = jp.tables[position];
        ObjectArrayList ids = new ObjectArrayList(16);
        // The saved rows are dropped and the target rewound, so every row is tested.
        jp.resume();
        rewind(jp, position);
        while (jp.visits[position].next(cursor)) {
            if (where == null || Operators.evaluateBoolean(where, flags, charset)) {
                ids.add((Object) cursor.getBytes());
            }
        }
        return ids;
    }

    /**
     * Runs an UPDATE and returns the number of rows changed. The new values of a row are evaluated
     * with the row current, before it is written.
     */
    protected static int executeUpdate(boolean reusable, UpdatePlan plan, AbstractStatement statement,
            FileOptions settings) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        jp.reopen();
        rebindParameters(plan.descriptor);
        int flags = jp.settings.blockCount;
        String charset = jp.settings.charSet;
        AbstractCursor cursor = jp.tables[plan.target.position];
        Database table = writable(cursor);
        ObjectArrayList ids = matchingRows(jp, plan.target.position, plan.where);
        int count = 0;
        for (int i = 0; i < ids.size(); i++) {
            byte[] id = (byte[]) ids.get(i);
            // A row the cursor can no longer move to is skipped and not counted.
            if (!cursor.tryBytes(id)) {
                continue;
            }
            // Values are evaluated with the row current, so SET x = x + 1 reads the row's old x.
            Object[] values = Operators.evaluateArray(plan.values, flags, charset);
            // A null from updateRecord is reported as a change made by another transaction.
            if (table.updateRecord(id, plan.columnIndexes, values, null, null, false) == null) {
                throw SQLState.SQLException("Failed to update a row because it has modified by other transactions.",
                        139264);
            }
            count++;
        }
        return count;
    }

    /**
     * Runs a DELETE and returns the number of rows deleted.
     */
    protected static int executeDelete(boolean reusable, DeletePlan plan, AbstractStatement statement,
            FileOptions settings) throws SQLException {
        JoinPlan jp = plan.descriptor.context;
        jp.reopen();
        rebindParameters(plan.descriptor);
        Database table = writable(jp.tables[plan.target.position]);
        ObjectArrayList ids = matchingRows(jp, plan.target.position, plan.where);
        int count = 0;
        for (int i = 0; i < ids.size(); i++) {
            // Only rows that deleteRecord reports as deleted are counted.
            if (table.deleteRecord((byte[]) ids.get(i), true)) {
                count++;
            }
        }
        return count;
    }

    private static void rebindParameters(JoinCondition handler) {
        RowSource parameters = handler.statement == null ? null : handler.statement.resources;
        JoinPlan jp = handler.context;
        // Without a statement the markers keep the sources they have.
        if (parameters != null) {
            for (int i = 0; i < jp.parameters.size(); i++) {
                ((IndexedRef) jp.parameters.get(i)).setSource(parameters);
            }
        }
    }

    /* ==================== other requests ==================== */

    /**
     * CREATE VIEW: the view's SELECT was planned when the request was prepared, so it is known to
     * be valid; the connection stores the definition.
     *
     * @return 1
     */
    protected static int executeCreateView(CreateViewRequest request, CachedStatement query,
            AbstractStatement statement, FileOptions settings) throws SQLException {
        return query.connection.createView(request);
    }

    /** per connection, the tables LOCK TABLES holds */
    private static final WeakHashMap lockedTables = new WeakHashMap();

    /**
     * LOCK TABLES opens each table for update and locks it for the connection until UNLOCK
     * TABLES, which releases the tables it names, or all of them when it names none.
     *
     * @return the number of tables locked or unlocked
     */
    protected static int setLock(ObjectArrayList tables, boolean lock, BaseConnection connection)
            throws SQLException {
        ObjectArrayList held;
        synchronized (lockedTables) {
            // Each connection's locked tables are kept in one list, made on first use and keyed
            // weakly by the connection.
            held = (ObjectArrayList) lockedTables.get(connection);
            if (held == null) {
                held = new ObjectArrayList(4);
                lockedTables.put(connection, held);
            }
        }
        int count = 0;
        if (lock) {
            for (int i = 0; tables != null && i < tables.size(); i++) {
                QualifiedName name = tableName(tables.get(i));
                Database table = connection.openUpdatableTable(184, name, 1, 0, false);
                try {
                    // If the lock fails the table is given back; tables locked before it stay
                    // held.
                    table.statement.lock();
                } catch (SQLException e) {
                    release(table, -1);
                    throw e;
                }
                held.add(table);
                count++;
            }
            return count;
        }
        SQLException error = null;
        // Tables are released from last to first. A name list matches ignoring case, and no list
        // releases them all.
        for (int i = held.size() - 1; i >= 0; i--) {
            Database table = (Database) held.get(i);
            if (tables != null && tables.size() > 0 && !names(tables, table.getTable())) {
                continue;
            }
            // The table is removed before it is released, so a failing release does not leave it
            // held.
            held.removeAt(i);
            try {
                release(table, -1);
            } catch (SQLException e) {
                if (error == null) {
                    error = e;
                }
            }
            count++;
        }
        // Every matching table is released first, and only then is the first failure thrown.
        if (error != null) {
            throw error;
        }
        return count;
    }

    private static QualifiedName tableName(Object item) {
        if (item instanceof QualifiedName) {
            return (QualifiedName) item;
        }
        return new QualifiedName(nameOf(item));
    }

    private static boolean names(ObjectArrayList tables, String name) {
        for (int i = 0; i < tables.size(); i++) {
            if (tableName(tables.get(i)).getTable().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * CREATE TABLE with a query to fill it from: the table is created, with the columns of the
     * query when the statement gives none, and the query's rows are inserted.
     *
     * @return the number of rows inserted, or 0 when the table existed and IF NOT EXISTS was given
     */
    protected static int executeRequest(CacheSnapshot request, CachedStatement query, AbstractStatement statement,
            FileOptions settings) throws SQLException {
        if (!(request.payload instanceof SelectStatement)) {
            throw SQLState.SQLException("Inner error: CREATE TABLE can't be filled from " + request.payload, 393216);
        }
        BaseConnection connection = query.connection;
        QueryDescriptor d = new QueryDescriptor(query);
        try {
            // The query is planned before the table is created, so a query that fails leaves no
            // table behind.
            QueryPlan plan = planSelect(0, (SelectStatement) request.payload, d, null, 0, true, settings);
            ObjectArrayList columns = request.columns;
            if (columns == null) {
                columns = new ObjectArrayList(d.columnValues.length);
                for (int i = 0; i < d.columnValues.length; i++) {
                    SqlIdentifier meta = ResultColumn.fromValue(d.columnValues[i], settings.charSet);
                    // Each query column gives a definition with the same type, charset id and
                    // flags, named by the column's label.
                    ColumnDefinition column = new ColumnDefinition(meta.getDataType(), meta.getCharSetId(),
                            meta.getFlags(), null);
                    column.setName(d.names[i]);
                    columns.add(column);
                }
            }
            // 0 means the table existed and IF NOT EXISTS was given, so nothing is inserted.
            if (connection.createTable(request.ifNotExists != null, request.table, columns,
                    request.constraints) == 0) {
                return 0;
            }
            // All rows are read before the first insert.
            ObjectArrayList rows = collect(plan, false, Integer.MAX_VALUE);
            JoinCondition target = new JoinCondition(query);
            try {
                Source source = openTarget(target, request.table, 73, 0, settings);
                AbstractCursor cursor = target.context.tables[source.position];
                int[] positions = new int[columns.size()];
                for (int i = 0; i < positions.length; i++) {
                    Object column = columns.get(i);
                    String name = column instanceof ColumnDefinition ? ((ColumnDefinition) column).getName()
                            : nameOf(column);
                    // Columns are matched by name in the new table.
                    positions[i] = indexOfColumn(cursor, name);
                }
                Database table = writable(cursor);
                for (int i = 0; i < rows.size(); i++) {
                    table.insertRecord(positions, (Object[]) rows.get(i), null);
                }
            } finally {
                // The target's tables are given back even when an insert fails; d is closed in the
                // outer finally.
                target.close(-1);
            }
            return rows.size();
        } finally {
            d.close(-1);
        }
    }

    /**
     * EXPORT: writes the rows of a table, the named columns or all of them, to a text file, one
     * line per row with the values separated by commas; text is quoted when it holds a comma, a
     * quote or a line end. With the flag set the first line names the columns.
     *
     * @return the number of rows written
     */
    protected static int executeExport(OwnedTable request, CachedStatement query, int flags, String charset)
            throws SQLException {
        JoinCondition handler = new JoinCondition(query);
        try {
            Source source = openTarget(handler, request.owner, 74, 0, query.taskPool);
            JoinPlan jp = handler.context;
            AbstractCursor cursor = jp.tables[source.position];
            int[] columns = columnPositions(cursor, request.columns);
            StringBuffer text = new StringBuffer(1024);
            if (request.flag != null && request.flag.booleanValue()) {
                for (int j = 0; j < columns.length; j++) {
                    if (j > 0) {
                        text.append(',');
                    }
                    appendField(text, cursor.getColumn(columns[j]).getColumnName());
                }
                // Lines end with CR LF.
                text.append("\r\n");
            }
            int count = 0;
            rewind(jp, source.position);
            while (jp.visits[source.position].next(cursor)) {
                for (int j = 0; j < columns.length; j++) {
                    if (j > 0) {
                        text.append(',');
                    }
                    Object value = cursor.getValue(cursor.getColumn(columns[j]), flags, charset);
                    // A null value writes an empty field, which IMPORT reads back as null.
                    if (value != null) {
                        appendField(text, SqlValueConverter.toStringValue(value, charset));
                    }
                }
                text.append("\r\n");
                count++;
            }
            // The whole text is built in memory and written in one go.
            byte[] bytes = SqlValueConverter.toBytes(text.toString(), charset);
            DbFile file = FileFactory2.openByPath(request.name, query.taskPool);
            BaseStream out = FileFactory2.open(file, 1, query.connection.getBufferSize(), query.taskPool);
            try {
                // Truncating to the new length first means no bytes from a longer old file remain
                // at the end.
                out.truncateAt(bytes.length);
                out.writeRangeAt(0L, bytes, 0, bytes.length);
            } finally {
                out.close();
            }
            return count;
        } finally {
            handler.close(-1);
        }
    }

    private static void appendField(StringBuffer text, String value) {
        // Only a value with a comma, a quote, a CR or an LF is quoted.
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            text.append(value);
            return;
        }
        text.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                // Quotes are doubled inside the quotes, so a"b is written as "a""b".
                text.append('"');
            }
            text.append(c);
        }
        text.append('"');
    }

    /**
     * IMPORT: inserts the lines of a text file as EXPORT writes it into a table, each value into
     * the named columns or all of them in order; an empty value is null. With the flag set the
     * first line names the columns and is skipped.
     *
     * @return the number of rows inserted
     */
    protected static int executeImport(OwnedTable request, CachedStatement query, int flags, String charset)
            throws SQLException {
        DbFile file = FileFactory2.openByPath(request.name, query.taskPool);
        BaseStream in = FileFactory2.open(file, 6, query.connection.getBufferSize(), query.taskPool);
        String text;
        try {
            // The whole file is read at once, so its length must fit in an int.
            int length = (int) in.length();
            byte[] bytes = new byte[length];
            in.readRangeAt(0L, bytes, 0, length);
            text = SqlValueConverter.toStringValue(bytes, charset);
        } finally {
            in.close();
        }
        JoinCondition handler = new JoinCondition(query);
        try {
            Source source = openTarget(handler, request.owner, 73, 0, query.taskPool);
            AbstractCursor cursor = handler.context.tables[source.position];
            int[] columns = columnPositions(cursor, request.columns);
            Database table = writable(cursor);
            ObjectArrayList fields = new ObjectArrayList(columns.length);
            int count = 0;
            int pos = 0;
            boolean header = request.flag != null && request.flag.booleanValue();
            while (pos < text.length()) {
                pos = readLine(text, pos, fields);
                // The header line is read and dropped.
                if (header) {
                    header = false;
                    continue;
                }
                // An empty line reads as one null field and is skipped.
                if (fields.size() == 1 && fields.get(0) == null) {
                    continue; // an empty line
                }
                if (fields.size() != columns.length) {
                    // The line number counts the rows inserted so far plus one, leaving out header
                    // and empty lines.
                    throw SQLState.SQLException("Line " + (count + 1) + " of " + request.name + " has "
                            + fields.size() + " values but " + columns.length + " columns are imported", 139299);
                }
                // Values go in as the strings read, with null for empty fields.
                table.insertRecord(columns, fields.toArray(), null);
                count++;
            }
            return count;
        } finally {
            handler.close(-1);
        }
    }

    /**
     * Reads the comma-separated values of the line at pos into fields and returns the position
     * after the line.
     */
    private static int readLine(String text, int pos, ObjectArrayList fields) {
        fields.clear();
        StringBuffer field = new StringBuffer();
        boolean quoted = false;
        boolean seen = false;
        int n = text.length();
        while (pos < n) {
            char c = text.charAt(pos++);
            if (quoted) {
                if (c == '"') {
                    // Inside quotes, a doubled quote is one quote, and a single quote ends the
                    // quoting.
                    if (pos < n && text.charAt(pos) == '"') {
                        field.append('"');
                        pos++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
                seen = true;
            } else if (c == ',') {
                // seen tells "" (an empty string) apart from an empty field (null), so a,,"" gives
                // "a", null, "".
                fields.add(seen || field.length() > 0 ? field.toString() : null);
                field.setLength(0);
                seen = false;
            } else if (c == '\r' || c == '\n') {
                // CR LF counts as one line end.
                if (c == '\r' && pos < n && text.charAt(pos) == '\n') {
                    pos++;
                }
                break;
            } else {
                field.append(c);
            }
        }
        // The last field is added even without a line end, so a line always gives at least one
        // field.
        fields.add(seen || field.length() > 0 ? field.toString() : null);
        return pos;
    }

    /* ==================== releasing ==================== */

    /**
     * Gives back an open table; a null cursor is ignored.
     */
    public static void release(AbstractCursor cursor, int cause) throws SQLException {
        if (cursor != null) {
            // cause is passed on unchanged.
            cursor.releaseRows(cause);
        }
    }

    /**
     * Gives back a table whose opening failed. A failure here is dropped, so that the error that
     * caused it is the one the caller throws.
     */
    public static void closeOnError(AbstractCursor cursor, int cause) {
        try {
            release(cursor, cause);
        } catch (SQLException ignored) {
        }
    }

    /**
     * Gives back the tables of a result set. All are released even if one fails; the first
     * failure is thrown afterwards.
     */
    protected static void releaseCursors(AbstractCursor[] cursors, int connectionId) throws SQLException {
        SQLException error = null;
        for (int i = 0; cursors != null && i < cursors.length; i++) {
            try {
                release(cursors[i], connectionId);
            } catch (SQLException e) {
                // Only the first failure is kept; later ones are dropped.
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
