package sample;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import tornadofx.control.DateTimePicker;

public class Controller implements Initializable {
    public ModbusController mbController; //контроллер интерфейса MODBUS
    public MBRegManager mbRegManager; //менеджер регистров
    //--------------------------------------------------------------------------------------------------------------------

    public Integer g_archHoursCount =0;
    public Integer g_archDaysCount = 0;
    public Integer g_archMonthsCount = 0;

    public LocalDateTime g_dt = LocalDateTime.now(); //текущее время в системе

    public ArchLoad g_loader = new ArchLoad(); //параметры загрузчика архивов

    public String g_complexSN = "";
    public String g_counterSN = "";
    public String g_archLoadDateTime = "";
    public String g_potr ="";
    public String g_potrAddr ="";

    public GprsFileMetaInfo g_metaInfo = null;
    public byte[]g_metaInfoBuffer = null;

    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList<>(); //массив буфера считанных данных (для записи в файл)
    //----------------------------------------------------------------------------------------------------------------------
    // Прочее (FXML)
    public Tab monitoringTab;
    public TableView<ErrorsViewItem> errorsTable;
    public TableColumn<ErrorsViewItem, String> CodeCol;
    public ComboBox<String> cbGPRSsched;
    public Label labelGPRSDate;
    public ComboBox<String> cbGPRSDate;
    public TextField eGPRSDate;
    public AnchorPane settingsAnchor;
    public AnchorPane gprsAnchor;
    public AnchorPane sysAnchor;
    public Label Lbl7; //адрес установки
    //----------------------------------------------------------------------------------------------------------------------

    // архив. тип (FXML)
    public CheckBox chbReadArchAll;

    public Tab archHourTab; //вкладка часового архива FXML
    public Tab archDayTab;
    public Tab archMonthTab;

    LocalDateTime g_arch_dtminHour;
    LocalDateTime g_arch_dtmaxHour;
    LocalDateTime g_arch_dtminDay;
    LocalDateTime g_arch_dtmaxDay;
    LocalDateTime g_arch_dtminMonth;
    LocalDateTime g_arch_dtmaxMonth;

    public TabPane tabPane; //вкладки FXML

    public ComboBox<String> cbArchType; //комбобокс типов архивов FXML
    public Button BtnArchLoad; //кнопка загрузки архивов FXML

    public DateTimePicker dtPickerFrom; //календарь для даты FXML
    public DateTimePicker dtPickerTo; //календарь для даты FXML

    public ProgressBar ProgressBarArch; //прогрессбар при загрузке архивов

    public Label Lbl1; //сведения об архиве FXML
    public Label Lbl2;
    public Label Lbl3;
    public Label Lbl4;
    public Label Lbl5;
    public Label Lbl6;

    //---------------------------------------------------------------------------------------------------------------
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    //-----------------------------------------------------------------------------------------------------------
    public void BtnArchLoadClicked(ActionEvent actionEvent)
    {
        ArrayList<MBReg> data = new ArrayList<>();
        ArrayList<MBPacket> answers = new ArrayList<>();

        MBReg p =null;

        if (g_loader.loading)
        {
            g_loader.loading = false;

            BtnArchLoad.setText("Загрузить");
            ProgressBarArch.setProgress(0);
            ProgressBarArch.setVisible(false);

            Lbl1.setText("Зав. номер счетчика: загрузка отменена");
            Lbl2.setText("Зав. номер комплекса: загрузка отменена");
            Lbl3.setText("Дата и время выгрузки архива: загрузка отменена");
            Lbl4.setText("Тип архива: загрузка отменена");
            Lbl5.setText("Архив выгружен за период: загрузка отменена");
            Lbl6.setText("Потребитель: загрузка отменена");
            Lbl7.setText("Адрес установки: загрузка отменена");

            Lbl1.setVisible(false);
            Lbl2.setVisible(false);
            Lbl3.setVisible(false);
            Lbl4.setVisible(false);
            Lbl5.setVisible(false);
            Lbl6.setVisible(false);
            Lbl7.setVisible(false);

            settingsAnchor.setDisable(false);
            gprsAnchor.setDisable(false);
            sysAnchor.setDisable(false);

            return;
        }

        g_metaInfoBuffer =null;

        //читаем заводские номера счетчика и комплекса------------------------------------------------
        data.clear();

        p = mbRegManager.GetReg("mbr_setSNcounter");
        data.add(p);

        p = mbRegManager.GetReg("mbr_setSNcomplex");
        data.add(p);

        //читаем имя потребителя
        MBRequest potrReq = CreateReadStringPacket(mbController.getAddress(), 12, priority_t.HOLDING_PRIORITY, null);
        MBPacket answerPotr = new MBPacket();

        if (MBState.mbOk == mbController.getRtu().SendAndReadSync(potrReq.packet, answerPotr))
        {
            g_potr = ConvertAnswerToString(answerPotr.data);
        }

        //читаем адрес установки
        MBRequest potrAddrReq = CreateReadStringPacket(mbController.getAddress(), 17, priority_t.HOLDING_PRIORITY, null);
        MBPacket answerPotrAddr = new MBPacket();

        if (MBState.mbOk == mbController.getRtu().SendAndReadSync(potrAddrReq.packet, answerPotrAddr))
        {
            g_potrAddr = ConvertAnswerToString(answerPotrAddr.data);
        }

        //читаем метаданные
        MBRequest metaReq = CreateReadStringPacket(mbController.getAddress(), 13, priority_t.HOLDING_PRIORITY, null);
        MBPacket answerMeta = new MBPacket();

        if (MBState.mbOk == mbController.getRtu().SendAndReadSync(metaReq.packet, answerMeta))
        {
            g_metaInfo = ConvertAnswerToMetaInfo(answerMeta.data);

            g_metaInfoBuffer = new byte[answerMeta.data.size()-2];

            for (int i=2; i < answerMeta.data.size(); i++)
            {
                g_metaInfoBuffer[i-2] = answerMeta.data.get(i);
            }

        }

        //читаем данные
        SendPacketsSync(mbController.getAddress(), (byte) 4, data, answers);

        p = mbRegManager.GetReg("mbr_setSNcounter");
        g_counterSN = p.AsInt().toString();
        Lbl1.setText("Зав. номер счетчика: "+ g_counterSN);

        p = mbRegManager.GetReg("mbr_setSNcomplex");
        g_complexSN = p.AsInt().toString();
        Lbl2.setText("Зав. номер комплекса: "+ g_complexSN);

        Lbl3.setText("Потребитель: "+ g_potr);

        Lbl7.setText("Адрес установки: "+ g_potrAddr);

        //дата и время выгрузки архива-------------------------------------------
        g_archLoadDateTime = dateTimeFormatter.format(g_dt);
        Lbl4.setText("Дата и время выгрузки архива: "+ g_archLoadDateTime);

        //---------------------------------------------------------------------------------

        Lbl1.setVisible(true);
        Lbl2.setVisible(true);
        Lbl3.setVisible(true);
        Lbl4.setVisible(true);
        Lbl5.setVisible(true);
        Lbl6.setVisible(true);
        Lbl7.setVisible(true);

        Integer archTypeIdx = cbArchType.getSelectionModel().getSelectedIndex();

        LocalDateTime dtmin = LocalDateTime.of(dtPickerFrom.getDateTimeValue().getYear(), dtPickerFrom.getDateTimeValue().getMonthValue(),
                dtPickerFrom.getDateTimeValue().getDayOfMonth(), dtPickerFrom.getDateTimeValue().getHour(),0,0);

        LocalDateTime dtmax = LocalDateTime.of(dtPickerTo.getDateTimeValue().getYear(), dtPickerTo.getDateTimeValue().getMonthValue(),
                dtPickerTo.getDateTimeValue().getDayOfMonth(), dtPickerTo.getDateTimeValue().getHour(),0,0);

        if (archTypeIdx == 0)
        {
            g_arch_dtminHour = dtmin;
            g_arch_dtmaxHour = dtmax;
        }
        else if (archTypeIdx == 1)
        {
            g_arch_dtminDay = dtmin;
            g_arch_dtmaxDay = dtmax;
        }
        else if (archTypeIdx == 2)
        {
            g_arch_dtminMonth = dtmin;
            g_arch_dtmaxMonth = dtmax;
        }

        SelectArchTypeTab(GetCurrentTab(archTypeIdx));

        g_loader.data.clear(); //очищаем прошлые данные
        g_loadedDataBuffer.get(g_loader.arch_type).clear();

        LocalDateTime dt1 = dtmin;
        LocalDateTime dt2 = dtmax;

        Integer year1 = dt1.getYear();
        Integer month1 = dt1.getMonthValue();
        Integer day1 = dt1.getDayOfMonth();
        Integer hour1 = dt1.getHour();

        Integer year2 = dt2.getYear();
        Integer month2 = dt2.getMonthValue();
        Integer day2 = dt2.getDayOfMonth();
        Integer hour2 = dt2.getHour();


        //проверки дат
        if (dt1.compareTo(dt2) > 0)
        {
            MessageBox("", "Неправильно заданы даты загрузки!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ProgressBarArch.setProgress(0);
        ProgressBarArch.setVisible(true);

        Integer stk, enk;

        double progressStep = 0;
        Integer totalRecordsCnt = 0;

        //сколько запрашиваем данных
        if (archTypeIdx == 0) //hour
        {
            stk = DateISOHelper.date_to_iso(year1, month1, day1, hour1);
            enk = DateISOHelper.date_to_iso(year2, month2, day2, hour2);

            g_loader.stkh = stk;
            g_loader.enkh = enk;

            long hours = ChronoUnit.HOURS.between(dt1, dt2)+1; //+1 потому что мы должны считать последний час
            totalRecordsCnt = g_archHoursCount;

            if (hours > g_archHoursCount)
            {
                MessageBox("", "Количество запрашиваемых данных (" + hours + ") превышает максимальное количество данных в БЭК (" + g_archHoursCount+")!", Alert.AlertType.INFORMATION, ButtonType.OK);
            }

            progressStep = 1.0 / hours;
        }
        else if (archTypeIdx == 1) //days
        {
            stk = DateISOHelper.date_to_iso(year1, month1, day1, 0);
            enk = DateISOHelper.date_to_iso(year2, month2, day2, 0);

            g_loader.stkd = stk;
            g_loader.enkd = enk;

            long days = ChronoUnit.DAYS.between(dt1, dt2)+1;
            totalRecordsCnt = g_archDaysCount;

            if (days > g_archDaysCount)
            {
                MessageBox("", "Количество запрашиваемых данных (" + days + ") превышает максимальное количество данных в БЭК (" + g_archDaysCount+")!", Alert.AlertType.INFORMATION, ButtonType.OK);
            }

            progressStep = 1.0 / days;
        }
        else //months
        {
            stk = DateISOHelper.date_to_iso(year1, month1, 1, 0);
            enk = DateISOHelper.date_to_iso(year2, month2, 1, 0);

            g_loader.stkm = stk;
            g_loader.enkm = enk;

            long months = ChronoUnit.MONTHS.between(dt1, dt2)+1;
            totalRecordsCnt = g_archMonthsCount;

            if (months > g_archMonthsCount)
            {
                MessageBox("", "Количество запрашиваемых данных (" + months + ") превышает максимальное количество данных в БЭК (" + g_archMonthsCount+")!", Alert.AlertType.INFORMATION, ButtonType.OK);
            }

            progressStep = 1.0 / months;
        }


        //начинаем загрузку архива
        g_loader.start = dt1;
        g_loader.stop = dt2;
        g_loader.shift = 0;
        g_loader.current = dt1;
        g_loader.arch_type = archTypeIdx;

        g_loader.loadAll = chbReadArchAll.isSelected();

        g_metaInfo.archType = archTypeIdx.byteValue();

        g_loadedDataBuffer.get(g_loader.arch_type).clear();

        //блокируем элементы интерфейса
        settingsAnchor.setDisable(true);
        gprsAnchor.setDisable(true);
        sysAnchor.setDisable(true);

        BtnArchLoad.setText("Отменить");

        g_loader.loading = true;

        //решаем какой метод выбрать
        if (chbReadArchAll.isSelected() == false)
        {
            LoadArchivesFast(stk, enk, archTypeIdx, progressStep);
        }
        else
        {
            progressStep = 1.0 / totalRecordsCnt;
            LoadArchives(totalRecordsCnt, archTypeIdx, progressStep);
        }

    }
    //--------------------------------------------------------------------------------------------------------------------
    //получить вкладку
    private Tab GetCurrentTab(Integer archTypeIdx)
    {
        int idx = archTypeIdx;

        if (archTypeIdx == -1)
        {
            if (archHourTab != null && archHourTab.isSelected()) idx = 0;
            if (archDayTab != null && archDayTab.isSelected()) idx = 1;
            if (archMonthTab != null && archMonthTab.isSelected()) idx = 2;
        }

        if (idx == 0) return archHourTab;
        else if (idx == 1) return archDayTab;
        else if (idx == 2) return archMonthTab;

        return archHourTab;
    }
    //--------------------------------------------------------------------------------------------------------------------
    public static archdata_t CreateSummaryArchData(ArrayList<archdata_t> data)
    {
        archdata_t aver = new archdata_t();
        aver.summaryObj = true;

        int dataCnt = 0;

        for(int i=0; i < data.size(); i++)
        {
            dataCnt++;

            aver.p += data.get(i).p;
            aver.t += data.get(i).t;
            aver.k += data.get(i).k;

            aver.v += data.get(i).v;
            aver.vst += data.get(i).vst;
            aver.vsterr += data.get(i).vsterr;
        }

        aver.isInited = (dataCnt != 0);

        //вычисляем средние
        if (dataCnt > 0)
        {
            aver.p/=dataCnt;
            aver.t/=dataCnt;
            aver.k/=dataCnt;
        }

        return aver;
    }
    //----------------------------------------------------------------------------------------------------------------------
    ArrayList<ArrayList<archdata_t>> loadedArchData = null;
    //----------------------------------------------------------------------------------------------------------------------
    //заполняем таблицу
    private void FillArchTable(ArrayList<archdata_t> data, TableView<archdata_t> table, int archType)
    {
        table.getItems().clear();

        archdata_t aver = new archdata_t();
        aver.summaryObj = true;
        aver.isInited = true;

        int dataCnt = 0;

        if (archType < 0 || archType > 2) archType = 0;

        //здесь будет лежать переданная таблица
        //очищаем старые данные для архива
        ArrayList<archdata_t> ard = loadedArchData.get(archType);
        if (ard != data)
        {
            ard.clear();
            ard.addAll(data);
        }

        for(int i=0; i < data.size(); i++)
        {
            table.getItems().add(data.get(i));

            dataCnt++;

            aver.p += data.get(i).p;
            aver.t += data.get(i).t;
            aver.k += data.get(i).k;

            aver.v += data.get(i).v;
            aver.vst += data.get(i).vst;
            aver.vsterr += data.get(i).vsterr;
        }

        //вычисляем средние
        if (dataCnt > 0)
        {
            aver.p/=dataCnt;
            aver.t/=dataCnt;
            aver.k/=dataCnt;

            //в конец добавляем средние
            table.getItems().add(aver);
        }
    }


    //----------------------------------------------------------------------------------------------------------------------
    ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];
    //---------------------------------------------------------------------------------------------------------
    public void MonitoringTabSelectionChanged(Event event)
    {
        if (monitoringTab.isSelected())
        {
            monitoringTabTimer.setCycleCount(Timeline.INDEFINITE);
            monitoringTabTimer.playFromStart();
        }
        else
        {
            monitoringTabTimer.stop();
        }
    }
    //----------------------------------------------------------------------------------------------------------------------
    public void ErrorsLinkClicked(ActionEvent actionEvent)
    {
        if (!monitoringTab.isSelected()) tabPane.getSelectionModel().select(monitoringTab);

        //ищем строку с ненулевым статусом
        int errorRow = 0;

        for(int i=0; i < errorsViewData.length; i++)
        {
            if (errorsViewData[i].isInited && (errorsViewData[i].isRaised || errorsViewData[i].extraFlag))
            {
                errorRow =i;
                break;
            }
        }

        errorsTable.requestFocus();
        errorsTable.getSelectionModel().select(errorRow, CodeCol);
    }

    //----------------------------------------------------------------------------------------------------------------------
    List<String> lcbGprs = new ArrayList<>();

    public void cbGPRSSchedChanged(ActionEvent actionEvent) {
        if (lcbGprs.indexOf(cbGPRSsched.getSelectionModel().getSelectedItem()) == 0 ||
                lcbGprs.indexOf(cbGPRSsched.getSelectionModel().getSelectedItem()) == 3 ||
                lcbGprs.indexOf(cbGPRSsched.getSelectionModel().getSelectedItem()) == 4)
        {
            labelGPRSDate.setVisible(false);
            eGPRSDate.setVisible(false);
            cbGPRSDate.setVisible(false);
        }
        else if (lcbGprs.indexOf(cbGPRSsched.getSelectionModel().getSelectedItem()) == 1)
        {
            labelGPRSDate.setVisible(true);
            eGPRSDate.setVisible(false);
            cbGPRSDate.setVisible(true);
        }
        else
        {
            labelGPRSDate.setVisible(true);
            eGPRSDate.setVisible(true);
            cbGPRSDate.setVisible(false);
        }
    }
}
