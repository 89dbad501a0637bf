/*
 * Base for report writers, holding a table of archdata_t rows and a version number. It also has
 * static helpers that build a type name, format a hardware version, blank a string that contains
 * NUL and label a date range. SaveToFile here only returns false, so a concrete report has to
 * override it.
 */
package sample;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;

public class BaseReportCreator {
    protected TableView<archdata_t> table;
    protected long version;

    protected static List<String> lcbPulseCounterType = new ArrayList<>();
    protected static boolean inited = false;

    public static String GetCompexName(int ctrType) {
        // The name table is filled once, on the first call; index 0 maps to an empty suffix, so
        // type 0 yields just the prefix ending in a hyphen.
        if(!inited) {
            inited = true;
            lcbPulseCounterType.add("");
            lcbPulseCounterType.add("2,5");
            lcbPulseCounterType.add("4");
            lcbPulseCounterType.add("6");
            lcbPulseCounterType.add("10");
            lcbPulseCounterType.add("16");
            lcbPulseCounterType.add("25");
            lcbPulseCounterType.add("40");
            lcbPulseCounterType.add("65");
            lcbPulseCounterType.add("100");
        }

        // ctrType indexes the ten-entry list directly, so anything outside 0..9 throws
        // IndexOutOfBoundsException.
        return "ГСП-01-" + lcbPulseCounterType.get(ctrType);
    }

    public static String GetHwVersion(Long hwVer) {
        // Only the low 32 bits of hwVer are kept. The first three bytes are joined with no
        // separator and only the last one follows a dot: 0x01020304 gives "123.4", and 0x0A000001
        // gives "1000.1".
        Integer fv = hwVer.intValue();
        Integer v1 = fv >> 24 & 0xff;
        Integer v2 = fv >> 16 & 0xff;
        Integer v3 = fv >> 8 & 0xff;
        Integer v4 = fv & 0xff;
        return v1.toString() + v2.toString() + v3.toString() + "." + v4.toString();
    }

    public BaseReportCreator(TableView<archdata_t> table, long version) {
        this.table = table;
        this.version = version;
    }

    // сохраняет отчет в файл; формат задают наследники
    boolean SaveToFile(String fileName, String archType, String cpxNum, String serNum, String potr, String potrAddr, String archCreated, String archDate, int ctrType, String v2Imei, Integer v2HwVer, String iccid, String contractHour) {
        return false;
    }

    // a string containing a NUL character is treated as empty
    public static String BuildPotrStr(String s) {
        boolean brokenPotr = false;
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) == 0) {
                brokenPotr = true;
                break;
            }
        }
        String ss = s;
        if(brokenPotr)
            ss = "";
        return ss;
    }

    public static String GetDateRowByType(int type, LocalDateTime dt) {
        // Type 0 gives a one-hour span, 1 a one-day span and 2 a one-month span, each from dt to
        // dt plus one unit; any other type returns an empty string.
        String s = "";
        if(type == 0)
            s = Controller.dateTimeDateFormatter.format(dt) + " " + Controller.dateTimeHourFormatter.format(dt) + " - " + Controller.dateTimeHourFormatter.format(dt.plusHours(1));
        else if(type == 1)
            s = Controller.dateTimeDayFormatter.format(dt) + " - " + Controller.dateTimeDayFormatter.format(dt.plusDays(1));
        else if(type == 2)
            s = Controller.dateTimeMonthFormatter.format(dt) + " - " + Controller.dateTimeMonthFormatter.format(dt.plusMonths(1));
        return s;
    }

}
