/*
 * Builds SimpleDateFormat instances from a few fixed patterns. The no-argument variants always use
 * 12-hour time, while the Context variants follow the device's 12/24-hour setting. Every call
 * creates a new formatter in the default locale, so callers never share an instance.
 */
package com.solnono.android.mobmon.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

  public static final String DEF_TIME_FORMAT_24Hr = "H:mm";
  public static final String DEF_TIME_FORMAT_12Hr = "h:mm aa";
  public static final String DEF_DATE_FORMAT = "d/MM/yyyy";
  public static final String DEF_DATE_TIME_FORMAT = DEF_DATE_FORMAT + ", " + DEF_TIME_FORMAT_12Hr;

  public static String getDefTimeFormatString(Context context) {
    // At 14:05 this yields "14:05" when the device uses 24-hour time and "2:05 PM" otherwise; the
    // AM/PM text depends on the locale.
    return DateFormat.is24HourFormat(context) ? DEF_TIME_FORMAT_24Hr : DEF_TIME_FORMAT_12Hr;
  }

  public static SimpleDateFormat getDefaultTimeFormat() {
    return getDateTimeFormat(DEF_TIME_FORMAT_12Hr);
  }

  public static SimpleDateFormat getDefaultTimeFormat(Context context) {
    return getDateTimeFormat(getDefTimeFormatString(context));
  }

  public static SimpleDateFormat getDefaultDateFormat() {
    return getDateTimeFormat(DEF_DATE_FORMAT);
  }

  public static SimpleDateFormat getDefaultDateTimeFormat() {
    return getDateTimeFormat(DEF_DATE_TIME_FORMAT);

  }

  public static SimpleDateFormat getDefaultDateTimeFormat(Context mContext) {
    return getDateTimeFormat(DEF_DATE_FORMAT + ", " + getDefTimeFormatString(mContext));
  }

  public static SimpleDateFormat getDateTimeFormat(String format) {
    return new SimpleDateFormat(format, Locale.getDefault());
  }

}
