/*
 * Date helpers that follow the device's locale and format settings.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatUtils {
  /**
   * Same calendar day in the device's default time zone.
   */
  public static boolean isSameDay(Date a, Date b) {
    Calendar first = Calendar.getInstance();
    first.setTime(a);
    Calendar second = Calendar.getInstance();
    second.setTime(b);
    // The year must match as well: 31 December and 1 January of the next year differ, and the same
    // day number in two different years never counts as the same day.
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
        && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
  }

  public static String formatTime(Context context, Date date, TimeZone timeZone) {
    // The format follows the device's 12- or 24-hour setting. The zone is set on this new instance
    // only.
    java.text.DateFormat format = DateFormat.getTimeFormat(context);
    format.setTimeZone(timeZone);
    return format.format(date);
  }

  public static String formatDate(Context context, Date date, TimeZone timeZone) {
    java.text.DateFormat format = DateFormat.getDateFormat(context);
    format.setTimeZone(timeZone);
    return format.format(date);
  }
}
