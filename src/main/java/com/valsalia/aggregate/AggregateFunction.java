/*
 * Computes SQL aggregate functions (MAX, MIN, AVG, COUNT, SUM, STD, STDDEV, FIRST, LAST,
 * GROUP_CONCAT and GROUPING) one row at a time. accumulate evaluates the argument for a row and
 * hands it to update, which keeps the running state in count, result and extra; evaluate turns
 * that state into the final value. Per-group state moves into and out of a byte buffer through
 * store, flushState, merge and restoreState. Plain values are written as bytes, while sums, counts
 * and collected lists are kept in a lazily created HandleTable and only a handle is written.
 * DISTINCT and GROUP_CONCAT collect values in an ObjectArrayList instead of keeping running
 * totals.
 */
package com.valsalia.aggregate;

import com.valsalia.global.Constants;
import com.valsalia.global.HandleTable;
import com.valsalia.global.IndexMap;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectArrayList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.JdbcTypes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;

public final class AggregateFunction implements Expression, Serializable {
	/**
	 * The position of each name is its type code: functionIndex maps a name to its index, and the
	 * TYPE_ constants below must keep the same order.
	 */
	private static final String[] FUNCTION_NAMES = { "MAX", "MIN", "AVG", "COUNT",
			"SUM", "STD", "STDDEV", "FIRST", "LAST", "GROUP_CONCAT", "GROUPING" };
	protected static final int TYPE_MAX = 0;
	protected static final int TYPE_MIN = 1;
	protected static final int TYPE_AVG = 2;
	public static final int TYPE_COUNT = 3;
	protected static final int TYPE_SUM = 4;
	protected static final int TYPE_STD = 5;
	protected static final int TYPE_STDDEV = 6;
	protected static final int TYPE_FIRST = 7;
	protected static final int TYPE_LAST = 8;
	protected static final int TYPE_GROUP_CONCAT = 9;

	public static final int TYPE_GROUPING = 10;

	/**
	 * TYPE_VALUE carries a plain value: update keeps the latest value passed in, store writes
	 * result, and getValueLength reads this.value as an Integer length.
	 */
	protected static final int TYPE_VALUE = -1;
	/**
	 * The capacity is four times the number of names; the static block then fills in each name
	 * with its index.
	 */
	private static IndexMap functionIndex = new IndexMap(
			FUNCTION_NAMES.length << 2, true);

	static {
		for (int i = 0; i < FUNCTION_NAMES.length; i++)
			functionIndex.put(FUNCTION_NAMES[i], i);
	}

	/**
	 * create treats a negative result as an unknown name.
	 */
	protected static int indexOfName(String name) {
		return functionIndex.get(name);
	}

	protected static String nameOf(int type) {
		return FUNCTION_NAMES[type];
	}

	/**
	 * Only single-argument calls build an instance, and that argument becomes value. For
	 * GROUP_CONCAT it must be the parts array. Other argument counts give null for MAX, MIN, FIRST
	 * and LAST and throw for the rest; for example, SUM(a,b) throws an SQLException that lists
	 * a,b. An unknown name returns null.
	 */
	public static AggregateFunction create(String name,
			boolean distinct, Object[] arguments)
			throws SQLException {
		int index = indexOfName(name);
		if (index >= 0) {
			if (arguments.length == 1)
				return new AggregateFunction(index, distinct,
						arguments[0]);
			// Indices 0, 1, 7 and 8 are MAX, MIN, FIRST and LAST.
			if ((index == 0) || (index == 1) || (index == 7) || (index == 8))
				return null;
			throw SQLState.SQLException("aggregate function "
					+ name + "("
					+ Operators.appendLiterals(new StringBuffer(),
							arguments, 0, arguments.length)
					+ ")" + " has an error parameters list", 139299);
		}

		return null;
	}

	private transient int type = -1;
	private transient boolean distinct = false;

	public int getType() {
		return this.type;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	/**
	 * The argument expression: null for COUNT(*), {arguments, order items, separator} for
	 * GROUP_CONCAT, and an Integer length for TYPE_VALUE.
	 */
	private transient Object value = null;
	/**
	 * While true, evaluate returns result unchanged; setResult sets it and reset clears it.
	 */
	private boolean overridden;

	public Object getValue() {
		return this.value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * For AVG, SUM, STD, STDDEV, MIN and MAX this is the number of non-null values seen; for COUNT
	 * it is the running total.
	 */
	private transient int count = 0;
	/**
	 * Holds the running sum, the current MIN/MAX/FIRST/LAST value, or a fixed final value after
	 * setResult.
	 */
	private transient Object result = null;

	/**
	 * Only running state is cleared; type, distinct, value and the HandleTable stay, so the
	 * instance can start another group.
	 */
	public void reset() {
		this.overridden = false;
		this.count = 0;
		this.result = null;
		this.extra = null;
	}

	/**
	 * Holds the sum of squares for STD/STDDEV, the collected ObjectArrayList for DISTINCT and
	 * GROUP_CONCAT, and a {mask, function} pair for GROUPING.
	 */
	private transient Object extra = null;
	/**
	 * Created on first saveState. merge, restoreState and the sum branches of flushState use it
	 * directly, so a store or saveState must come before them.
	 */
	private HandleTable state = null;

	public AggregateFunction(int type, boolean distinct,
			Object value) {
		this.type = type;
		this.distinct = distinct;
		this.value = value;
	}

	@Override
	public String toString() {
		return appendCall(new StringBuffer(), this.type, this.distinct,
				this.value, false).toString();
	}

	/**
	 * The hash comes from the expression text written by appendTo, so it depends on type, the
	 * DISTINCT flag and how the argument prints.
	 */
	@Override
	public int hashCode() {
		return appendTo(new StringBuffer()).toString().hashCode();
	}

	@Override
	public StringBuffer appendTo(StringBuffer buffer) {
		return appendCall(buffer, this.type, this.distinct,
				this.value, true);
	}

	/**
	 * asExpression picks the expression writers (used by appendTo) or the literal/value writers
	 * (used by toString). COUNT with a null argument prints as COUNT(*). A full GROUP_CONCAT
	 * prints as GROUP_CONCAT(DISTINCT a ORDER BY b DESC SEPARATOR x).
	 */
	private static final StringBuffer appendCall(
			StringBuffer buffer, int type, boolean distinct,
			Object value, boolean asExpression) {
		if ((type == 3) && (value == null))
			return buffer.append("COUNT(*)");
		buffer.append(nameOf(type));
		buffer.append('(');
		if (distinct)
			buffer.append("DISTINCT ");
		if (type == 9) {
			// GROUP_CONCAT value: { arguments, order items, separator }
			Object[] parts = (Object[]) value;
			Object[] arguments = (Object[]) parts[0];
			if (asExpression)
				Operators.appendArguments(buffer, arguments, 0,
						arguments.length);
			else {
				Operators.appendLiterals(buffer, arguments, 0,
						arguments.length);
			}
			if (parts[1] != null) {
				buffer.append(" ORDER BY ");
				Object[] elements = (Object[]) parts[1];

				if (elements != null)
					for (int j = 0; j < elements.length; j++) {
						Object orderItem;
						int desc;
						// An order item wrapped in an Object[] is descending, and its first
						// element is the expression; a bare item is ascending.
						if ((elements[j] instanceof Object[])) {
							orderItem = ((Object[]) elements[j])[0];
							desc = 1;
						} else {
							orderItem = elements[j];
							desc = 0;
						}
						if (j > 0)
							buffer.append(',');
						if (asExpression)
							Operators.appendExpression(buffer,
									orderItem);
						else
							Operators.appendValue(buffer,
									orderItem, true);
						if (desc != 0)
							buffer.append(" DESC");
					}
			}
			if (parts[2] != null) {
				buffer.append(" SEPARATOR ");
				if (asExpression)
					Operators.appendExpression(buffer,
							parts[2]);
				else
					Operators.appendValue(buffer,
							parts[2], true);
			}
		} else if (asExpression)
			Operators.appendExpression(buffer, value);
		else
			Operators.appendValue(buffer, value, true);
		return buffer.append(')');
	}

	@Override
	public boolean equals(Object other) {
		// Identifier wrappers are followed down to their value, so an Identifier that leads to an
		// equal aggregate also compares equal.
		while ((other instanceof Identifier))
			other = ((Identifier) other).getValue();
		if ((other instanceof AggregateFunction)) {
			AggregateFunction function = (AggregateFunction) other;
			if ((getType() == function.getType())
					&& (this.distinct == function.distinct))
				return SqlValueConverter.valuesEqual(this.value,
						function.value);
		}
		return false;
	}

	/**
	 * Fixes the value evaluate returns until reset is called; GROUP_CONCAT also uses it to cache
	 * its built string.
	 */
	public void setResult(Object result) {
		this.result = result;
		this.overridden = true;
	}

	@Override
	public Object evaluate(int i, String charsetName) throws SQLException {
		if (this.overridden)
			return this.result;
		switch (this.type) {
		// SUM: under DISTINCT, the collected values are folded with operator code 22, starting
		// from the first value. An empty or missing list gives null.
		case 4: {
			if (this.distinct) {
				ObjectArrayList list = (ObjectArrayList) this.extra;
				if ((list == null)
						|| (list.size() == 0))
					return null;
				for (int j = 0; j < list.size(); j++) {
					Number number = (Number) list.get(j);
					this.result = j == 0 ? number : ((Number) Operators
							.operateNumbers(22, (Number) this.result,
									number));
				}
			}
			// Integral sums are returned as a boxed long.
			if (Operators.isIntegral(this.result))
				return SqlValueConverter.boxLong(((Number) this.result).longValue());
			break;
		}
		// AVG: a BigDecimal sum is divided at its own scale plus 10 with rounding mode 4
		// (BigDecimal.ROUND_HALF_UP). For example, sum 7.5 and count 2 give 3.75000000000. Other
		// sums use operator code 24 with the count. With count 0 the method falls through and
		// returns result.
		case 2: {
			if (this.distinct) {
				ObjectArrayList list = (ObjectArrayList) this.extra;
				if ((list == null)
						|| (list.size() == 0))
					return null;
				for (int j = 0; j < list.size(); j++) {
					Number number = (Number) list.get(j);
					this.result = j == 0 ? number : ((Number) Operators
							.operateNumbers(22, (Number) this.result,
									number));
				}
				this.count = list.size();
			}
			if (this.count > 0)
				return this.result instanceof BigDecimal ? ((BigDecimal) this.result).divide(BigDecimal.valueOf(this.count),
						((BigDecimal) this.result).scale() + 10, 4) : Operators.operateNumbers(24, (Number) this.result,
						SqlValueConverter.boxInt(this.count));
			break;
		}
		// COUNT: under DISTINCT the answer is the size of the collected list, and 0 when no list
		// exists.
		case 3: {
			if (this.distinct) {
				ObjectArrayList list = (ObjectArrayList) this.extra;
				if ((list == null)
						|| (list.size() == 0))
					return Constants.INTEGER_ZERO;
				this.count = list.size();
			}
			return SqlValueConverter.boxInt(this.count);
		}
		// Population standard deviation from the sum in result and the sum of squares in extra:
		// (sumSq - sum*sum/n)/n, then a square root. For example, values 1, 2 and 3 give sum 6,
		// sumSq 14 and n 3: 14 - 12 = 2, 2/3 ≈ 0.667, sqrt ≈ 0.8165. Fewer than two values give
		// null.
		case 5:
		case 6: {
			if ((this.count > 1) && (this.result != null)) {
				// standard deviation from the running sum and sum of squares
				BigDecimal sum = SqlValueConverter.toBigDecimal(
						this.result, charsetName);

				int scale = sum.scale();
				// Adds ten digits of scale unless the scale is already above 32767.
				if (scale <= 32767)
					scale += 10;
				BigDecimal squaredSumByCount = sum.multiply(
						sum).divide(BigDecimal.valueOf(this.count),
						scale, 4);

				BigDecimal difference = SqlValueConverter.toBigDecimal(
						this.extra, charsetName).subtract(squaredSumByCount);
				BigDecimal variance = difference.divide(
						BigDecimal.valueOf(this.count), scale, 4);
				double d = variance.doubleValue();
				// Rounding can make the difference slightly negative, so it is clamped to zero
				// before the square root.
				if (d < 0.0D)
					d = 0.0D;
				return new Double(Math.sqrt(d));
			}
			return null;
		}
		case 9: {
			Object[] parts = (Object[]) this.value;
			Object[] arguments = (Object[]) parts[0];
			ObjectArrayList list = (ObjectArrayList) this.extra;
			if (list != null) {
				Object[] emptyRow = new Object[arguments.length];
				list.remove(emptyRow);
			}
			if ((list == null)
					|| (list.size() == 0))
				return null;

			Object[] orders = (Object[]) parts[1];

			if (orders != null) {
				// Each order item is matched to an argument position with ArrayUtil.indexOf, and
				// items that are not among the arguments are dropped. For example, arguments (a,b)
				// with ORDER BY b DESC, c give orderIndexes {1} and descending {true}.
				int[] orderIndexes = new int[orders.length];
				boolean[] descending = new boolean[orderIndexes.length];
				int orderCount = 0;
				for (int k = 0; k < orders.length; k++) {
					Object order = orders[k];

					Object orderKey = null;
					boolean desc = false;
					if ((order instanceof Object[])) {
						orderKey = ((Object[]) order)[0];
						desc = true;
					} else {
						orderKey = order;
					}
					int index = ArrayUtil.indexOf(arguments, orderKey);
					if (index >= 0) {
						orderIndexes[orderCount] = index;
						descending[orderCount] = desc;
						orderCount++;
					}
				}
				if (this.distinct) {
					// distinct rows already come in ascending argument order
					int prefix;
					// Counts how many leading order items are argument 0, 1, 2, … in ascending
					// order. If all of them are, the ordering is dropped: ORDER BY a,b over (a,b)
					// skips it, but ORDER BY b keeps it.
					for (prefix = 0; (prefix < orderCount) && (orderIndexes[prefix] == prefix)
							&& (!descending[prefix]); prefix++)
						;
					if (prefix == orderCount)
						orderCount = 0;
				}
				if (orderCount > 0) {
					// The arrays are trimmed to the matched items before they go to markMatches.
					if (orderCount != orderIndexes.length) {
						orderIndexes = ArrayUtil.copyInts(orderIndexes, 0, orderCount);
						descending = ArrayUtil.copyBooleans(
								descending, 0, orderCount);
					}
					list.markMatches(orderIndexes, descending,
							charsetName);
				}
			}
			String separator = (String) parts[2];

			// Only the first character of the separator is used, and a null or empty separator
			// becomes a comma; for example, "; " gives ';'.
			char c = (separator == null) || (separator.length() == 0) ? ',' : separator.charAt(0);

			StringBuffer buffer = new StringBuffer(2048);
			for (int j = 0; j < list.size(); j++) {
				Object[] row = (Object[]) list
						.get(j);
				if (j > 0)
					buffer.append(c);
				// A single argument appends its values directly. Several arguments put each row in
				// parentheses, so rows {1,2} and {3,4} with '|' give (1,2)|(3,4).
				if (arguments.length == 1)
					buffer.append(SqlValueConverter.toStringValue(
							row[0], charsetName));
				else {
					buffer.append('(');
					for (int n = 0; n < row.length; n++) {
						if (n > 0)
							buffer.append(',');
						buffer.append(SqlValueConverter
								.toStringValue(row[n], charsetName));
					}
					buffer.append(')');
				}
			}
			// Cached through setResult, so later calls return this string until reset.
			setResult(buffer.toString());
			break;
		}
		// GROUPING: with no pair from setExtra the result is 0. Otherwise it is 1 when the mask
		// shares a bit with the grouped function's result; for example, mask 2 and result 6 give
		// 1.
		case 10: {
			if (this.extra == null)
				return Constants.INTEGER_ZERO;
			Object[] pair = (Object[]) this.extra;
			int mask = SqlValueConverter.toInt(pair[0], charsetName);

			AggregateFunction grouped = (AggregateFunction) pair[1];
			int groupingValue = SqlValueConverter.toInt(grouped.result,
					charsetName);
			return (mask & groupingValue) == 0 ? Constants.INTEGER_ZERO : Constants.INTEGER_ONE;
		}
		}

		return this.result;
	}

	protected void setExtra(Object extra) {
		this.extra = extra;
	}

	/**
	 * These kinds collect values in a list, and every state method takes its list branch for them.
	 */
	private boolean usesBuffer() {
		return (this.distinct) || (this.type == 9);
	}

	/**
	 * Synchronized so that the lazy creation of the table and the write happen together.
	 */
	private synchronized void saveState(Object object,
			byte[] bytes, int offset) {
		if (this.state == null)
			this.state = new HandleTable();
		this.state.writeHandle(object, bytes, offset);
	}

	/**
	 * GROUP_CONCAT evaluates its whole argument array for each row. COUNT(*) always feeds 1. A
	 * plain COUNT feeds 1 for a non-null argument and null otherwise, and update skips nulls.
	 * DISTINCT COUNT feeds the actual value so the list can drop repeats.
	 */
	public void accumulate(int row, String charsetName)
			throws SQLException {
		Object argument = this.value;
		if (this.type == 9)
			argument = ((Object[]) ((Object[]) this.value)[0]);
		argument = Operators.evaluate(argument, row, charsetName);

		if (this.type == 3)
			if (this.value == null)
				argument = Constants.INTEGER_ONE;
			else if ((argument != null) && (!this.distinct))
				argument = Constants.INTEGER_ONE;
		update(argument, row, charsetName);
	}

	/**
	 * Writes a group's first row into the buffer slot. Collecting kinds save a one-element list
	 * under a handle. AVG and SUM save {1, value}, and STD/STDDEV also save the square. COUNT
	 * writes 0 or 1, GROUPING writes nothing, and other kinds write the value's bytes.
	 */
	protected static void store(AggregateFunction function,
			int valueType, byte[] bytes, int offset,
			int length, int row, String charsetName)
			throws SQLException {
		if (function.usesBuffer()) {
			ObjectArrayList list = new ObjectArrayList();
			if (function.type == 9) {
				Object arguments = ((Object[]) function.value)[0];
				list.add(Operators.evaluate(
						(Object[]) arguments, row, charsetName));
			} else {
				list.add(Operators.evaluate(
						function.value, row, charsetName));
			}
			function.saveState(list,
					bytes, offset);
		} else {
			Object argument;
			switch (function.getType()) {
			case -1: {
				SqlValueConverter.writeValueBytes(valueType,
						function.result, bytes,
						offset, length, charsetName);
				break;
			}
			case 5:
			case 6: {
				argument = Operators.evaluate(function
						.getValue(), row, charsetName);
				BigDecimal square = SqlValueConverter.toBigDecimal(
						argument, charsetName);
				if (square != null)
					square = square.multiply(square);
				function.saveState(new Object[] {
						Constants.INTEGER_ONE, argument, square },
						bytes, offset);
				break;
			}
			case 2:
			case 4: {
				argument = Operators.evaluate(function
						.getValue(), row, charsetName);

				function.saveState(new Object[] {
						Constants.INTEGER_ONE, argument }, bytes,
						offset);
				break;
			}
			case 3: {
				Integer counted;
				if ((function.getValue() != null)
						&& (Operators.evaluate(function
								.getValue(), row, charsetName) == null))
					counted = Constants.INTEGER_ZERO;
				else
					counted = Constants.INTEGER_ONE;
				SqlValueConverter.writeValueBytes(valueType, counted,
						bytes, offset, length, charsetName);

				break;
			}
			case 10: {
				break;
			}
			default: {
				argument = Operators.evaluate(function
						.getValue(), row, charsetName);
				SqlValueConverter.writeValueBytes(valueType, argument,
						bytes, offset, length, charsetName);
			}
			}
		}
	}

	/**
	 * Folds a stored group state into this instance. Lists are replayed value by value through
	 * update. AVG/SUM/STD states add their counts and their sums as BigDecimal. Other kinds decode
	 * the stored value and pass it to update, so MIN/MAX compare and COUNT adds the stored count.
	 */
	protected void merge(int valueType, byte[] bytes, int offset,
			int length, int row, String charsetName) throws SQLException {
		if (usesBuffer()) {
			Object buffered = this.state.takeObject(bytes,
					offset);
			ObjectArrayList list = (ObjectArrayList) buffered;
			for (int n = 0; n < list.size(); n++)
				update(list.get(n), row, charsetName);
		} else {
			Object[] saved;
			switch (this.type) {
			case 5:
			case 6: {
				saved = (Object[]) this.state.takeObject(
						bytes, offset);
				// A zero count means this instance has no state yet, so the saved state is adopted
				// as it is.
				if (this.count == 0) {
					this.count = ((Number) saved[0]).intValue();
					this.result = saved[1];
					this.extra = saved[2];
				} else if (((Number) saved[0]).intValue() > 0) {
					this.count += ((Number) saved[0]).intValue();
					if (this.result == null) {
						this.result = saved[1];
						this.extra = saved[2];
					} else if (saved[1] != null) {
						this.result = SqlValueConverter.toBigDecimal(
								this.result, charsetName).add(
								SqlValueConverter.toBigDecimal(saved[1],
										charsetName));

						this.extra = SqlValueConverter.toBigDecimal(this.extra,
								charsetName).add(
								SqlValueConverter.toBigDecimal(saved[2],
										charsetName));
					}
				}
				break;
			}
			case 2:
			case 4: {
				saved = (Object[]) this.state.takeObject(
						bytes, offset);
				if (this.count == 0) {
					this.count = ((Number) saved[0]).intValue();
					this.result = saved[1];
				} else if (((Number) saved[0]).intValue() > 0) {
					this.count += ((Number) saved[0]).intValue();
					if (this.result == null) {
						this.result = saved[1];
					} else if (saved[1] != null) {
						this.result = SqlValueConverter.toBigDecimal(
								this.result, charsetName).add(
								SqlValueConverter.toBigDecimal(
										saved[1], charsetName));
					}
				}
				break;
			}
			default: {
				Object stored = SqlValueConverter.bytesToObject(valueType,
						bytes, offset, length, charsetName);

				update(stored, row, charsetName);
			}
			}
		}
	}

	/**
	 * Loads a group's state for evaluation. Collecting kinds reset and then take their list from
	 * the handle, and null bytes leave the list empty. Other kinds that are not sums go through
	 * setResult, so evaluate returns the stored value unchanged.
	 */
	protected void restoreState(int valueType, byte[] bytes,
			int offset, int length, String charsetName) throws SQLException {
		if (usesBuffer()) {
			reset();
			if (bytes != null)
				this.extra = this.state.getObject(bytes, offset);
		} else {
			Object[] saved;
			switch (this.type) {
			case 5:
			case 6: {
				saved = (Object[]) this.state.getObject(
						bytes, offset);
				this.count = ((Number) saved[0]).intValue();
				this.result = saved[1];
				this.extra = saved[2];
				break;
			}
			case 2:
			case 4: {
				saved = (Object[]) this.state.getObject(
						bytes, offset);
				this.count = ((Number) saved[0]).intValue();
				this.result = saved[1];
				break;
			}
			default: {
				Object stored = SqlValueConverter.bytesToObject(valueType,
						bytes, offset, length, charsetName);

				setResult(stored);
			}
			}
		}
	}

	/**
	 * Writes the running state back into the slot and clears it so the next group starts empty.
	 * Sums are stored as {count, result} or {count, result, extra} under a handle; other kinds are
	 * evaluated and their value bytes written.
	 */
	protected void flushState(int valueType, byte[] bytes,
			int offset, int length, int row, String charsetName) throws SQLException {
		if (usesBuffer()) {
			saveState(this.extra, bytes, offset);
			this.extra = null;
		} else {
			Object data;
			switch (this.type) {
			case 5:
			case 6: {
				data = new Object[] { SqlValueConverter.boxInt(this.count),
						this.result, this.extra };
				this.state.writeHandle(data, bytes, offset);
				this.count = 0;
				this.result = null;
				this.extra = null;
				break;
			}
			case 2:
			case 4: {
				data = new Object[] { SqlValueConverter.boxInt(this.count),
						this.result };
				this.state.writeHandle(data, bytes, offset);
				this.count = 0;
				this.result = null;
				break;
			}
			default: {
				data = evaluate(row, charsetName);

				SqlValueConverter.writeValueBytes(valueType, data,
						bytes, offset, length, charsetName);
			}
			}
		}
	}

	/**
	 * Before storing, AVG, SUM, STD and STDDEV turn any non-null value that is not a Number into a
	 * BigDecimal; for example, the string "2.5" becomes 2.5.
	 */
	private void update(Object value, int row, String charsetName)
			throws SQLException {
		switch (this.type) {
		case -1:
		case 0:
		case 1:
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
			break;
		default:
			if ((value != null) && (!(value instanceof Number)))
				value = SqlValueConverter.toBigDecimal(value,
						charsetName);
			break;
		}
		if (usesBuffer()) {
			// DISTINCT and GROUP_CONCAT collect values for evaluation later
			if (this.extra == null)
				this.extra = new ObjectArrayList();
			ObjectArrayList list = (ObjectArrayList) this.extra;
			// AVG, SUM and COUNT skip nulls and add values only if absent. GROUP_CONCAT adds
			// non-null rows, dropping repeats only under DISTINCT. Any other kind returns without
			// collecting.
			switch (this.type) {
			case 2:
			case 4:
			case 3:
				if (value == null)
					return;
				break;
			case 9:
				if (value != null) {
					if (this.distinct) {
						list.addIfAbsent(value,
								charsetName);
						return;
					}
					list.add(value);
				}
				return;
			default:
				return;
			}
			list.addIfAbsent(value, charsetName);
		} else {
			Number number;
			switch (this.type) {
			case -1:
			case 8:
			case 10:
				this.result = value;
				break;
			case 7:
				if (this.result == null)
					this.result = value;
				break;
			case 2:
			case 4:
				// AVG/SUM count and add only the values that are not null.
				number = (Number) value;
				if (number == null)
					break;
				this.count += 1;
				// The first value is kept as it is when integral; otherwise it becomes a
				// BigDecimal (a Double 1.5 becomes BigDecimal 1.5) before later values are folded
				// in with operator code 22.
				if (this.count == 1) {
					this.result = number;
					if (!Operators.isIntegral(this.result))
						this.result = SqlValueConverter.toBigDecimal(
								this.result, charsetName);
				} else {
					this.result = ((Number) Operators
							.operateNumbers(22, (Number) this.result,
									number));
				}
				break;
			case 5:
			case 6:
				number = (Number) value;
				if (number == null)
					break;
				// The sum goes in result and the sum of squares in extra, both as BigDecimal;
				// values 2 then 3 leave result 5 and extra 13.
				this.count += 1;
				if (this.count == 1) {
					BigDecimal decimal = SqlValueConverter
							.toBigDecimal(number, charsetName);
					this.result = decimal;
					this.extra = decimal.multiply(decimal);
				} else {
					BigDecimal decimal = SqlValueConverter
							.toBigDecimal(number, charsetName);

					this.result = SqlValueConverter.toBigDecimal(this.result,
							charsetName).add(decimal);

					this.extra = SqlValueConverter.toBigDecimal(this.extra,
							charsetName).add(decimal.multiply(decimal));
				}

				break;
			case 3:
				// Adds the Integer fed in: 1 per counted row from accumulate, or a stored partial
				// count during merge.
				if (value != null)
					this.count += ((Integer) value).intValue();
				break;
			case 0:
				if (value == null)
					break;
				this.count += 1;
				// Operator codes 33 and 32 compare the stored result with the new value. Nulls are
				// skipped (a null compares below every value); the first other value sets the result.
				if ((this.count == 1)
						|| ((Boolean) Operators.operate(33, this.result,
								value, row, charsetName)).booleanValue())
					this.result = value;
				break;
			case 1:
				if (value == null)
					break;
				this.count += 1;
				if ((this.count == 1)
						|| ((Boolean) Operators.operate(32, this.result,
								value, row, charsetName)).booleanValue())
					this.result = value;
				break;
			}
		}
	}

	/**
	 * AVG, SUM, STD, STDDEV, GROUP_CONCAT and DISTINCT COUNT reserve 4 bytes, because their slot
	 * receives a handle from saveState. TYPE_VALUE reports its stored length, and the rest ask
	 * Operators.typeLength.
	 */
	@Override
	public int getValueLength(int index) throws SQLException {
		switch (this.type) {
		case 2:
		case 4:
		case 5:
		case 6:
		case 9:
			return 4;
		case -1:
			return ((Integer) this.value).intValue();
		case 3:
			if (this.distinct)
				return 4;
			break;
		}
		return Operators.typeLength(getSqlType(), this.value, index);
	}

	/**
	 * MIN, MAX, FIRST and LAST take the argument's type code. SUM returns -5 when the argument's
	 * code is one of the five listed and 3 otherwise. The remaining kinds have fixed codes.
	 */
	@Override
	public int getSqlType() {
		switch (this.type) {
		case -1:
		case 3:
		case 10:
			return 4;
		case 5:
		case 6:
			return 3;
		case 2:
			return 3;
		case 9:
			return 12;
		}
		int valueSqlType = JdbcTypes.sqlTypeOf(this.value);
		if ((this.type == 0) || (this.type == 1) || (this.type == 7)
				|| (this.type == 8))
			return valueSqlType;
		if ((valueSqlType == -5) || (valueSqlType == 4) || (valueSqlType == 5) || (valueSqlType == -6) || (valueSqlType == 1116))
			return -5;

		return 3;
	}

	/**
	 * type, distinct and value are transient, so they are written here after the default fields.
	 * readFrom must read them back in the same order. Running state is not written.
	 */
	private void writeTo(ObjectOutputStream stream)
			throws IOException {
		stream.writeInt(this.type);
		stream.writeBoolean(this.distinct);
		stream.writeObject(this.value);
	}

	private void readFrom(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		this.type = stream.readInt();
		this.distinct = stream.readBoolean();
		this.value = stream.readObject();
	}

	private void writeObject(ObjectOutputStream stream)
			throws IOException {
		stream.defaultWriteObject();
		writeTo(stream);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		readFrom(stream);
	}
}
