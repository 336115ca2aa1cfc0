/*
 * Checks CalendarFactory with the JVM default zone fixed to Tokyo, whose offset is a constant +9.
 * The saved default is restored after each test so no other test runs in Tokyo.
 */
package com.valsalia.global;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Dates carried between the local time zone and a caller's calendar. */
public class CalendarFactoryTest {
    private TimeZone saved;

    @Before
    public void tokyo() {
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void timestampMovesBetweenZonesAndBack() {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Timestamp midnightUtc = Timestamp.valueOf("2020-01-01 15:00:00"); // 2020-01-01T06:00Z in Tokyo
        midnightUtc.setNanos(5000);
        // 15:00 Tokyo wall time is 06:00Z, so converting for the UTC calendar gives a timestamp
        // that reads 06:00 locally. The 5000 nanos survive as .000005, and passing true reverses
        // the conversion.
        Timestamp local = CalendarFactory.toSqlTimestamp(midnightUtc, utc, false);
        assertEquals(Timestamp.valueOf("2020-01-01 06:00:00.000005"), local);
        assertEquals(midnightUtc, CalendarFactory.toSqlTimestamp(local, utc, true));
    }

    @Test
    public void dayNumberIsTheLocalDay() {
        // Tokyo midnight of 2020-01-01 is still 2019-12-31 in UTC, so 18262 shows the count uses
        // the local date; -1 shows that days before 1970 count down from zero.
        assertEquals(18262, CalendarFactory.toEpochDay(java.sql.Date.valueOf("2020-01-01")));
        assertEquals(-1, CalendarFactory.toEpochDay(java.sql.Date.valueOf("1969-12-31")));
    }
}
