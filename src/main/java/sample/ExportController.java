/*
 * Drives a dialog that writes the hourly, daily and monthly archive tables to report files, as XML
 * or text. The opener hands in the tables, metadata, date ranges, report strings, stage and format
 * through the setters. The save button reads the three check boxes and, for each ticked archive in
 * hour, day, month order, runs SaveXmlData or SaveTxtData. That method asks for a target file and
 * passes the table, the matching date range and the metadata to a report creator. The results are
 * combined into one final message, then the stage is closed.
 */
package sample;

import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ExportController implements Initializable {
    public Controller parent;
    public Stage thisStage;
    public CheckBox chBHour;
    public CheckBox chBDay;
    public CheckBox chBMonth;
    /**
     * Chooses between the XML and text branch in BtnSaveClicked; any value other than expTypeXml,
     * null included, takes the text branch.
     */
    private ExportType expType;

    private GprsFileMetaInfo mdi;
    private TableView<archdata_t> arh;
    private TableView<archdata_t> ard;
    private TableView<archdata_t> arm;
    /**
     * Date bounds per archive kind, picked by archType 0, 1 or other in the save methods; a null
     * bound is shown as the current time in the report header.
     */
    private LocalDateTime dtminHour;
    private LocalDateTime dtmaxHour;
    private LocalDateTime dtminDay;
    private LocalDateTime dtmaxDay;
    private LocalDateTime dtminMonth;
    private LocalDateTime dtmaxMonth;
    private String complexSN;     // серийный номер комплекса
    private String counterSN;     // серийный номер счётчика
    private String potr;          // потребитель
    private String potrAddr;      // адрес потребителя
    private String archLoadDateTime; // Дата/время загрузки архивов

    /**
     * Stores header values that are passed unchanged to each report creator; any left unset are
     * passed as null.
     */
    public void SetReportStrings(String complexSN, String counterSN,
                                 String potr, String potrAddr, String archLoadDateTime){
        this.complexSN = complexSN;
        this.counterSN = counterSN;
        this.potr = potr;
        this.potrAddr = potrAddr;
        this.archLoadDateTime = archLoadDateTime;
    }

    public enum ExportType{
        expTypeXml,
        expTypeTxt
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    public void SetDates(LocalDateTime dtminHour, LocalDateTime dtmaxHour,
                         LocalDateTime dtminDay,  LocalDateTime dtmaxDay,
                         LocalDateTime dtminMonth, LocalDateTime dtmaxMonth){
        this.dtminHour  = dtminHour;
        this.dtmaxHour  = dtmaxHour;
        this.dtminDay   = dtminDay;
        this.dtmaxDay   = dtmaxDay;
        this.dtminMonth = dtminMonth;
        this.dtmaxMonth = dtmaxMonth;
    }

    public void setParent(Controller controller) {
        this.parent = controller;
    }

    public void setStage(Stage stage) {
        this.thisStage = stage;
    }

    /**
     * Each table setter returns this so the opener can chain the calls; a table left unset is
     * handed to the creator as null if its box is ticked.
     */
    public ExportController SetArchDataHour(TableView<archdata_t> archTableHour){
        this.arh = archTableHour;
        return this;
    }

    public ExportController SetArchDataDay(TableView<archdata_t> archTableDay){
        this.ard = archTableDay;
        return this;
    }

    public ExportController SetArchDataMonth(TableView<archdata_t> archTableMonth){
        this.arm = archTableMonth;
        return this;
    }

    /**
     * Must be set before saving: BtnSaveClicked does nothing while it is null, and the save
     * methods read the version, contract hour and device fields from it.
     */
    public ExportController SetMetaDataInfo(GprsFileMetaInfo mdi){
        this.mdi = mdi;
        return this;
    }

    public ExportController SetExportType(ExportType type){
        this.expType = type;
        return this;
    }

    /**
     * Returns true when the file was written or the dialog was cancelled, and false when the
     * creator's SaveToFile fails, after a warning naming the path. The dialog's owner is
     * thisStage's window, so setStage must have been called first.
     */
    boolean SaveXmlData(String dlgTitle, TableView<archdata_t> table, int archType, String archTypeStr) {
        // создаём XML-отчёт
        XmlReportCreator xml = new XmlReportCreator(table, mdi.version);

        // открываем диалоговое окно сохранения файла
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(dlgTitle);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Файл Excel XML", "*.xml"));
        File f = fileChooser.showSaveDialog(thisStage.getScene().getWindow());
        // A cancelled dialog counts as success, so skipping one archive does not turn the final
        // message into an error.
        if (f==null)
            return true;

        // archType 0 takes the hour range, 1 the day range and any other value the month range;
        // BtnSaveClicked passes 0, 1 and 2.
        LocalDateTime dtmin;
        LocalDateTime dtmax;

        // выбираем диапазон дат
        if (archType == 0) {
            dtmin = dtminHour;
            dtmax = dtmaxHour;
        } else if (archType == 1) {
            dtmin = dtminDay;
            dtmax = dtmaxDay;
        } else {
            dtmin = dtminMonth;
            dtmax = dtmaxMonth;
        }
        if (dtmin == null) dtmin = LocalDateTime.now();
        if (dtmax == null) dtmax = LocalDateTime.now();

        // строим строку диапазона дат выгрузки
        String archCreated = "Архив выгружен за период: от " + Controller.dateTimeFormatter.format(dtmin) +
                                                " до " + Controller.dateTimeFormatter.format(dtmax);
        // The contract hour is narrowed to int and sent as its decimal text, so 10 becomes "10".
        Integer contrHour = (int)mdi.contractHour;

        // сохраняем файл
        boolean res = xml.SaveToFile(f.getPath(), archTypeStr,
                complexSN, counterSN, potr, potrAddr, archCreated, archLoadDateTime,
                mdi.ctrType, mdi.imei, (int) mdi.hwVersion,
                mdi.iccid, contrHour.toString());
        // This per-file warning comes in addition to the summary message BtnSaveClicked shows
        // afterwards.
        if (res == false){
            Controller.MessageBox(f.getPath(), "Ошибка выгрузки отчета!", Alert.AlertType.WARNING, ButtonType.OK);
        }
        return res;
    }

    /**
     * Mirrors SaveXmlData step for step, with a TXT filter and TxtReportCreator in place of the
     * XML ones; a change to the range or header logic has to be made in both.
     */
    boolean SaveTxtData(String dlgTitle, TableView<archdata_t> table, int archType, String archTypeStr) {
        // создаём текстовый отчёт
        TxtReportCreator txt = new TxtReportCreator(table, mdi.version);

        // открываем диалоговое окно сохранения файла
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(dlgTitle);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Текстовый файл TXT", "*.txt"));
        File f = fileChooser.showSaveDialog(thisStage.getScene().getWindow());
        if (f==null)
            return true;

        LocalDateTime dtmin;
        LocalDateTime dtmax;

        // выбираем диапазон дат
        if (archType == 0) {
            dtmin = dtminHour;
            dtmax = dtmaxHour;
        } else if (archType == 1) {
            dtmin = dtminDay;
            dtmax = dtmaxDay;
        } else {
            dtmin = dtminMonth;
            dtmax = dtmaxMonth;
        }
        if (dtmin == null) dtmin = LocalDateTime.now();
        if (dtmax == null) dtmax = LocalDateTime.now();

        // строим строку диапазона дат выгрузки
        String archCreated = "Архив выгружен за период: от " + Controller.dateTimeFormatter.format(dtmin) +
                " до " + Controller.dateTimeFormatter.format(dtmax);
        Integer contrHour = (int)mdi.contractHour;

        // сохраняем файл
        boolean res = txt.SaveToFile(f.getPath(), archTypeStr,
                complexSN, counterSN, potr, potrAddr, archCreated, archLoadDateTime,
                mdi.ctrType, mdi.imei, (int) mdi.hwVersion,
                mdi.iccid, contrHour.toString());
        if (res == false){
            Controller.MessageBox(f.getPath(), "Ошибка выгрузки отчета!", Alert.AlertType.WARNING, ButtonType.OK);
        }
        return res;
    }

    /**
     * Each ticked archive opens its own save dialog in turn. Example: hour and month are ticked
     * with XML chosen, the first dialog is cancelled and the month file saves, so res stays true
     * and the success message shows.
     */
    public void BtnSaveClicked(ActionEvent actionEvent) {
        // небольшая проверка
        if (mdi == null)
            return;

        ExportParams ep = new ExportParams(
                chBHour.isSelected(),
                chBDay.isSelected(),
                chBMonth.isSelected(),
                expType);

        // Results are folded with a non-short-circuit &=, so a failed archive does not stop later
        // ones from being offered; with no box ticked res stays true and success is reported.
        boolean res = true;

        // сохранение архивов в одном из двух форматов
        if (expType == ExportType.expTypeXml) {
            if (ep.useArchHour)
                res &= SaveXmlData("Выберите файл для часовых архивов", arh, 0, "Часовой");
            if (ep.useArchDay)
                res &= SaveXmlData("Выберите файл для суточных архивов", ard, 1, "Суточный");
            if (ep.useArchMonth)
                res &= SaveXmlData("Выберите файл для месячных архивов", arm, 2, "Месячный");
        } else { // Txt
            if (ep.useArchHour)
                res &= SaveTxtData("Выберите файл для часовых архивов", arh, 0, "Часовой");
            if (ep.useArchDay)
                res &= SaveTxtData("Выберите файл для суточных архивов", ard, 1, "Суточный");
            if (ep.useArchMonth)
                res &= SaveTxtData("Выберите файл для месячных архивов", arm, 2, "Месячный");
        }

        // выводим сообщение об окончании процедуры
        if (res) {
            Controller.MessageBox("Данные успешно выгружены!", "", Alert.AlertType.INFORMATION, ButtonType.OK);
        } else {
            Controller.MessageBox("Ошибка выгрузки отчета!", "", Alert.AlertType.WARNING, ButtonType.OK);
        }
        // The stage closes after success and failure alike.
        thisStage.close();
    }
}
