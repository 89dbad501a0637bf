/*
 * Builds a plain-text report of the archive table and writes it to a file as UTF-8. SaveToFile
 * first writes a header block from the passed metadata, adding device lines when version is above
 * 1. It then writes a tab-separated column heading and one CRLF-terminated line per table item.
 * The last table item is always written as the "Итого" totals line, with no date and no event
 * text. BuildEventsStringTextTxt turns an event bitmask into text by asking Controller for the
 * text of each set bit.
 */
package sample;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TableView;

public class TxtReportCreator extends BaseReportCreator {

    TxtReportCreator(TableView<archdata_t> table, long version) {
        super(table, version);
    }

    /**
     * Walks bits 0 to 31 upward and appends each set bit's text followed by ";". For example,
     * events = 5 (bits 0 and 2) gives the text for 1, then the text for 4. The zero check unboxes
     * events, so it must not be null.
     */
    static String BuildEventsStringTextTxt(Long events) {
        if (events == 0) {
            return "";
        }
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) {
                res.append(Controller.GetEventText(1 << i) + ";");
            }
        }
        return res.toString();
    }

    @Override
    boolean SaveToFile(String fileName, String archType, String cpxNum, String serNum, String potr, String potrAddr, String archCreated, String archDate, int ctrType, String v2Imei, Integer v2HwVer, String iccid, String contractHour) {
        StringBuilder tc = new StringBuilder();
        tc.append(archType + " протокол архива параметров комплекса ");
        // Version 1 always prints the fixed complex name; every other version looks the name up
        // from ctrType.
        if (version == 1) {
            tc.append("ГСП-01");
        } else {
            tc.append(GetCompexName(ctrType));
        }
        tc.append("\r\n");
        tc.append("Зав.№ комплекса " + cpxNum + "\r\n");
        tc.append("Зав.№ счетчика " + serNum + "\r\n");
        // Only versions above 1 print IMEI, firmware, application version and contract hour, so
        // v2Imei, iccid and v2HwVer must be non-null for them.
        if (version > 1) {
            // An empty ICCID selects the IMEI-only line; in both forms the values are trimmed
            // first.
            if (iccid.isEmpty()) {
                String sImei = v2Imei.trim();
                tc.append("IMEI " + sImei + "\r\n");
            } else {
                String sImei = v2Imei.trim();
                String sIccid = iccid.trim();
                tc.append("IMEI " + sImei + ", ICCID "+ sIccid + "\r\n");
            }
            tc.append("Номер версии ПО " + GetHwVersion(Long.valueOf(v2HwVer)) + "\r\n");
            tc.append(AboutController.GetUpVersionStr(Controller.UP_VERSION_HI, Controller.UP_VERSION_LOW, Controller.UP_VERSION_DATE)+"\r\n");

            tc.append("Контрактный час: " + contractHour + "\r\n");
        }
        String sPotr = BuildPotrStr(potr);
        String sPotrAddr = BuildPotrStr(potrAddr);
        tc.append("Потребитель: " + sPotr + "\r\n");
        tc.append("Адрес установки: " + sPotrAddr + "\r\n");

        tc.append(archCreated + "\r\n");
        tc.append("Дата и время выгрузки архива: " + archDate + "\r\n");
        tc.append("Таблица:\r\n");

        //шапка
        tc.append("Дата\t");
        tc.append("Давление, кПа\t");
        tc.append("Температура, °C\t");
        tc.append("K\t");
        tc.append("Объем при р.у., м³\t");
        tc.append("∑Объем при р.у., м³\t");
        tc.append("Объем, прив. к с.у., м³\t");
        tc.append("∑Объем, прив. к с.у., м³\t");
        tc.append("Возм. объем, прив. к с.у., м³\t");
        tc.append("∑Возм. объем, прив. к с.у., м³\t");
        tc.append("Ошибки\r\n");
        // The row at index size-1 is treated as the totals row by position alone. Numbers use
        // archdata_t's format strings in the default locale, so the decimal separator may be a
        // comma here; the XML report changes commas to dots, but this one does not.
        for (int i = 0; i < table.getItems().size(); i++) {
            if (i == table.getItems().size() - 1) {
                tc.append("Итого\t");
            } else {
                tc.append(GetDateRowByType(table.getItems().get(i).archType, table.getItems().get(i).dt) + "\t");
            }
            tc.append(String.format(archdata_t.pFormat, table.getItems().get(i).p) + "\t");
            tc.append(String.format(archdata_t.tFormat, table.getItems().get(i).t) + "\t");
            tc.append(String.format(archdata_t.kFormat, table.getItems().get(i).k) + "\t");
            tc.append(String.format(archdata_t.vFormat, table.getItems().get(i).v) + "\t");
            tc.append(String.format(archdata_t.vFormat, table.getItems().get(i).vall) + "\t");
            tc.append(String.format(archdata_t.vstFormat, table.getItems().get(i).vst) + "\t");
            tc.append(String.format(archdata_t.vstFormat, table.getItems().get(i).vstall) + "\t");
            tc.append(String.format(archdata_t.vstFormat, table.getItems().get(i).vsterr) + "\t");
            tc.append(String.format(archdata_t.vstFormat, table.getItems().get(i).vsterrall) + "\t");
            if (i == table.getItems().size() - 1) {
                tc.append("");
            } else {
                tc.append(BuildEventsStringTextTxt(table.getItems().get(i).events));
            }
            tc.append("\r\n");
        }

        // try-with-resources closes the writer even on failure. The method returns true only after
        // the whole text is written. Any open or write error is printed and turned into false;
        // FileNotFoundException is caught before its superclass IOException.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {

            writer.write(tc.toString());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
