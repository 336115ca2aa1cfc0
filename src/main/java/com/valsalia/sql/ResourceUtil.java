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
import com.valsalia.concurrent.FileOptions;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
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

    private ResourceUtil() {
    }

    /* ==================== columns and binding ==================== */

    /**
     * A column of a plan's source, as a bound Identifier refers to it. It describes the column as
     * the table's own column does, and reads its value through the plan, so that the plan decides
     * which row it comes from.
     */
    static final class Column extends ResultColumn {

        final JoinPlan plan;

        final int source;

        final int position;

        final ResultColumn model;

        Column(JoinPlan plan, int source, int position, ResultColumn model) {
            copyFrom(model);
            setAlias(model.getAlias() != null ? model.getAlias() : model.getColumnName());
            this.plan = plan;
            this.source = source;
            this.position = position;
            this.model = model;
        }

        public Object evaluate(int flags, String charset) throws SQLException {
            return plan.valueOf(source, position, model, flags, charset);
        }

        public int getSqlType(int flags) throws SQLException {
            int size = Operators.fixedTypeSize(getDataType());
            return size > 0 ? size : getCharSetId();
        }

        public int size() {
            return getDataType();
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
            ObjectArrayList rows = materialize(plan, list ? Integer.MAX_VALUE : 2);
            if (list) {
                Object[] values = new Object[rows.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = ((Object[]) rows.get2(i))[0];
                }
                return values;
            }
            if (rows.size() > 1) {
                throw SQLState.SQLException("Subquery returns more than one row", 139299);
            }
            return rows.size() == 0 ? null : ((Object[]) rows.get2(0))[0];
        }

        public int getSqlType(int flags) throws SQLException {
            Object[] items = ((QueryDescriptor) plan.descriptor).columnValues;
            return items.length == 0 ? 0 : Operators.valueSize(items[0], flags);
        }

        public int size() {
            Object[] items = ((QueryDescriptor) plan.descriptor).columnValues;
            return items.length == 0 ? java.sql.Types.NULL : ResultColumn.fromValue(items[0], null).getDataType();
        }

        public StringBuffer appendTo(StringBuffer sb) {
            return sb.append("(subquery)");
        }
    }

    /**
     * What binding the expressions of one plan needs: the plan's sources, where parameters come
     * from, the descriptor of the enclosing query for correlated names, and what binding finds.
     */
    private static final class Binder {

        final QueryDescriptor descriptor;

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

        Binder(QueryDescriptor descriptor, Binder outer) {
            this.descriptor = descriptor;
            this.plan = descriptor.context;
            this.outer = outer;
            this.parameters = descriptor.statement == null ? null : descriptor.statement.resources;
            this.markers = plan.parameters;
            this.sources = new Source[0];
        }
    }

    /**
     * The binders of plans being built, by descriptor, so that a subquery finds the binder of the
     * query around it.
     */
    private static final WeakHashMap binders = new WeakHashMap();

    /**
     * Finds the column a name refers to, in the plan's sources first and then in the enclosing
     * queries; null when there is none.
     */
    private static Column resolve(Binder b, String table, String name) throws SQLException {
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
                if (found != null) {
                    throw SQLState.SQLException("Ambiguous column name " + name, 139299);
                }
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
            if (value == null) {
                Column col = resolve(b, id.getTableName(), id.getColumnName());
                if (col == null) {
                    int output = indexOfLabel(b, id);
                    if (output < 0) {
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
            b.markers.add(exp);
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
            if (b.aggregates == null) {
                throw SQLState.SQLException("Aggregate function " + agg + " can't be used here", 139299);
            }
            // The argument of an aggregate is read row by row, so no aggregate may nest in it.
            ObjectArrayList found = b.aggregates;
            b.aggregates = null;
            try {
                agg.setValue(bind(agg.getValue(), b, false));
            } finally {
                b.aggregates = found;
            }
            // Each aggregate keeps its own running state, so equal ones are all kept.
            for (int i = 0; i < found.size(); i++) {
                if (found.get2(i) == agg) {
                    return agg;
                }
            }
            found.add(agg);
            return agg;
        }
        if (exp instanceof BinaryOperation) {
            BinaryOperation op = (BinaryOperation) exp;
            // IN and EXISTS read a subquery as a list; so do comparisons with ANY and ALL.
            boolean listed = op.operator == 40 || op.operator == 43 || isQuantified(op.right);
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
                items[i] = bind(items[i], b, list);
            }
        }
    }

    private static boolean isQuantified(Object operand) {
        return operand instanceof SubqueryExpression
                && (((SubqueryExpression) operand).quantifier == 137
                    || ((SubqueryExpression) operand).quantifier == 138);
    }

    /**
     * The output column an unresolved name refers to by its label, or -1.
     */
    private static int indexOfLabel(Binder b, Identifier id) {
        if (b.labels == null || id.getTableName() != null) {
            return -1;
        }
        for (int i = 0; i < b.labels.length; i++) {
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
        for (Binder scope = b; scope != null && select == null; scope = scope.outer) {
            for (int i = 0; i < scope.subqueries.size(); i += 2) {
                if (scope.subqueries.get2(i) == sub) {
                    select = (SelectStatement) scope.subqueries.get2(i + 1);
                    break;
                }
            }
        }
        if (select == null) {
            throw SQLState.SQLException("Inner error: no SELECT for subquery " + sub, 393216);
        }
        QueryDescriptor inner = new QueryDescriptor(b.descriptor);
        inner.parent = b.descriptor;
        QueryPlan plan = buildPlan(1, null, select, inner, 0, true, b.plan.settings);
        b.subquery = true;
        return new Subquery(plan, list);
    }

    /**
     * Collects the sources of a plan that a bound expression reads.
     */
    private static void collectSources(Object exp, JoinPlan plan, boolean[] used) {
        if (exp instanceof Column) {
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
     * columns: each column name becomes a column that the evaluator gives the value of, for the row
     * being written.
     */
    public static void bind(Object exp, RowEvaluator evaluator, AccessTable table, QualifiedName name)
            throws SQLException {
        if (exp instanceof Identifier) {
            Identifier id = (Identifier) exp;
            if (id.getValue() == null) {
                int position = ((TableHandle) table).indexOfColumn(id.getColumnName());
                if (position < 0) {
                    throw SQLState.SQLException("Column not found: " + id + " in " + name.getTable(), 139299);
                }
                id.setValue(evaluator.columnAt(position, name));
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
//PART2
}
