package com.valsalia.global;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Creates the value objects that the converters hand out.
 */
public class ValueFactory {

	private
	ValueFactory() { }

	/**
	 * Return a Date for milliseconds since 1970.
	 */
	public	static	final	Date	newDate( long timeInMillis )
	{
		// java.sql.Date keeps the millis as given, time of day included.
		return new Date( timeInMillis );
	}

	/**
	 * Return a Timestamp for milliseconds since 1970.
	 */
	public	static	final	Timestamp	newTimestamp( long timeInMillis )
	{
		return new Timestamp( timeInMillis );
	}

	/**
	 * Return an Integer, shared for small values.
	 */
	public	static	final	Integer	newInteger( int value )
	{
		// Integer.valueOf caches -128 to 127, so equal small values share one instance.
		return Integer.valueOf( value );
	}

	/**
	 * Return a Long, shared for small values.
	 */
	public	static	final	Long	newLong( long value )
	{
		// Long.valueOf caches -128 to 127 as well.
		return Long.valueOf( value );
	}

	/**
	 * Return a Double for the value.
	 */
	public	static	final	Double	newDouble( double value )
	{
		return Double.valueOf( value );
	}

	/**
	 * Return a Double from a long holding the bits of a double.
	 */
	public	static	final	Double	newDoubleFromLong( long bits )
	{
		// The long holds the raw IEEE 754 bits, e.g. 0x3FF0000000000000L gives 1.0.
		return Double.valueOf( Double.longBitsToDouble( bits ) );
	}

	/**
	 * Return a BigDecimal parsed with SQL semantics; null if the text holds no number.
	 */
	public	static	final	BigDecimal	newBigDecimal( String value )
	{
		return SqlValueConverter.parseBigDecimal( value );
	}

	/**
	 * Return a String made of a range of the characters.
	 */
	public	static	final	String	newString( char[] value, int start, int length )
	{
		// Throws IndexOutOfBoundsException when start or length reach outside the array.
		return new String( value, start, length );
	}
}
