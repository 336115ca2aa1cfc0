/*
 * Holds a per-column formatter, a DecimalFormat for NUMERIC and DECIMAL or a date format for DATE,
 * TIME and TIMESTAMP, and converts between strings and Java values with it. applyFormat builds the
 * formatter from an explicit pattern or from FormatSettings, parseValue turns text into a value,
 * and formatValue turns a value into its output form. When no formatter is set, both fall back to
 * fixed patterns or SqlValueConverter helpers. copyFrom carries a date formatter across as a
 * clone.
 */
package com.valsalia.sql;

import com.valsalia.global.CalendarFactory;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlValueConverter;
import com.valsalia.sql.common.AbstractColumn;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 
 * This class provide common method for formatted columns (number, date, time) <br>
 * It provide algorithms and methods for date,number,time parsing/formatting
 * 
 * <br>
 * 此类提供了被格式化类的通用方法. 主要是为日期、数字、时间等类的格式化和转换提供支持。 <br>
 * 
 */
public abstract class FormattedColumn extends AbstractColumn
{
	/**
	 * 格式化对象. 使用此用象将数字、日期等按指定格式进行格式化/解析
	 */
	private Object formatter;

	/** @inheritDoc */
	@Override
	public void copyFrom(AbstractColumn col)
	{
		super.copyFrom(col);
		if (col instanceof FormattedColumn)
		{
			FormattedColumn fc = (FormattedColumn) col;
			if (fc.formatter != null)
			{
				if (fc.formatter instanceof SimpleDateFormat)
				{
					// Only a SimpleDateFormat is cloned, so the copy does not share the source's
					// mutable format; a DecimalFormat in the source leaves this column's formatter
					// as it was.
					formatter = ((SimpleDateFormat) fc.formatter).clone();
				}
			}
		}
	}

	/**
	 * 为指定字段设置格式. <br>
	 * 
	 * @param col
	 *            列
	 * @param type
	 *            列的类型
	 * @param fmt
	 *            格式串
	 * @param settings
	 *            设置
	 * @throws SQLException
	 *             如果设置中有错误
	 */
	public static final void applyFormat(FormattedColumn col, int type, String fmt, FormatSettings settings) throws SQLException
	{
		// Defaults are filled only when no pattern is given; an explicit pattern leaves the column
		// length untouched.
		if (fmt == null)
		{
			switch (type)
			{
			case Types.NUMERIC:
			case Types.DECIMAL:
				// A numeric pattern may stay null here, which later yields a default
				// DecimalFormat.
				fmt = settings.decimalFormat;
				if (fmt == null && settings.decimalSymbols == null)
				{
					// 不采用任何设置
				}
				break;
			case Types.DATE:

				fmt = settings.dateFormat;
				if (fmt == null)
				{
					fmt = "yyyy-MM-dd";
				}
				// The length is the byte count of the pattern in the platform charset, so the
				// defaults give 10 for dates, 8 for times and 19 for timestamps.
				col.setLength(fmt.getBytes().length);
				break;
			case Types.TIME:
				fmt = settings.timeFormat;
				if (fmt == null)
				{
					fmt = "HH:mm:ss";
				}
				col.setLength(fmt.getBytes().length);
				break;
			case Types.TIMESTAMP:
				fmt = settings.timestampFormat;
				if (fmt == null)
				{
					fmt = "yyyy-MM-dd HH:mm:ss";
				}
				col.setLength(fmt.getBytes().length);
				break;
			default:
				break;
			}
		}
		try
		{
			switch (type)
			{
			case Types.NUMERIC:
			case Types.DECIMAL:
				DecimalFormat df;
				// Custom symbols from the settings are applied whether or not a pattern is given.
				if (settings.decimalSymbols == null)
				{
					if (fmt == null)
					{
						df = new DecimalFormat();
					}
					else
					{
						df = new DecimalFormat(fmt);
					}
				}
				else
				{
					if (fmt == null)
					{
						df = new DecimalFormat();
						df.setDecimalFormatSymbols(settings.decimalSymbols);
					}
					else
					{
						df = new DecimalFormat(fmt, settings.decimalSymbols);
					}
				}
				col.formatter = df;
				break;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				col.formatter = CalendarFactory.createFormat(fmt, settings.locale);
				break;
			// For other types no formatter is assigned and any existing one is kept.
			default:
				break;
			}
		}
		catch (IllegalArgumentException err)
		{
			// A malformed pattern, which DecimalFormat rejects with IllegalArgumentException, is
			// reported as an SQLException.
			throw SQLState.SQLException(null, err, 270337);
		}
	}

	/**
	 * <p>
	 * 根据设置的格式化对象,将字串转换为指定类型的java对象
	 * </p>
	 * 
	 * @param str
	 *            字符串
	 * @param col
	 *            列对象
	 * @param charset
	 *            字符编码
	 * 
	 * @return java 对象
	 * @throws SQLException
	 *             如果转换失败
	 */
	public static final Object parseValue(String str, FormattedColumn col, String charset) throws SQLException
	{
		switch (col.getSqlType())
		{
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (col.formatter == null)
			{
				// Without a formatter the text is converted by SqlValueConverter using the
				// column's scale.
				return SqlValueConverter.toScaledBigDecimal(str, col.getScale(), charset);
			}
			else
			{
				// Surrounding blanks are trimmed first; parsing starts at position 0 and returns
				// whatever Number DecimalFormat produces, or null when nothing could be parsed.
				String s = str.trim();
				return ((DecimalFormat) col.formatter).parse(s, new ParsePosition(0));
			}
		case Types.DATE:
			if (col.formatter == null)
			{
				// Without a formatter, all three temporal types go through the same parseUtilDate
				// call.
				return CalendarFactory.parseUtilDate(str);
			}
			return CalendarFactory.parseDate(str, null, col.formatter);
		case Types.TIME:
			if (col.formatter == null)
			{
				return CalendarFactory.parseUtilDate(str);
			}
			return CalendarFactory.parseTime(str, null, col.formatter);
		case Types.TIMESTAMP:
			if (col.formatter == null)
			{
				return CalendarFactory.parseUtilDate(str);
			}
			return CalendarFactory.parseTimestamp(str, null, col.formatter);
		default:
			// Types other than those above yield null rather than an error.
			return null;
		}
	}

	/**
	 * 按指定格式，将java对象的值转换为字串.
	 */
	protected static final Object formatValue(Object value, FormattedColumn col, String charset) throws SQLException
	{
		switch (col.getSqlType())
		{
		case Types.NUMERIC:
		case Types.DECIMAL:
			// Numeric values come back as a scaled BigDecimal, not as a formatted string, and the
			// formatter is ignored.
			return SqlValueConverter.toScaledBigDecimal(value, col.getScale(), charset);
		case Types.DATE:
			Date d0 = SqlValueConverter.toDate(value, charset, col.formatter);
			SimpleDateFormat format = (SimpleDateFormat) col.formatter;
			// Without a formatter the output uses a US-locale yyyy-MM-dd pattern; the cast expects
			// any formatter on a DATE column to be a date format.
			if (format == null)
			{
				format = CalendarFactory.createFormat("yyyy-MM-dd", Locale.US);
			}
			return format.format(d0);
		case Types.TIME:
			Time t0 = SqlValueConverter.toTime(value, charset, col.formatter);
			SimpleDateFormat format1 = (SimpleDateFormat) col.formatter;
			if (format1 == null)
			{
				format1 = CalendarFactory.createFormat("HH:mm:ss", Locale.US);
			}
			return format1.format(t0);
		case Types.TIMESTAMP:
			Timestamp t1 = SqlValueConverter.toTimestamp(value, charset, col.formatter);
			SimpleDateFormat format2 = (SimpleDateFormat) col.formatter;
			if (format2 == null)
			{
				format2 = CalendarFactory.createFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			}
			return format2.format(t1);
		case Types.DOUBLE:
			// DOUBLE columns are converted to a Double object rather than to text.
			return SqlValueConverter.toDoubleObject(value, charset, col.formatter);
		default:
			return null;
		}
	}
}
