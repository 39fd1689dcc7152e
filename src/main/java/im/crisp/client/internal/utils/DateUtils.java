/*
 * Compares dates by calendar day in the default time zone.
 */
package im.crisp.client.internal.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
  private DateUtils() {
  }

  /**
   * Returns whether both dates fall on the same calendar day, in the default time zone.
   */
  public static boolean isSameDay(Date a, Date b) {
    Calendar first = Calendar.getInstance();
    first.setTime(a);
    Calendar second = Calendar.getInstance();
    second.setTime(b);
    // Year and day of year must both match. Example: 31 Dec and 1 Jan differ in both, and 23:30
    // and 00:10 on the next day differ in the day.
    return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
        && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
  }
}
