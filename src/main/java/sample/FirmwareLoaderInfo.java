/*
 * Holds the version string and raw date from a firmware header and prints them as two
 * CRLF-separated lines, the date as dd.MM.yyyy.
 */
package sample;

import java.time.format.DateTimeFormatter;

public class FirmwareLoaderInfo {
    String fwversion;
    int date;
    public static DateTimeFormatter dateTimeDayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String toString() {
        return "Номер версии ПО: " + fwversion + "\r\n" +
               "Дата: " + DateISOHelper.iso_to_date(date*100).format(dateTimeDayFormatter);
    }
}
