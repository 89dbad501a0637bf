package sample;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

public class Controller implements Initializable
{
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public ComboBox cbMqttSched;
    public ComboBox cbMqttDate;
    public Label labelMqttDate;
    public TextField eMqttDate;
    public TextField ERtcMin;
    public ComboBox cbRtcDir;
    public TextField ERtcDays;
    public static DateTimeFormatter dateTimeDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static DateTimeFormatter dateTimeHourFormatter = DateTimeFormatter.ofPattern("HH:00");
    public static DateTimeFormatter dateTimeDayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static DateTimeFormatter dateTimeMonthFormatter = DateTimeFormatter.ofPattern("MM.yyyy");

    EWController eventsWindowController;
    Stage ewStage;

    List<String> lcbGprs = new ArrayList<String>();

    public void cbMqttSchedChanged(ActionEvent actionEvent) {
        if(lcbGprs.indexOf(cbMqttSched.getSelectionModel().getSelectedItem()) == 0 || lcbGprs.indexOf(cbMqttSched.getSelectionModel().getSelectedItem()) == 3 || lcbGprs.indexOf(cbMqttSched.getSelectionModel().getSelectedItem()) == 4) {
            labelMqttDate.setVisible(false);
            eMqttDate.setVisible(false);
            cbMqttDate.setVisible(false);
        } else if (lcbGprs.indexOf(cbMqttSched.getSelectionModel().getSelectedItem()) == 1) {
            labelMqttDate.setVisible(true);
            eMqttDate.setVisible(false);
            cbMqttDate.setVisible(true);
        } else {
            labelMqttDate.setVisible(true);
            eMqttDate.setVisible(true);
            cbMqttDate.setVisible(false);
        }
    }

    public void BtnRtcCalib2Clicked(ActionEvent actionEvent) {
        if(ERtcMin.getText().isEmpty()) {
            MessageBox("", "Значение минут калибровки времени должно быть от 0 до 999", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(ERtcDays.getText().isEmpty()){
            MessageBox("", "Значение дней калибровки времени должно быть от 1 до 999", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        Integer minutes = Integer.parseInt(ERtcMin.getText());
        Integer days = Integer.parseInt(ERtcDays.getText());
        Integer sign = cbRtcDir.getSelectionModel().getSelectedIndex() == 0 ? 1 : -1;
        if(minutes < 0 || minutes > 999) {
            MessageBox("", "Значение минут калибровки времени должно быть от 0 до 999", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(days < 1 || days > 999)
        {
            MessageBox("", "Значение дней калибровки времени должно быть от 1 до 999", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        float secs1 = (float) (minutes*60);
        float secs2 = (float) (days*24*60*60);
        // scale the nominal value 16 by the drift measured over the given period
        float realFreq = ((secs2 + sign*secs1)/secs2)*16;
        if(realFreq < 0){
            MessageBox("", "Неверные данные для калибровки: "+minutes+" "+days, Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> regs = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("mb_rtc_calib2_enabled");
        p.SetInt16(1);
        regs.add(p);
        p = mbRegManager.GetReg("mb_rtc_calib2_realfreq");
        p.SetFloat(realFreq);
        regs.add(p);

        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), (byte)16, regs, answers);
        p = mbRegManager.GetReg("frtc_calib2");
        if(ForceSingleCoilSync(p.addr, true)){
            MessageBox("", "Время откалибровано!", Alert.AlertType.INFORMATION, ButtonType.OK);

        }
    }

    public void BtnHttpSendStopClicked(ActionEvent actionEvent) {
        MBReg p = mbRegManager.GetReg("fCancelGprsSend");
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));
        ForceSingleCoilAsync(p.addr, true, cb);
    }

    private static ObservableValue archEventsValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        if (!(((archdata_t)cellData.getValue()).summaryObj))
            return new ReadOnlyStringWrapper(BuildEventsString(((archdata_t)cellData.getValue()).events));
        else {
            return new ReadOnlyStringWrapper("---");
        }
    }

    private static ObservableValue archVsterrallValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, ((archdata_t) cellData.getValue()).vsterrall));
    }

    private static ObservableValue archVstallValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, ((archdata_t) cellData.getValue()).vstall));
    }

    private static ObservableValue archVallValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vFormat, ((archdata_t) cellData.getValue()).vall));
    }

    private static ObservableValue archVsterrValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, ((archdata_t) cellData.getValue()).vsterr));
    }

    private static ObservableValue archVstValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, ((archdata_t) cellData.getValue()).vst));
    }

    private static ObservableValue archVValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vFormat, ((archdata_t) cellData.getValue()).v));
    }

    private static ObservableValue archKValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.kFormat, ((archdata_t) cellData.getValue()).k));
    }

    private static ObservableValue archTValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.tFormat, ((archdata_t) cellData.getValue()).t));
    }

    private static ObservableValue archPValue(TableColumn.CellDataFeatures cellData) {
        if (!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.pFormat, ((archdata_t) cellData.getValue()).p));
    }

    private static ObservableValue archPeriodValue(TableColumn.CellDataFeatures cellData) {
        if(!(((archdata_t)cellData.getValue()).isInited))
            return new ReadOnlyStringWrapper("---");
        if(((archdata_t)cellData.getValue()).summaryObj)
            return new ReadOnlyStringWrapper("Итого");
        else {
            if(((archdata_t)cellData.getValue()).archType == 0) {
                String s = dateTimeDateFormatter.format(((archdata_t)cellData.getValue()).dt) + " " + dateTimeHourFormatter.format(((archdata_t)cellData.getValue()).dt) + " - " +
                        dateTimeHourFormatter.format(((archdata_t)cellData.getValue()).dt.plusHours(1));
                return new ReadOnlyStringWrapper(s);
            } else if (((archdata_t)cellData.getValue()).archType == 1) {
                String s = dateTimeDayFormatter.format(((archdata_t)cellData.getValue()).dt) + " - " +
                        dateTimeDayFormatter.format(((archdata_t)cellData.getValue()).dt.plusDays(1));
                return new ReadOnlyStringWrapper(s);
            } else if(((archdata_t)cellData.getValue()).archType == 2) {
                String s = dateTimeMonthFormatter.format(((archdata_t)cellData.getValue()).dt) + " - " +
                        dateTimeMonthFormatter.format(((archdata_t)cellData.getValue()).dt.plusMonths(1));
                return new ReadOnlyStringWrapper(s);
            }
            return new ReadOnlyStringWrapper("---");
        }
    }

    private TableRow archRowFactory(TableView table) {
        final TableRow<archdata_t> row = new TableRow<>();
        row.setOnMouseClicked(clickEvent -> this.archRowDoubleClicked(row, clickEvent));
        return row;
    }

    private void archRowDoubleClicked(TableRow row, MouseEvent event) {
        if(event.getClickCount() == 2 && (!row.isEmpty())) {
            archdata_t rowData = (archdata_t) row.getItem();
            System.out.println("Double click on: "+rowData.events);
            eventsWindowController.eventTextFlow.getChildren().clear();
            for(int i=0;i<32;i++){
                if((rowData.events & (1<<i)) != 0){
                    StringBuilder res = new StringBuilder();
                    res.append(String.valueOf(i+1));
                    res.append(" - ");
                    res.append(GetEventText(1<<i));
                    res.append("\n");
                    eventsWindowController.eventTextFlow.getChildren().add(new Text(res.toString()));
                }
            }
            ewStage.show();
            ewStage.toFront();
        }
    }

    private ObservableValue errorsStateValue(TableColumn.CellDataFeatures cellData) {
        if(!mbController.getConnected())
            return new ReadOnlyStringWrapper("");
        if(!((ErrorsViewItem)cellData.getValue()).isInited)
            return new ReadOnlyStringWrapper("");
        if(((ErrorsViewItem)cellData.getValue()).isSpecial) {
            if(((ErrorsViewItem)cellData.getValue()).fval >= 70.0f)
                return new ReadOnlyStringWrapper("Нормальный заряд");
            else if(((ErrorsViewItem)cellData.getValue()).fval >= 40.0f)
                return new ReadOnlyStringWrapper("Средний заряд");
            else if(((ErrorsViewItem)cellData.getValue()).fval >= 10.0f)
                return new ReadOnlyStringWrapper("Низкий заряд");
            else
                return new ReadOnlyStringWrapper("Критический заряд");
        }
        if(((ErrorsViewItem)cellData.getValue()).isRaised)
            return new ReadOnlyStringWrapper(((ErrorsViewItem) cellData.getValue()).description);
        else if(((ErrorsViewItem) cellData.getValue()).extraFlag)
            return new ReadOnlyStringWrapper(((ErrorsViewItem) cellData.getValue()).extraDescr);
        return new ReadOnlyStringWrapper("");
    }

    private ObservableValue errorsStatusValue(TableColumn.CellDataFeatures cellData) {
        if(!mbController.getConnected())
            return new ReadOnlyStringWrapper("");
        if(!((ErrorsViewItem)cellData.getValue()).isInited)
            return new ReadOnlyStringWrapper("");
        if(((ErrorsViewItem)cellData.getValue()).isSpecial)
            return new ReadOnlyStringWrapper(String.format("%.1f", ((ErrorsViewItem)cellData.getValue()).fval)+" %");
        if(((ErrorsViewItem)cellData.getValue()).isRaised || ((ErrorsViewItem)cellData.getValue()).extraFlag)
            return new ReadOnlyStringWrapper("есть ошибка");
        else
            return new ReadOnlyStringWrapper("нет ошибки");
    }

    private static ObservableValue errorsNameValue(TableColumn.CellDataFeatures cellData) {
        String s = ((ErrorsViewItem)cellData.getValue()).name;
        return new ReadOnlyStringWrapper(s);
    }

    private static ObservableValue instantLmValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).lm));
    }

    private static ObservableValue instantCmValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).cm));
    }

    private static ObservableValue instantLdValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).ld));
    }

    private static ObservableValue instantCdValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).cd));
    }

    private static ObservableValue instantLhValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).lh));
    }

    private static ObservableValue instantChValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).ch));
    }

    private static ObservableValue instantValueValue(TableColumn.CellDataFeatures cellData) {
        if(((InstantViewItem)cellData.getValue()).used) {
            if(((InstantViewItem)cellData.getValue()).isLongVal)
                return new ReadOnlyStringWrapper(String.format(((InstantViewItem)cellData.getValue()).format, ((InstantViewItem)cellData.getValue()).dvalue));
            else
                return new ReadOnlyStringWrapper(String.format(((InstantViewItem) cellData.getValue()).format, ((InstantViewItem) cellData.getValue()).iv));
        }
        else if(((InstantViewItem)cellData.getValue()).used2) {
            return new ReadOnlyStringWrapper(String.format(((InstantViewItem) cellData.getValue()).format, ((InstantViewItem) cellData.getValue()).iv * 3600.0F * 1000.0F));
        } else
            return new ReadOnlyStringWrapper("---");
    }

    private static ObservableValue instantNameValue(TableColumn.CellDataFeatures cellData) {
        return new ReadOnlyStringWrapper(((InstantViewItem)cellData.getValue()).ParamName);
    }
}
