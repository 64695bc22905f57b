/*
 * Converts timestamp strings in a fixed set of layouts into java.sql.Timestamp. extractTimestamp
 * reduces the input to a shape pattern and uses it to choose either epoch parsing or the character
 * offsets handed to parse. parse sets those fields on a Calendar holding the current moment and
 * range-checks each one. An unlisted shape or an out-of-range field ends in ParseException.
 */
package dalberio.platform.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;

public class TimeUtils {
	
	/**
	 * Empty input gives an empty shape and therefore a ParseException.
	 */
	public static Timestamp extractTimestamp(String timestamp) throws ParseException {
		StringBuilder s = new StringBuilder();

		// Digits become d, letters become a and slashes become a hyphen, so 05/04/2017 and
		// 05-04-2017 share the shape dd-dd-dddd; spaces, colons and dots are kept as they are.
		for (int i = 0; i < timestamp.length(); i++)
			if (Character.isDigit(timestamp.charAt(i)))
				s.append('d');
			else if (Character.isAlphabetic(timestamp.charAt(i)))
				s.append('a');
			else if ('/' == timestamp.charAt(i))
				s.append('-');
			else
				s.append(timestamp.charAt(i));

		switch (s.toString()) {
			// Ten digits are read as epoch seconds and thirteen as epoch milliseconds, so
			// 1491385938 becomes 1491385938000 ms.
			case "dddddddddd": return new Timestamp(Long.parseLong(timestamp) * 1000);
			case "ddddddddddddd": return new Timestamp(Long.parseLong(timestamp));
			// The offsets are day, month, year, hours, minutes, seconds and fraction, and -1 skips
			// a field. For 05-04-2017 15:22:18, the day starts at 0, the month at 3, the year at 6
			// and the hour at 11.
			case "dd-dd-dddd dd:dd:dd": return parse(timestamp, 0, 3, 6,11,14,17,-1);
			case "dd-dd-dddd dd:dd:dd.d": return parse(timestamp, 0, 3, 6,11,14,17,20);
			case "dd-dd-dddd dd:dd:dd.dd": return parse(timestamp, 0, 3, 6,11,14,17,20);
			case "dd-dd-dddd dd:dd:dd.ddd": return parse(timestamp, 0, 3, 6,11,14,17,20);
			// Year-first layouts read the year at 0, the month at 5 and the day at 8.
			case "dddd-dd-dd": return parse(timestamp, 8, 5, 0,-1,-1,-1,-1);
			case "dddd-dd-dd dd:dd:dd" : return parse(timestamp, 8, 5, 0,11,14,17,-1);
			case "dddd-dd-dd dd:dd:dd.d" : return parse(timestamp, 8, 5, 0,11,14,17,20);
			case "dddd-dd-dd dd:dd:dd.dd" : return parse(timestamp, 8, 5, 0,11,14,17,20);
			case "dddd-dd-dd dd:dd:dd.ddd" : return parse(timestamp, 8, 5, 0,11,14,17,20);

			// Time-only shapes keep today's date from the calendar.
			case "dd:dd:dd": return parse(timestamp, -1,-1,-1,0,3,6,-1);
			case "dd:dd:dd.d": return parse(timestamp, -1,-1,-1,0,3,6,9);
			case "dd:dd:dd.dd": return parse(timestamp, -1,-1,-1,0,3,6,9);
			case "dd:dd:dd.ddd": return parse(timestamp, -1,-1,-1,0,3,6,9);
			// Date-only input keeps the current time of day, including its milliseconds.
			case "dd-dd-dddd": return parse(timestamp, 0,3,6,-1,-1,-1,-1);
		}

		throw new ParseException("Unable to parse ["+timestamp+"]",0);
	}

	private static Timestamp parse(String timestamp, int day, int month, int year, int hours, int mins, int secs, int msec) throws ParseException {
		Calendar cal;
		int i;

		// Starts from the current instant in the default time zone; any field not set below keeps
		// its current value, and milliseconds are zero once seconds are given without a fraction.
		cal = Calendar.getInstance();

		if (day >= 0) {
			// The day is checked only against 1..31; with Calendar's default lenient mode,
			// 31-04-2017 rolls into May 1 instead of failing.
			if ((i = Integer.parseInt(timestamp.substring(day, day+2))) < 1 || i > 31)
				throw new ParseException("Date is ["+i+"] in timestamp ["+timestamp+"]",0);
			cal.set(Calendar.DATE, i);
		}

		if (month >= 0) {
			if ((i = Integer.parseInt(timestamp.substring(month, month+2))) < 1 || i > 12)
				throw new ParseException("Month is ["+i+"] in timestamp ["+timestamp+"]",0);
			// Calendar months are zero-based, so 04 is stored as 3.
			cal.set(Calendar.MONTH, i-1);
		}

		if (year >= 0) {
			if ((i = Integer.parseInt(timestamp.substring(year, year+4))) < 1)
				throw new ParseException("Year is ["+i+"] in timestamp ["+timestamp+"]",0);
			cal.set(Calendar.YEAR, i);
		}

		if (hours >= 0) {
			// Only upper bounds are needed, because the shape guarantees two digits and so no
			// negative value.
			if ((i = Integer.parseInt(timestamp.substring(hours, hours+2))) > 23)
				throw new ParseException("Hour is ["+i+"] in timestamp ["+timestamp+"]",0);
			cal.set(Calendar.HOUR_OF_DAY,i);
		}

		if (mins >= 0) {
			if ((i = Integer.parseInt(timestamp.substring(mins, mins+2))) > 59)
				throw new ParseException("Minute is ["+i+"] in timestamp ["+timestamp+"]",0);
			cal.set(Calendar.MINUTE,i);
		}

		if (secs >= 0) {
			if ((i = Integer.parseInt(timestamp.substring(secs, secs+2))) > 59)
				throw new ParseException("Second is ["+i+"] in timestamp ["+timestamp+"]",0);
			cal.set(Calendar.SECOND,i);
			cal.set(Calendar.MILLISECOND, 0);
		}

		if (msec >= 0) {
			// try 3, then 2, then 1 fraction digits, scaled to milliseconds: ".5" is 500 ms
			for (int j = 3; j > 0; j--) {
				try {
					// A short input makes substring throw, which is caught so the next narrower
					// width is tried. For 15:22:18.05, width 3 fails and width 2 gives 5 * 10 = 50
					// ms.
					i = Integer.parseInt(timestamp.substring(msec, msec + j));
					cal.set(Calendar.MILLISECOND, i * (j == 1 ? 100 : j == 2 ? 10 : 1));
					break;
				} catch (IndexOutOfBoundsException | NumberFormatException e) {
				}
			}
		}

		return new Timestamp(cal.getTimeInMillis());
	}
}
