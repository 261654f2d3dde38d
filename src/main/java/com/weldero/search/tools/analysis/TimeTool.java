/*
 * Reads one command-line argument and prints both a calendar breakdown and a count of milliseconds
 * since the epoch. If the argument contains a slash after its first character, it is parsed as a
 * day/month/year-hour:minute.second,millis string and turned into milliseconds. Otherwise it is
 * parsed as a millisecond count and split into calendar fields. Both paths go through one Calendar
 * in the JVM's default time zone and end in the same printout.
 */
package com.weldero.search.tools.analysis;

import java.util.Calendar;

public class TimeTool {
  /**
   * Indexed by Calendar's zero-based month, so index 0 is the first month.
   */
  public static final String [] months = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
                                           "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };

  public static void main(String[] args) {
    try {
      if (args == null || args.length != 1) {
        System.out.println("Usage: One argument.  It is either: ");
        System.out.println(" \t datetime ");
        System.out.println(" \t\t in format: DD/MM/YYYY-23:59.59,999");
        System.out.println(" \t  OR ");
        System.out.println(" \t timeinmillis ");
        System.out.println(" \t\t in format: 1234567891234");
        // Exits with status 100 unless exactly one argument is given.
        System.exit(100);
      }
      String in = args[0];
      int day_of_month, month, year, hour, minute, second, millis;
      long milliseconds;
      Calendar calendar = Calendar.getInstance();
      // getInstance loads the current time, and clear drops it so that no field of "now" leaks
      // into the value built from the parsed parts.
      calendar.clear();
      // A slash at index 0 or no slash at all sends the input to the millisecond branch, so a
      // plain number such as 1234567891234 never reaches the date parser.
      int firstSlash = in.indexOf('/');
      if (firstSlash > 0) {
        int secondSlash = in.indexOf('/', firstSlash + 1);
        int dash = in.indexOf('-');
        int colon = in.indexOf(':');
        int dot = in.indexOf('.');
        int comma = in.indexOf(',');
        // Each field is the text between two separator positions, so the separators must appear in
        // the order / / - : . , or substring throws.
        day_of_month = Integer.parseInt(in.substring(0, firstSlash));
        // Calendar months are zero-based, the input is one-based
        month = Integer.parseInt(in.substring(firstSlash + 1, secondSlash)) - 1;
        year = Integer.parseInt(in.substring(secondSlash + 1, dash));
        hour = Integer.parseInt(in.substring(dash + 1, colon));
        minute = Integer.parseInt(in.substring(colon + 1, dot));
        second = Integer.parseInt(in.substring(dot + 1, comma));
        millis = Integer.parseInt(in.substring(comma + 1));
        // Calendar is lenient by default, so an out-of-range day or hour rolls over into the next
        // field instead of failing.
        calendar.set(year, month, day_of_month, hour, minute, second);
        calendar.set(Calendar.MILLISECOND, millis);
        milliseconds = calendar.getTimeInMillis();
      } else {
        milliseconds = Long.parseLong(in);
        calendar.setTimeInMillis(milliseconds);
        day_of_month = calendar.get(Calendar.DAY_OF_MONTH);
        month = calendar.get(Calendar.MONTH);
        year = calendar.get(Calendar.YEAR);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millis = calendar.get(Calendar.MILLISECOND);
      }
      System.out.println("day: "+day_of_month);
      // The parsed month must be 1 to 12, or this lookup throws and the catch below prints the
      // error.
      System.out.println("month: "+months[month]);
      System.out.println("year: "+year);
      System.out.println("hour: "+hour);
      System.out.println("minute: "+minute);
      System.out.println("second: "+second);
      System.out.println("milliseconds: "+millis);
      System.out.println("");
      System.out.println("Millis since epoch: "+milliseconds);
    } catch (Exception e) {
      System.out.println(e.getMessage());
      e.printStackTrace(System.out);
    }
  }
}
