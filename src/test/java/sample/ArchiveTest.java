/*
 * Tests the archive tab of the running application against a device on a fixed serial port, logged
 * in at level 1, with seven tests in a set order that share one Controller. Loads fill the hourly,
 * daily and monthly tables, and later tests use what earlier ones left. Test 5 saves and reopens
 * the hourly table loaded by test 4, and tests 6 and 7 build a report and exports from that same
 * table. Reports are checked by taking the JasperPrint out of the Swing viewer frame and
 * collecting every text element. Exports are checked by parsing the written XML and TXT files.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Element;

// Архивы: загрузка с заглушки, события записи, файлы .gsp, отчет, выгрузка в XML/TXT
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArchiveTest {
    static Controller c;
    static Device dev;
    /**
     * Midnight two days back. Loads and the report period start here, so the expected row counts
     * depend on it.
     */
    static LocalDateTime from = LocalDateTime.now().minusDays(2).truncatedTo(java.time.temporal.ChronoUnit.DAYS);
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        dev = new Device("/dev/ttyUSB96");
        c = Fx.startApp();
        Device.connect(c, dev.port);
        Device.login(c, 1, 1111);
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.archivesTab));
        // Holds the .gsp, .jrprint, XML and TXT files written by tests 5 to 7.
        dir = Files.createTempDirectory("gsp-arch").toFile();
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    /**
     * Sets the type, the period and the read-all box, then calls the box's handler so the pickers
     * take the matching enabled state. It then clicks Load and returns the first alert, with a
     * limit of 60.
     */
    static String load(String type, LocalDateTime f, LocalDateTime t, boolean all) throws Exception {
        Fx.later(() -> {
            c.cbArchType.getSelectionModel().select(type);
            c.dtPickerFrom.setDateTimeValue(f);
            c.dtPickerTo.setDateTimeValue(t);
            c.chbReadArchAll.setSelected(all);
            c.chbReadArchAllClicked(null);
            c.BtnArchLoadClicked(null);
        });
        return Fx.answerAlert(null, 60);
    }

    @Test
    @Order(1)
    void hourArchiveLoadsForPeriod() throws Exception {
        LocalDateTime to = LocalDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS).minusHours(1);
        assertEquals("Загрузка завершена!", load("Часовой", from, to, false));
        Fx.run(() -> {
            List<archdata_t> items = c.archTableHour.getItems();
            // Worked case: if now is 14:37, to is 13:00 today and the span from midnight two days
            // back is 61 hours. That makes hours 62, counting both ends, and the table holds 63
            // rows including the summary row at the end.
            int hours = (int) java.time.Duration.between(from, to).toHours() + 1;
            assertEquals(hours + 1, items.size());
            assertEquals(from, items.get(0).dt);
            assertTrue(items.get(items.size() - 1).summaryObj);
            // vall of the second record must be larger than that of the first.
            assertTrue(items.get(1).vall > items.get(0).vall);
            assertEquals("Зав. номер счетчика: 12345678", c.Lbl1.getText());
            assertEquals("Тип архива : Часовой", c.Lbl5.getText());
            assertFalse(c.ProgressBarArch.isVisible());
            assertEquals("Загрузить", c.BtnArchLoad.getText());
            assertTrue(c.archHourTab.isSelected());
        });
    }

    @Test
    @Order(2)
    void longerPeriodThanDeviceHoldsWarnsAndLoads() throws Exception {
        // Starts at hour 0, 199 days back, with the minutes kept, so the inclusive span is 200
        // days against the device's 186. The warning alert comes first, and the load still
        // completes with 186 records plus the summary row.
        LocalDateTime f = LocalDateTime.now().minusDays(199).withHour(0);
        assertEquals("Количество запрашиваемых данных (200) превышает максимальное количество данных в БЭК (186)!",
                load("Суточный", f, LocalDateTime.now(), false));
        assertEquals("Загрузка завершена!", Fx.answerAlert(null, 60));
        Fx.run(() -> {
            assertTrue(c.archDayTab.isSelected());
            assertEquals(186 + 1, c.archTableDay.getItems().size());
            // Switching the inner table tabs must update the archive type label to match the
            // visible table.
            c.archTablesTab.getSelectionModel().select(c.archHourTab);
            assertEquals("Тип архива : Часовой", c.Lbl5.getText());
            c.archTablesTab.getSelectionModel().select(c.archDayTab);
            assertEquals("Тип архива : Суточный", c.Lbl5.getText());
        });
    }

    @Test
    @Order(3)
    void readAllAndCancel() throws Exception {
        // Read-all ignores the period, so from is passed for both ends. The month table gets 24
        // records plus a summary, and the From picker stays disabled while the box is checked.
        assertEquals("Загрузка завершена!", load("Месячный", from, from, true));
        Fx.run(() -> {
            assertEquals(24 + 1, c.archTableMonth.getItems().size());
            assertTrue(c.dtPickerFrom.isDisabled());
            c.chbReadArchAll.setSelected(false);
            // Unchecking the box and calling its handler re-enables the pickers before the next
            // load.
            c.chbReadArchAllClicked(null);
            // повторное нажатие во время загрузки отменяет ее
            c.cbArchType.getSelectionModel().select("Часовой");
            c.dtPickerFrom.setDateTimeValue(from.minusDays(30));
            // Both clicks run inside one Fx.run. The second one therefore lands while the hourly
            // load over the extra 30 days is still in progress, and it acts as a cancel.
            c.BtnArchLoadClicked(null);
            assertEquals("Отменить", c.BtnArchLoad.getText());
            c.BtnArchLoadClicked(null);
            assertEquals("Загрузить", c.BtnArchLoad.getText());
            assertFalse(c.ProgressBarArch.isVisible());
        });
        // Three seconds later no alert may be showing, because a cancelled load must not report
        // completion.
        Thread.sleep(3000);
        Fx.run(() -> assertTrue(Fx.findAlert() == null, "после отмены загрузка не завершается"));
    }

    @Test
    @Order(4)
    void recordEventsOpenOnDoubleClick() throws Exception {
        assertEquals("Загрузка завершена!", load("Часовой", from, LocalDateTime.now(), false));
        Fx.run(() -> {
            int idx = 0;
            while (c.archTableHour.getItems().get(idx).events == 0) idx++;
            archdata_t rec = c.archTableHour.getItems().get(idx);
            // Scrolling and a layout pass make a row cell exist for that record. The cell is then
            // matched by the identity of its item.
            c.archTableHour.scrollTo(idx);
            c.archTableHour.layout();
            TableRow<?> row = null;
            for (javafx.scene.Node n : c.archTableHour.lookupAll(".table-row-cell"))
                if (((TableRow<?>) n).getItem() == rec) row = (TableRow<?>) n;
            // A primary-button MouseEvent with click count 2 is fired on the row as a double
            // click.
            row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            assertTrue(c.ewStage.isShowing());
            StringBuilder text = new StringBuilder();
            c.eventsWindowController.eventTextFlow.getChildren().forEach(t -> text.append(((javafx.scene.text.Text) t).getText()));
            // Each set bit i of the 32-bit mask must appear as entry i+1 with its text. For
            // example, events 0b101 sets bits 0 and 2, which must show entries 1 and 3.
            for (int i = 0; i < 32; i++)
                if ((rec.events & (1L << i)) != 0)
                    assertTrue(text.toString().contains((i + 1) + " - " + Controller.GetEventText(1 << i)), text.toString());
            c.ewStage.close();
        });
    }

    @Test
    @Order(5)
    void archiveFileSavedAndOpenedAgain() throws Exception {
        File f = new File(dir, "hour.gsp");
        // The dates of every row are collected on the FX thread before the table is saved and
        // cleared.
        List<LocalDateTime> before = Fx.call(() -> {
            List<LocalDateTime> l = new ArrayList<>();
            c.archTableHour.getItems().forEach(a -> l.add(a.dt));
            return l;
        });
        Fx.later(() -> c.BtnArchGprsSaveClicked(null));
        Fx.chooseFile("Выберите файл для сохранения", f.getAbsolutePath());
        assertEquals("Файл успешно сохранен! | " + f.getAbsolutePath(), Fx.answerAlert());
        Fx.run(() -> c.archTableHour.getItems().clear());
        Fx.later(() -> c.BtnArchGprsClicked(null));
        Fx.chooseFile("Выберите загруженные по GPRS файлы", f.getAbsolutePath());
        // The reopened file counts as loaded once the row count matches. The loop below then skips
        // the last row, which is the summary.
        Fx.waitFor("таблица из файла", () -> c.archTableHour.getItems().size() == before.size(), 20);
        Fx.run(() -> {
            for (int i = 0; i < before.size() - 1; i++)
                assertEquals(before.get(i), c.archTableHour.getItems().get(i).dt);
            assertEquals("Зав. номер комплекса: 2401017", c.Lbl2.getText());
        });

        // тот же архив «с другого прибора»: другой заводской номер комплекса в метаблоке
        byte[] data = Files.readAllBytes(f.toPath());
        // A second file is built from the first. The meta block is rewritten with a new complex
        // number, and the bytes from mte + 3 onward are copied unchanged after it.
        GprsFileMetaInfo mi = GprsArchCreator.ExtractMetaInfo(data);
        int rest = mi.mte + 3;
        mi.cpxNum = 2409999;
        File other = new File(dir, "other.gsp");
        try (FileOutputStream os = new FileOutputStream(other)) {
            os.write(GprsArchCreator.ToByteBuffer(mi, mi.loadedByType, mi.stkh, mi.enkh, mi.stkd, mi.enkd, mi.stkm, mi.enkm));
            os.write(data, rest, data.length - rest);
        }
        // Loaded alone, the altered file gives one list whose size is the saved rows minus the
        // summary row.
        assertEquals(before.size() - 1, new GprsArchCreator(List.of(other)).LoadArch().get(0).size());
        try {
            new GprsArchCreator(List.of(f, other)).LoadArch();
            // AssertionError is an Error, so the catch below, which takes only Exception, lets it
            // through if the pair is accepted.
            throw new AssertionError("файлы разных приборов приняты");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Файлы с разных устройств не могут быть помещены в один отчет."), e.getMessage());
        }
    }

    /**
     * Flattens a filled report into the full text of each text element, page by page.
     */
    static List<String> reportTexts(JasperPrint print) {
        List<String> texts = new ArrayList<>();
        for (JRPrintPage p : print.getPages())
            collect(p.getElements(), texts);
        return texts;
    }

    static void collect(List<JRPrintElement> elements, List<String> texts) {
        for (JRPrintElement e : elements) {
            if (e instanceof JRPrintText) texts.add(((JRPrintText) e).getFullText());
            // Frames hold nested elements, so they are walked recursively.
            if (e instanceof JRPrintFrame) collect(((JRPrintFrame) e).getElements(), texts);
        }
    }

    /**
     * Looks through AWT frames for a visible one holding a JRViewer. It reads the viewer's private
     * viewerContext field by reflection to get the JasperPrint. It then disposes the frame, so a
     * later call can only find a newer viewer. Returns null while no viewer is shown.
     */
    static JasperPrint shownReport() throws Exception {
        for (Frame fr : Frame.getFrames()) {
            JRViewer v = find(fr);
            if (fr.isVisible() && v != null) {
                Field ctx = JRViewer.class.getDeclaredField("viewerContext");
                ctx.setAccessible(true);
                JasperPrint print = ((JRViewerController) ctx.get(v)).getJasperPrint();
                fr.dispose();
                return print;
            }
        }
        return null;
    }

    /**
     * Depth-first search of the component tree that returns the first JRViewer found.
     */
    static JRViewer find(Container c) {
        for (Component ch : c.getComponents()) {
            if (ch instanceof JRViewer) return (JRViewer) ch;
            JRViewer v = ch instanceof Container ? find((Container) ch) : null;
            if (v != null) return v;
        }
        return null;
    }

    @Test
    @Order(6)
    void reportShowsProtocolInViewer() throws Exception {
        Fx.later(() -> c.BtnReportClicked(null));
        Fx.waitFor("окно отчета", () -> c.reportDlgStage.isShowing(), 10);
        Fx.run(() -> {
            ReportController r = c.reportDlgController;
            // The dialog's defaults are the hourly type and contract hour 10.
            assertEquals("Часовой", r.cbReportType.getValue());
            assertEquals(10, r.reportContractHourSpin.getValue());
            r.cbReportType.getSelectionModel().select("Суточный");
            r.dtReportFrom.setDateTimeValue(from);
            // ровно одни сутки: с контрактного часа (10:00) до 09:00 следующего дня
            r.dtReportTo.setDateTimeValue(from.plusDays(1).withHour(9));
            r.chbUseHoursData.setSelected(true);
            r.BtnReportOkClicked(null);
            assertFalse(c.reportDlgStage.isShowing());
        });
        JasperPrint print = null;
        // Polls every 200 ms, up to 100 times (20 s), until shownReport finds the viewer frame.
        for (int i = 0; i < 100 && print == null; i++) {
            Thread.sleep(200);
            print = shownReport();
        }
        List<String> t = reportTexts(print);
        assertTrue(t.contains("Суточный протокол архива параметров комплекса ГСП-01-4"), t.toString());
        assertTrue(t.contains("Зав.№ комплекса 2401017") && t.contains("Контрактный час: 10"), t.toString());
        assertTrue(t.contains("Итого"), t.toString());
        // сутки собраны из 24 часовых записей начиная с контрактного часа
        String day = Controller.dateTimeDayFormatter.format(from) + " - " + Controller.dateTimeDayFormatter.format(from.plusDays(1));
        assertTrue(t.contains(day), t.toString());

        // сохраненный отчет .jrprint открывается в том же просмотрщике
        Map<String, Object> params = new HashMap<>();
        params.put("Header", "Сохраненный отчет");
        params.put("ItemDataSource", new net.sf.jasperreports.engine.data.JRBeanCollectionDataSource(new ArrayList<>()));
        File jr = new File(dir, "report.jrprint");
        // A blank report is compiled from the classpath template, filled with a Header parameter
        // and an empty item source, and saved. Opening it should therefore show that header text.
        JRSaver.saveObject(JasperFillManager.fillReport(JasperCompileManager.compileReport(
                getClass().getResourceAsStream("/Blank_A4.jrxml")), params, new JREmptyDataSource()), jr);
        // The same GPRS-files button also accepts a .jrprint file and shows it in the viewer.
        Fx.later(() -> c.BtnArchGprsClicked(null));
        Fx.chooseFile("Выберите загруженные по GPRS файлы", jr.getAbsolutePath());
        print = null;
        // Half the earlier polling budget: 50 tries of 200 ms.
        for (int i = 0; i < 50 && print == null; i++) {
            Thread.sleep(200);
            print = shownReport();
        }
        assertTrue(reportTexts(print).contains("Сохраненный отчет"));
    }

    // пункт меню «Выгрузить», в окне выгрузки отмечен часовой архив, «Сохранить», файл для него
    static void export(Runnable menuItem, File f) throws Exception {
        // Waits for the export window with a limit of 10, clicks Save, and answers the file
        // chooser for the hourly archive. It then expects the success alert.
        Fx.later(menuItem);
        Fx.waitFor("окно выгрузки", () -> c.exportStage.isShowing(), 10);
        Fx.later(() -> c.exportWindowController.BtnSaveClicked(null));
        Fx.chooseFile("Выберите файл для часовых архивов", f.getAbsolutePath());
        assertEquals("Данные успешно выгружены!", Fx.answerAlert());
    }

    @Test
    @Order(7)
    void exportToExcelXmlAndTxt() throws Exception {
        File xml = new File(dir, "hour.xml");
        export(() -> c.ExportToExcel(null), xml);
        int rows = Fx.call(() -> c.archTableHour.getItems().size());
        Element table = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml)
                .getElementsByTagName("Table").item(0);
        // Thirteen rows come before the data rows. With 63 table rows, ExpandedRowCount is 76 and
        // the sheet holds 76 Row elements.
        assertEquals(String.valueOf(13 + rows), table.getAttribute("ss:ExpandedRowCount"));
        assertEquals(13 + rows, table.getElementsByTagName("Row").getLength());
        int dataCells = 0;
        for (int i = 0; i < table.getElementsByTagName("Cell").getLength(); i++)
            if ("s66".equals(((Element) table.getElementsByTagName("Cell").item(i)).getAttribute("ss:StyleID"))) dataCells++;
        assertEquals(rows * 11, dataCells);

        File txt = new File(dir, "hour.txt");
        export(() -> c.ExportToTxt(null), txt);
        List<String> lines = Files.readAllLines(txt.toPath(), StandardCharsets.UTF_8);
        assertEquals("Часовой протокол архива параметров комплекса ГСП-01-4", lines.get(0));
        assertTrue(lines.get(lines.size() - 1).startsWith("Итого\t"));
        // All lines after the marker except one are table rows, with the Итого total last. With
        // the marker at index 10 and 63 rows, the file has 75 lines, and 75 - 10 - 2 = 63.
        assertEquals(rows, lines.size() - lines.indexOf("Таблица:") - 2);
    }
}
