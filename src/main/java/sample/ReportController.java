/*
 * Drives a report settings dialog. initialize fills in the three report types and an hour spinner.
 * setParent and setStage link the dialog to the main controller and its window. Each time the
 * window is shown, the type, period and contract hour are copied from the parent. OK passes the
 * choices back to the parent's ShowLoadedReport.
 */
package sample;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.stage.Stage;

import tornadofx.control.DateTimePicker;

public class ReportController implements Initializable {
    public Controller parent;
    public Stage thisStage;
    public ComboBox<String> cbReportType;
    public DateTimePicker dtReportFrom, dtReportTo;
    public Spinner<Integer> reportContractHourSpin;
    public CheckBox chbUseHoursData;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        cbReportType.setItems(FXCollections.observableArrayList("Часовой", "Суточный", "Месячный"));
        cbReportType.getSelectionModel().select(0);
        // Hours run from 0 to 23 and start at 0.
        reportContractHourSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 23, 0));
    }

    public void setParent(Controller c) {
        parent = c;
    }

    // при открытии окна тип, период и контрактный час берутся из вкладок архивов и настроек
    public void setStage(Stage c) {
        thisStage = c;
        thisStage.setOnShowing(event -> {
            // Only the index is copied, so these items must be in the same order as the parent's
            // archive type list.
            cbReportType.getSelectionModel().select(parent.cbArchType.getSelectionModel().getSelectedIndex());
            dtReportFrom.setDateTimeValue(parent.dtPickerFrom.getDateTimeValue());
            dtReportTo.setDateTimeValue(parent.dtPickerTo.getDateTimeValue());
            reportContractHourSpin.getValueFactory().setValue((Integer) parent.contractHourSpin.getValue());
        });
    }

    public void BtnReportOkClicked(ActionEvent actionEvent) {
        thisStage.close();
        // The type is passed as a list index: 0 hourly, 1 daily, 2 monthly.
        parent.ShowLoadedReport(cbReportType.getSelectionModel().getSelectedIndex(),
                dtReportFrom.getDateTimeValue(), dtReportTo.getDateTimeValue(),
                reportContractHourSpin.getValue(), chbUseHoursData.isSelected());
    }
}
