package com.valsalia.global;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time helpers: the clock, parsing of date/time text, conversions between the
 * java.util.Date kinds and time zones, and day numbers.
 * Text is read as [yyyy-mm-dd | mm/dd/yyyy] [hh:mm[:ss[.fffffffff]]], date and time split by
 * blanks or a 'T'.
 */
public class CalendarFactory {

	/**
	 * 24 * 60 * 60 * 1000 milliseconds.
	 */
	private	static	final	long	MILLIS_PER_DAY = 86400000L;

	// indexes into the fields parsed from text
	private	static	final	int		YEAR = 0;
	private	static	final	int		MONTH = 1;
	private	static	final	int		DAY = 2;
	private	static	final	int		HOUR = 3;
	private	static	final	int		MINUTE = 4;
	private	static	final	int		SECOND = 5;
	private	static	final	int		NANOS = 6;
	/**
	 * 1 when the text had a date part, else 0; HAS_TIME likewise for the time part.
	 */
	private	static	final	int		HAS_DATE = 7;
	private	static	final	int		HAS_TIME = 8;

	private
	CalendarFactory() { }

	/**
	 * Return the current time in milliseconds since 1970.
	 */
	public	static	final	long	currentTime()
	{
		return System.currentTimeMillis();
	}

	/**
	 * Return a Calendar in the local time zone.
	 */
	public	static	final	Calendar	localCalendar()
	{
		return Calendar.getInstance();
	}

	/**
	 * Return a date format for the pattern, in the locale if one is given.
	 */
	public	static	final	SimpleDateFormat	createFormat( String pattern, Locale locale )
	{
		if ( locale == null ) { return new SimpleDateFormat( pattern ); }
		return new SimpleDateFormat( pattern, locale );
	}

	/**
	 * Return the Date of the day; month is 1-based and a day past the month's end rolls on,
	 * so newDate( 1900, 1, n ) is day n counted from 1900-01-01.
	 */
	public	static	final	Date	newDate( int year, int month, int day )
	{
		Calendar	c = Calendar.getInstance();
		// clear drops the current time of day, so the Date is midnight in the local zone.
		c.clear();
		// Calendar months start at 0. The calendar is lenient here, so newDate( 1900, 1, 32 )
		// gives February 1 of 1900.
		c.set( year, month - 1, day );
		return new Date( c.getTimeInMillis() );
	}

	/**
	 * Parse text to a Date (midnight of its day). options may be a DateFormat to parse with;
	 * the calendar, if any, gives the time zone of the text.
	 */
	public	static	final	Date	parseDate( String text, Calendar calendar, Object options ) throws SQLException
	{
		if ( options instanceof DateFormat )
		{
			// The format may also read a time of day. dateFromUtil drops it again.
			return dateFromUtil( parseWith( (DateFormat) options, text, calendar, "a date value" ), calendar, false );
		}

		int[]	f = parseFields( text );
		// A time alone is no date: "12:30" is refused here.
		if ( (f == null) || (f[ HAS_DATE ] == 0) ) { throw SQLState.transferValueException( text, "a date value" ); }

		return new Date( toMillis( f[ YEAR ], f[ MONTH ], f[ DAY ], 0, 0, 0, calendar, text, "a date value" ) );
	}

	/**
	 * Parse text to a Time on 1970-01-01; a date alone gives midnight. options may be a
	 * DateFormat to parse with; the calendar, if any, gives the time zone of the text.
	 */
	public	static	final	Time	parseTime( String text, Calendar calendar, Object options ) throws SQLException
	{
		if ( options instanceof DateFormat )
		{
			return toSqlTime( parseWith( (DateFormat) options, text, calendar, "a time value" ), calendar, false );
		}

		// Any date part is ignored. A date alone leaves the time fields at 0, which gives
		// midnight.
		int[]	f = parseFields( text );
		if ( f == null ) { throw SQLState.transferValueException( text, "a time value" ); }

		// Only whole milliseconds of the fraction are kept: ".123456789" adds 123 ms.
		return new Time
			( toMillis( 1970, 1, 1, f[ HOUR ], f[ MINUTE ], f[ SECOND ], calendar, text, "a time value" )
				+ f[ NANOS ] / 1000000 );
	}

	/**
	 * Parse text to a Timestamp; a date alone gives midnight. options may be a DateFormat to
	 * parse with; the calendar, if any, gives the time zone of the text.
	 */
	public	static	final	Timestamp	parseTimestamp( String text, Calendar calendar, Object options )
		throws SQLException
	{
		if ( options instanceof DateFormat )
		{
			return toSqlTimestamp
				( parseWith( (DateFormat) options, text, calendar, "a timestamp value" ), calendar, false );
		}

		int[]	f = parseFields( text );
		if ( (f == null) || (f[ HAS_DATE ] == 0) ) { throw SQLState.transferValueException( text, "a timestamp value" ); }

		Timestamp	t = new Timestamp( toMillis
			( f[ YEAR ], f[ MONTH ], f[ DAY ], f[ HOUR ], f[ MINUTE ], f[ SECOND ], calendar, text, "a timestamp value" ) );
		// toMillis has no millisecond part, so the whole fraction enters only here, and all nine
		// digits are kept.
		t.setNanos( f[ NANOS ] );
		return t;
	}

	/**
	 * Parse text in the local time zone to the kind it holds: a Date for a date alone, a Time
	 * for a time alone, a Timestamp for both.
	 */
	public	static	final	java.util.Date	parseUtilDate( String text ) throws SQLException
	{
		int[]	f = parseFields( text );
		if ( f == null ) { throw SQLState.transferValueException( text, "a java.util.Date object" ); }

		// No date part: a Time on 1970-01-01 comes back.
		if ( f[ HAS_DATE ] == 0 ) { return parseTime( text, null, null ); }
		if ( f[ HAS_TIME ] == 0 ) { return parseDate( text, null, null ); }
		return parseTimestamp( text, null, null );
	}

	/**
	 * Return a Date for midnight of the value's day, carried between the local time zone and
	 * the calendar's: with toCalendar false the day is read in the calendar's zone and
	 * rebuilt locally (values taken in), with true the other way round (values handed out).
	 * A null calendar means the local zone on both sides.
	 */
	public	static	final	Date	dateFromUtil( java.util.Date value, Calendar calendar, boolean toCalendar )
	{
		Calendar	target = targetCalendar( value, calendar, toCalendar );
		Calendar	source = sourceCalendar( value, calendar, toCalendar );
		// Only the day is copied. target was cleared, so its time stays at midnight in its own
		// zone.
		target.set( source.get( Calendar.YEAR ), source.get( Calendar.MONTH ), source.get( Calendar.DAY_OF_MONTH ) );
		// YEAR counts within the era, so without ERA a year before year 1 would land after it.
		target.set( Calendar.ERA, source.get( Calendar.ERA ) );
		return new Date( target.getTimeInMillis() );
	}

	/**
	 * Return a Time on 1970-01-01 for the value's time of day, carried between the zones as
	 * in dateFromUtil.
	 */
	public	static	final	Time	toSqlTime( java.util.Date value, Calendar calendar, boolean toCalendar )
	{
		Calendar	target = targetCalendar( value, calendar, toCalendar );
		Calendar	source = sourceCalendar( value, calendar, toCalendar );
		// Fixed to 1970-01-01, so only the time of day carries over.
		target.set
			(
				1970, Calendar.JANUARY, 1,
				source.get( Calendar.HOUR_OF_DAY ), source.get( Calendar.MINUTE ), source.get( Calendar.SECOND )
			);
		target.set( Calendar.MILLISECOND, source.get( Calendar.MILLISECOND ) );
		return new Time( target.getTimeInMillis() );
	}

	/**
	 * Return a Timestamp for the value's day and time, carried between the zones as in
	 * dateFromUtil; the nanoseconds of a Timestamp are kept.
	 */
	public	static	final	Timestamp	toSqlTimestamp( java.util.Date value, Calendar calendar, boolean toCalendar )
	{
		Calendar	target = targetCalendar( value, calendar, toCalendar );
		Calendar	source = sourceCalendar( value, calendar, toCalendar );
		copyFields( source, target );

		Timestamp	t = new Timestamp( target.getTimeInMillis() );
		// getTime of a Timestamp has only milliseconds. Copying the nanoseconds restores the full
		// fraction.
		if ( value instanceof Timestamp ) { t.setNanos( ((Timestamp) value).getNanos() ); }
		return t;
	}

	/**
	 * Return the number of the value's local day, counted from 1970-01-01.
	 */
	public	static	final	long	toEpochDay( java.util.Date value )
	{
		// floorDiv moves times before 1970 to the earlier day: -1 ms gives day -1, not 0.
		return Math.floorDiv( getMillis( value ), MILLIS_PER_DAY );
	}

	/**
	 * Return the whole seconds since 1970 of the value.
	 */
	public	static	final	long	toEpochSeconds( java.util.Date value )
	{
		// floorDiv rounds down: -1 ms gives -1 second, not 0.
		return Math.floorDiv( value.getTime(), 1000L );
	}

	/**
	 * Return the whole seconds since local midnight of the value.
	 */
	public	static	final	long	toSecondOfDay( java.util.Date value )
	{
		// floorMod keeps the result in 0 to 86399 for times before 1970 as well.
		return Math.floorMod( getMillis( value ), MILLIS_PER_DAY ) / 1000L;
	}

	/**
	 * Return the milliseconds since 1970 of local midnight of the value's day.
	 */
	public	static	final	long	toDateMillis( java.util.Date value )
	{
		Calendar	c = Calendar.getInstance();
		c.setTime( value );
		// HOUR_OF_DAY, not HOUR, so afternoon times also go back to midnight.
		c.set( Calendar.HOUR_OF_DAY, 0 );
		c.set( Calendar.MINUTE, 0 );
		c.set( Calendar.SECOND, 0 );
		c.set( Calendar.MILLISECOND, 0 );
		return c.getTimeInMillis();
	}

	/**
	 * Return the value's local date and time as milliseconds since 1970 read as if it were GMT,
	 * i.e. the time plus the local zone offset at that time.
	 */
	public	static	final	long	getMillis( java.util.Date value )
	{
		long	millis = value.getTime();
		// The offset at that instant includes daylight saving: in a zone 1 hour ahead, 3600000 is
		// added.
		return millis + TimeZone.getDefault().getOffset( millis );
	}

	/**
	 * The reverse of getMillis: take the milliseconds as a date and time in GMT and return the
	 * milliseconds since 1970 of the same date and time in the local time zone.
	 */
	public	static	final	long	adjustZone( long millis )
	{
		// GMT has no offset, so the fields read out are the milliseconds as given.
		Calendar	gmt = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
		gmt.setTimeInMillis( millis );
		Calendar	local = Calendar.getInstance();
		// Cleared so that no field is left from the current time.
		local.clear();
		copyFields( gmt, local );
		return local.getTimeInMillis();
	}

	/**
	 * The calendar that reads the value: the calendar's zone when values are taken in,
	 * else the local zone.
	 */
	private	static	final	Calendar	sourceCalendar( java.util.Date value, Calendar calendar, boolean toCalendar )
	{
		Calendar	c = Calendar.getInstance();
		// The calendar's zone reads the value only for values taken in.
		if ( (calendar != null) && !toCalendar ) { c.setTimeZone( calendar.getTimeZone() ); }
		c.setTime( value );
		return c;
	}

	/**
	 * An empty calendar that builds the result: the calendar's zone when values are handed
	 * out, else the local zone.
	 */
	private	static	final	Calendar	targetCalendar( java.util.Date value, Calendar calendar, boolean toCalendar )
	{
		Calendar	c = Calendar.getInstance();
		if ( (calendar != null) && toCalendar ) { c.setTimeZone( calendar.getTimeZone() ); }
		// Cleared after the zone is set, so fields not set later keep their start values in that
		// zone.
		c.clear();
		return c;
	}

	/**
	 * Copy the date and time fields, down to the millisecond.
	 */
	private	static	final	void	copyFields( Calendar source, Calendar target )
	{
		// The era goes with YEAR, since YEAR counts within the era.
		target.set( Calendar.ERA, source.get( Calendar.ERA ) );
		target.set
			(
				source.get( Calendar.YEAR ), source.get( Calendar.MONTH ), source.get( Calendar.DAY_OF_MONTH ),
				source.get( Calendar.HOUR_OF_DAY ), source.get( Calendar.MINUTE ), source.get( Calendar.SECOND )
			);
		target.set( Calendar.MILLISECOND, source.get( Calendar.MILLISECOND ) );
	}

	/**
	 * Return the milliseconds since 1970 of the date and time (month 1-based) in the calendar's
	 * time zone, or the local one; fields out of range are an error.
	 */
	private	static	final	long	toMillis
		(
			int year, int month, int day, int hour, int minute, int second,
			Calendar calendar, String text, String kind
		) throws SQLException
	{
		Calendar	c = Calendar.getInstance();
		if ( calendar != null ) { c.setTimeZone( calendar.getTimeZone() ); }
		c.clear();
		// Not lenient, so month 13, day 32 or hour 25 is an error instead of rolling on. The check
		// runs in getTimeInMillis, hence the catch.
		c.setLenient( false );
		c.set( year, month - 1, day, hour, minute, second );
		try {
			return c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw SQLState.transferValueException( text, kind );
		}
	}

	/**
	 * Parse the whole text with the format, in the calendar's time zone if one is given.
	 */
	private	static	final	java.util.Date	parseWith( DateFormat format, String text, Calendar calendar, String kind )
		throws SQLException
	{
		if ( calendar != null )
		{
			// Cloned so the caller's format keeps its own zone.
			format = (DateFormat) format.clone();
			format.setTimeZone( calendar.getTimeZone() );
		}

		ParsePosition	pos = new ParsePosition( 0 );
		String			trimmed = text.trim();
		java.util.Date	d;
		// A DateFormat keeps parse state in the object, so a shared format is used by one thread
		// at a time.
		synchronized ( format ) { d = format.parse( trimmed, pos ); }

		// All of the trimmed text must be used: trailing characters are an error, not ignored.
		if ( (d == null) || (pos.getIndex() != trimmed.length()) ) { throw SQLState.transferValueException( text, kind ); }
		return d;
	}

	/**
	 * Split date/time text into its fields; null if it is not of that form.
	 */
	private	static	final	int[]	parseFields( String text )
	{
		int[]	f = new int[ 9 ];
		int[]	pos = new int[] { 0 };
		String	s = text.trim();
		int		len = s.length();

		// date part: three numbers split by '-' or '/'
		int		digits1 = countDigits( s, pos[ 0 ] );
		// A date part exists only when the first number is followed by '-' or '/'. Otherwise the
		// text is read as a time alone.
		if ( (digits1 > 0) && (pos[ 0 ] + digits1 < len) && ((s.charAt( pos[ 0 ] + digits1 ) == '-') || (s.charAt( pos[ 0 ] + digits1 ) == '/')) )
		{
			char	sep = s.charAt( pos[ 0 ] + digits1 );
			// The first number may be a year of up to 9 digits.
			int		a = readNumber( s, pos, 9 );
			// Both separators must be the same: "1/2-3" is refused.
			if ( !skip( s, pos, sep ) ) { return null; }
			// The middle number is a month or a day of at most 2 digits.
			int		b = readNumber( s, pos, 2 );
			if ( (b < 0) || !skip( s, pos, sep ) ) { return null; }
			int		cDigits = countDigits( s, pos[ 0 ] );
			int		c = readNumber( s, pos, 9 );
			if ( c < 0 ) { return null; }

			// "2/3/456" reads as year 456, month 2, day 3. "2/3/45" reads as year 2, month 3, day
			// 45, which toMillis then refuses.
			if ( (digits1 <= 2) && (cDigits >= 3) )
			{
				// mm/dd/yyyy
				f[ YEAR ] = c; f[ MONTH ] = a; f[ DAY ] = b;
			}
			else
			{
				f[ YEAR ] = a; f[ MONTH ] = b; f[ DAY ] = c;
			}
			f[ HAS_DATE ] = 1;

			if ( pos[ 0 ] < len )
			{
				char	ch = s.charAt( pos[ 0 ] );
				// One blank, tab or 'T' ends the date. Further blanks or tabs after it are
				// skipped.
				if ( (ch != ' ') && (ch != 'T') && (ch != '\t') ) { return null; }
				pos[ 0 ]++;
				while ( (pos[ 0 ] < len) && ((s.charAt( pos[ 0 ] ) == ' ') || (s.charAt( pos[ 0 ] ) == '\t')) ) { pos[ 0 ]++; }
			}
		}

		// time part: hh:mm[:ss[.fffffffff]]
		if ( pos[ 0 ] < len )
		{
			f[ HOUR ] = readNumber( s, pos, 2 );
			if ( (f[ HOUR ] < 0) || !skip( s, pos, ':' ) ) { return null; }
			f[ MINUTE ] = readNumber( s, pos, 2 );
			if ( f[ MINUTE ] < 0 ) { return null; }
			if ( skip( s, pos, ':' ) )
			{
				f[ SECOND ] = readNumber( s, pos, 2 );
				if ( f[ SECOND ] < 0 ) { return null; }
				if ( skip( s, pos, '.' ) )
				{
					int		n = countDigits( s, pos[ 0 ] );
					// The fraction must have 1 to 9 digits.
					if ( (n == 0) || (n > 9) ) { return null; }
					int		nanos = readNumber( s, pos, 9 );
					// Scaled to nanoseconds: ".5" gives 500000000.
					for ( ; n < 9; n++ ) { nanos *= 10; }
					f[ NANOS ] = nanos;
				}
			}
			f[ HAS_TIME ] = 1;
		}

		// Anything left over is refused, and so is empty text, which has neither part.
		if ( (pos[ 0 ] != len) || ((f[ HAS_DATE ] == 0) && (f[ HAS_TIME ] == 0)) ) { return null; }
		return f;
	}

	private	static	final	int	countDigits( String s, int from )
	{
		int		i = from;
		while ( (i < s.length()) && (s.charAt( i ) >= '0') && (s.charAt( i ) <= '9') ) { i++; }
		return i - from;
	}

	/**
	 * Read up to maxDigits digits at pos[0] and move past them; -1 if there are none or more.
	 */
	private	static	final	int	readNumber( String s, int[] pos, int maxDigits )
	{
		int		n = countDigits( s, pos[ 0 ] );
		if ( (n == 0) || (n > maxDigits) ) { return -1; }

		// At most 9 digits are read, so parseInt cannot overflow an int.
		int		value = Integer.parseInt( s.substring( pos[ 0 ], pos[ 0 ] + n ) );
		pos[ 0 ] += n;
		return value;
	}

	private	static	final	boolean	skip( String s, int[] pos, char c )
	{
		if ( (pos[ 0 ] < s.length()) && (s.charAt( pos[ 0 ] ) == c) )
		{
			pos[ 0 ]++;
			return true;
		}
		return false;
	}
}
