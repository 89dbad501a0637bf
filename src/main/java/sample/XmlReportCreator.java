/*
 * Produces an XML spreadsheet report by filling a template resource. The constructor loads
 * /template.xml, or /template_v2.xml from version 2 upward, into template. SaveToFile replaces
 * each "!name!" marker with metadata and builds one Row element per table item through GetCell. It
 * inserts those rows at the rows marker and writes the result as UTF-8. If the template failed to
 * load, SaveToFile returns false without touching the file.
 */
package sample;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TableView;

public class XmlReportCreator extends BaseReportCreator {
    String template;

    XmlReportCreator(TableView<archdata_t> table, long version)
    {
        super(table, version);
        try {
            String name = "/template.xml";
            // Versions 2 and higher need the template that carries the extra device markers.
            if (version >= 2) {
                name = "/template_v2.xml";
            }
            // The whole resource is read as UTF-8 text. An IOException is printed and leaves
            // template null, which SaveToFile checks.
            try (InputStream tmpl = this.getClass().getResourceAsStream(name)) {
                template = new String(tmpl.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps data in a Cell with the fixed style "s66" and the given ss:Type, either "String" or
     * "Number". data is inserted as is, so it must already be valid XML element text.
     */
    String GetCell(String data, String type)
    {
        StringBuilder sb = new StringBuilder("<Cell ss:StyleID=\"s66\"><Data ss:Type=\"");
        sb.append(type);
        sb.append("\">");
        sb.append(data);
        sb.append("</Data></Cell>");
        return sb.toString();
    }

    /**
     * Each marker is replaced only at its first occurrence. The template must contain every marker
     * used for its version, because a missing one gives indexOf -1 and replace then throws.
     */
    static final String carchtype="!archType!";
    static final String ccpxnum="!cpxNum!";
    static final String cpotreb="!potreb!";
    static final String cpotrebAddr="!potreb_addr!";
    static final String carchcreated="!arch_created!";
    static final String caddrows="!add_rows!";
    static final String crowcount="!rowcount!";
    static final String carchdate="!arch_date!";
    static final String csernum="!csernum!";
    //v2
    static final String complexName="!complexName!";
    static final String imeistr="!imeistr!";
    static final String hwVersion="!hwVersion!";
    static final String swVersion="!swVersion!";
    static final String contractHourAndDay= "!contractHourAndDay!";

    @Override
    boolean SaveToFile(String fileName, String archType, String cpxNum, String serNum, String potr, String potrAddr, String archCreated, String archDate, int ctrType, String v2Imei, Integer v2HwVer, String iccid, String contractHour) {

        if (template == null) // шаблон не прочитан: ошибка напечатана в конструкторе
            return false;
        // idx is looked up again before each replace because every replacement shifts the
        // positions of later text.
        StringBuilder tc = new StringBuilder(template);
        int idx = tc.indexOf(carchtype);
        tc.replace(idx,idx+carchtype.length(),archType);
        idx = tc.indexOf(ccpxnum);
        tc.replace(idx,idx+ccpxnum.length(),cpxNum);

        String sPotr = BuildPotrStr(potr);
        String sPotrAddr = BuildPotrStr(potrAddr);
        idx = tc.indexOf(cpotreb);
        tc.replace(idx,idx+cpotreb.length(),sPotr);

        idx = tc.indexOf(cpotrebAddr);
        tc.replace(idx,idx+cpotrebAddr.length(),sPotrAddr);

        idx = tc.indexOf(carchcreated);
        tc.replace(idx,idx+carchcreated.length(),archCreated);

        idx = tc.indexOf(crowcount);
        // The count written is the template's fixed number of rows, 11 or 13 for version 2 and up,
        // plus one per item. For example, version 2 with 25 items writes 38.
        int rowcntpref = 11;
        if (version >= 2) {
            rowcntpref = 13;
        }
        Integer rowcnt = rowcntpref + table.getItems().size();
        tc.replace(idx,idx+crowcount.length(),rowcnt.toString());

        idx = tc.indexOf(csernum);
        tc.replace(idx,idx+csernum.length(),serNum);

        idx = tc.indexOf(carchdate);
        tc.replace(idx,idx+carchdate.length(),archDate);

        if (version >= 2) {
            idx = tc.indexOf(complexName);
            tc.replace(idx,idx+ complexName.length(),GetCompexName(ctrType));

            String sImei = v2Imei.trim();
            idx = tc.indexOf(imeistr);
            // ICCID is appended to the IMEI only from version 4 on, and only when non-empty. For
            // example, the result looks like "<imei>, ICCID <iccid>".
            if ((version >= 4) && (!iccid.isEmpty())) {
                sImei += ", ICCID "+iccid.trim();
            }
            tc.replace(idx,idx+imeistr.length(), sImei);

            idx = tc.indexOf(hwVersion);
            tc.replace(idx,idx+hwVersion.length(), GetHwVersion(Long.valueOf(v2HwVer)));

            idx = tc.indexOf(swVersion);
            tc.replace(idx, idx+swVersion.length(), AboutController.GetUpVersionStr(Controller.UP_VERSION_HI, Controller.UP_VERSION_LOW, Controller.UP_VERSION_DATE));

            idx = tc.indexOf(contractHourAndDay);
            tc.replace(idx,idx+contractHourAndDay.length(), "Контрактный час: "+contractHour);
        }

        StringBuilder rows=new StringBuilder();
        // Numeric values are formatted in the default locale, and then each ',' becomes '.', so a
        // Number cell always gets a dot separator; for example, "1,50" becomes "1.50". The last
        // item is written as the totals row, with an empty event cell.
        for (int i=0; i < table.getItems().size(); i++){
            rows.append("<Row ss:AutoFitHeight=\"1\">");
            if (i == table.getItems().size()-1){
                rows.append(GetCell("Итого","String"));
            }
            else {
                String s = GetDateRowByType(table.getItems().get(i).archType, table.getItems().get(i).dt);
                rows.append(GetCell(s,"String"));
            }
            rows.append(GetCell(String.format(archdata_t.pFormat, table.getItems().get(i).p).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.tFormat, table.getItems().get(i).t).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.kFormat, table.getItems().get(i).k).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vFormat, table.getItems().get(i).v).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vFormat, table.getItems().get(i).vall).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vstFormat, table.getItems().get(i).vst).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vstFormat, table.getItems().get(i).vstall).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vstFormat, table.getItems().get(i).vsterr).replace(',','.'),"Number"));
            rows.append(GetCell(String.format(archdata_t.vstFormat, table.getItems().get(i).vsterrall).replace(',','.'),"Number"));
            if (i == table.getItems().size()-1) {
                rows.append(GetCell("","String"));
            }
            else {
                // Event text here comes from Controller.BuildEventsStringText, not from the text
                // report's BuildEventsStringTextTxt.
                rows.append(GetCell(Controller.BuildEventsStringText(table.getItems().get(i).events),"String"));
            }
            rows.append("</Row>");
        }

        // The rows are inserted last, so values inside them are never scanned as markers by the
        // earlier lookups.
        idx = tc.indexOf(caddrows);
        tc.replace(idx,idx+caddrows.length(),rows.toString());

        // Same write contract as the text report: true only after a full write, and false with a
        // printed trace on any IO error.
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
