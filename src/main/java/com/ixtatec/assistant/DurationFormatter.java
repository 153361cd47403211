/*
 * Splits a millisecond duration into hours, minutes and seconds, and prints them either as a clock
 * or as unit-suffixed parts.
 */
package com.ixtatec.assistant;

public class DurationFormatter {
    /***
     * convert ms to clock format : 03:03:56
     *
     * @param ms duration in milliseconds
     * @return the formatted duration
     */
    public static String formatClock(Long ms) {
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        // Integer times Long unboxes to long arithmetic. Example: 11036000 ms gives hour 3; the
        // remaining 236000 ms gives minute 3; the remaining 56000 ms gives second 56, printed as
        // "03:03:56".
        Long hour = ms / hh;
        Long minute = (ms - hour * hh) / mi;
        Long second = (ms - hour * hh - minute * mi) / ss;

        StringBuffer sb = new StringBuffer();
        // Padding only brings a value up to two digits. Hours are not wrapped at 24, so 100 hours
        // prints as "100".
        if (hour < 10) {
            sb.append("0");
        }
        sb.append(hour + ":");

        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute + ":");

        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }

    /***
     * convert ms to duration format : "03h03m56s", zero parts are left out
     *
     * @param ms duration in milliseconds
     * @return the formatted duration
     */
    public static String formatDuration(Long ms) {
        Integer ss = 1000;
        Integer mi = ss * 60;
        Integer hh = mi * 60;
        Integer dd = hh * 24;

        // Example: 3605000 ms gives hour 1, minute 0, second 5, printed as "01h05s" because the
        // zero minute is skipped. Any value under 1000 ms prints as an empty string.
        Long hour = ms / hh;
        Long minute = (ms - hour * hh) / mi;
        Long second = (ms - hour * hh - minute * mi) / ss;

        StringBuffer sb = new StringBuffer();

        if (hour > 0) {
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour + "h");
        }

        if (minute > 0) {
            if (minute < 10) {
                sb.append("0");
            }
            sb.append(minute + "m");
        }

        if (second > 0) {
            if (second < 10) {
                sb.append("0");
            }
            sb.append(second + "s");
        }
        return sb.toString();
    }
}
