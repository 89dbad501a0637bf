/*
 * Packs dates into decimal integers and back: date_to_iso writes the digits as YYYYMMDDHH and
 * date_to_iso2 as YYYYMMDD, and the iso_to_date methods split them again with division and
 * remainder.
 */
package sample;

import java.time.DateTimeException;
import java.time.LocalDateTime;

public class DateISOHelper {
    public static Integer date_to_iso(int year, int month, int day, int hour) {
        // The result overflows int once year exceeds 2147, since 2148 times one million is larger
        // than Integer.MAX_VALUE.
        return year * 1000000 + month * 10000 + day * 100 + hour;
    }
    public static Integer date_to_iso2(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    public static LocalDateTime iso_to_date(int key) throws DateTimeException {
        int year, month, day, hour;
        year = key / 1000000;
        month = (key % 1000000) / 10000;
        day = (key % 10000) / 100;
        hour = (key % 100);
        // The fields are not checked here; LocalDateTime.of throws DateTimeException if, for
        // example, month comes out as 0 or hour is above 23.
        return LocalDateTime.of(year, month, day, hour, 0, 0);
    }

    public static LocalDateTime iso_to_date2(int key) throws DateTimeException {
        int year, month, day;
        year = key / 10000;
        month = (key % 10000) / 100;
        day = (key % 100);
        return LocalDateTime.of(year, month, day, 0, 0, 0);
    }
}
