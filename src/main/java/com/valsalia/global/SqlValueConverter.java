/*
 * Converts loosely typed values from SQL results and parameters into specific Java types, and
 * packs values into byte fields and reads them back. Most to... methods test the input's runtime
 * type in a fixed order, return a value of the target type as is, and send other inputs through
 * toStringValue or toTrimmedString before parsing. When nothing fits they throw the SQLException
 * built by SQLState.transferValueException. Every member is static and the constructor is private,
 * so no state is shared between calls. There are two byte layouts: writeTypedBytes and
 * objectToBytes write sign-adjusted, optionally inverted bytes that compare in value order, which
 * bytesToObject and adjustSignBit undo, while writeValueBytes writes plain numeric bytes.
 */
package com.valsalia.global;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class implements conversions of common SQL values to Java types.
 *
 */
public class SqlValueConverter {

	/**
	 * Private so the class cannot be instantiated; everything is reached through the static
	 * methods.
	 */
	private
	SqlValueConverter() { }
	
	/**
	 * Compares element by element through valuesEqual, so nested byte[], char[] and Object[]
	 * elements are compared by content. The same reference, including both null, gives true; one
	 * null or differing lengths give false before any element is checked.
	 */
	public
	static	final	boolean	arraysEqual( Object[] left, Object[] right )
	{
		if ( left == right ) { return true; }
		if ( (left == null) || (right == null) ) { return false; }
		if ( left.length != right.length ) { return false; }

		for ( int i = 0; i < left.length; i++ )
		{
			if ( !valuesEqual( left[ i ], right[ i ] ) ) { return false; }
		}

		return true;
	}

	/**
	 * Return true if two values are equal. Handles arrays of bytes, chars and objects.
	 */
	public	static	final	boolean	valuesEqual( Object left, Object right )
		{
		if ( left == right ) { return true; }
		// Here left is null and right is not, because equal references already returned, so the
		// answer comes from right's own equals given null.
		if ( left == null ) { return right.equals( left ); }
		// Arrays are matched only against arrays of the same kind; a byte[] compared with a char[]
		// or a String falls through to left.equals, which for arrays is reference identity and so
		// false here.
		if ( left instanceof byte[] )
		{
			if ( right instanceof byte[] )
			{
				return ArrayUtil.equalBytes( (byte[]) left, (byte[]) right );
			}
		}
		else if ( left instanceof Object[] )
		{
			if ( right instanceof Object[] ) { return arraysEqual( (Object[]) left, (Object[]) right ); }
		}
		else if ( left instanceof char[] )
		{
			if ( right instanceof char[] ) { return ArrayUtil.compareChars( (char[]) left, (char[]) right ) == 0; }
		}

		return left.equals( right );
		}

	/**
	 * Return a byte[] for the specified value, supporting conversions of Blob, InputStream, and byte[].
	 */
	public	static	final	byte[]	toBytes( Object blobValue, String encoding ) throws SQLException
		{
		byte[] retval = null;

		// A null or a byte[] comes back as the same reference, not a copy.
		if ( (blobValue instanceof byte[]) || (blobValue == null) ) { return (byte[]) blobValue; }
		else if ( blobValue instanceof InputStream )
		{
			InputStream is = (InputStream) blobValue;
			try {
				// The whole stream is read into memory in 1024-byte chunks until read returns -1;
				// this method does not close the stream, so closing it stays with the caller.
				ByteArrayOutputStream baos = new ByteArrayOutputStream( 1024 );
				BufferedInputStream bis = new BufferedInputStream( is );
				byte[] buffer = new byte[1024];
				int len;
				while( (len = bis.read( buffer, 0, 1024 )) != -1 ) { baos.write( buffer, 0, len ); }
				retval = baos.toByteArray();
			} catch (IOException e) {
				// Any read failure is reported as a conversion failure and the bytes read so far
				// are dropped.
				throw SQLState.transferValueException( blobValue, "a byte[] object" );
			}
		}
		else if (blobValue instanceof Blob)
		{
			Blob b = (Blob)blobValue;
			// JDBC Blob positions start at 1, so this reads the blob from its first byte for its
			// full length.
			retval = b.getBytes( 1, (int)b.length() );
		}
		else
		{
			// Any other type, such as a String, Number or Clob, is turned into text first and then
			// encoded with the given character set; types that toStringValue rejects raise its
			// exception instead.
			retval = EncodingUtils.encode( toStringValue( blobValue, encoding ), encoding );
		}

		return retval;
		}
	
	/**
	 * Return a Boolean for the specified value.
	 */
	public	static	final Boolean	toBooleanObject( Object booleanValue ) throws SQLException
		{ return toBoolean( booleanValue ) ? Boolean.TRUE : Boolean.FALSE; }

	/**
	 * Return a primitive boolean for the specified value.
	 */
	@SuppressWarnings( value = "BC_VACUOUS_INSTANCEOF" )
	public	static	final boolean	toBoolean( Object booleanValue ) throws SQLException
		{
		// Checks run in order: Boolean, null (false), byte[], String or StringBuffer, then Number;
		// an input that matches no rule reaches the throw at the end.
		if ( booleanValue instanceof Boolean ) { return ((Boolean)booleanValue).booleanValue(); }
		else if ( booleanValue == null ) { return false; }
		else if ( booleanValue instanceof byte[] )
		{
			byte[] bytes = (byte[]) booleanValue;
			// Only a single byte is recognised: the character '1' is true, and the character '0'
			// or a zero byte is false; longer arrays or other bytes throw.
			if ( bytes.length == 1 )
			{
				if ( bytes[ 0 ] == '1' ) { return true; }
				else if ( (bytes[ 0 ] == '0') || (bytes[ 0 ] == 0) ) { return false; }
			}
		}
		else if ( (booleanValue instanceof String) || (booleanValue instanceof StringBuffer) )
		{
			// Text is trimmed and compared ignoring case, so " TRUE " and "1" are true, "false",
			// "0" and a blank string are false, and "yes" throws.
			String str = booleanValue.toString().trim();
			if ( "true".equalsIgnoreCase( str ) || "1".equals( str ) ) { return true; }
			else if ( "false".equalsIgnoreCase( str ) || "0".equals( str ) || (str.length() == 0 ) ) { return false; }
		}
		else if ( booleanValue instanceof Number )
		{
			// A number is true when its decimal text has any digit from 1 to 9, so 0, 0.0 and -0.0
			// are false while 0.01 and -3 are true; a Number never throws here.
			String number = booleanValue.toString();
			for ( int i = 0; i < number.length(); i++ )
			{
				char c = number.charAt( i );
				if ( c >= '1' && c <= '9' )
				{
					return true;
				}
			}
			return false;
		}

		throw SQLState.transferValueException( booleanValue, "a boolean value" );
		}
	
	/**
	 * Return a Character for the specified value.
	 */
	public	static	final	Character	toCharacterObject(Object charValue)
		throws SQLException
	{
		// A null stays null here, whereas toChar would give the NUL character.
		if( charValue == null )
			return null;
		if( charValue instanceof Character )
			return (Character)charValue;
		return new Character( toChar( charValue ) );
		
	}
	/**
	 * Return a primitive char for the specified value.
	 */
	@SuppressWarnings( value = "BC_VACUOUS_INSTANCEOF" )
	public	static	final	char	toChar( Object charValue ) throws SQLException
		{
		// A null input yields the NUL character rather than an error.
		if( charValue == null )
			return '\0';
		if( charValue instanceof Character )
			return ((Character)charValue).charValue();
		if ( (charValue instanceof String) || ( charValue instanceof StringBuffer ) )
		{
			String txt = charValue.toString();
			// Only one-character text converts; "" or "ab" reaches the throw.
			if( txt.length() == 1 )
				return txt.charAt( 0 );
		}
		else if ( charValue instanceof char[] )
		{
			char[] chars = (char[]) charValue;
			if ( chars.length == 1 ) { return chars[ 0 ]; }
		}
		else if ( charValue instanceof Number )
		{
			Number num = (Number)charValue;
			// A number becomes the char with that code after narrowing through intValue: 65 gives
			// 'A', and 3.9 gives the char with code 3.
			return (char)num.intValue();
		}
		
		throw SQLState.transferValueException( charValue, "a char value" );
		}

	/**
	 * Return a Date for the specified value.
	 */
	public	static	final	Date	toDate( Object dateValue, String encoding, Object options ) throws SQLException
		{
		// Delegates with no Calendar and use1970Epoch false, so a java.sql.Date input comes back
		// unchanged.
		return toDate( dateValue, null, encoding, options, false );
		}

	/**
	 * Create a Date from milliseconds.
	 */
	public	static	final	Date	dateFromLong( long timeInMillis )
		{
		return ValueFactory.newDate( timeInMillis );
		}

	/**
	 * Return a Date for the specified value, using the supplied Calendar to do the conversions.
	 * Numbers from 1 to 365000 are taken as day counts from 1900.
	 */
	public	static	final	Date	toDate
		( Object dateValue, Calendar calendar, String encoding, Object options, boolean use1970Epoch ) throws SQLException
		{
		// A java.sql.Date is returned as is only when no calendar is given; with a calendar it
		// misses this test and the Time test and is adjusted in the java.util.Date branch.
		if ( (dateValue == null) || ((calendar == null) && (dateValue instanceof Date)) ) { return (Date) dateValue; }
		else if ( dateValue instanceof Time )
		{
			// A Time has no date part, so its text is prefixed with the fixed date 1899-12-30
			// before being parsed as a date.
			return CalendarFactory.parseDate
				("1899-12-30 " + SqlValueConverter.toStringValue( dateValue, encoding ), calendar, options );
		}
		else if ( dateValue instanceof java.util.Date )
		{
			// Timestamps, and java.sql.Dates when a calendar is present, land here because they
			// are java.util.Date subclasses.
			return CalendarFactory.dateFromUtil( (java.util.Date) dateValue, calendar, use1970Epoch );
		}
		else if ( dateValue instanceof Number )
		{
			long	d = ((Number) dateValue)
				.longValue();
			// Whole numbers from 1 to 365000 are day counts handed to
			// CalendarFactory.newDate(1900, 1, d), so 5 becomes newDate(1900, 1, 5); 0, negatives
			// and larger values are epoch milliseconds. longValue drops any fraction first, so 5.9
			// is also day 5.
			if ( d >= 1 && d <= 365000 )
			{
				return CalendarFactory.newDate( 1900, 1, (int)d );
			}
			else
			{
				return ValueFactory.newDate( d );
			}
		}
		else
		{
			// Everything else, text included, is rendered with toStringValue and parsed with the
			// given calendar and options.
			return CalendarFactory.parseDate
				( SqlValueConverter.toStringValue( dateValue, encoding ), calendar, options );
		}
	}

	/**
	 * Return a Time for the specified value.
	 * @param timeValue value to convert.
	 */
	public	static	final	Time	toTime( Object timeValue, String encoding, Object options ) throws SQLException
		{
		return toTime( timeValue, null, encoding, options, false );
		}

	/**
	 * Return a Time for the specified value, using the supplied Calendar to do the conversions.
	 * @param timeValue value to convert.
	 * @param calendar Calendar to use for conversion, may be null.
	 */
	public	static	final	Time	toTime
		( Object timeValue, Calendar calendar, String encoding, Object options, boolean use1970Epoch )
		throws SQLException
		{
		// As in toDate, an existing Time is returned unchanged only when there is no calendar;
		// with one it goes to the java.util.Date branch.
		if ( (timeValue == null) || ((calendar == null) && (timeValue instanceof Time)) ) { return (Time) timeValue; }
		else if ( timeValue instanceof java.util.Date )
		{
			return CalendarFactory.toSqlTime( (java.util.Date) timeValue, calendar, use1970Epoch );
		}
		else if ( timeValue instanceof Number )
		{
			// Unlike toDate and toTimestamp, a number here is epoch milliseconds in every case; no
			// day-count range applies.
			return new Time( ((Number) timeValue).longValue() );
		}
		else
		{
			// Text and any other type are parsed as a time of day with the calendar and options.
			return CalendarFactory.parseTime
				( SqlValueConverter.toStringValue( timeValue, encoding ), calendar, options );
		}
	}

	/**
	 * Create a Timestamp from milliseconds.
	 */
	public	static	Timestamp	timestampFromLong( long timeInMillis )
		{
		return ValueFactory.newTimestamp( timeInMillis );
		}
	
	/**
	 * Return a SqlTimestamp for the specified value.
	 */
	public	static	final	Timestamp	toTimestamp
		( Object timestampValue, String encoding, Object options ) throws SQLException
		{
		return toTimestamp( timestampValue, null, encoding, options, false );
		}
	
	/**
	 * Return a SqlTimestamp for the specified value, using the supplied Calendar to do the conversions.
	 * @param timestampValue the value to convert. 
	 * @param calendar Calendar to use for conversion, may be null.
	 */
	public	static	final	Timestamp	toTimestamp
		( Object timestampValue, Calendar calendar, String encoding, Object options, boolean use1970Epoch )
		throws SQLException
		{
		// A Timestamp returns unchanged only without a calendar; with one it skips the Time and
		// Date tests and is adjusted by toSqlTimestamp below.
		if ( (timestampValue == null) || ((calendar == null) && (timestampValue instanceof Timestamp)) )
		{ return (Timestamp) timestampValue; }
		else if ( timestampValue instanceof Time )
		{
			// Time's own toString is used here, with the same 1899-12-30 prefix that toDate uses.
			return CalendarFactory.parseTimestamp( "1899-12-30 " + timestampValue.toString(), calendar, options );
		}
		else if ( timestampValue instanceof Date )
		{
			// A java.sql.Date is turned into its text and reparsed as a timestamp with the given
			// calendar and options.
			return CalendarFactory.parseTimestamp
				( SqlValueConverter.toStringValue( timestampValue, encoding ), calendar, options );
		}
		else if ( timestampValue instanceof java.util.Date )
		{
			// This branch must stay after the Time and Date tests, because both are java.util.Date
			// subclasses and would otherwise be caught here.
			return CalendarFactory.toSqlTimestamp( (java.util.Date) timestampValue, calendar, use1970Epoch );
		}
		else if ( timestampValue instanceof Number )
		{
			long t = ((Number) timestampValue).longValue();
			// Same day-count rule as toDate: 1 to 365000 becomes a date counted from 1900 that is
			// then made a timestamp; other values are milliseconds.
			if ( t >= 1 && t <= 365000 )
			{
				Date d = CalendarFactory.newDate( 1900, 1, (int)t );
				return CalendarFactory.toSqlTimestamp( d, calendar, use1970Epoch );
			}
			else
			{
				return ValueFactory.newTimestamp( t );
			}
		}
		else
		{
			return CalendarFactory.parseTimestamp
				( SqlValueConverter.toStringValue( timestampValue, encoding ), calendar, options );
		}
	}

	/**
	 * Return a java.util.Date for the specified value.
	 */
	public	static	final	java.util.Date	toUtilDate
		( Object utilDate, String encoding ) throws SQLException
		{
		// All four checks are java.util.Date or its subclasses, and each is returned unchanged
		// with no calendar adjustment.
		if
			(
				(utilDate == null)
				|| (utilDate instanceof Date)
				|| (utilDate instanceof Time)
				|| (utilDate instanceof Timestamp)
				|| (utilDate instanceof java.util.Date)
			)
		{
			return (java.util.Date) utilDate;
		}
		else if ( utilDate instanceof Number )
		{
			// The number is read as a double so that a fractional day count survives; actualDate
			// is its whole part, truncated toward zero.
			double	d = ((Number) utilDate).doubleValue();
			long	actualDate = (long)d;
			if ( actualDate >= 1 && actualDate <= 365000 )
			{
				// A fraction of at most 0.0000005 day, about 43 ms, counts as a whole day and
				// yields a plain date: 2.0000001 gives day 2.
				if ( (d - actualDate) <= 0.5 / 1e6 )
				{
					return CalendarFactory.newDate( 1900, 1, (int)actualDate );
				}
				else
				{
					// fractional day count: convert to milliseconds since 1970
					long ms = (long)(d * 8.64E07 + 0.5) - 2209161600000L;
					// Fractional day counts become a Timestamp that keeps the time of day: 2.25
					// gives 2.25 × 8.64E07 = 194,400,000 ms, plus 0.5 for rounding, before the
					// fixed offset is subtracted.
					return timestampFromLong( ms );
				}
			}
			else
			{
				// Outside the day-count range, including 0 and negatives, the whole part is taken
				// as epoch milliseconds and the fraction is lost.
				return ValueFactory.newTimestamp( actualDate );
			}
		}
		else
		{
			// Text and any other type are parsed by CalendarFactory without a calendar.
			return CalendarFactory.parseUtilDate( SqlValueConverter.toStringValue( utilDate, encoding ) );
		}
	}

	/**
	 * Return a BigDecimal for the specified value.
	 */
	public	static	final BigDecimal	toBigDecimal(Object bigDecimalValue, String encoding) throws SQLException {
	if (bigDecimalValue == null) return null;
	if (bigDecimalValue instanceof BigDecimal) return (BigDecimal)bigDecimalValue;
	// A BigInteger converts exactly, with scale 0.
	if (bigDecimalValue instanceof BigInteger) return new BigDecimal((BigInteger)bigDecimalValue);
	// Other values are turned into trimmed text first, so true becomes "1", a java.util.Date its
	// epoch milliseconds, and " 12.50 " becomes "12.50", which the factory then parses.
	return ValueFactory.newBigDecimal(toTrimmedString(bigDecimalValue, encoding));
}
	
	/**
	 * Convert to a String for numeric parsing, trimming text values.
	 */
	private	static	final String	toTrimmedString( Object value, String encoding ) throws SQLException
		{
		String retval;
		// Produces text for numeric parsing: a Number uses its toString, a Boolean maps to "1" or
		// "0", any java.util.Date to its millisecond count, and everything else goes through
		// toStringValue with outer whitespace removed. value must not be null; every caller checks
		// for null first.
		if ( value instanceof Number ) { retval = value.toString(); }
		else if ( value instanceof Boolean ) { retval = ((Boolean) value).booleanValue() ? "1" : "0"; }
		else if ( value instanceof java.util.Date ) { retval = ((java.util.Date) value).getTime() + ""; }
		else { retval = toStringValue( value, encoding ).trim(); }
		
		return retval;
		}

	/**
	 * Return a BigDecimal for the specified value and scale, converting the value
	 * if necessary to ensure the correct scale.
	 */
	public	static	final BigDecimal	toScaledBigDecimal
		( Object bigDecimalValue, int scale, String encoding ) throws SQLException
		{
		if ( bigDecimalValue == null ) { return null; }
		else if ( bigDecimalValue instanceof BigInteger )
		{
			// setScale with half-even rounding: 12 at scale 2 becomes 12.00, and BigDecimal 2.345
			// becomes 2.34 while 2.355 becomes 2.36.
			return new BigDecimal( (BigInteger) bigDecimalValue ).setScale( scale, BigDecimal.ROUND_HALF_EVEN );
		}
		else
		{
			BigDecimal			bd;
			if ( bigDecimalValue instanceof BigDecimal ) { bd = (BigDecimal) bigDecimalValue; }
			else
			{
				bd = ValueFactory.newBigDecimal( toTrimmedString( bigDecimalValue, encoding ) );
			}
			
			// A null from the factory is passed through as null instead of being scaled.
			if ( bd == null ) { return null; }
			else { return bd.setScale( scale, BigDecimal.ROUND_HALF_EVEN ); }
		}
	}

	/**
	 * Parsable numbers may contain one decimal separator. Beyond that, it checks to see that
	 * grouping separators only occur before the decimal separator and that they are separated by 3 digits.
	 */
	public	static	boolean	isValidNumberFormat( String stringValue, DecimalFormatSymbols decimalFormatSymbols )
	{
		// Null or empty text is valid; only a failed check inside the loop turns retval false.
		boolean	retval = true;

		if ( stringValue != null )
		{
			char decimalSeparator;
			// Without symbols, '.' and ',' are the decimal and grouping separators; with symbols,
			// that locale's separators replace both.
			if ( decimalFormatSymbols == null )
			{ decimalSeparator = '.'; }
			else
			{ decimalSeparator = decimalFormatSymbols.getDecimalSeparator(); }
			boolean decimalFound = false;

			// comma parsing
			char groupingSeparator;
			if ( decimalFormatSymbols == null )
			{ groupingSeparator = ','; }
			else
			{ groupingSeparator = decimalFormatSymbols.getGroupingSeparator(); }
			boolean commaFound = false;

			// digitCount counts digits since the last separator or other character; lastChar lets
			// the leading-zero check look one character back.
			int digitCount = 0;
			char thisChar, lastChar = (char)0;

			for ( int charIndex = 0; charIndex < stringValue.length(); charIndex++ )
			{
				thisChar = stringValue.charAt(charIndex);
				if (thisChar == groupingSeparator)
				{
					// The first grouping separator may follow 1 to 3 digits and each later one
					// exactly 3, so "1,234,567" passes and "1,23,456" fails at its second comma.
					if (commaFound)
					{
						if (digitCount != 3) {	retval = false;break;	}
					}
					else
					{
						if (digitCount > 3 || digitCount <= 0) {	retval = false;break;	}
						else
						{	commaFound = true;	}
					}
					digitCount = 0;
				}
				else if (thisChar == decimalSeparator)
				{
					// a second separator or one without digits before it is invalid
					if (decimalFound || digitCount <= 0)
					{retval = false;break;}
					decimalFound = true;
					// After grouping, the decimal separator must close a full group of 3:
					// "1,234.5" passes and "1,23.5" fails.
					if (commaFound)
					{
						if (digitCount != 3) { retval = false;break;}
					}
					digitCount = 0;
				}
				else
				{
					if (Character.isDigit(thisChar))
					{
						// "012" fails on the '1', the second digit after a '0', while "0.12"
						// passes because decimalFound is set by then.
						digitCount++;
						// a leading zero followed by another digit is invalid
						if ((lastChar == '0') && (digitCount==2) && !decimalFound && !commaFound)
						{retval = false;break;}
					}
					else
					{
						// Any other character, such as a sign, letter or space, resets the digit
						// run without failing, so only separator placement is checked, not whether
						// the text is a number.
						digitCount = 0;
					}
				}
				lastChar = thisChar;
			}
		}

		return retval;
	}
	
	/**
	 * Return a Double object for the specified value.
	 */
	public	static	final	Double	toDoubleObject
		( Object value, String encoding, Object options ) throws SQLException
		{
			return ValueFactory.newDouble( SqlValueConverter.toPrimitiveDouble( value, encoding, options ) );
		}
	
	public	static	final	Double	boxDouble( double value )
	{
		return ValueFactory.newDouble( value );
	}
	
	/**
	 * Return a double as a long for the specified value.
	 */
	public	static	final	long	toDoubleBits( Object value, String encoding, Object options )
			throws SQLException
		{
			return SqlValueConverter.doubleToBits( SqlValueConverter.toPrimitiveDouble( value, encoding, options ) );
		}
	
	/**
	 * Double.doubleToLongBits folds every NaN into one canonical bit pattern.
	 */
	public	static	final	long	doubleToBits( double value )
	{
		return Double.doubleToLongBits( value );
	}
	
	/**
	 * Return a Double object from a long presumed to hold double bits
	 * for the specified value.
	 */
	public	static	final	Double	doubleFromLong( long value )
	{
		return ValueFactory.newDoubleFromLong( value );
	}
	
	/**
	 * Return a primitive double for the specified value.
	 */
	public	static	final	double	toPrimitiveDouble( Object value, String encoding, Object options ) throws SQLException
		{
		// Numbers other than Float convert directly; a Float takes the text path, so 0.1f is read
		// from its text "0.1" and gives 0.1 rather than the wider 0.10000000149011612.
		if( (value instanceof Number) && !(value instanceof Float) )
			return ((Number)value).doubleValue();
		else if( value == null )
			return 0;

		String	str = toTrimmedString( value, encoding );
		// Blank text counts as zero, as null does.
		if ( str.length() == 0 )
		{
			return 0;
		}
		else
		{
			// Without options the text must suit Double.parseDouble; a failure is swallowed here
			// and reported by the throw below.
			if ( options == null )
			{
				try {
					return Double.parseDouble(str);
				} catch (NumberFormatException e) {
					// do nothing
					}
			}
			else
			{
				if ( options instanceof Locale )
				{
					// A Locale is replaced by that locale's NumberFormat, used only if it is a
					// DecimalFormat; DecimalFormatSymbols get a new DecimalFormat; any other
					// options object reaches the throw.
					options = NumberFormat.getInstance( (Locale) options );
				} else if (options instanceof DecimalFormatSymbols)
				{
					DecimalFormat decimalFormat = new DecimalFormat();
					decimalFormat.setDecimalFormatSymbols((DecimalFormatSymbols)options);
					options = decimalFormat;
				}
				
				if ( options instanceof DecimalFormat )
				{
					ParsePosition	pos = new ParsePosition( 0 );
					Number			number = ((DecimalFormat) options).parse( str, pos );
					
					// The parse must consume all of the text: "12abc" stops at index 2, so it
					// throws instead of returning 12.
					if ( pos.getIndex() == str.length() ) { return number.doubleValue(); }
				}
			}

			throw SQLState.transferValueException( value, "a double value" );
		}
		}
	
	/**
	 * Return a Float object for the specified value.
	 */
	public	static	final	Float	toFloatObject( Object value, String encoding ) throws SQLException
		{ return new Float( toFloat( value, encoding ) ); }
	
	/**
	 * Return a primitive float for the specified value.
	 */
	public	static	final	float	toFloat( Object value, String encoding ) throws SQLException
		{
		if ( value == null ) { return 0; }
		else if ( value instanceof Number )
		{
			// Any Number converts through floatValue, with no range check.
			return ((Number) value).floatValue();
		} else
		{
			// Text goes through Float.parseFloat; blank text is 0 and unparsable text throws.
			String str = toTrimmedString( value, encoding );
			if ( str.length() == 0 )
			{
				return 0;
			} else
			{
				try
				{
					return Float.parseFloat(str);
				} catch (NumberFormatException e)
				{
					throw SQLState.transferValueException(value, "a float value");
				}
			}
		}
	}

	/**
	 * A relatively heuristic test to see if this is a decimal number.
	 */
	private	static	final	boolean	looksLikeDecimal( String str )
		{ return (str.indexOf(".") >= 0) || (str.indexOf("e") >= 0) || (str.indexOf("E") >= 0); }

	/**
	 * Convert to Integer, returning a new Integer object.
	 */
	public	static	final Integer	boxInt(int value)
	{
		return ValueFactory.newInteger(value);
	}
	
	/**
	 * Return an Integer object for the specified value.
	 */
	public	static	final	Integer	toIntegerObject( Object value, String encoding ) throws SQLException {
		if (value instanceof Integer) {
			return (Integer)value;
		}
		return ValueFactory.newInteger(toInt(value, encoding));
	}
	
	/**
	 * Return a primitive int for the specified value.
	 */
	public	static	final	int	toInt( Object value, String encoding ) throws SQLException	{
		// The Integer case returns before the null test; null then gives 0.
		if (value instanceof Integer) {
			return ((Number) value).intValue();
		}
		if ( value == null ) 		    { return 0; }
		else if ( value instanceof Number )
		{
			// A Long converts only when it fits in int, so 3000000000L reaches the throw; other
			// Numbers use their own intValue, so 3.9 becomes 3.
			if (value instanceof Long)
			{
				long longValue = ((Number) value). longValue();
				if ((longValue >= Integer.MIN_VALUE) && (longValue <= Integer.MAX_VALUE))
				{
					return (int)longValue;
				}
			}
			else {
				return ((Number) value).intValue();
			}
		}
		else 
		{
			String str = toTrimmedString( value, encoding );
			if ( str.length() == 0 ) { return  0; }
			else 
			{
				// Text with a '.', 'e' or 'E' is parsed as a double and truncated; other text is
				// parsed as an int.
				if ( !looksLikeDecimal( str ) ) {
					try
					{
						// parseInt already accepts a leading sign and zeros; the retry below only
						// handles text that still fails.
						return Integer.parseInt(str);
					}
					catch ( NumberFormatException e )
					{
						// retry without a leading '+' and zeros
						int skippedLength = skipSignAndZeros(str);
						
						// If the whole text is '+' and zeros, such as "+" alone, the value is 0.
						if (skippedLength == str.length()) {			
							return 0; 
						}
						else if (skippedLength > 0 ){
							try {
								return Integer.parseInt(
									str.substring(skippedLength) );
							}
							catch( NumberFormatException e2 ) {
							}					
						}
					}
				}
				else {
					// "12.7" gives 12.7 and then 12, "-12.7" gives -12, and "1e10" is out of int
					// range and throws.
					double value1 = toPrimitiveDouble( str, encoding, null );
					if ((value1 >= ((double) Integer.MIN_VALUE)) && (value1 <= ((double) Integer.MAX_VALUE)))
					{
						return (int)value1;
					}
				}
			}
		}			
		throw SQLState.transferValueException( value, "an int value" );
	}
	
	/**
	 * Counts a leading '+' and the zeros following it.
	 * @param str The string to be processed
	 * @return number of chars skipped.
	 */
	private	static	final	int	skipSignAndZeros( String str )
		{
		// notSkipped is the index of the last skipped character and starts just before the text:
		// "+007" skips the '+' and two zeros and returns 3, "-5" returns 0 because only '+' is
		// skipped, and "" returns 0.
		int		notSkipped	= -1;
	
		if( (str.length() > (notSkipped + 1)) && (str.charAt(notSkipped + 1)) == '+' )		{
			notSkipped += 1;
		}
	
		while( ((str.length() > (notSkipped + 1)) &&
			(str.charAt(notSkipped + 1)) == '0'))
		{ notSkipped += 1; }
	
		return notSkipped + 1;
	}
	
	/**
	 * Convert to Long, returning a new Long object.
	 */
	public	static	final Long	boxLong(long value)
	{
		return ValueFactory.newLong(value);
	}
	
	/**
	 * Return a Long object for the specified value.
	 */
	public	static	final	Long	toLongObject( Object value, String encoding ) throws SQLException
		{
			if (value instanceof Long) return (Long)value;
			return ValueFactory.newLong(SqlValueConverter.toLong( value, encoding ));
		}

	/**
	 * Return a primitive long for the specified value.
	 */
	public	static	final	long	toLong( Object value, String encoding ) throws SQLException
		{
		if ( value == null ) { return 0; }
		else if ( value instanceof Number )
		{
			// Any Number uses longValue with no range check; a Double such as 1e30 clamps to
			// Long.MAX_VALUE and 2.9 becomes 2.
			return ((Number) value).longValue();
		} else
		{
			String str = toTrimmedString( value, encoding );
			if ( str.length() == 0 )
			{
				return 0;
			} else
			{
				if ( !looksLikeDecimal( str ) )
				{ // decode...
					try
					{
						// Same '+'-and-zeros retry as toInt when parseLong fails.
						return Long.parseLong(str);
					}
					catch ( NumberFormatException e )
					{
						// retry without a leading '+' and zeros
						int skippedLength = skipSignAndZeros(str);
						if (skippedLength == str.length()) {
						 return 0;
						}
						else if (skippedLength > 0) {
							try { 
								return Long.parseLong(str.substring(skippedLength));
							}
							catch (NumberFormatException e2) {
							}							
						}
					}
					}
				else {
		// double processing
					double value1 = toPrimitiveDouble(str,encoding,null);
					// Values outside the long range throw; the comparison uses the double forms of
					// the bounds.
					if ( (value1 >= ((double) Long.MIN_VALUE)) &&
					(value1 <= ((double) Long.MAX_VALUE)) )
					{ return (long)value1; }
				}

		throw SQLState.transferValueException( value, "a long value" );
		}
		}
	}

	/**
	 * Return a short for the specified value.
	 */
	public	static	final	short	toShort( Object value, String encoding ) throws SQLException
		{
		if ( value == null ) { return 0; }
		else if ( value instanceof Number )
		{
			// Numbers go through intValue and then a range check: 40000 throws and -32768 fits.
			int shortValue = ((Number) value).intValue();
			if ( (shortValue >= Short.MIN_VALUE) && (shortValue <= Short.MAX_VALUE) )
			{ return (short)shortValue; }
		}
		else
		{
			String str = toTrimmedString( value, encoding );
			if ( str.length() == 0 ) { return 0; }
			else
			{
				if ( !looksLikeDecimal( str ) )
				{ // decode
					try
					{
						return Short.parseShort(str);
					}
					catch ( NumberFormatException e )
					{
						// retry without a leading '+' and zeros
						int skippedLength = skipSignAndZeros(str);
						// Same '+'-and-zeros retry as toInt.
						if (skippedLength == str.length()) { return 0; }
						else if (skippedLength > 0) {
							try { return Short.parseShort(str.substring(skippedLength)); }
							catch (NumberFormatException e2)
							{ }					
						}
					}
				}
				else {
					// Decimal text truncates toward zero through int: "-3.9" gives -3.
					double value1 = toPrimitiveDouble(str,encoding,null);
					if ((value1 >= ((double) Short.MIN_VALUE)) &&
					(value1 <= ((double) Short.MAX_VALUE))) {return (short)((int)value1);}
				}
			}
		}

		throw SQLState.transferValueException( value, "a short value" );
		}

	/**
	 * Return a byte for the specified value.
	 */
	public	static	final	byte	toByte( Object value, String encoding ) throws SQLException
		{
		if ( value == null ) { return 0; }
		else if ( value instanceof Byte ) { return ((Byte) value).byteValue(); }
		else if ( value instanceof Number )
		{
			int byteValue = ((Number) value).intValue();
			if ( (byteValue >= Byte.MIN_VALUE) && (byteValue <= Byte.MAX_VALUE) )
			{ return (byte)byteValue; }
		} else
		{
			String str = toTrimmedString( value, encoding );
			if ( str.length() == 0 )
			{
				return 0;
			} else
			{
				if ( !looksLikeDecimal( str ) )
				{ // decode
					try
					{
						// Unlike toInt, toLong and toShort, there is no '+'-and-zeros retry; a
						// parse failure goes straight to the throw.
						return Byte.parseByte(str);
					}
					catch ( NumberFormatException e ) 
					{ /* ignore error */ }
				}
				else {
					// Decimal text is truncated through int, so "12.9" gives 12 and "200.5"
					// throws.
					double value1 = toPrimitiveDouble(str,encoding,null);
					if ((value1 >= ((double) Byte.MIN_VALUE)) &&
					(value1 <= ((double) Byte.MAX_VALUE))) {return (byte)((int)value1);}
				}
			}
	 }

		throw SQLState.transferValueException( value, "a byte value" );
		}
	
	/**
	 * Return a char[] for the specified value.
	 */
		
	public	static	final	char[]	toCharArray( Object charsValue, String encoding ) throws SQLException
		{
		char[] retval;

		// A null or char[] returns the same reference; a byte[] is decoded with the encoding;
		// other values become text through toStringValue.
		if ( (charsValue instanceof char[]) || (charsValue == null) ) { retval = (char[]) charsValue; }
		else if ( charsValue instanceof byte[] ) { retval = EncodingUtils.decodeChars( (byte[]) charsValue, encoding ); }
		else
		{
			retval = SqlValueConverter.toStringValue( charsValue, encoding ).toCharArray();
		}

		return retval;
		}


	
	/**
	 * Return an InputStream for the specified value.
	 */
	public	static	final	InputStream	toInputStream( Object streamValue, String encoding ) throws SQLException
		{
		if ( streamValue == null )
		{
			return null;
		} else if ( streamValue instanceof InputStream )
		{
			return (InputStream) streamValue;
		} else
		{
			try
			{
				// Non-stream values become text and are wrapped; a failed text conversion is
				// rethrown as a failure to make an input stream.
				return new StringInputStream( SqlValueConverter.toStringValue( streamValue, encoding ) );
			}
			catch ( SQLException e )
			{
				throw SQLState.transferValueException( streamValue, "an input stream" );
			}
		}
		}

	/**
	 * Return a String made of all the characters.
	 */
	public	static	final	String	charsToString( char[] value )
	{ return ValueFactory.newString( value, 0, value.length ); }

	/**
	 * Return a String made of a range of the characters.
	 */
	public	static	final	String	charsToString( char[] value, int start, int length )
	{ return ValueFactory.newString( value, start, length ); }
	
	/**
	 * Return a String for the specified value.
	 * @param value value to convert.
	 * @return null if the value is a null reference, otherwise a string conversion.
	 */
	public	static	final	String	toStringValue( Object value, String encoding ) throws SQLException
	{
		// Returns null only for a null input; a String is returned as is.
		if ( (value == null) || (value instanceof String) ) { return (String) value; }
		else if ( value instanceof byte[] )
		{
			return EncodingUtils.decode( (byte[]) value, encoding );
		}
		else if ( value instanceof char[] ) { return charsToString( (char[]) value ); }
		else if
			(
				(value instanceof StringBuffer)
				|| (value instanceof TextValue)
				|| (value instanceof Boolean)
				|| (value instanceof Number)
				|| (value instanceof java.util.Date)
			)
		{
			// These types use their own toString, so a Boolean gives "true" and a Date its
			// toString form.
			return value.toString();
		}
		else if ( value instanceof GrowableByteBuffer )
		{
			// The buffer's bytes are decoded like a byte[].
			return toStringValue( ((GrowableByteBuffer) value).toByteArray(), encoding );
		}
		else if ( value instanceof Clob )
		{
			Clob	clob = (Clob) value;
			// Clob and Blob reads start at position 1, the first character or byte, and cover the
			// whole length.
			return clob.getSubString( 1, (int) clob.length() );
		}
		else if ( value instanceof Blob )
		{
			Blob	blob = (Blob) value;
			return EncodingUtils.decode(blob.getBytes( 1, (int) blob.length() ), encoding );
		}
		else if ( value instanceof Object[] )
		{
			// Arrays are rendered recursively as [a,b,c]; StringBuffer, byte[], char[] and Date
			// elements are wrapped in single quotes with inner quotes doubled, so {"x", the chars
			// of it's, 5} becomes [x,'it''s',5]. Plain Strings are not quoted and a null element
			// appears as null.
			Object[]		array = (Object[]) value;
			StringBuffer	buffer = new StringBuffer();

			buffer.append( '[' );
			for ( int i = 0; i < array.length; i++ )
			{
				if
					(
						( array[i] instanceof StringBuffer )
						|| ( array[i] instanceof byte[] )
						|| ( array[i] instanceof char[] )
						|| ( array[i] instanceof java.util.Date )
					)
				{
					buffer.append( '\'' );
					buffer.append
					(
						EncodingUtils.replaceAll
						(
							SqlValueConverter.toStringValue( array[i], encoding ),
							"'", "''"
						)
					);
					buffer.append( '\'' );
				}
				else
				{
					buffer.append( SqlValueConverter.toStringValue( array[i], encoding ) );
				}

				// A comma goes only between elements, so an empty array gives [].
				if ( i != (array.length - 1) ) { buffer.append( ',' ); }
			}
			buffer.append( ']' );
			return buffer.toString();
		}
		else
		{
			// Any other type, such as an InputStream or Reader, cannot be turned into text here.
			throw SQLState.transferValueException( value, "a string value" );
		}
	}

	/**
	 * Serializes a Serializable object into a byte array.
	 */
	public	static	final	byte[]	serialize
		( Serializable object, int bufferSize ) throws SQLException
		{
		ByteArrayOutputStream	baos = null;
		ObjectOutputStream	oos = null;

		try {
			// bufferSize is only the starting capacity; the stream grows as needed.
			baos = new ByteArrayOutputStream( bufferSize );
			oos = new ObjectOutputStream( baos );

			oos.writeObject( object );
			// Flushing before toByteArray makes sure data buffered in the object stream has
			// reached baos.
			oos.flush();
			baos.flush();

			return baos.toByteArray();
		} catch (IOException e) {
			throw SQLState.transferValueException( object, "a byte[] object" );
		} finally {
			// Closing happens after the bytes are taken, so close errors are ignored.
			try { if ( oos != null ) { oos.close(); } } catch (IOException e) { }
			try { if ( baos != null ) { baos.close(); } } catch (IOException e) { }
		}
		}

	/**
	 * If the argument is a serialized object, deserialize it and return it.
	 * If it's anything else, return it unchanged.
	 */
	public	static	final	Object	deserialize( Object value ) throws SQLException
		{
		// Only byte[] and Blob are tried; every other value, a String included, is returned
		// unchanged.
		if ( (value instanceof byte[]) || (value instanceof Blob) )
		{
			InputStream	is = null;
			ObjectInputStream	ois = null;

			try {
				if ( value instanceof Blob ) { is = ((Blob) value).getBinaryStream(); }
				else { is = new ByteArrayInputStream( (byte[]) value ); }

				ois = new ObjectInputStream( is );

				// Returns the first object in the stream.
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				// A stream naming a class that cannot be loaded fails with an SQLException, unlike
				// the other read errors.
				throw SQLState.SQLException
					( "Class not found: " + e.toString() + " while reading serialized object", 393216 );
			} catch (IOException e) {
				// ignore -- it may not have really been a serialized object
			} finally {
				try { if ( ois != null ) { ois.close(); } } catch (IOException e) { }
				try { if ( is != null ) { is.close(); } } catch (IOException e) { }
			}
		}

		// Reached for non-binary values and after an IOException while reading, in which case the
		// original bytes or Blob come back unchanged.
		return value;
		}
	
	/**
	 * Return a binary stream for the specified value.
	 */
	public	static	final	InputStream	toBinaryStream
		( Object binaryStreamValue, String encoding ) throws SQLException
		{
		if ( binaryStreamValue == null )
		{
			return null;
		} else if ( binaryStreamValue instanceof InputStream )
		{
			return (InputStream) binaryStreamValue;
		} else
		{
			try
		    {
				// Other values are turned into a full byte[] by toBytes and served from memory;
				// conversion errors are rethrown as an input-stream failure.
				return new ByteArrayInputStream( toBytes( binaryStreamValue, encoding ) );
		    }
			catch ( SQLException e )
		    {
				throw SQLState.transferValueException( binaryStreamValue, "an input stream" );
		    }
		}
		}
	
	/**
	 * Return a binary or text stream for the specified value.
	 */
	public	static	final	InputStream	toBinaryOrTextStream
		( Object binaryStreamValue, String encoding ) throws SQLException
		{
		if ( binaryStreamValue == null )
		{
			return null;
		} else if ( binaryStreamValue instanceof InputStream )
		{
			return (InputStream) binaryStreamValue;
		} else
		{
			try
		    {
				// Text types take the StringInputStream path; all others, byte[] and Blob
				// included, become bytes through toBytes and are wrapped in a ShortInputStream.
				if ( (binaryStreamValue instanceof String) || (binaryStreamValue instanceof StringBuffer) )
			 	{
					return new StringInputStream
						( SqlValueConverter.toStringValue( binaryStreamValue, encoding ) );
			 	} else
			 	{
					return new ShortInputStream( toBytes( binaryStreamValue, encoding ) );
			 	}
		    }
			catch ( SQLException e )
		    {
				throw SQLState.transferValueException( binaryStreamValue, "an input stream" );
		    }
		}
		}
	
	/**
	 * Return a character stream for the specified value.
	 */
	public	static	final	Reader	toReader
		( Object characterStreamValue, String encoding ) throws SQLException
		{
		if ( characterStreamValue == null )
		{
			return null;
		} else if ( characterStreamValue instanceof Reader )
		{
			return (Reader) characterStreamValue;
		}
		else if ( characterStreamValue instanceof char[] )
		{
			// A char[] is read directly, without building a String.
			return new CharArrayReader( (char[]) characterStreamValue );
		}
		else
		{
			try
			{
				// Other values are turned into text and read from a StringReader; conversion
				// errors are rethrown as a failed character-stream conversion.
				return new StringReader( SqlValueConverter.toStringValue( characterStreamValue, encoding ) );
			}
			catch ( SQLException e )
			{
				throw SQLState.transferValueException( characterStreamValue, "a characterStream" );
			}
		}
		}
	
	/**
	 * Return a URL for the specified value.
	 */
	public	static	final	URL	toURL(Object urlValue, String encoding) throws SQLException
		{
		if (urlValue == null)
		{
			return null;
		} else if (urlValue instanceof URL)
		{
			return (URL) urlValue;
		} else
		{
			try
			{
				// The text form must be a well-formed URL, and a malformed one becomes a transfer
				// failure; an error from toStringValue itself passes through unchanged.
				return new URL(SqlValueConverter.toStringValue( urlValue, encoding ) );
			} catch (MalformedURLException e)
			{
				throw SQLState.transferValueException(urlValue, "a java.net.URL object");
			}
		}
		}
	
	
	/**
	 * Return a Blob for the specified value.
	 */
	public	static	final	Blob	toBlob(Object blobValue, String encoding) throws SQLException {
	if (blobValue == null) return null;
	if (blobValue instanceof Blob) return (Blob)blobValue;
	try {
		// Non-Blob values, byte[] or text alike, are handed to ByteArrayBlob with the encoding;
		// its failure is reported as a failed Blob conversion.
		return new ByteArrayBlob(blobValue, encoding);
	}
	catch (SQLException e) {
		throw SQLState.transferValueException( blobValue, "a java.sql.Blob object");
	}
}
	
	/**
	 * Return a Clob for the specified value.
	 */
	public	static	final	Clob	toClob(Object blobValue, String encoding) throws SQLException {
	if (blobValue == null) return null;
	if (blobValue instanceof Clob) return (Clob)blobValue;
	try {
		// Non-Clob values are wrapped in a new StringClob; its failure is reported as a failed
		// Clob conversion.
		return new StringClob(blobValue, encoding);
	}
	catch (SQLException e) {
		throw SQLState.transferValueException( blobValue, "a java.sql.Clob object");
	}
}
	
	
	/**
	 * Return a NClob for the specified value.
	 */
	public	static	final	NClob	toNClob(Object blobValue, String encoding) throws SQLException {
	if (blobValue == null) return null;
	// An existing NClob returns as is; anything else, a plain Clob included, is wrapped in a new
	// StringClob.
	if (blobValue instanceof NClob) return (NClob)blobValue;
	try {
		return new StringClob(blobValue, encoding);
	}
	catch (SQLException e) {
		throw SQLState.transferValueException( blobValue, "a java.sql.Clob object");
	}
}
	
	
	
	
	
	/**
	 * Return a character stream for the specified value.
	 */
	public	static	final	Reader	toCharacterReader
		( Object characterStreamValue, String encoding ) throws SQLException
		{
		if ( characterStreamValue == null )
		{
			return null;
		} else if ( characterStreamValue instanceof Reader )
		{
			return (Reader) characterStreamValue;
		} else
		{
			try
			   {
				// Unlike toReader there is no char[] branch; a char[] still reaches the same text
				// through toStringValue.
				return new StringReader(SqlValueConverter.toStringValue( characterStreamValue, encoding ));
			   }
			catch ( SQLException e )
			   {
				throw SQLState.transferValueException( characterStreamValue, "an input stream" );
			   }
		}
		}
		
	/**
	 * Return the object represented by this byte value for the specified data type.
	 * This is an approximate inverse of objectToBytes.
	 *
	 * @param dataTypeIndex JDBC data type code.
	 * @param descending Pass in true if the bytes were inverted for descending order. Otherwise, pass in false.
	 */
	public	static	final	Object	bytesToObject
		(
			int		dataTypeIndex,
			boolean	descending,
			byte[]	bytes,
			int		offset,
			int		length,
			String	encoding
		) throws SQLException
		{
		// The inversion is done in place, so the caller's array is changed: each byte b becomes
		// 255 - b, which as a byte equals ~b, so 0x10 becomes 0xEF. Applying it twice restores the
		// original, which is how it undoes the same step in objectToBytes.
		if ( descending )
		{
			// flip bytes if requested
			for ( int i = 0; i < length; i++ )
			{
				bytes[ offset + i ] = (byte) (255 - bytes[ offset + i ]);
			}
		}

		return adjustSignBit( dataTypeIndex, bytes, offset, length, encoding );
		}
	
	/**
	 * Undo the sortable sign encoding of numeric and date bytes, then convert them
	 * back to an object.
	 */
	private	static	final	Object	adjustSignBit
		(
			int		dataTypeIndex,
			byte[]	bytes,
			int		offset,
			int		length,
			String	encoding) throws SQLException {
		// the first bit represents sign, and has to be flipped
		switch( dataTypeIndex )
			{
			case Types.TINYINT:
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case 1116:
				{
				// The stored top bit is set for values that were zero or positive and clear for
				// negatives; clearing or setting it restores two's complement, so an int stored as
				// 0x80000005 reads as 5 and one stored as 0x7FFFFFFF reads as -1.
				if ( (bytes[ offset ] & 0x80) != 0 )
					{ // N >= 0; remove flag
					bytes[ offset ] &= 0x7f;
					}
				else
					{
					// N < 0; restore sign bit
					bytes[ offset ] |= 0x80;
					}
				break;
				}
			
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			{
			// Doubles were stored with the sign bit set when positive and every bit flipped when
			// negative, and the stored top bit tells which: -1.0, stored as 0x400FFFFFFFFFFFFF,
			// flips back to 0xBFF0000000000000.
			if ( (bytes[ offset ] & 0x80) != 0 )
				{
				// positive; remove flag
				bytes[ offset ] &= 0x7f;
				}
			else
				{
				// negative; flip all bits
				for ( int i = 0; i < length; i++ )
					{
					bytes[ offset + i ] ^= (byte) 0xff;
					}
				}
			break;
			}
		default:
			break;
		}
		// Calls the five-argument overload on the now-plain bytes; a null date stored as all zeros
		// gets its top bit set here, reads as Long.MIN_VALUE, and so returns null.
		return bytesToObject( dataTypeIndex, bytes, offset, length, encoding );
		}
	
	/**
	 * Decodes bytes already in plain form, such as adjustSignBit leaves, choosing the decoding by
	 * JDBC type code; codes not listed reach the throw at the end.
	 */
	public	static	final	Object	bytesToObject
		(
			int		dataTypeIndex,
			byte[]	bytes,
			int 	offset,
			int		length,
			String	encoding
		) throws SQLException
		{
		switch (dataTypeIndex)
		{
				case Types.BOOLEAN:
				case Types.BIT:
				{
				// A zero byte is SQL null, the character '1' is true and anything else is false,
				// matching what writeTypedBytes stores for BIT and BOOLEAN.
				if (bytes[offset] == 0) { return null; } else if (bytes[offset] == '1') { return Boolean.TRUE; }
				else { return Boolean.FALSE; }
				}
			
			case Types.BIGINT:
			{
				long longValue = ByteUtil.readLong(bytes, offset, length);
				return ValueFactory.newLong(longValue);
		}
		
			case Types.TIMESTAMP:
			case Types.DATE:
			case Types.TIME:
			{
			// Long.MIN_VALUE is the null marker that the writers store for date, time and
			// timestamp values.
			long millis = ByteUtil.readLong(bytes, offset, length);
			switch (dataTypeIndex)
			{
					case Types.DATE:
					return (millis == Long.MIN_VALUE) ? null : ValueFactory.newDate(millis);
					case Types.TIMESTAMP:
					return (millis == Long.MIN_VALUE) ? null : ValueFactory.newTimestamp(millis);
					case Types.TIME:
					return (millis == Long.MIN_VALUE) ? null : new Time(millis);
					default:
					break;
			}
			break;
			}
		
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case 1116:
			{
				return boxInt(ByteUtil.readUintAt(bytes, offset, length));
			}
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			// Variable-length binary goes through ArrayUtil.trimBytes with zero as the pad byte;
			// BINARY and the codes below are copied at full length.
			return ArrayUtil.trimBytes( bytes, offset, length, (byte) 0 );

			case Types.BINARY:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			return ArrayUtil.copyBytes( bytes, offset, length );
		
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			// Trailing zero bytes are padding from copyPadded and are dropped before decoding; a
			// field of only zeros is read as null.
			int trailer = length - 1;
			while ((trailer >= 0) && (bytes[offset + trailer] == 0)) { trailer--; }
			if (trailer < 0) { return null; }
			else { return EncodingUtils.decode(bytes, offset, trailer + 1, encoding); }
		
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.DOUBLE:
			case Types.FLOAT:
			case 1112:
			// Every numeric type comes back as a Double built from the stored bits, so a DECIMAL
			// written this way returns as a Double, not a BigDecimal.
			return ValueFactory.newDoubleFromLong(ByteUtil.readLong(bytes, offset, length));
		}

		throw SQLState.SQLException( "Failed to transfer byte[] to object because data type is " +
		dataTypeIndex + ".", 139264 );
	}
	
	/**
	 * Return the byte value for this value in the specified data type.
	 * @param dataTypeIndex JDBC data type code.
	 * @param descending true to invert the bytes for descending order.
	 * @param value value to convert
	 * @param bytes byte[] to pack with the byte, may be of greater length than length.
	 * @param offset offset in the array in which to write the result.
	 * @param length number of bytes to write.
	 * @param encoding character set in which strings will be encoded
	 * @exception SQLException thrown if the the value cannot be converted in the required type.
	 */
	public	static	final	void	objectToBytes
		(
			int		dataTypeIndex,
			boolean	descending,
			Object	value,
			byte[]	bytes,
			int		offset,
			int		length,
			String encoding
		) throws SQLException
		{
		// Writes the sortable form first, then optionally inverts it so that byte order runs from
		// largest to smallest; bytesToObject with the same flag reverses both steps.
		writeTypedBytes( dataTypeIndex, value, bytes, offset, length, encoding );

		if ( descending )
		{
			// flip bytes if requested
			for ( int i = 0; i < length; i++ )
			{
				bytes[ offset + i ] = (byte) (255 - bytes[ offset + i ]);
			}
		}
		}

	/**
	 * Writes int bytes into a buffer such that they sort correctly byte-wise.
	 */
	public	static	final	void	writeSortableInt( int value, byte[] bytes, int offset, int length )
		{
		int fixedValue;
		// Zero and positives get the top bit set and negatives get it cleared, so as unsigned
		// values every negative sits below every non-negative and order within each group holds:
		// -2 → 0x7FFFFFFE, -1 → 0x7FFFFFFF, 5 → 0x80000005.
		if ( value >= 0 ) { fixedValue = 0x80000000 | value; }
		else { fixedValue = 0x7fffffff & value; }

		byte[] valueBytes = ByteUtil.intToBytes( fixedValue );
		// The int's bytes are copied into the field, cut to length or zero-filled past their end.
		copyPadded( valueBytes, bytes, offset, length );
		}
	
	/**
	 * Writes long bytes into a buffer such that they sort correctly byte-wise.
	 */
	public	static	final	void	writeSortableLong( long value, byte[] bytes, int offset, int length )
		{
		long fixedValue;
		// Same top-bit rule as writeSortableInt, on 64 bits.
		if ( value >= 0 ) { fixedValue = 0x8000000000000000L | value; }
		else { fixedValue = 0x7fffffffffffffffL & value; }

		byte[] valueBytes = ByteUtil.longToBytes( fixedValue );
		copyPadded( valueBytes, bytes, offset, length );
		}
	
	/**
	 * Writes long containing double bits into a buffer such that they sort correctly byte-wise.
	 */
	public	static	final	void	writeLongAsDouble( long value, byte[] bytes, int offset, int length )
		{ writeSortableDouble( Double.longBitsToDouble( value ), bytes, offset, length ); }

	/**
	 * Writes double bytes into a buffer such that they sort correctly byte-wise.
	 */
	public	static	final	void	writeSortableDouble( double value, byte[] bytes, int offset, int length )
		{
		ByteUtil.writeLong( Double.doubleToLongBits( value ), bytes, offset, length );
		
		// Positive bit patterns already grow with the value and only need the sign bit set to sit
		// above negatives: 1.0, 0x3FF0000000000000, becomes 0xBFF0000000000000. Negative patterns
		// grow with magnitude, so flipping every bit reverses their order: -1.0 becomes
		// 0x400FFFFFFFFFFFFF, below -0.5 at 0x401FFFFFFFFFFFFF.
		if ( (bytes[offset] & 0x80) == 0 ) { // invert the sign flag
			bytes[offset] |= 0x80;
		} else { // negative; flip all bits.
			for ( int i = 0; i < length; i++ ) { bytes[offset + i] ^= (byte) 0xff; }
		}
		}
	
	/**
	 * Writes the sortable bytes representing this object in the desired data type into the specified array.
	 */
	public	static	final	void	writeTypedBytes
		( int dataTypeIndex, Object objValue, byte[] bytes, int offset, int length, String encoding )
		throws SQLException
		{
		switch (dataTypeIndex)
		{
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case 1116:
			{
			// All int-sized types share the sortable int form; TINYINT and SMALLINT values are not
			// narrowed here.
			writeSortableInt( toInt(objValue,encoding), bytes, offset, length );
			return;
			}
			case Types.BIT:
			case Types.BOOLEAN:
			{
				// One byte: 0 for null, the character '1' for true and '0' for false.
				bytes[offset] = objValue == null ? 0
				: toBoolean(objValue) ? (byte) '1':(byte)'0';
				return;
			}
			case Types.BIGINT:
			{
				writeSortableLong( toLong(objValue,encoding), bytes, offset, length );
				return;
			}

			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case 1112:
			{
			// All decimal and floating types are converted to double before storing.
			writeSortableDouble( toPrimitiveDouble(objValue,encoding,null), bytes, offset, length );
			return;
			}

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
			case Types.CLOB:
			{
			// Binary, text and object types store their bytes as given, cut or zero-padded to
			// length, with no sign handling.
			byte[] valueBytes = toBytes(objValue,encoding);
			copyPadded( valueBytes, bytes, offset, length );
			return;
			}
		
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				{
				long millis;
				// Null becomes Long.MIN_VALUE, which the sign step below turns into all zero bits,
				// so it sorts before any date.
				if ( objValue == null ) { millis = Long.MIN_VALUE; }
				else
					{
					java.util.Date utilDate = toUtilDate( objValue,encoding);
					switch (dataTypeIndex)
					{
						case Types.DATE:
						// DATE stores the value from CalendarFactory.toEpochDay, TIME the second
						// count from toEpochSeconds times 1000, and TIMESTAMP the full millisecond
						// value.
						millis = CalendarFactory.toEpochDay( utilDate );
						break;
						case Types.TIME:
						millis = 1000 * CalendarFactory.toEpochSeconds( utilDate );
						break;
						case Types.TIMESTAMP:
						millis = utilDate.getTime();
						break;
						default:
						millis = utilDate.getTime();
					}
				}

				// Same top-bit rule as writeSortableLong, so negatives sort below non-negatives.
				if ( millis >= 0 ){ millis |= 0x8000000000000000L;} else { millis &= 0x7fffffffffffffffL;}
				{
				byte[] valueBytes = ByteUtil.longToBytes( millis );
				copyPadded( valueBytes, bytes, offset, length );
				}

				return;
			}
		
		}
		throw SQLState.SQLException( "Failed to transfer class " + objValue.getClass().getName() + ": " + objValue +
			" to byte[] because data type is " + dataTypeIndex + ".", 139264 );
		}

	/**
	 * Return the byte value for this value in the specified data type.
	 */
	
	public	static	byte[]	objectToBytes
		( int destinationDataTypeIndex, Object objValue, String encoding )
		throws SQLException
		{
		byte[]	bytes;

		switch (destinationDataTypeIndex)
		{

			case Types.TINYINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case 1116:
			{
				// Fixed-size buffers: 4 bytes for the int family, 8 for BIGINT, doubles and dates,
				// 1 for booleans; the int family is written under Types.INTEGER and numerics under
				// Types.DOUBLE, so types in a group share one layout.
				bytes = new byte[4];
				writeTypedBytes( Types.INTEGER, objValue, bytes, 0, 4, encoding );
				break;
			}

			case Types.BIGINT:
			{
				bytes = new byte[8];
				writeTypedBytes( Types.BIGINT, objValue, bytes, 0, 8, encoding );
				break;
			}

			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case 1112:
			{
				bytes = new byte[8];
				writeTypedBytes( Types.DOUBLE, objValue, bytes, 0, 8, encoding );
				break;
			}
			case Types.BIT:
			case Types.BOOLEAN:
			{
				bytes = new byte[1];

				writeTypedBytes( Types.BIT, objValue, bytes, 0, 1, encoding );
				break;
			}

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
			case Types.CLOB:
			{
				// Text and binary types return toBytes directly, with no padding and no fixed
				// length; a null value stays null.
				bytes = toBytes(objValue, encoding);
				break;
			}
		
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				bytes = new byte[8];
				writeTypedBytes( destinationDataTypeIndex, objValue, bytes, 0, 8, encoding );
				break;
			}

			default:
			{
				throw SQLState.SQLException( "Failed to transfer class " + objValue.getClass().getName() + ": " +
				objValue + " to byte[] because data type is " + destinationDataTypeIndex + ".", 
				139264 );
			}
		}

		return bytes;
		}

	/**
	 * Write the byte value for this value in the specified data type.
	 */
	public	static	final	void	writeValueBytes
		(
			int		dataTypeIndex,
			Object	objValue,
			byte[]	bytes,
			int		offset,
			int		length,
			String	encoding
		) throws SQLException
		{
		long lval;

		switch (dataTypeIndex)
		{
			case Types.TINYINT:
			{
			// Plain bytes: each integer type is range-checked by its own converter and then
			// written by ByteUtil.writeUint, with no sign flag.
			ByteUtil.writeUint(toByte(objValue,encoding), bytes, offset, length);
			return;
			}
			case Types.INTEGER:
			{
			ByteUtil.writeUint(toInt(objValue,encoding), bytes, offset, length);
			return;
			}

			case Types.SMALLINT:
			case 1116:
			{
			ByteUtil.writeUint(toShort(objValue,encoding), bytes, offset, length);
			return;
			}

			case Types.BIT:
			case Types.BOOLEAN:
			{
				bytes[offset] = objValue == null ? 0
				: toBoolean(objValue) ? (byte) '1':(byte)'0';
				return;
			}
		
			case Types.BIGINT:
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			{
				lval = 0;
				switch (dataTypeIndex)
				{
					case Types.BIGINT:
					lval = toLong(objValue,encoding);
					break;

					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
					// Here dates store getTime milliseconds for all three types, with
					// Long.MIN_VALUE for null and no top-bit change, unlike writeTypedBytes.
					lval = (objValue == null) ? Long.MIN_VALUE : toUtilDate(objValue,encoding).getTime();
					break;
				}
			{
				byte[] valueBytes =  ByteUtil.longToBytes(lval);
				copyPadded( valueBytes, bytes, offset, length );
			}
			return;
			}
		
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
			case 1112:
			{
				// Raw double bits, without the sortable sign handling.
				ByteUtil.writeLong( Double.doubleToLongBits(toPrimitiveDouble(objValue,encoding,null)), bytes, offset, length);
				return;
			}

			case Types.LONGVARBINARY:
			case Types.VARBINARY:
			case Types.BINARY:
			case Types.LONGVARCHAR:
			case Types.CHAR:
			case Types.VARCHAR:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			{
				// Unlike writeTypedBytes, JAVA_OBJECT, BLOB and CLOB are not accepted here and
				// reach the throw.
				byte[] valueBytes = toBytes(objValue,encoding);
				copyPadded( valueBytes, bytes, offset, length );
				return;
			}
		}

		throw SQLState.SQLException( "Failed to transfer class " + objValue.getClass().getName() + ": " +
			objValue + " to byte[] because data type is " + dataTypeIndex + ".", 
			139264 );
		}
	
	/**
	 * Copies at most length bytes from sourceBytes into targetBytes at offset and clears the rest
	 * of the field: a 3-byte source in a 5-byte field gets 2 trailing zeros, and a null source
	 * gives an all-zero field.
	 */
	private	static	final	void	copyPadded( byte[] sourceBytes, byte[] targetBytes, int offset, int length )
	{
		int sourceLength = 0;
		if ( sourceBytes != null )
		{
			sourceLength = (sourceBytes.length >= length) ? length : sourceBytes.length;
			System.arraycopy( sourceBytes, 0, targetBytes, offset, sourceLength );
		}
		ArrayUtil.clearBytes( targetBytes, offset + sourceLength, length - sourceLength );
	}
	
	/**
	 * Hash a piece of an array of characters.
	 *
	 */
	public	static	int	hashChars( char[] chars, int start, int length )
	{
		int			hash = 0;
		int			largeStart;

		if ( start == 0 )
		{
			for ( largeStart = 0; largeStart < length; largeStart++ )
			{
				// Each step shifts left by 5, multiplying by 32, and adds the char, with int
				// overflow wrapping: "ab" gives 97, then 97 × 32 + 98 = 3202.
				hash = (hash << 5) + chars[ largeStart ];
			}
		} else
		{
			for ( largeStart = 0; largeStart < length; largeStart++ )
			{
				hash = (hash << 5) + chars[ start + largeStart ];
			}
		}

		return hash;
	}
	
	/**
	 * Convert the SQL value to the corresponding Java object given its
	 * JDBC data type.
	 * @param value the SQL value to convert.
	 * @param dataTypeIndex the JDBC data type code.
	 * @param encoding the encoding to use for strings and binary data.
	 * @return the corresponding Java object.
	 */
	public	static	Object	convertToJavaObject
		(
			Object value, int dataTypeIndex, String encoding
		) throws SQLException
		{
		// Maps each JDBC type to one converter: TINYINT gives Byte, SMALLINT Short, REAL Float,
		// FLOAT and DOUBLE Double, DECIMAL and NUMERIC BigDecimal.
		switch (dataTypeIndex)
			{
				case	Types.BIT:
				case	Types.BOOLEAN:
				{
				// A null gives FALSE here, since toBoolean maps null to false.
				return (toBoolean(value)) ? Boolean.TRUE : Boolean.FALSE;
				}
			
				case	Types.TINYINT:
				{
					return new Byte(toByte(value,encoding));
				}
			
				case	Types.SMALLINT:
				case	1116:
				{
					return new Short(toShort(value,encoding));
				}
			
				case	Types.INTEGER:
				{
					return toIntegerObject(value,encoding);
				}

				case	Types.BIGINT:
				{
					return toLongObject(value,encoding);
				}

				case	Types.REAL:
				{
					return toFloatObject( value, encoding );
				}
			
				case	Types.FLOAT:
				case	Types.DOUBLE:
				case	1112:
				{
					return toDoubleObject( value, encoding, null );
				}
			
				case	Types.DECIMAL:
				case	Types.NUMERIC:
				{
					return toBigDecimal( value, encoding );
				}
			
				case	Types.DATE:
				{
					return toDate(value, encoding, null);
				}

				case	Types.TIME:
				{
					return toTime( value, encoding, null );
				}

				case	Types.TIMESTAMP:
				{
					return toTimestamp( value, encoding, null );
				}
			
				case	Types.CHAR:
				case	Types.VARCHAR:
				{
					return toStringValue( value, encoding );
				}

				case	Types.LONGVARCHAR:
				{
					// LONGVARCHAR gives a char[], while CHAR and VARCHAR give a String.
					return toCharArray( value, encoding );
				}
			
				case	Types.BINARY:
				{
					return toBytes( value, encoding );
				}
			
				case	Types.BLOB:
				{
					return toBlob( value, encoding );
				}

				case	Types.CLOB:
				{
					return toClob( value, encoding );
				}	
			}

	   // Type codes not listed above return the input object unchanged.
	   return value; // other types pass through unchanged
		}

	/**
	 * Convert a value to a BigDecimal using SQL semantics.
	 */
	public	static	final	BigDecimal	parseBigDecimal( String value )
	{
		// value must not be null. A leading '+' is dropped, and "+" alone gives null.
		if
		(
			(value.length() > 0)
			&& (value.charAt( 0 ) == '+')
		)
		{
			if ( value.length() <= 1 ) { return null; }
			value = value.substring( 1 );
		}
		
		// Text that is empty, starts with '*' or '!', ends with a NUL char or '-', or is a lone
		// '.' gives null.
		if (value.length() == 0 || value.charAt(0) == '*' || ((int) (value.charAt(value.length() - 1)) == 0)
		|| (value.charAt(value.length() - 1) == '-') || value.charAt(0) == '!'
		|| (value.charAt(0) == '.' && value.length()==1))
		{
		return null;
		}

		// Well-formed numbers, "1.5E3" included, are parsed by BigDecimal directly; only failures
		// go on to the cleanup below.
		try {
			return new BigDecimal( value );
		} catch (NumberFormatException e) {}

		// parseNumericBytes drops commas and rejects stray characters, so "1,234.5" becomes
		// "1234.5".
		byte[]	bytes = parseNumericBytes( value );
		if ( bytes == null ) { return null; }

		int		ePos;
		// Searches backwards for an exponent marker from the second-to-last byte down to index 1,
		// leaving at least one byte on each side of it.
		for ( ePos = bytes.length - 2; ePos >= 1; ePos-- )
		{
			if ( (bytes[ ePos ] == 'e') || (bytes[ ePos ] == 'E') ) { break; }
		}
		if ( ePos < 1 ) { return new BigDecimal( new String( bytes ) ); }
		
		// For "1,5e2" the bytes are "15e2": the mantissa is 15, the exponent 2, the power is built
		// as "100", and the product is 1500.
		BigDecimal	retval = new BigDecimal(new String(bytes, 0, ePos));
		if ( bytes[ ePos + 1 ] == '+' ) { ePos += 1; }
		int		exponent = Integer.parseInt(new String(bytes, ePos + 1, bytes.length - ePos - 1));
		boolean isNegativeExponent = exponent < 0;
		if ( isNegativeExponent ) { exponent = -exponent; }
		// digits holds ten to the power exponent as text: a '1' followed by exponent zeros.
		byte[] digits = new byte[ exponent + 1 ];
		digits[ 0 ] = '1';
		for ( int i = 1; i < digits.length; i++ ) { digits[ i ] = '0'; }
		if ( isNegativeExponent )
		{
			BigDecimal	bigExponent = new BigDecimal(new String(digits));
			// This divide keeps retval's scale, so digits below that scale are rounded away.
			retval = retval.divide( bigExponent, 6 );
		}
		else
		{
			BigDecimal	bigExponent = new BigDecimal(new String(digits));
			retval = retval.multiply( bigExponent );
		}
		
		return retval;
	}
	
	
	/**
	 * Copies digits, '.', 'e' and 'E' into a byte buffer and skips commas; a sign is allowed only
	 * as the first character and any other character gives null.
	 */
	private static byte[] parseNumericBytes(String s) {
	if (s == null || s.length() == 0)
		return null;
	
	int nDecimalPoints = 0;
	int nExponents = 0;
	GrowableByteBuffer ms = new GrowableByteBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = (char)s.charAt(i);
		if ( c >= '0' && c <= '9' ) {
			ms.writeByte( (byte) c);
		}
		else
		switch (c) {
			case ',':
				continue;
			case '+':
			case '-':
				// A '+' or '-' anywhere after the first character, one after an exponent marker
				// included, gives null.
				if (i > 0) return null;
				ms.writeByte( (byte) c);
				continue;
			case '.':
				nDecimalPoints++;
				ms.writeByte( (byte) c);
				continue;
			case 'E':
			case 'e':
				nExponents++;
				ms.writeByte( (byte) c);
				continue;
			default:
				return null;
		}
	} // end for
	
	// at most one decimal point and one exponent
	if (nDecimalPoints >= 2 || nExponents >= 2)	return null;
	// Text made only of commas leaves the buffer empty and gives null.
	if (ms.count() <= 0) return null;
	return ms.toByteArray();
	}
	
	
	/**
	 * True for null, a false Boolean, a Number whose text has no digit 1 to 9, and a String,
	 * byte[] or char[] holding only spaces, tabs, CR, LF or NUL; any other type, such as a Date,
	 * is not blank.
	 */
	public static final boolean isZeroOrBlank( Object value, String encoding )
	throws SQLException {
		boolean result = true;
		if (value == null) {
		result = true;
		} else if (value instanceof Boolean) {
		result = !((Boolean) value).booleanValue();
		} else if (value instanceof Number) {
		String number = value.toString();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			if (c > '0' && c <= '9') {
			return false;
			}
		}
		result = true;
		} else if(value instanceof String 
		|| value instanceof byte[]
		|| value instanceof char[]) {
		// A byte[] is decoded with the encoding first, so blankness is judged on characters.
		char[] chars = toCharArray(value, encoding);
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (c != ' '
			&& c != '\t'
			&& c != '\r'
			&& c != '\n'
			&& c != '\0') {
			return false;
			}
		}
		result = true;
		} else {
		result = false;
		}
		return result;
	}
		
		
	
	/**
	 * Matches the name, ignoring case, against the Locale constant names listed below, so "us"
	 * gives Locale.US; any other name, a tag like "en_US" included, or null gives null.
	 */
	public static Locale toLocale( String localeName )
		{
		Locale result = null;
		if(localeName != null)
			if(localeName.equalsIgnoreCase("US"))
				result = Locale.US;
			else if(localeName.equalsIgnoreCase("ENGLISH"))
				result = Locale.ENGLISH;
			else if(localeName.equalsIgnoreCase("CANADA"))
				result = Locale.CANADA;
			else if(localeName.equalsIgnoreCase("CANADA_FRENCH"))
				result = Locale.CANADA_FRENCH;
			else if(localeName.equalsIgnoreCase("CHINA"))
				result = Locale.CHINA;
			else if(localeName.equalsIgnoreCase("CHINESE"))
				result = Locale.CHINESE;
			else if(localeName.equalsIgnoreCase("FRANCE"))
				result = Locale.FRANCE;
			else if(localeName.equalsIgnoreCase("FRENCH"))
				result = Locale.FRENCH;
			else if(localeName.equalsIgnoreCase("GERMAN"))
				result = Locale.GERMAN;
			else if(localeName.equalsIgnoreCase("GERMANY"))
				result = Locale.GERMANY;
			else if(localeName.equalsIgnoreCase("ITALIAN"))
				result = Locale.ITALIAN;
			else if(localeName.equalsIgnoreCase("ITALY"))
				result = Locale.ITALY;
			else if(localeName.equalsIgnoreCase("JAPAN"))
				result = Locale.JAPAN;
			else if(localeName.equalsIgnoreCase("JAPANESE"))
				result = Locale.JAPANESE;
			else if(localeName.equalsIgnoreCase("KOREA"))
				result = Locale.KOREA;
			else if(localeName.equalsIgnoreCase("KOREAN"))
				result = Locale.KOREAN;
			else if(localeName.equalsIgnoreCase("PRC"))
				result = Locale.PRC;
			else if(localeName.equalsIgnoreCase("SIMPLIFIED_CHINESE"))
				result = Locale.SIMPLIFIED_CHINESE;
			else if(localeName.equalsIgnoreCase("TAIWAN"))
				result = Locale.TAIWAN;
			else if(localeName.equalsIgnoreCase("TRADITIONAL_CHINESE"))
				result = Locale.TRADITIONAL_CHINESE;
			else if(localeName.equalsIgnoreCase("UK"))
				result = Locale.UK;
			
		return result;
		}
	
}
