package com.solnono.android.mobmon.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Timedate object
 * not depends on android
 * through java.util.calendar 
 */
public class DateTime {
	/**
	 * Milliseconds since the epoch. 0 means unset: a failed parse stores it and toString prints it
	 * as an empty string.
	 */
	public long value;
	/**
	 * Selects the toString format. Only the (int, long) constructor passes it through varifyMode.
	 */
	public int mode;
	final public static int MODE_DATETIME = 0;
	final public static int MODE_DATEONLY = 1;
	final public static int MODE_TIMEONLY = 2;

	/**
	 * initialize with current date and time
	 */
	public DateTime() {
		value = System.currentTimeMillis();
		mode = MODE_DATETIME;
	}
	
	/**
	 * initialize with value in milliseconds
	 * @param v milliseconds value
	 */
	public DateTime(long v) {
		value = v;
		mode = MODE_DATETIME;
	}
	
	/**
	 * initialize with mode of date and values in milliseconds
	 * @param o DATETIME, DATEONLY, TIMEONLY
	 * @param v milliseconds value
	 */
	public DateTime(int o, long v) {
		value = v;
		mode = varifyMode(o);
	}
	
	/**
	 * initialize with date object, milliseconds time returned by date object
	 * @param d date object
	 */
	public DateTime(Date d) {
		// Starts from the current time, so a null date leaves the current time.
		this();
		if (d != null) {
			value = d.getTime();
			mode = MODE_DATETIME;
		}
	}
	
	/**
	 * initialize from date string, valid formats:
	 * <br>"yyyyMMdd"
	 * <br>"HHmm"
	 * <br>"yyyyMMddHHmmss"
	 * @param s date string
	 */
	public DateTime(String s) {
		// A null string keeps the current time. A string of unsupported length leaves value 0.
		this();
		if (s != null) {
			this.parse(s);
		}
	}
	
	/**
	 * initialize with time of day
	 * @param h hour of day
	 * @param n minute
	 */
	public DateTime(int h, int n) {
		// The date part stays today's date in the default time zone. Only the time fields are
		// replaced.
		mode = MODE_TIMEONLY;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, n);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		value = c.getTimeInMillis();
	}
	
	/**
	 * initialize with time of day
	 */
	public DateTime(int h, int n, int s) {
		mode = MODE_TIMEONLY;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, n);
		c.set(Calendar.SECOND, s);
		c.set(Calendar.MILLISECOND, 0);
		value = c.getTimeInMillis();
	}
	
	/**
	 * initialize with date and time
	 * @param y year
	 * @param mm month
	 * @param d day of month
	 * @param h hour of day
	 * @param n minute
	 */
	public DateTime(int y, int mm, int d, int h, int n) {
		mode = MODE_DATETIME;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, y);
		// Calendar months start from 0, so January is 0 here, unlike the "MM" in parsed strings.
		c.set(Calendar.MONTH, mm);
		c.set(Calendar.DAY_OF_MONTH, d);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, n);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		value = c.getTimeInMillis();
	}
	
	/**
	 * initialize with calendar object
	 * @param o set date or time only or both
	 * @param t calendar object
	 */
	public DateTime(boolean o, Calendar t) {
		super();
		this.mode = varifyMode(mode);
		value = t.getTimeInMillis();
	}
	
	/**
	 * parse date time till, and return state successfully or not
	 * @param s date string
	 * @return true if success, false if string not match date format
	 */
	public boolean parse(String s) {
		// The format is chosen by length alone. Digits are not checked, so non-numeric text of a
		// valid length throws NumberFormatException to the caller.
		if (s.length() == 8) {
			mode = MODE_DATEONLY;
		} else if (s.length() == 4) {
			mode = MODE_TIMEONLY;
		} else if (s.length() == 14) {
			mode = MODE_DATETIME;
		} else {
			value = 0;
			mode = MODE_DATETIME;
			return false;
		}
		Calendar c = Calendar.getInstance();
		// Calendar take month start from 0
		if (mode == MODE_DATEONLY) {
			// Only the date fields are set. Hour, minute and second stay those of the current
			// time.
			c.set(
				Integer.parseInt(s.substring(0, 4)),
				Integer.parseInt(s.substring(4, 6)) - 1,
				Integer.parseInt(s.substring(6, 8))
			);
		} else if (mode == MODE_TIMEONLY) {
			// "0930" gives hour 9, minute 30, second 0.
			c.set(
				0, 0, 0,
				Integer.parseInt(s.substring(0, 2)),
				Integer.parseInt(s.substring(2, 4)),
				0
			);
		} else {
			c.set(
				Integer.parseInt(s.substring(0, 4)),
				Integer.parseInt(s.substring(4, 6)) - 1,
				Integer.parseInt(s.substring(6, 8)),
				Integer.parseInt(s.substring(8, 10)),
				Integer.parseInt(s.substring(10, 12)),
				Integer.parseInt(s.substring(12, 14))
			);
		}
		value = c.getTimeInMillis();
		return true;
	}
	
	/**
	 * varify mode of data time, falls back to MODE_DATETIME if out of range
	 * @param m DateTime.MODE_XXX
	 * @return the given mode, or MODE_DATETIME if it is invalid
	 */
	private int varifyMode(int m) {
		// Out-of-range modes fall back to MODE_DATETIME instead of failing.
		if (m < MODE_DATETIME || m > MODE_TIMEONLY) return MODE_DATETIME;
		return m;
	}
	
	/**
	 * return string format of the datetime object
	 */
	public String toString() {
		// Prints unset as empty instead of formatting the epoch.
		if (value == 0) return "";
		SimpleDateFormat sdf;
		if (mode == MODE_DATEONLY) {
			// Uses the default time zone, as parse does, so a parsed string formats back to the
			// same text.
			sdf = new SimpleDateFormat("yyyyMMdd");
		} else if (mode == MODE_TIMEONLY) {
			sdf = new SimpleDateFormat("HHmm");
		} else {
			sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		}
		return sdf.format(new Date(value));
	}
	
	/**
	 * Day of month in the default time zone.
	 */
	public int getDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(value);
		return cal.get(Calendar.DAY_OF_MONTH);
	}
	
}
