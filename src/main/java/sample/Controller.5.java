package sample;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;

public class Controller implements Initializable
{
    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;
    public static LocalDateTime UP_VERSION_DATE = LocalDateTime.of(2025, 4, 12, 0, 0);

    public static Controller This;

    public static Stage Owner;

    public ModbusController mbController;
    public MBRegManager mbRegManager;
    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList();

    public TableView<archdata_t> archTableHour;
    public TableColumn<archdata_t, String> DateCol;
    public TableColumn<archdata_t, String> DavlCol;
    public TableColumn<archdata_t, String> TempCol;
    public TableColumn<archdata_t, String> KCol;
    public TableColumn<archdata_t, String> VrabCol;
    public TableColumn<archdata_t, String> VstCol;
    public TableColumn<archdata_t, String> VstErrCol;
    public TableColumn<archdata_t, String> ErrCol;
    public TableColumn<archdata_t, String> VrabAllCol;
    public TableColumn<archdata_t, String> VstAllCol;
    public TableColumn<archdata_t, String> VstErrAllCol;

    public TableView<archdata_t> archTableDay;
    public TableColumn<archdata_t, String> DateCol1;
    public TableColumn<archdata_t, String> DavlCol1;
    public TableColumn<archdata_t, String> TempCol1;
    public TableColumn<archdata_t, String> KCol1;
    public TableColumn<archdata_t, String> VrabCol1;
    public TableColumn<archdata_t, String> VstCol1;
    public TableColumn<archdata_t, String> VstErrCol1;
    public TableColumn<archdata_t, String> ErrCol1;
    public TableColumn<archdata_t, String> VrabAllCol1;
    public TableColumn<archdata_t, String> VstAllCol1;
    public TableColumn<archdata_t, String> VstErrAllCol1;

    public TableView<archdata_t> archTableMonth;
    public TableColumn<archdata_t, String> DateCol2;
    public TableColumn<archdata_t, String> DavlCol2;
    public TableColumn<archdata_t, String> TempCol2;
    public TableColumn<archdata_t, String> KCol2;
    public TableColumn<archdata_t, String> VrabCol2;
    public TableColumn<archdata_t, String> VstCol2;
    public TableColumn<archdata_t, String> VstErrCol2;
    public TableColumn<archdata_t, String> ErrCol2;
    public TableColumn<archdata_t, String> VrabAllCol2;
    public TableColumn<archdata_t, String> VstAllCol2;
    public TableColumn<archdata_t, String> VstErrAllCol2;

    public TextField EtmShift;
    public VBox TopPane;
    public Label DataStatus;
    public Hyperlink ErrorsLink;
    public ComboBox<String> cbGPRSsched;
    public ComboBox<String> cbGPRSDate;
    public TextField eGPRSDate;
    public Button Btn232Refresh;
    public Button BtnBluetoothSetup;
    public Button BtnBluetoothRefresh;
    public Button BtnGPRSSetup;
    public Button BtnGPRSRefresh;
    public TextField gprs_smtp_server;
    public TextField gprs_smtp_port;
    public TextField gprs_smtp_user;
    public TextField gprs_apn;
    public TextField gprs_user;
    public TextField gprs_pwd;
    public TextField gprs_smtp_from_email;
    public TextField gprs_smtp_to_email;
    public TextField gprs_smtp_subject;
    public TextField eGPRSRetryCount;
    public PasswordField gprs_smtp_pwd;
    public Hyperlink AccessLevelCap;
    public Button BtnGPRSSendNow;
    public DatePicker dtGprsForce;
    public TextField gprs_telnum;
    public ComboBox cbGprsOperator;
    public TextField ECurRtcFreq;
    public ComboBox cbPulseCounterType;
    public TextField uppT;
    public TextField gprs_pin;
    public Button BtnCalibTemp0;
    public Button BtnCalibTemp1;
    public Button BtnRegCode;
    public Button BtnLicCode;
    public TextField gprs_smtp_to_emailName;
    public TextField ETempIntOffset;
    public Button BtnSystemTempIntOffset;
    public TextField qcTerm;
    public TextField EPotrebAddr;
    public Label Lbl7;
    public CheckComboBox<String> cbGPRSSendDataType;
    public Button BtnSystemErrorsReset;
    public Button BtnCommonErrorsReset;
    public ProgressBar ProgressBarFirmware;
    public Button BtnFirmwareUpload;
    public Label fwUpgradeLabel;
    public TextField eGPRSMinSignal;
    public TextField gprs_http_server;
    public CheckComboBox cbHttpSendDataType;
    public ComboBox cbHttpSched;
    public ComboBox cbHttpDate;
    public DatePicker dtHttpPoverkaDate;
    public Button BtnHttpSendNow;
    public Button BtnHttpGetTaskNow;
    public ComboBox cbHttpRegion;
    public Button BtnHttpSendNowAll;
    public TextField uppPpov;
    public TextField uppKpov;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        This = this;

        loadedArchData = new ArrayList();
        loadedArchData.add(new ArrayList<>());
        loadedArchData.add(new ArrayList<>());
        loadedArchData.add(new ArrayList<>());

        updateCheckTimer.setCycleCount(Timeline.INDEFINITE);
        updateCheckTimer.playFromStart();

        TopPane.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                if (event.getGestureSource() != TopPane &&
                        event.getDragboard().hasFiles()) {

                    event.acceptTransferModes(TransferMode.LINK);
                }

                event.consume();
            }
        });

        TopPane.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasFiles())
                {
                    success = true;

                    event.setDropCompleted(success);
                    List<File> res = new ArrayList();
                    res.add(db.getFiles().get(0));
                    LoadDataFromGprsFile(res);

                    tabPane.getSelectionModel().select(archivesTab);

                    if (!archHourTab.isSelected())
                    {
                        SelectArchTypeTab(GetCurrentTab(0));
                        archTablesTab.getSelectionModel().select(archHourTab);
                    }
                }

                event.consume();
            }
        });

        lpass1.setVisible(false);
        epass1.setVisible(false);
        authTab.setVisible(false);

        fwUpgradeLabel.setVisible(false);
        ProgressBarFirmware.setVisible(false);

        g_loadedDataBuffer.add(new ArrayList());
        g_loadedDataBuffer.add(new ArrayList());
        g_loadedDataBuffer.add(new ArrayList());
        updatePortList();

        mbspeeds.put(0, "2400");
        mbspeeds.put(1, "4800");
        mbspeeds.put(2, "9600");

        List<String> lcb8 = new ArrayList();
        lcb8.add("2400");
        lcb8.add("4800");
        lcb8.add("9600");
        cb8.getItems().clear();
        cb8.setItems(FXCollections.observableList(lcb8));
        cb8.setValue(lcb8.get(2));

        lcbGprs.add("Каждый день");
        lcbGprs.add("Раз в неделю");
        lcbGprs.add("Раз в месяц");
        lcbGprs.add("Раз в декаду");
        lcbGprs.add("Каждый час");
        cbGPRSsched.setItems(FXCollections.observableList(lcbGprs));
        cbGPRSsched.setValue(lcbGprs.get(0));

        lcbMqttCertType.add("server.crt");
        lcbMqttCertType.add("client.crt");
        lcbMqttCertType.add("client.key");
        cbMqttCertType.setItems(FXCollections.observableList(lcbMqttCertType));
        cbMqttCertType.setValue(lcbMqttCertType.get(0));

        lcbMqttAuthType.add("Отсутствует");
        lcbMqttAuthType.add("Только сервер (cacert)");
        lcbMqttAuthType.add("Сервер и клиент (cacert, clientcert + clientkey)");
        lcbMqttAuthType.add("Только клиент (clientcert + clientkey)");

        cbMqttAuthType.setItems(FXCollections.observableList(lcbMqttAuthType));
        cbMqttAuthType.setValue(lcbMqttAuthType.get(0));

        cbHttpSched.setItems(FXCollections.observableList(lcbGprs));
        cbHttpSched.setValue(lcbGprs.get(0));

        cbMqttSched.setItems(FXCollections.observableList(lcbGprs));
        cbMqttSched.setValue(lcbGprs.get(0));

        lcbGPRSSendDataType.add("Час.");
        lcbGPRSSendDataType.add("Сут.");
        lcbGPRSSendDataType.add("Мес.");
        cbGPRSSendDataType.getItems().addAll(FXCollections.observableList(lcbGPRSSendDataType));
        cbHttpSendDataType.getItems().addAll(FXCollections.observableList(lcbGPRSSendDataType));

        lcbGprsDate.add("Понедельник");
        lcbGprsDate.add("Вторник");
        lcbGprsDate.add("Среда");
        lcbGprsDate.add("Четверг");
        lcbGprsDate.add("Пятница");
        lcbGprsDate.add("Суббота");
        lcbGprsDate.add("Воскресенье");
        cbGPRSDate.setItems(FXCollections.observableList(lcbGprsDate));
        cbGPRSDate.setValue(lcbGprsDate.get(0));

        cbHttpDate.setItems(FXCollections.observableList(lcbGprsDate));
        cbHttpDate.setValue(lcbGprsDate.get(0));

        cbMqttDate.setItems(FXCollections.observableList(lcbGprsDate));
        cbMqttDate.setValue(lcbGprsDate.get(0));

        lcbGprsOperator.add("Билайн");
        lcbGprsOperator.add("Мегафон");
        lcbGprsOperator.add("МТС");
        lcbGprsOperator.add("Теле2");
        lcbGprsOperator.add("Другой");
        cbGprsOperator.setItems(FXCollections.observableList(lcbGprsOperator));
        cbGprsOperator.setValue(lcbGprsOperator.get(lcbGprsOperator.size() - 1));

        cbGPRSSchedChanged(null);
        cbHttpSchedChanged(null);
        cbMqttSchedChanged(null);

        lcbPulseCounterType.add("G2,5");
        lcbPulseCounterType.add("G4");
        lcbPulseCounterType.add("G6");
        lcbPulseCounterType.add("G10");
        lcbPulseCounterType.add("G16");
        lcbPulseCounterType.add("G25");
        lcbPulseCounterType.add("G40");
        lcbPulseCounterType.add("G65");
        lcbPulseCounterType.add("G100");
        cbPulseCounterType.setItems(FXCollections.observableList(lcbPulseCounterType));
        cbPulseCounterType.setValue(lcbPulseCounterType.get(0));

        cbrs232.getItems().clear();
        cbrs232.setItems(FXCollections.observableList(lcb8));
        cbrs232.setValue(lcb8.get(1));

        lcbauth = new ArrayList();
        lcbauth.add("Уровень доступа 0");
        lcbauth.add("Уровень доступа 1");
        lcbauth.add("Уровень доступа 2");
        lcbauth.add("Уровень доступа 3");

        cbauth.getItems().clear();
        cbauth.setItems(FXCollections.observableList(lcbauth));
        cbauth.setValue(lcbauth.get(0));

        List<String> lcbauc = new ArrayList();
        lcbauc.add("Уровень доступа 1");
        lcbauc.add("Уровень доступа 2");
        lcbauc.add("Уровень доступа 3");

        cbauc.getItems().clear();
        cbauc.setItems(FXCollections.observableList(lcbauc));
        cbauc.setValue(lcbauc.get(0));

        cbRemoteSetupMap.put(0, "Запрещено");
        cbRemoteSetupMap.put(1, "Разрешено");

        List<String> lcbRemoteSetup = new ArrayList();
        lcbRemoteSetup.add("Запрещено");
        lcbRemoteSetup.add("Разрешено");

        cbRemoteSetup.getItems().clear();
        cbRemoteSetup.setItems(FXCollections.observableList(lcbRemoteSetup));
        cbRemoteSetup.setValue(lcbRemoteSetup.get(0));

        List<String> lcbRtcDir = new ArrayList();
        lcbRtcDir.add("Убегает");
        lcbRtcDir.add("Отстает");
        cbRtcDir.getItems().clear();
        cbRtcDir.setItems(FXCollections.observableList(lcbRtcDir));
        cbRtcDir.setValue(lcbRtcDir.get(0));

        cbDisplayMap.put(0, "Отключено");
        cbDisplayMap.put(1, "Включено");

        List<String> lcbDisplay = new ArrayList();
        lcbDisplay.add("Отключено");
        lcbDisplay.add("Включено");
        cbDisplay.getItems().clear();
        cbDisplayRotate.getItems().clear();
        cbDisplay.setItems(FXCollections.observableList(lcbDisplay));
        cbDisplayRotate.setItems(FXCollections.observableList(lcbDisplay));
        cbDisplay.setValue(lcbDisplay.get(0));
        cbDisplayRotate.setValue(lcbDisplay.get(0));

        cbPeriodMap.put(32, "32 сек");
        cbPeriodMap.put(16, "16 сек");
        cbPeriodMap.put(8, "8 сек");

        cbCalPeriod.getItems().clear();
        cbCalPeriod.setItems(FXCollections.observableArrayList(cbPeriodMap.values()));
        cbCalPeriod.setValue(cbPeriodMap.get(32));

        List<String> lcbCalp = new ArrayList();
        lcbCalp.add("0");
        lcbCalp.add("1");
        cbCalp.getItems().clear();
        cbCalp.setItems(FXCollections.observableList(lcbCalp));
        cbCalp.setValue(lcbCalp.get(0));

        lcbArchType.add("Часовой");
        lcbArchType.add("Суточный");
        lcbArchType.add("Месячный");
        cbArchType.getItems().clear();
        cbArchType.setItems(FXCollections.observableList(lcbArchType));
        cbArchType.setValue(lcbArchType.get(0));

        cbHttpRegion.setItems(FXCollections.observableList(RegionList.GetRegionComboList()));

        contractHourSpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 23, 0));
        contractDaySpin.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 31, 1));

        InitInstantViewTable();
        InitArchTableView(archTableHour, new TableColumn[]   {DateCol, DavlCol, TempCol, KCol, VrabCol,  VstCol,  VstErrCol, VrabAllCol,  VstAllCol,  VstErrAllCol, ErrCol});
        InitArchTableView(archTableDay, new TableColumn[]    {DateCol1, DavlCol1, TempCol1, KCol1, VrabCol1,  VstCol1,  VstErrCol1, VrabAllCol1,  VstAllCol1,  VstErrAllCol1, ErrCol1});
        InitArchTableView(archTableMonth, new TableColumn[]  {DateCol2, DavlCol2, TempCol2, KCol2, VrabCol2,  VstCol2,  VstErrCol2, VrabAllCol2,  VstAllCol2,  VstErrAllCol2, ErrCol2});
        InitErrorsTable();
        LocalDateTime dtnow = LocalDateTime.now();

        dtPicker.setDateTimeValue(dtnow);
        dtPickerFrom.setDateTimeValue(dtnow);
        dtPickerTo.setDateTimeValue(dtnow.plusHours(1));
        dtGprsForce.setValue(dtnow.toLocalDate());
        dtHttpPoverkaDate.setValue(dtnow.toLocalDate());

        contractHourSpin.getEditor().setTextFormatter(new TextFormatter<>(filterInt));
        contractDaySpin.getEditor().setTextFormatter(new TextFormatter<>(filterInt));
        ERtcMin.setTextFormatter(new TextFormatter<>(filterInt));
        ERtcMin.lengthProperty().addListener(LengthLimitChangeListener(ERtcMin, 3));
        ERtcDays.setTextFormatter(new TextFormatter<>(filterInt));
        ERtcDays.lengthProperty().addListener(LengthLimitChangeListener(ERtcDays, 3));
        EtmShift.setTextFormatter(new TextFormatter(filterIntwithMinus));
        EtmShift.lengthProperty().addListener(LengthLimitChangeListener(EtmShift, 5));
        uppDavl.setTextFormatter(new TextFormatter(filterDecimal));
        qcTerm.setTextFormatter(new TextFormatter(filterDecimal));
        uppK.setTextFormatter(new TextFormatter(filterDecimal));
        uppT.setTextFormatter(new TextFormatter(filterDecimal));
        Eenc.setTextFormatter(new TextFormatter(filterDecimal));
        ECounterNum.setTextFormatter(new TextFormatter(filterDecimal));
        ECpxNum.setTextFormatter(new TextFormatter(filterDecimal));
        EKalibResist.setTextFormatter(new TextFormatter(filterDecimal));
        ECalm.setTextFormatter(new TextFormatter(filterInt));
        eGPRSDate.setTextFormatter(new TextFormatter<>(filterInt));
        gprs_smtp_port.setTextFormatter(new TextFormatter<>(filterInt));
        eGPRSRetryCount.setTextFormatter(new TextFormatter<>(filterInt));
        eGPRSMinSignal.setTextFormatter(new TextFormatter<>(filterInt));

        baseTok.setTextFormatter(new TextFormatter<>(filterDecimal));
        lcdTok.setTextFormatter(new TextFormatter<>(filterDecimal));
        usbTok.setTextFormatter(new TextFormatter<>(filterDecimal));
        gprsTokSendCount.setTextFormatter(new TextFormatter<>(filterInt));
        batTokPower.setTextFormatter(new TextFormatter<>(filterDecimal));

        uppTpov.setTextFormatter(new TextFormatter<>(filterDecimal));
        uppPpov.setTextFormatter(new TextFormatter<>(filterDecimal));
        uppKpov.setTextFormatter(new TextFormatter<>(filterDecimal));
        uppVstartpov.setTextFormatter(new TextFormatter<>(filterDecimal));

        ECurRtcFreq.setTextFormatter(new TextFormatter<>(filterDecimal));
        ECurRtcFreq.lengthProperty().addListener(RTCCalibListener());

        ETempIntOffset.setTextFormatter(new TextFormatter<>(filterDecimal));

        DateTimeLabel.setText("");
        AccessLevelCap.setText("");
        AccessLevelCap.setVisible(false);
        AccessLevelCap.setBorder(Border.EMPTY);
        AccessLevelCap.setPadding(new Insets(4, 0, 4, 0));

        elPlombaLabel.setVisible(false);

        DataStatus.setText("");
        DataStatus.setVisible(true);

        ErrorsLink.setVisible(false);
        ErrorsLink.setBorder(Border.EMPTY);

        eGPRSDate.lengthProperty().addListener(NumberLimitsChangeListener(eGPRSDate, 1, 31));
        gprs_smtp_server.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_server, SettingsStringLimits.APN_LEN));
        gprs_http_server.lengthProperty().addListener(LengthLimitChangeListener(gprs_http_server, SettingsStringLimits.HOST_LEN));
        gprs_smtp_port.lengthProperty().addListener(NumberLimitsChangeListener(gprs_smtp_port, 1, 65535));
        gprs_smtp_user.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_user, SettingsStringLimits.APN_LEN));
        gprs_smtp_pwd.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_pwd, SettingsStringLimits.APN_LEN));
        gprs_apn.lengthProperty().addListener(LengthLimitChangeListener(gprs_apn, SettingsStringLimits.APN_LEN));
        gprs_ussd.lengthProperty().addListener(LengthLimitChangeListener(gprs_ussd, SettingsStringLimits.TELNUM_LEN));
        gprs_user.lengthProperty().addListener(LengthLimitChangeListener(gprs_user, SettingsStringLimits.APN_LEN));
        gprs_pwd.lengthProperty().addListener(LengthLimitChangeListener(gprs_pwd, SettingsStringLimits.APN_LEN));
        gprs_smtp_from_email.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_from_email, SettingsStringLimits.APN_LEN));
        gprs_smtp_to_email.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_to_email, SettingsStringLimits.RCPT_LEN));
        gprs_smtp_to_emailName.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_to_emailName, SettingsStringLimits.RCPT_LEN));
        gprs_smtp_subject.lengthProperty().addListener(LengthLimitChangeListener(gprs_smtp_subject, SettingsStringLimits.SUBJ_LEN));

        EPotreb.lengthProperty().addListener(LengthLimitChangeListener(EPotreb, SettingsStringLimits.LOCATION_LEN));
        EPotrebAddr.lengthProperty().addListener(LengthLimitChangeListener(EPotrebAddr, SettingsStringLimits.LOCATION_LEN));

        eGPRSRetryCount.lengthProperty().addListener(NumberLimitsChangeListener(eGPRSRetryCount, 0, 5));
        eGPRSMinSignal.lengthProperty().addListener(NumberLimitsChangeListener(eGPRSMinSignal, 0, 16));
        gprs_telnum.setTextFormatter(new TextFormatter<>(filterIntwithPlus));
        gprs_telnum.lengthProperty().addListener(LengthLimitChangeListener(gprs_telnum, SettingsStringLimits.TELNUM_LEN));
        gprs_pin.setTextFormatter(new TextFormatter(filterInt));
        gprs_pin.lengthProperty().addListener(LengthLimitChangeListener(gprs_pin, SettingsStringLimits.PIN_LEN));
        ECalm.lengthProperty().addListener(NumberLimitsChangeListener(ECalm, 0, 511));
        ECalm.lengthProperty().addListener(RTCCalibListener());

        contractHourSpin.getEditor().lengthProperty().addListener(NumberLimitsChangeListener(contractHourSpin.getEditor(), 0, 23));
        contractDaySpin.getEditor().lengthProperty().addListener(NumberLimitsChangeListener(contractDaySpin.getEditor(), 1, 31));

        updateTooltipBehavior(250.0, 5000.0, 200.0, true);

        SystemSettingsTabVisible(new access_group_t());

        FirmwareUpgradeTabVisible(new access_group_t());

        BtnSettingsRefresh.setDisable(true);
        BtnSettingsUpload.setDisable(true);
        BtnAuth.setDisable(true);
        BtnPassChange.setDisable(true);
        BtnTimeShift.setDisable(true);
        Btn232Setup.setDisable(true);
        Btn232Refresh.setDisable(true);
        BtnBluetoothSetup.setDisable(true);
        BtnBluetoothRefresh.setDisable(true);
        BtnGPRSRefresh.setDisable(true);
        BtnGPRSSetup.setDisable(true);
        BtnMqttRev.setVisible(false);
        BtnSystemRefresh.setDisable(true);
        BtnSystemUpload.setDisable(true);
        BtnSystemReset.setDisable(true);
        BtnSystemErrorsReset.setDisable(true);
        BtnCommonErrorsReset.setDisable(true);
        BtnGetBalance.setDisable(true);
        BtnBatReset.setDisable(true);
        BtnSystemSoftReset.setDisable(true);
        BtnCalibTemp0.setDisable(true);
        BtnCalibTemp1.setDisable(true);
        BtnSystemTempIntOffset.setDisable(true);
        BtnRegCode.setDisable(true);
        BtnLicCode.setDisable(true);
        BtnRegCodeMog.setDisable(true);
        BtnLicCodeMog.setDisable(true);
        BtnSystemDatetime.setDisable(true);
        BtnRTCCalib.setDisable(true);
        BtnRtcCalib2.setDisable(true);
        BtnRTCCalibStart.setDisable(true);
        BtnRTCCalibStop.setDisable(true);
        BtnArchLoad.setDisable(true);
        BtnGPRSSendNow.setDisable(true);
        BtnHttpSendNow.setDisable(true);
        BtnHttpSendNowAll.setDisable(true);
        BtnHttpSendStop.setDisable(true);
        BtnEmailSendStop.setDisable(true);
        BtnHttpGetTaskNow.setDisable(true);
        ProgressBarArch.setVisible(false);
        BtnFirmwareUpload.setDisable(true);
        BtnPoverkaCalc.setDisable(true);
        BtnPoverkaMode.setDisable(true);
        BtnWorkMode.setDisable(true);
        grpPoverka.setDisable(true);

        mbRegManager = new MBRegManager();
        mbRegManager.Init();
        mbRegManager.InitModbusTables();

        // Border colour of the main pane reflects the connection state
        connectCB.addListener(new MBPacketListener() {
            @Override
            public void handleAnswer(MBPacket request, MBPacket answer, Object user_data) {
                Integer cs = (Integer)user_data;

                if (cs == 1)
                {
                    TopPane.setStyle("-fx-border-color: green; -fx-border-width: 2;");
                }
                else if (cs == 0)
                {
                    TopPane.setStyle("-fx-border-color: red; -fx-border-width: 2;");
                }
                else
                {
                    TopPane.setStyle("");
                }
            }
        });

        mbController = new ModbusController(mbRegManager.GetTable(), connectCB);

        InitAllInstantValues();

        Lbl1.setText("");
        Lbl2.setText("");
        Lbl3.setText("");
        Lbl4.setText("");
        Lbl5.setText("");
        Lbl6.setText("");
        Lbl7.setText("");

        Lbl1.setVisible(false);
        Lbl2.setVisible(false);
        Lbl3.setVisible(false);
        Lbl4.setVisible(false);
        Lbl5.setVisible(false);
        Lbl6.setVisible(false);
        Lbl7.setVisible(false);

        setEmailOldModeFields(false);

        ERtcMin.setText("0");
        ERtcDays.setText("0");

        String current = "";
        try {
            current = new java.io.File( "." ).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/eventsWindow.fxml"));
            eventsWindow = loader.load();
            eventsWindowController = loader.getController();

            ewStage = new Stage();
            ewStage.setTitle("События");
            ewStage.setScene(new Scene(eventsWindow, 360, 280));
            ewStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/auth.fxml"));
            authWindow = loader.load();
            authWindowController = loader.getController();
            authWindowController.setParent(this);

            authStage = new Stage();
            authWindowController.setStage(authStage);
            authStage.setTitle("Авторизация");
            authStage.setScene(new Scene(authWindow, 365, 70));
            authStage.initOwner(Owner);
            authStage.initModality(Modality.APPLICATION_MODAL);
            authStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/about.fxml"));
            aboutWindow = loader.load();
            aboutWindowController = loader.getController();
            aboutWindowController.setParent(this);

            aboutStage = new Stage();
            aboutWindowController.setStage(aboutStage);
            aboutStage.setTitle("О программе");
            aboutStage.setScene(new Scene(aboutWindow, 400, 200));
            aboutStage.initOwner(Owner);
            aboutStage.initModality(Modality.APPLICATION_MODAL);
            aboutStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));

            aboutWindowController.setUpVersion(UP_VERSION_HI, UP_VERSION_LOW, UP_VERSION_DATE);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/reportDlg.fxml"));
            reportDlgWindow = loader.load();
            reportDlgController = loader.getController();
            reportDlgController.setParent(this);

            reportDlgStage = new Stage();
            reportDlgController.setStage(reportDlgStage);
            reportDlgStage.setTitle("Подготовка отчета");
            reportDlgStage.setScene(new Scene(reportDlgWindow, 250, 220));
            reportDlgStage.initOwner(Owner);
            reportDlgStage.initModality(Modality.APPLICATION_MODAL);
            reportDlgStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/calc.fxml"));
            calcWindow = loader.load();
            calcWindowController = loader.getController();
            calcWindowController.setParent(this);

            calcStage = new Stage();
            calcWindowController.setStage(calcStage);
            calcStage.setTitle("Расчет коэффициента сжимаемости");
            calcStage.setScene(new Scene(calcWindow, 209, 256));
            calcStage.initOwner(Owner);
            calcStage.initModality(Modality.NONE);
            calcStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(this.getClass().getResource("/export.fxml"));
            exportWindow = loader.load();
            exportWindowController = loader.getController();
            exportWindowController.setParent(this);

            exportStage = new Stage();
            exportWindowController.setStage(exportStage);
            exportStage.setTitle("Выгрузка данных");
            exportStage.setScene(new Scene(exportWindow, 400, 100));
            exportStage.initOwner(Owner);
            exportStage.initModality(Modality.APPLICATION_MODAL);
            exportStage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/app.png" )));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        ImgBat3Green = new Image(this.getClass().getResourceAsStream( "/bat3green.png" ));
        ImgBat2Yellow = new Image(this.getClass().getResourceAsStream( "/bat2yellow.png" ));
        ImgBat1Red = new Image(this.getClass().getResourceAsStream( "/bat1red.png" ));
        ImgBat0Red = new Image(this.getClass().getResourceAsStream( "/bat0red.png" ));

        lblVbatUp.setTooltip(new Tooltip("Остаточный заряд батареи"));
    }


}
