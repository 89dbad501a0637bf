package sample;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.text.DecimalFormat;
import java.time.DateTimeException;
import java.util.Objects;
import java.time.temporal.ChronoUnit;
import java.sql.SQLException;
import java.time.LocalDate;
import java.io.FileOutputStream;
import java.util.Optional;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.swing.JFrame;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.util.Duration;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Tooltip;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Border;
import javafx.stage.Modality;
import javafx.scene.control.TableCell;
import javafx.util.Callback;
import javafx.scene.control.ButtonBar;
import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableRow;
import javafx.scene.text.Text;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.MaskerPane;
import org.json.JSONObject;

import tornadofx.control.DateTimePicker;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.swing.JRViewer;

import jssc.SerialPort;
import jssc.SerialPortList;

public class Controller implements Initializable {
    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;
    public static LocalDateTime UP_VERSION_DATE = LocalDateTime.of(2025, 4, 12, 0, 0);

    public static Controller This = null;

    public static Stage Owner = null;
    public int MaxRegs = ModbusConsts.MB_MAX_REGS;

    public ModbusController mbController; //контроллер интерфейса MODBUS
    public MBRegManager mbRegManager; //менеджер регистров

    public access_group_t g_user = new access_group_t();

    public boolean skipLoginIteration = false; // set after a successful authorization

    public Integer g_fullVersion;
    public Integer g_fullVersionDate;

    public boolean g_PovMode = false;

    public Integer g_gprsWorking = 0;
    public Integer g_bleWorking = 0;
    public Integer g_balanceTask = 0;

    public Integer g_archHoursCount = 0;
    public Integer g_archDaysCount = 0;
    public Integer g_archMonthsCount = 0;

    public ArrayList<MBReg> packetsI = new ArrayList<MBReg>();
    public ArrayList<MBReg> packetsH = new ArrayList<MBReg>();
    public ArrayList<MBReg> packetsD = new ArrayList<MBReg>();

    public LocalDateTime g_dt = LocalDateTime.now(); //текущее время в системе

    public ArchLoad g_loader = new ArchLoad(); //параметры загрузчика архивов

    public String g_complexSN = "";                 //  номер комплекса
    public String g_counterSN = "";                 //  номер счетчика
    public String g_archLoadDateTime = "";          //  дата и время загрузки архива
    public String g_potr = "";                      //  имя потребителя
    public String g_potrAddr = "";                  //  адрес потребителя
    public GprsFileMetaInfo g_metaInfo = null;
    public byte[] g_metaInfoBuffer = null;
    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList<>(); //массив буфера считанных данных (для записи в файл)

    public TableView<archdata_t> archTableHour;
    public TableColumn<archdata_t, String> DateCol, DavlCol, TempCol, KCol, VrabCol, VstCol, VstErrCol, ErrCol, VrabAllCol, VstAllCol, VstErrAllCol;

    public TableView<archdata_t> archTableDay;
    public TableColumn<archdata_t, String> DateCol1, DavlCol1, TempCol1, KCol1, VrabCol1, VstCol1, VstErrCol1, ErrCol1, VrabAllCol1, VstAllCol1, VstErrAllCol1;

    public TableView<archdata_t> archTableMonth;
    public TableColumn<archdata_t, String> DateCol2, DavlCol2, TempCol2, KCol2, VrabCol2, VstCol2, VstErrCol2, ErrCol2, VrabAllCol2, VstAllCol2, VstErrAllCol2;


    public TextField EtmShift;

    public Tab monitoringTab;

    public VBox TopPane;

    public ProgressIndicator DataProgressInd;

    public Label DataStatus;

    public Hyperlink ErrorsLink;

    public TableView<ErrorsViewItem> errorsTable;

    public TableColumn<ErrorsViewItem, String> CodeCol, StatusCol, DescrCol;

    public ComboBox<String> cbGPRSsched;//Расписание отправки по GPRS: 1 - по дням недели, 2 - по дням месяца

    public Label labelGPRSDate;

    public ComboBox<String> cbGPRSDate;//Дни недели

    public TextField eGPRSDate;

    public CheckBox chbCpxNum;

    public Button Btn232Refresh, BtnBluetoothSetup;

    public CheckBox chBBLEEnabled;

    public Button BtnBluetoothRefresh;

    public Button BtnGPRSSetup;

    public TextField gprsTime;//Время отправки по GPRS

    public Button BtnGPRSRefresh;

    public TextField gprs_smtp_server, gprs_smtp_port, gprs_smtp_user;
    public TextField gprs_apn, gprs_user, gprs_pwd;

    public CheckBox chBSmtpUseSSL;//Использовать шифрование SSL

    public TextField gprs_smtp_from_email, gprs_smtp_to_email, gprs_smtp_subject, eGPRSRetryCount;
    public PasswordField gprs_smtp_pwd;

    public Button BtnReport;

    public TitledPane gprsPane;

    public Hyperlink AccessLevelCap;
    public Button BtnGPRSSendNow;
    public DatePicker dtGprsForce;
    public Button BtnArchGprsSave;
    public CheckBox chBGPRSUseSMS;
    public TextField gprs_telnum;//Телефон для SMS отправки
    public ComboBox cbGprsOperator;

    public TextField ECurRtcFreq;

    public TextField ECalRtcFreq;

    public ComboBox cbPulseCounterType;

    public TextField uppT;                  //Температура в трубопроводе


    public Tab connectionTab;

    public Label gprsStatusLabel;

    public TextField gprs_pin;//PIN-код  SIM-карты
    public Button BtnCalibTemp0, BtnCalibTemp1;

    public Button BtnRegCode;

    public TextField ERegCode;

    public Button BtnLicCode;

    public TextField ELicCode;

    public Label licStatus;


    public TextField gprs_smtp_to_emailName;

    public Label lblTempInternal;

    public TextField ETempIntOffset;

    public Button BtnSystemTempIntOffset;

    public TextField qcTerm;

    public AnchorPane settingsAnchor;

    public AnchorPane gprsAnchor;

    public AnchorPane sysAnchor;
    public CheckBox chbPotrebAddr;

    public TextField EPotrebAddr;

    public Label Lbl7; //адрес установки

    public CheckComboBox<String> cbGPRSSendDataType;

    public Button BtnSystemErrorsReset;
    public Button BtnCommonErrorsReset;

    public Button BtnFirmwareOpen;

    public ProgressBar ProgressBarFirmware;

    public TextField EFirmwareFileName;

    public TextArea EFirmwareInfo;

    public Button BtnFirmwareUpload;

    public Tab firmwareTab;

    public Label fwUpgradeLabel;

    public CheckBox chbReadArchAll;         //Чтение всего архива

    public TextField eGPRSMinSignal;

    public ContextMenu btnExportContextMenu;

    public TextField gprs_http_server;

    public CheckComboBox cbHttpSendDataType;

    public ComboBox cbHttpSched;//Расписание соединения с сервером обработки данных 

    public TextField httpTime;

    public ComboBox cbHttpDate;             //День или число месяца

    public Label labelHttpDate;             //Число месяца

    public TextField eHttpDate;             //Час передачи

    public Label labelHttpPoverkaDate;

    public DatePicker dtHttpPoverkaDate;

    public Button BtnHttpSendNow;

    public Label httpStatusLabel;

    public Button BtnHttpGetTaskNow;

    public TextField gprs_http_emails;

    public Tab serverTab;

    public Tab emailTab;

    public ComboBox cbHttpRegion;

    public Button BtnHttpSendNowAll;

    public TextField uppPpov;

    public TextField uppKpov;

    public TextField uppTpov;

    public TextField uppVstartpov;

    public Label poverkaStatusLabel;

    public Button BtnPoverkaCalc;

    public Button BtnPoverkaMode;

    public Button BtnWorkMode;

    public TitledPane grpPoverka;

    public Tab poverkaTab;

    public Label lblSoftwareName;

    public Label lblSoftwareVer;

    public Tab archHourTab; //вкладка часового архива FXML

    public Tab archDayTab;

    public Tab archMonthTab;

    public TabPane archTablesTab;

    public ContextMenu reportBtnContextMenu;

    public Label elPlombaLabel;


    public Tab archivesTab;

    public CheckBox chbContractDay;

    public Spinner contractDaySpin;

    public Button BtnSystemSoftReset;

    public CheckBox chBServerEnabled;//Интеграция с сервером обработки данных

    public CheckBox chBEmailEnabled;

    public Label smtpServerLabel;

    public Label smtpPortLabel;

    public Label smtp_login_label;

    public Label smtp_pwd_label;

    public Label smtp_sender_label;

    public Label smtp_reciever_label;

    public Button BtnEmailSendNowAll;

    public CheckBox chBSendEmailTxt;

    public TextArea traceBox;

    public ComboBox cbRemoteSetup;

    public Label lblRemoteSetup;

    public CheckBox chbGasCloudPwd;

    public TextField EGasCloudPassword;

    public TextField gprs_gascloud_server;

    public CheckBox chBServerGasCloud;


    public TextField ERegCodeMog;

    public TextField ELicCodeMog;

    public Label licStatusMog;

    public Button BtnRegCodeMog;

    public Button BtnLicCodeMog;

    public Label gasCloudStatusLabel;

    public TextField baseTok;

    public TextField lcdTok;

    public TextField usbTok;

    public TextField gprsTokSendCount;

    public TextField batTokPower;

    public Button BtnBatReset;

    public TextField gprs_ussd;

    public Label lblSimBalance;

    public Button BtnGetBalance;

    public Tab infoTab;

    public TextArea EGeneralInfo;

    public Tab gasCloudTab;

    public ImageView imgVbatUp;



    public Label lblVbatUp;

    public Image ImgBat3Green;
    public Image ImgBat2Yellow;
    public Image ImgBat1Red;
    public Image ImgBat0Red;

    public Label lblUssdBal;

    public ComboBox cbMqttCertType;

    public Button BtnMqttCertLoad;

    public ProgressBar ProgressBarMqttCert;

    public TextField EMqttCertFileName;

    public CheckBox chBServerMqtt;//Интеграция MQTT

    public TextField gprs_mqtt_server;//Имя сервера MQTT

    public Button BtnMqttSendNow;

    public CheckBox chBMqttUseSecure;

    public ComboBox cbMqttAuthType;

    public Button BtnMqttRev;

    public TextField gprs_mqtt_clientid, gprs_mqtt_login;

    public PasswordField gprs_mqtt_password;//пароль пользователя

    public ComboBox cbMqttSched;//Расписание соединения с сервером обработки данных 

    public TextField mqttTime;

    public ComboBox cbMqttDate;

    public Label labelMqttDate;

    public TextField eMqttDate;

    public Label mqttStatusLabel;

    public TextField ERtcMin;

    public ComboBox cbRtcDir;

    public TextField ERtcDays;

    public Button BtnRtcCalib2;

    public Button BtnEmailSendStop;

    public Button BtnHttpSendStop;

    LocalDateTime g_arch_dtminHour, g_arch_dtmaxHour, g_arch_dtminDay, g_arch_dtmaxDay, g_arch_dtminMonth, g_arch_dtmaxMonth;


    public ComboBox<String> comportList;
    public ComboBox<String> cb8;

    public ComboBox cbrs232;

    public ComboBox cbauth, cbauc;
    public PasswordField epass1;
    public Label lpass1;

    public TableView<InstantViewItem> ivTable;
    public TableColumn<InstantViewItem, String> ivParam, ivCol, sd_ch, sd_lh, sd_cd, sd_ld, sd_cm, sd_lm;


    public Spinner contractHourSpin;


    public TextField uppDavl;               //Давление в трубопроводе

    public DateTimePicker dtPicker;

    public Button BtnConnect, BtnConnectSettings;


    public TextField uppK;

    public CheckBox chbContractHour;

    public CheckBox chbPotreb;

    public TextField EPotreb;
    public Button Btn232Setup;

    public Button BtnSettingsRefresh;

    public Button BtnSettingsUpload;

    public Button BtnAuth;

    public Button BtnPassChange;

    public PasswordField eaucpass;

    public Button BtnTimeShift;

    public TextField Eenc;

    public CheckBox chbEnc;

    public TextField ECounterNum;

    public CheckBox chbCpx;

    public TextField ECpxNum;

    public CheckBox chbDisplay;

    public ComboBox cbDisplay;
    public CheckBox chbDisplayRotate;

    public ComboBox cbDisplayRotate;

    public CheckBox chbKimp;

    public TextField EKalibResist;

    public CheckBox chbKalibResist;


    public Button BtnSystemRefresh;
    public Button BtnSystemUpload;

    public Button BtnSystemReset;

    public Button BtnSystemDatetime;

    public ComboBox<String> cbCalPeriod;
    public ComboBox<String> cbCalp;

    public TextField ECalm;

    public Button BtnRTCCalib;

    public Button BtnRTCCalibStart;

    public Button BtnRTCCalibStop;

    public MaskerPane sysMaskerPane;

    public Label DateTimeLabel;

    public Tab systemTab;
    public TitledPane authTab;
    public TabPane tabPane; //вкладки FXML

    public Tab settingsTab;

    public ComboBox<String> cbArchType; //комбобокс типов архивов FXML

    public Button BtnArchLoad; //кнопка загрузки архивов FXML

    public Button BtnExportExcel;

    public TitledPane rs232Pane;

    public TitledPane timeShiftPane;

    public DateTimePicker dtPickerFrom, dtPickerTo;

    public ProgressBar ProgressBarArch; //прогрессбар при загрузке архивов

    public Label Lbl1; //сведения об архиве FXML
    public Label Lbl2;
    public Label Lbl3;
    public Label Lbl4;
    public Label Lbl5;
    public Label Lbl6;


    public static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    public static DateTimeFormatter dateTimeDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static DateTimeFormatter dateTimeHourFormatter = DateTimeFormatter.ofPattern("HH:00");
    public static DateTimeFormatter dateTimeDayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    public static DateTimeFormatter dateTimeMonthFormatter = DateTimeFormatter.ofPattern("MM.yyyy");


    MBCallback connectCB = new MBCallback();
    FirmwareLoader fwLoader = null;

    private boolean httpEnabled = false;
    private boolean emailEnabled = false;
    private boolean gasCloudEnabled = false;
    private boolean mqttEnabled = false;

    private int gsbProcId = 0;
    ArrayList<ArrayList<archdata_t>> loadedArchData = null;

    String ipregex = makePartialIPRegex();
    final UnaryOperator<TextFormatter.Change> ipAddressFilter = c -> {
        String text = c.getControlNewText();
        if (text.matches(ipregex)) {
            return c;
        } else {
            return null;
        }
    };

    Parent eventsWindow;
    EWController eventsWindowController;
    Stage ewStage;


    Parent authWindow;
    AuthController authWindowController;
    Stage authStage;


    Parent aboutWindow;
    AboutController aboutWindowController;
    Stage aboutStage;


    Parent reportDlgWindow;
    ReportController reportDlgController;
    Stage reportDlgStage;


    Parent calcWindow;
    CalcController calcWindowController;
    Stage calcStage;


    Parent exportWindow;
    ExportController exportWindowController;
    Stage exportStage;



// **** Combo Boxes

    Map<Integer, String> mbspeeds = new HashMap<Integer, String>();
    Map<Integer, String> cbDisplayMap = new HashMap<Integer, String>();
    Map<Integer, String> cbPeriodMap = new HashMap<Integer, String>();
    Map<Integer, String> cbRemoteSetupMap = new HashMap<Integer, String>();

    List<String> lcbArchType = new ArrayList<String>();
    List<String> lcbauth;

    List<String> lcbGprs = new ArrayList<String>();
    List<String> lcbMqttCertType = new ArrayList<String>();
    List<String> lcbMqttAuthType = new ArrayList<String>();
    List<String> lcbGprsDate = new ArrayList<String>();
    List<String> lcbGprsOperator = new ArrayList<String>();

    List<String> lcbPulseCounterType = new ArrayList<String>();
    List<String> lcbGPRSSendDataType = new ArrayList<String>();
    List<String> lcbGprsWorkingMode = new ArrayList<String>();


    ArrayList<MBReg> ivAllData = new ArrayList<MBReg>();


    public static UnaryOperator<TextFormatter.Change> filterInt = c -> {
        String text = c.getText();

        if (text.matches("[0-9]*")) {
            return c;
        }
        return null;
    };

    UnaryOperator<TextFormatter.Change> filterIntwithMinus = c -> {

        String text = c.getControlNewText();

        if (c.isDeleted()) return c;

        if (text.equalsIgnoreCase("-")) {
            return c;
        }

        Integer d = 0;
        try {
            d = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
        return c;
    };

    UnaryOperator<TextFormatter.Change> filterIntwithPlus = c -> {

        String text = c.getControlNewText();

        if (c.isDeleted()) return c;

        if (text.equalsIgnoreCase("+")) {
            return c;
        }

        if (c.getControlNewText().indexOf(".") >= 0) return null;

        BigDecimal d;
        d = BigDecimal.ZERO;
        try {
            d = new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
        return c;
    };

    public static UnaryOperator<TextFormatter.Change> filterDecimal = c -> {

        String text = c.getControlNewText();

        if (text.isEmpty()) return c;

        if (text.equalsIgnoreCase("-")) {
            return c;
        }

        double d = 0.00;
        try {
            d = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
        return c;
    };


    String newUpdateVer = null, newUpdateFileName = null;
    Integer newUpdateFileSize = 0;
    Double newUpdatePerc = 0.00;


    public EventHandler<DialogEvent> updateCheckHandler = event -> softwareSaveRequest(event);
    Timeline updateCheckTimer = new Timeline(new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            try {

                updateCheckTimer.stop();
                URL website = new URL("http://www.vendor-site.example/files/gsp-config-ver.txt");
                try (InputStream in = website.openStream()) {
                    StringBuilder textBuilder = new StringBuilder();
                    try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
                        int c = 0;
                        while ((c = reader.read()) != -1) {
                            textBuilder.append((char) c);
                        }
                    }
                    String[] vers = textBuilder.toString().split("\r\n");

                    boolean bNewVersion = IsNewVersion(vers, UP_VERSION_HI, UP_VERSION_LOW, UP_VERSION_DATE);
                    if ( bNewVersion ) {
                        newUpdateVer = vers[0];
                        newUpdateFileName = vers[2];
                        newUpdateFileSize = Integer.parseInt(vers[3]);
                        boolean enabled = false;
                        if ( vers.length > 4) {
                            enabled = Integer.parseInt(vers[4]) == 1;
                        }
                        if ( enabled){
                            MessageBox2("Обнаружена новая версия ПО " + vers[0] + " от " + vers[1] + "\r\nСкачать обновление?",
                                    "Сообщение", Alert.AlertType.INFORMATION,
                                    updateCheckHandler,
                                    ButtonType.YES, ButtonType.NO );
                        }
                    }

                }
            } catch ( Exception ex){
                System.out.println("Cannot check software update: " + ex.toString());

            }
        }
        private boolean IsNewVersion(String[] vers, int upVersionHi, int upVersionLow, LocalDateTime upVersionDate){
            //vers: 0 - version; 1 - date; 2 - filename
            // returns true if vers[0] is newer
            String[] hl = vers[0].split("\\.");
            int hi = Integer.parseInt(hl[0]);
            int low = Integer.parseInt(hl[1]);
            // the date is not compared
            if ( hi > upVersionHi)
                return true;
            else if(hi == upVersionHi && low > upVersionLow)
                return true;
            return false;
        }
    }));

    Integer g_updateFwVersion = 0;
    public EventHandler<DialogEvent> updateFirmwareCheckHandler = (event) -> firmwareSaveRequest(event);
    Timeline updateFirmwareCheckTimer = new Timeline(new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            try {

                updateFirmwareCheckTimer.stop();
                String url = "";
                if ( gsbProcId == 0)
                    url = "https://fw-portal.example/api/getversionactual.php";
                else if ( gsbProcId == 1)
                    url = "https://fw-portal.example/api/getversionactualL433.php";
                if (url.isEmpty())
                    return;
                URL website = new URL(url);
                try (InputStream in = website.openStream()) {
                    StringBuilder textBuilder = new StringBuilder();
                    try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
                        int c = 0;
                        while ((c = reader.read()) != -1) {
                            textBuilder.append((char) c);
                        }
                    }
                    JSONObject obj = new JSONObject(textBuilder.toString());

                    Integer ver = obj.getInt("version");
                    g_updateFwVersion = ver;
                    if ( ver > g_fullVersion ){
                        MessageBox2("Обнаружена новая версия ГСП-01 " + FirmwareChecker.VersionToString(ver) +
                                                        "\r\nСкачать обновление?",
                                "Сообщение", Alert.AlertType.INFORMATION,
                                updateFirmwareCheckHandler,
                                ButtonType.YES, ButtonType.NO );
                    }

                }
            } catch ( Exception ex){
                System.out.println("Cannot check firware update: " + ex.toString());

            }
        }
        private boolean IsNewVersion(String[] vers, int upVersionHi, int upVersionLow, LocalDateTime upVersionDate){
            //vers: 0 - version; 1 - date; 2 - filename
            // returns true if vers[0] is newer
            String[] hl = vers[0].split("\\.");
            int hi = Integer.parseInt(hl[0]);
            int low = Integer.parseInt(hl[1]);
            // the date is not compared
            if ( hi > upVersionHi)
                return true;
            else if(hi == upVersionHi && low > upVersionLow)
                return true;
            return false;
        }
    }));
    Timeline autokillTimer = new Timeline(new KeyFrame(Duration.minutes(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            // kill software
            System.exit(0);

        }
    }));
    private GprsMogLog g_gprs_mog_log = new GprsMogLog() ;

    ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];

    Timeline dateTimeTimer = new Timeline(new KeyFrame(
            Duration.seconds(2.0),
            new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    System.out.println("this is called every 2 seconds on UI thread");
                    if (!mbController.getConnected()) {
                        dateTimeTimer.stop();
                        DateTimeLabel.setVisible(false);
                        AccessLevelCap.setVisible(false);
                        DateTimeLabel.setText("");
                        AccessLevelCap.setText("");
                        elPlombaLabel.setVisible(false);
                        elPlombaLabel.setText("");
                        imgVbatUp.setVisible(false);
                        lblVbatUp.setVisible(false);
                    } else {
                        ArrayList<MBReg> data = new ArrayList<>();
                        data.add(mbRegManager.GetReg("cd_day"));
                        data.add(mbRegManager.GetReg("cd_month"));
                        data.add(mbRegManager.GetReg("cd_year"));
                        data.add(mbRegManager.GetReg("cd_hour"));
                        data.add(mbRegManager.GetReg("cd_minute"));
                        data.add(mbRegManager.GetReg("cd_second"));
                        data.add(mbRegManager.GetReg("ro_auth_user_group"));
                        data.add(mbRegManager.GetReg("mbr_electroPlomba"));
                        if (FirmwareChecker.IsL433Version(g_fullVersion)) {
                            data.add(mbRegManager.GetReg("mbr_vbatOst"));
                            errorsViewData[5].isInited = true;
                        } else {
                            errorsViewData[5].isInited = false;
                        }

                        if (connectionTab.isSelected()) {
                            data.add(mbRegManager.GetReg("mbr_gprs_signal_level"));
                            data.add(mbRegManager.GetReg("mbr_gprs_state"));
                            data.add(mbRegManager.GetReg("mbr_gprsErrors"));
                            data.add(mbRegManager.GetReg("mbr_lastCommandIdx"));
                            data.add(mbRegManager.GetReg("mbr_gprsLastSendStatus"));
                            data.add(mbRegManager.GetReg("mbr_httpError"));
                            data.add(mbRegManager.GetReg("mbr_httpProgress"));
                            data.add(mbRegManager.GetReg("mbr_httpState"));
                            data.add(mbRegManager.GetReg("mbr_httpCurrentTask"));
                            data.add(mbRegManager.GetReg("mbr_httpActiveTasks"));
                            data.add(mbRegManager.GetReg("mbr_powerBoostFailed"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskActive"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskDate"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskTime"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskPres"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskTemp"));
                            data.add(mbRegManager.GetReg("mbr_schedTaskKsgf"));
                            data.add(mbRegManager.GetReg("mbr_updateTaskActive"));
                            data.add(mbRegManager.GetReg("mbr_updateTaskDate"));
                            data.add(mbRegManager.GetReg("mbr_updateTaskTime"));
                            data.add(mbRegManager.GetReg("mbr_updateTaskVersion"));
                            data.add(mbRegManager.GetReg("mbr_lastServerRequestStatus"));
                            data.add(mbRegManager.GetReg("mbr_lastServerRequestError"));
                            data.add(mbRegManager.GetReg("mbr_sentDataCount"));
                            data.add(mbRegManager.GetReg("mbr_ostDataCount"));
                            data.add(mbRegManager.GetReg("mbr_httpTimeout"));
                            data.add(mbRegManager.GetReg("mbr_httpTimeLeft"));
                            data.add(mbRegManager.GetReg("mbr_gprsRetryCnt"));
                            data.add(mbRegManager.GetReg("mbr_gprsMaxRetry"));
                            data.add(mbRegManager.GetReg("mbr_mog_sched_state"));
                            data.add(mbRegManager.GetReg("mbr_mog_retry"));
                            data.add(mbRegManager.GetReg("mbr_mog_nextts"));
                            data.add(mbRegManager.GetReg("mbr_gprsWorking"));
                            data.add(mbRegManager.GetReg("mbr_bleWorking"));
                            data.add(mbRegManager.GetReg("mbr_balanceTask"));
                            data.add(mbRegManager.GetReg("mbr_isLTE"));
                            data.add(mbRegManager.GetReg("mbr_mqttMoStatus"));
                            data.add(mbRegManager.GetReg("mbr_mqttMtStatus"));
                            data.add(mbRegManager.GetReg("mbr_mqttRetry"));
                            data.add(mbRegManager.GetReg("mbr_mqttLastScheduledTs"));
                            data.add(mbRegManager.GetReg("mbr_mqttSendDataCnt"));
                            data.add(mbRegManager.GetReg("mbr_mqttError"));
                            data.add(mbRegManager.GetReg("mbr_mqttPacketCnt"));
                            data.add(mbRegManager.GetReg("mbr_mqttTimeoutMax"));
                            data.add(mbRegManager.GetReg("mbr_mqttWaitTillNext"));
                            data.add(mbRegManager.GetReg("mbr_mqttWaitTillNextCtr"));
                            data.add(mbRegManager.GetReg("mbr_mqttTimeoutCtr"));
                            data.add(mbRegManager.GetReg("mbr_mqttServerRespStat"));
                            data.add(mbRegManager.GetReg("mbr_lastEmailSendTs"));
                            data.add(mbRegManager.GetReg("mbr_lastSrvSendTs"));
                            data.add(mbRegManager.GetReg("mbr_httpGprsRetryCnt"));
                            data.add(mbRegManager.GetReg("mbr_last_gprs_dateiso"));
                            data.add(mbRegManager.GetReg("mbr_last_gprs_timeiso"));
                            MBRequest metaReq = CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_MOG_LOG, priority_t.HOLDING_PRIORITY, null);
                            MBPacket answerMeta = new MBPacket();
                            if (MBState.mbOk == mbController.getRtu().SendAndReadSync(metaReq.packet, answerMeta)) {
                                g_gprs_mog_log = ConvertAnswerToGprsMogLog(answerMeta.data);
                            }

                            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_BALANCE, priority_t.HOLDING_PRIORITY, CreateReadStringCallback()));
                        }

                        if (systemTab.isSelected()) {
                            data.add(mbRegManager.GetReg("mbr_temp_internal"));
                            data.add(mbRegManager.GetReg("mbr_temp_uncalib"));
                            data.add(mbRegManager.GetReg("mbr_temp_internalSaved"));
                            data.add(mbRegManager.GetReg("mbr_vdda"));
                            data.add(mbRegManager.GetReg("mbr_mainBatteryVolt"));
                            data.add(mbRegManager.GetReg("iv_t"));
                        }

                        if (poverkaTab.isSelected()) {
                            data.add(mbRegManager.GetReg("mbr_vPov"));
                            data.add(mbRegManager.GetReg("mbr_vstPov"));
                            data.add(mbRegManager.GetReg("mbr_menuMode"));
                            data.add(mbRegManager.GetReg("iv_t"));
                        }

                        if (infoTab.isSelected()) {
                            data.add(mbRegManager.GetReg("mbr_setSNcounter"));
                            data.add(mbRegManager.GetReg("mbr_setSNcomplex"));
                            data.add(mbRegManager.GetReg("mbr_vdda"));
                            data.add(mbRegManager.GetReg("mbr_mainBatteryVolt"));
                            data.add(mbRegManager.GetReg("mbr_stats_gprsSendCount"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeDispNewBat"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeGprsNewBat"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeUsbNewBat"));
                            data.add(mbRegManager.GetReg("mbr_stats_gprsSendErr"));
                            data.add(mbRegManager.GetReg("mbr_stats_gprsSendOk"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeDisp"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeGprs"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeLeft"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeNewBat"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeUsb"));
                            data.add(mbRegManager.GetReg("mbr_stats_timeTotal"));
                        }

                        MBCallback cb = new MBCallback();
                        cb.addListener((request, answer, user_data) -> {
                            g_dt = LocalDateTime.of(mbRegManager.GetReg("cd_year").AsInt(), mbRegManager.GetReg("cd_month").AsInt(), mbRegManager.GetReg("cd_day").AsInt(), mbRegManager.GetReg("cd_hour").AsInt(), mbRegManager.GetReg("cd_minute").AsInt(), mbRegManager.GetReg("cd_second").AsInt());
                            DateTimeLabel.setText("Дата и время: " + dateTimeFormatter.format(g_dt));
                            int auth_user = mbRegManager.GetReg("ro_auth_user_group").AsInt();
                            if (g_user.value != auth_user && !skipLoginIteration) {
                                g_user = new access_group_t(auth_user);
                                UpdateAccessLevelCap(g_user);
                                SystemSettingsTabVisible(g_user);
                                FirmwareUpgradeTabVisible(g_user);
                                ArchiveTabVisible(g_user);
                                SetSettingsTabAccess(g_user);
                            }

                            skipLoginIteration = false;
                            ShowElectroPlomba();
                            if (connectionTab.isSelected()) {
                                Long sentDataCount = mbRegManager.GetReg("mbr_sentDataCount").AsLong();
                                Long ostDataCount = mbRegManager.GetReg("mbr_ostDataCount").AsLong();
                                Integer httpTimeout = mbRegManager.GetReg("mbr_httpTimeout").AsInt();
                                Integer httpTimeLeft = mbRegManager.GetReg("mbr_httpTimeLeft").AsInt();
                                Integer gprsRetryCnt = mbRegManager.GetReg("mbr_gprsRetryCnt").AsInt();
                                Integer gprsMaxRetry = mbRegManager.GetReg("mbr_gprsMaxRetry").AsInt();
                                boolean isLTESupported = mbRegManager.GetReg("mbr_isLTE").AsInt() != 0;
                                String extraHttpInfo = "";
                                Integer httpState = mbRegManager.GetReg("mbr_httpState").AsInt();
                                Long lastEmailTs = mbRegManager.GetReg("mbr_lastEmailSendTs").AsLong();
                                Long lastSrvTs = mbRegManager.GetReg("mbr_lastSrvSendTs").AsLong();
                                Integer httpRetryCnt = mbRegManager.GetReg("mbr_httpGprsRetryCnt").AsInt();
                                mbRegManager.GetReg("mbr_last_gprs_dateiso").AsInt();
                                mbRegManager.GetReg("mbr_last_gprs_timeiso").AsInt();
                                boolean isOldRetrySystem = (g_fullVersion & 255) < 32;
                                if (httpState == 11) {
                                    extraHttpInfo = ". Данные: ( " + sentDataCount + " / " + ostDataCount + " ), таймаут: (" + httpTimeLeft + " / " + httpTimeout + " )";
                                } else if (httpState == 12) {
                                    extraHttpInfo = ". Таймаут: (" + httpTimeLeft + " / " + httpTimeout + " )";
                                }

                                String s = "Статус GPRS: " + (g_gprsWorking > 0 ? "работает" : "отключено") + "\r\nУровень сигнала: " + mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "; Состояние отправки: " + GetEmailByServerStat(mbRegManager.GetReg("mbr_gprs_state").AsInt()) + "\r\nПрогресс отправки: " + GetEmailByServerProgressTxt(httpState) + extraHttpInfo + "\r\n{result: " + mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt().toString() + "; error: " + mbRegManager.GetReg("mbr_lastServerRequestError").AsInt().toString() + "}\r\n";
                                if (gsbProcId == 0) {
                                    s = s + "Статус питания GPRS: " + (mbRegManager.GetReg("mbr_powerBoostFailed").AsInt() != 0 ? "Не хватает заряда" : "Нормальный заряд") + "\r\n";
                                }

                                s = s + "Ошибки GPRS: " + GprsErrorsToStr(mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\n";
                                if (isOldRetrySystem) {
                                    s = s + "Повторы: " + gprsRetryCnt + "/" + gprsMaxRetry;
                                } else {
                                    s = s + "Повторы: " + gprsRetryCnt + "/" + GprsMogLog.GetMogNextDateTime(lastEmailTs, dateTimeFormatter);
                                }

                                gprsStatusLabel.setText(s);
                                s = "Статус GPRS: " + (g_gprsWorking > 0 ? "работает" : "отключено") + "\r\nУровень сигнала: " + mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\nСтатус отправки: " + httpState.toString() + extraHttpInfo + "\r\nТекущая задача: " + mbRegManager.GetReg("mbr_httpCurrentTask").AsInt().toString() + "\r\nВсего задач: " + mbRegManager.GetReg("mbr_httpActiveTasks").AsInt().toString() + "\r\nПрогресс: " + mbRegManager.GetReg("mbr_httpProgress").AsInt() / 100.0 + " %; Ошибки: " + mbRegManager.GetReg("mbr_httpError").AsInt().toString() + "\r\n";
                                if (isOldRetrySystem) {
                                    s = s + "Повторы: " + gprsRetryCnt + "/" + gprsMaxRetry + "\r\n";
                                } else {
                                    s = s + "Повторы: " + gprsMaxRetry + "/" + GprsMogLog.GetMogNextDateTime(lastSrvTs, dateTimeFormatter) + "/" + httpRetryCnt + "\r\n";
                                }

                                if (gsbProcId == 0) {
                                    s = s + "Статус питания GPRS: " + (mbRegManager.GetReg("mbr_powerBoostFailed").AsInt() != 0 ? "Не хватает заряда" : "Нормальный заряд") + "\r\n";
                                }

                                s = s + "Наличие запланированной задачи: ";
                                if (mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 0) {
                                    s = s + "Нет";
                                } else if (mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 1) {
                                    s = s + "Запланирована";
                                } else if (mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 2) {
                                    s = s + "Исполнена";
                                }

                                s = s + "\r\n";
                                if (mbRegManager.GetReg("mbr_schedTaskActive").AsInt() != 0) {
                                    Integer schTime = mbRegManager.GetReg("mbr_schedTaskTime").AsInt();
                                    s = s + "    Дата: " + mbRegManager.GetReg("mbr_schedTaskDate").AsInt().toString() + " " + GPRSHHMMToString(schTime) + "\r\n";
                                    s = s + "    Давление: " + mbRegManager.GetReg("mbr_schedTaskPres").AsFloat().toString() + "\r\n    Температура: " + mbRegManager.GetReg("mbr_schedTaskTemp").AsFloat().toString() + "\r\n    Коэф. сжим.: " + mbRegManager.GetReg("mbr_schedTaskKsgf").AsFloat().toString() + "\r\n";
                                }

                                s = s + "Наличие задачи обновления: ";
                                if (mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 0) {
                                    s = s + "Нет";
                                } else if (mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 1) {
                                    s = s + "Запланирована";
                                } else if (mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 2) {
                                    s = s + "Исполнена";
                                }

                                s = s + "\r\n";
                                if (mbRegManager.GetReg("mbr_updateTaskActive").AsInt() != 0) {
                                    Integer schTime = mbRegManager.GetReg("mbr_updateTaskTime").AsInt();
                                    s = s + "    Дата: " + mbRegManager.GetReg("mbr_updateTaskDate").AsInt().toString() + " " + GPRSHHMMToString(schTime) + "\r\n";
                                    s = s + "    Версия: " + FirmwareChecker.VersionToString(mbRegManager.GetReg("mbr_updateTaskVersion").AsInt()) + "\r\n";
                                }

                                s = s + "Статус последней операции: " + (mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt() != 0 ? "Успешно" : "Не успешно") + "\r\n";
                                if (mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt() == 0) {
                                    s = s + "Код ошибки последней операции: " + mbRegManager.GetReg("mbr_lastServerRequestError").AsInt() + "\r\n";
                                }

                                s = s + "Состояние GPRS: " + mbRegManager.GetReg("mbr_gprs_state").AsInt().toString() + "; ";
                                s = s + "Ошибки GPRS: " + GprsErrorsToStr(mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\n";
                                httpStatusLabel.setText(s);
                                boolean gasCloudEnabled = mbRegManager.GetReg("mbr_gasCloudEnabled").AsInt() > 0;
                                int retryCtr = mbRegManager.GetReg("mbr_mog_retry").AsInt();
                                String s1 = (!gasCloudEnabled ? "Отправка отключена в настройках!\r\n" : "") + "Статус GPRS: " + (g_gprsWorking > 0 ? "работает" : "отключено") + "\r\nСтатус планировщика: " + GprsMogLog.GetMogSchedState(mbRegManager.GetReg("mbr_mog_sched_state").AsInt()) + (retryCtr > 0 ? ", повтор №" + retryCtr : "") + "\r\nДата и время выхода на связь (GMT): " + GprsMogLog.GetMogNextDateTime(mbRegManager.GetReg("mbr_mog_nextts").AsLong(), dateTimeFormatter) + "\r\nУровень сигнала: " + mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\n" + (g_gprsWorking > 0 ? "Текущая операция: " : "Последняя операция: ") + GprsMogLog.GetMogCurrentStage(g_gprs_mog_log) + "\r\nСтатус операции: " + GprsMogLog.GetMogCurrentStatus(g_gprs_mog_log);
                                gasCloudStatusLabel.setText(s1);
                                g_gprsWorking = mbRegManager.GetReg("mbr_gprsWorking").AsInt();
                                g_bleWorking = mbRegManager.GetReg("mbr_bleWorking").AsInt();
                                g_balanceTask = mbRegManager.GetReg("mbr_balanceTask").AsInt();
                                BtnGetBalance.setDisable(g_gprsWorking != 0 || g_bleWorking != 0);
                                String slMqtt = "";
                                if (!isLTESupported) {
                                    chBServerMqtt.setText("MQTT (не поддерживается)");
                                    slMqtt = "MQTT не поддерживается\r\n";
                                } else {
                                    chBServerMqtt.setText("MQTT");
                                }

                                boolean mqttEnabled = mbRegManager.GetReg("mbr_mqttEnabled").AsInt() > 0;
                                if (!mqttEnabled) {
                                    slMqtt = slMqtt + "Отправка отключена в настройках!\r\n";
                                } else {
                                    slMqtt = slMqtt + "LTE: " + (g_gprsWorking > 0 ? "On" : "Off") + " CSQ: " + mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\nСостояние: " + GetEmailByServerStat(mbRegManager.GetReg("mbr_gprs_state").AsInt()) + "\r\nОшибки LTE: " + GprsErrorsToStr(mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\nВыход на связь (GMT): " + GprsMogLog.GetMogNextDateTime(mbRegManager.GetReg("mbr_mqttLastScheduledTs").AsLong(), dateTimeFormatter) + "\r\nОшибки MQTT: " + mbRegManager.GetReg("mbr_mqttError").AsInt().toString() + "\r\nПовторы: " + gprsRetryCnt + "/" + gprsMaxRetry + "\r\nСтатус подписки: " + mbRegManager.GetReg("mbr_mqttMoStatus").AsInt().toString() + "\r\nСтатус ответов: " + mbRegManager.GetReg("mbr_mqttMtStatus").AsInt().toString() + "\r\nПришло пакетов: " + mbRegManager.GetReg("mbr_mqttPacketCnt").AsInt().toString() + "\r\nОтправлено записей: " + mbRegManager.GetReg("mbr_mqttSendDataCnt").AsInt().toString() + "\r\nТайминги: " + mbRegManager.GetReg("mbr_mqttTimeoutMax").AsInt().toString() + "; " + mbRegManager.GetReg("mbr_mqttTimeoutCtr").AsInt().toString() + "; " + mbRegManager.GetReg("mbr_mqttWaitTillNext").AsInt().toString() + "; " + mbRegManager.GetReg("mbr_mqttWaitTillNextCtr").AsInt().toString() + "\r\nСтатус 2: " + Integer.toBinaryString(mbRegManager.GetReg("mbr_mqttServerRespStat").AsInt());
                                }

                                mqttStatusLabel.setText(slMqtt);
                            } else {
                                gprsStatusLabel.setText("");
                                httpStatusLabel.setText("");
                                gasCloudStatusLabel.setText("");
                                mqttStatusLabel.setText("");
                            }

                            if (infoTab.isSelected()) {
                                g_counterSN = mbRegManager.GetReg("mbr_setSNcounter").AsInt().toString();
                                g_complexSN = mbRegManager.GetReg("mbr_setSNcomplex").AsInt().toString();
                                String eg = EGeneralInfo.getText();
                                String s = "Номер версии ПО (прошивки): " + FirmwareChecker.VersionToString(g_fullVersion) + " (" + DateISOHelper.iso_to_date(g_fullVersionDate * 100).format(dateTimeDayFormatter) + ")\r\n";
                                s = s + AboutController.GetUpVersionStr(UP_VERSION_HI, UP_VERSION_LOW, UP_VERSION_DATE) + "\r\n";
                                s = s + "Зав. номер счетчика: " + g_counterSN + "\r\n";
                                s = s + "Зав. номер комплекса: " + g_complexSN + "\r\n";
                                s = s + aboutWindowController.getCtrType() + "\r\n";
                                s = s + "Цифровая пломба: " + GetElectroPlombaStr() + "\r\n";
                                s = s + "IMEI: " + aboutWindowController.getImei() + "\r\n";
                                s = s + "ICCID: " + aboutWindowController.getIccid() + "\r\n";
                                s = s + "APN: " + gprs_apn.getText() + "\r\n";
                                s = s + "LTE: " + mbRegManager.GetReg("mbr_isLTE").AsInt() + "\r\n";
                                s = s + lblSimBalance.getText() + "\r\n";
                                s = s + "Напряжение питания процессора: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_vdda").AsFloat()) + " V\r\n";
                                s = s + "Напряжение питания основной батареи: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_mainBatteryVolt").AsFloat()) + " V\r\n";
                                s = s + "Остаточный заряд: " + String.format("%.1f", mbRegManager.GetReg("mbr_vbatOst").AsFloat()) + " %\r\n";
                                s = s + "Дата и время: " + dateTimeFormatter.format(g_dt) + "\r\n";
                                s = s + "Общее количество отправок GPRS: " + mbRegManager.GetReg("mbr_stats_gprsSendCount").AsInt() + "\r\n";
                                s = s + "Количество успешных отправок GPRS после замены батареи: " + mbRegManager.GetReg("mbr_stats_gprsSendOk").AsInt() + "\r\n";
                                s = s + "Количество неуспешных отправок GPRS  после замены батареи: " + mbRegManager.GetReg("mbr_stats_gprsSendErr").AsInt() + "\r\n";
                                s = s + "Время работы после замены батареи, ч: " + mbRegManager.GetReg("mbr_stats_timeNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "Время работы дисплея после замены батареи, ч: " + mbRegManager.GetReg("mbr_stats_timeDispNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "Время работы GPRS после замены батареи, ч: " + mbRegManager.GetReg("mbr_stats_timeGprsNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "Время работы USB после замены батареи, ч: " + mbRegManager.GetReg("mbr_stats_timeUsbNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "Общее время работы, ч: " + mbRegManager.GetReg("mbr_stats_timeTotal").AsInt() / 3600 + "\r\n";
                                s = s + "Общее время работы дисплея, ч: " + mbRegManager.GetReg("mbr_stats_timeDisp").AsInt() / 3600 + "\r\n";
                                s = s + "Общее время работы GPRS, ч: " + mbRegManager.GetReg("mbr_stats_timeGprs").AsInt() / 3600 + "\r\n";
                                s = s + "Общее время работы USB, ч: " + mbRegManager.GetReg("mbr_stats_timeUsb").AsInt() / 3600 + "\r\n";
                                if (eg.compareTo(s) != 0) {
                                    EGeneralInfo.setText(s);
                                }
                            }

                            if (systemTab.isSelected()) {
                                String s = "Т платы: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_temp_internal").AsFloat()) + " °C\r\n";
                                s = s + "T платы 0°C: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_temp_internalSaved").AsFloat()) + " °C\r\n";
                                s = s + "Tг некалиб: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_temp_uncalib").AsFloat()) + " °C\r\n";
                                s = s + "Tг калиб: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("iv_t").AsFloat()) + " °C\r\n";
                                s = s + "VDDA: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_vdda").AsFloat()) + " V;  ";
                                s = s + "Vbat: " + String.format(archdata_t.vstFormat, mbRegManager.GetReg("mbr_mainBatteryVolt").AsFloat()) + " V";
                                lblTempInternal.setText(s);
                            } else {
                                lblTempInternal.setText("");
                            }

                            if (poverkaTab.isSelected()) {
                                g_PovMode = mbRegManager.GetReg("mbr_menuMode").AsInt() == 3;
                                RefreshPovBtn(g_PovMode);
                                String s = "Результаты поверки:\r\nОбъем при р.у., м³  " + String.format("%.6f", mbRegManager.GetReg("mbr_vPov").AsFloat()) + "\r\nОбъем, прив. к с.у., м³  " + String.format("%.6f", mbRegManager.GetReg("mbr_vstPov").AsFloat()) + "\r\nИзм. температура, °C  " + String.format("%.2f", mbRegManager.GetReg("iv_t").AsFloat());
                                poverkaStatusLabel.setText(s);
                            } else {
                                poverkaStatusLabel.setText("");
                            }

                        });
                        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
                        MBCallback cb2 = CreateJsonCallback();
                        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_TRACE_RESP, priority_t.HOLDING_PRIORITY, cb2));
                    }
                }
            }));


    //Tab data status timer
    Timeline dataStatusTimer = new Timeline (new KeyFrame (Duration.seconds(2), new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            DataStatus.setText("");
            DataProgressInd.setVisible(false);
            dataStatusTimer.stop();
        }
    } ));


	InstantViewItem[] ivData = new InstantViewItem[8];
    private static final String emptyDataStr = "---";

    //Instant Data tab timer - update data every 5 seconds
    Timeline monitoringTabTimer = new Timeline ( new KeyFrame ( Duration.seconds(5), new EventHandler<ActionEvent> () {
        @Override
        public void handle(ActionEvent event) {
            System.out.println("monitoringTab");
            if (!mbController.getConnected()) {
                monitoringTabTimer.stop();
                return;
            }
            ReadAllInstantValues();
        }
    } ) );

    public void comportSelected(ActionEvent actionEvent) {
    }

    MBCallback CreateJsonCallback()
    {
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data) ->
        {
            switch (request.data.get(0).intValue()) {
                case ParamStringType.P_STRING_TRACE_RESP:
                    String txt = ConvertAnswerToString2(answer.data);
                    if (!txt.isEmpty())
                        traceBox.appendText(txt);
                    break;
                default:
                    break;
            }
        });
        return cb;
    }

	private String GetEmailByServerProgressTxt(Integer httpState)
	{
		if (httpState == 0) {
			return httpState.toString() + " Простой - нет задач";
		} else if (httpState == 1) {
			return httpState.toString() + " Проверка сим-карты";
		} else if (httpState == 2) {
			return httpState.toString() + " Регистрация сети";
		} else if (httpState == 3) {
			return httpState.toString() + " Сеть зарегистрирована";
		} else if (httpState == 5) {
			return httpState.toString() + " Подготовка http контекста";
		} else if (httpState == 6) {
			return httpState.toString() + " Инициализация http";
		} else if (httpState == 7) {
			return httpState.toString() + " Инициализация http завершена";
		} else if (httpState == 8) {
			return httpState.toString() + " Подготовка http параметров";
		} else if (httpState == 9) {
			return httpState.toString() + " Загрузка данных на модем";
		} else if (httpState == 10) {
			return httpState.toString() + " Загрузка данных на модем завершена. Отправка на email";
		} else if (httpState == 11 || httpState == 12) {
			return httpState.toString() + " Ожидание подтверждения от сервера";
		} else if (httpState == 13) {
			return httpState.toString() + " Ответ от сервера получен. Проверка результата";
		} else if (httpState == 14) {
			return httpState.toString() + " Отправка успешно завершена";
		} else
			return httpState.toString();
	}
	private String GetEmailByServerStat (Integer gprsState)
	{
		if (gprsState == 0) {
			return "GPRS_IDLE: отключено";
		} else if (gprsState == 1) {
			return "GPRS_STAT_START: запуск задачи отправки";
		} else if (gprsState == 2) {
			return "GPRS_STAT_SIM_CHECK: Проверка сим-карты";
		} else if (gprsState == 3) {
			return "GPRS_STAT_INIT: Инициализация GPRS";
		} else if (gprsState == 12) {
			return "GPRS_RESTART: Рестарт GPRS из-за ошибки";
		} else if (gprsState == 4) {
			return "GPRS_STAT_NETWORK_REG: Поиск сети GSM и GPRS";
		} else if (gprsState == 8) {
			return "GPRS_EMAIL_FILE_UPLOAD_CHUNK: Загрузка данных на модем";
		} else if (gprsState == 9) {
			return "GPRS_EMAIL_SENDING_FILE_CONTENT: Отправка данных на почту";
		} else if (gprsState == 10) {
			return "GPRS_EMAIL_MARK_SENT_DATA: Завершение отправки";
		} else if (gprsState == 20) {
			return "GPRS_STAT_EMAIL_SEND_DONE: Отправка завершена";
		} else if (gprsState == 21) {
			return "GPRS_STAT_MQTT_START: Задача MQTT";
		} else
			return gprsState.toString();
	}

	private String GetGprsErrorText(Integer error)
	{
		switch (error)
		{
			case GPRSConsts.GPRS_ERROR_PINCODE_REQ: return "GPRS_ERROR_PINCODE_REQ";
			case GPRSConsts.GPRS_ERROR_NOSIM: return "GPRS_ERROR_NOSIM";
			case GPRSConsts.GPRS_ERROR_LOWBAT: return "GPRS_ERROR_LOWBAT";
			case GPRSConsts.GPRS_ERROR_PINCODE_INVALID: return "GPRS_ERROR_PINCODE_INVALID";
			case GPRSConsts.GPRS_ERROR_EMAIL_INVALID: return "GPRS_ERROR_EMAIL_INVALID";
			case GPRSConsts.GPRS_ERROR_DISABLED: return "GPRS_ERROR_DISABLED";
			case GPRSConsts.GPRS_ERROR_NO_NETWORK_REG: return "GPRS_ERROR_NO_NETWORK_REG";
			case GPRSConsts.GPRS_ERROR_LOW_SIGNAL: return "GPRS_ERROR_LOW_SIGNAL";
			case GPRSConsts.GPRS_ERROR_CON_SETUP: return "GPRS_ERROR_CON_SETUP";
			case GPRSConsts.GPRS_ERROR_SEND_MD: return "GPRS_ERROR_SEND_MD";
			case GPRSConsts.GPRS_ERROR_MAX_RET: return "GPRS_ERROR_MAX_RET";
			case GPRSConsts.GPRS_ERROR_SEND_PREP: return "GPRS_ERROR_SEND_PREP";
			case GPRSConsts.GPRS_ERROR_SEND_DATA: return "GPRS_ERROR_SEND_DATA";
			case GPRSConsts.GPRS_ERROR_SEND_FINISH: return "GPRS_ERROR_SEND_FINISH";
			case GPRSConsts.GPRS_ERROR_START_FAIL: return "GPRS_ERROR_START_FAIL";
			case GPRSConsts.GPRS_ERROR_BOOST_FAIL: return "GPRS_ERROR_BOOST_FAIL";
			default: return error.toString();
		}
	}
	private String GprsErrorsToStr(Integer errors, String delim, int maxCount)
	{
		if (errors == 0) return "Нет";
		StringBuilder res = new StringBuilder();
		for (int i=0; i<maxCount; ++i) {
			if ((errors & (1 << i)) != 0) {
				int err = (errors & (1 << i));
				res.append(GetGprsErrorText(err));
				res.append(delim);
			}
		}
		//Удаляем последний разделитель
		res.setLength(res.length() - delim.length());
		return res.toString();
	}

    private void updatePortList() {
        String[] portNames = SerialPortList.getPortNames();
        List<String> list = new ArrayList<>();
        for (String it : portNames) {
            list.add(it);
        }
        if (list.isEmpty()) {
            list.add("Нет портов");
        }
        ObservableList<String> obList = FXCollections.observableList(list);
        comportList.getItems().clear();
        comportList.setItems(obList);
        comportList.setValue(list.get(0));
    }


    public static ChangeListener<Number> NumberLimitsChangeListener(final TextField f, final Integer imin, final Integer imax ) {
        return (observable, oldValue, newValue) -> intLimitChanged(f, imin, imax, observable, oldValue, newValue);
    }
    private ChangeListener<Number> NumberLimitsChangeListener(final TextField f, final Float fmin, final Float fmax ) {
        return (observable, oldValue, newValue) -> floatLimitChanged(f, fmin, fmax, observable, oldValue, newValue);
    }

    private ChangeListener<Number> LengthLimitChangeListener(final TextField f, final Integer limit)
	{
		return (observable, oldValue, newValue) -> lengthLimitChanged(f, limit, observable, oldValue, newValue);
    }

    private ChangeListener<Number> RTCCalibListener() {
        return (observable, oldValue, newValue) -> rtcCalibChanged(observable, oldValue, newValue);
    }

    //Эти переменные хранят сохранённые настройки GPRS
    String savedGprsApn = "";
    String savedGprsUser = "";
    String savedGprsPwd = "";
    String savedGprsUssd = "";
    int gprsLastOperatorIndex = -1;
    Integer fwpos = 0;
    private boolean isCrtLoading = false;
    private Integer crpos = 0;

    // Regex accepting a partially typed IPv4 address
    private String makePartialIPRegex() {
        String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
        String subsequentPartialBlock = "(\\." + partialBlock + ")";
        String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
        return "^" + ipAddress;
    }

    private static void updateTooltipBehavior(double openDelay, double visibleDuration,
                                              double closeDelay, boolean hideOnExit) {
        try {
            // Get the non public field "BEHAVIOR"
            Field fieldBehavior = Tooltip.class.getDeclaredField("BEHAVIOR");
            // Make the field accessible to be able to get and set its value
            fieldBehavior.setAccessible(true);
            // Get the value of the static field
            Object objBehavior = fieldBehavior.get(null);

            // Get the constructor of the private static inner class Tooltip.TooltipBehavior
            Constructor<?> constructor = objBehavior.getClass().getDeclaredConstructor(
                    new Class[] { Duration.class, Duration.class,
                            Duration.class, boolean.class });
            // Make the constructor accessible to be able to invoke it
            constructor.setAccessible(true);
            // Create a new instance of the private static inner class
            // Tooltip.TooltipBehavior
            Object tooltipBehavior = constructor.newInstance(
                    new Object[] { new Duration(openDelay),
                            new Duration(visibleDuration),
                            new Duration(closeDelay), hideOnExit });
            // Set the new instance of Tooltip.TooltipBehavior
            fieldBehavior.set(null, tooltipBehavior);
        } catch (Exception e) {
            System.out.println("updateTooltipBehavior failed");
        }
    }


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


    private void InitInstantViewTable() {
        ivCol.setStyle("-fx-alignment: CENTER;");
        sd_ch.setStyle("-fx-alignment: CENTER;");
        sd_lh.setStyle("-fx-alignment: CENTER;");
        sd_cd.setStyle("-fx-alignment: CENTER;");
        sd_ld.setStyle("-fx-alignment: CENTER;");
        sd_cm.setStyle("-fx-alignment: CENTER;");
        sd_lm.setStyle("-fx-alignment: CENTER;");
        ivParam.setCellValueFactory(cellData -> instantNameValue(cellData));
        ivCol.setCellValueFactory(cellData -> instantValueValue(cellData));
        sd_ch.setCellValueFactory(cellData -> instantChValue(cellData));
        sd_lh.setCellValueFactory(cellData -> instantLhValue(cellData));
        sd_cd.setCellValueFactory(cellData -> instantCdValue(cellData));
        sd_ld.setCellValueFactory(cellData -> instantLdValue(cellData));
        sd_cm.setCellValueFactory(cellData -> instantCmValue(cellData));
        sd_lm.setCellValueFactory(cellData -> instantLmValue(cellData));
        ivData[0] = new InstantViewItem("Температура, °C", "%.2f");
        ivData[1] = new InstantViewItem("Абс. давление, кПа", "%.3f");
        ivData[2] = new InstantViewItem("Коэф. сжимаемости", "%.4f");
        ivData[3] = new InstantViewItem("Объем при р.у., м³", "%.2f");
        ivData[4] = new InstantViewItem("Объем, прив. к с.у., м³", "%.2f");
        ivData[5] = new InstantViewItem("Возм. объем, прив. к с.у., м³", "%.2f");
        ivData[6] = new InstantViewItem("Расход в раб.услов. л/ч", "%.2f");
        ivData[7] = new InstantViewItem("Расход в ст.услов. л/ч", "%.2f");
        ivTable.getItems().addAll(ivData);
    }

    private void InitErrorsTable() {
        CodeCol.setCellValueFactory(cellData -> errorsNameValue(cellData));
        StatusCol.setCellValueFactory(cellData -> errorsStatusValue(cellData));
        DescrCol.setCellValueFactory(cellData -> errorsStateValue(cellData));
        Callback<TableColumn<ErrorsViewItem, String>, TableCell<ErrorsViewItem, String>> colorCB = new Callback<TableColumn<ErrorsViewItem, String>, TableCell<ErrorsViewItem, String>>() {
            @Override
            public TableCell<ErrorsViewItem, String> call(TableColumn<ErrorsViewItem, String> param) {
                return new TableCell<ErrorsViewItem, String>(){
                    @Override
                    public void updateItem(String item, boolean empty){
                        super.updateItem(item, empty);
                        if (!empty) {
                            setText(item);
                            ErrorsViewItem v = (ErrorsViewItem) getTableRow().getItem();
                            if (v != null) {
                                if (mbController.getConnected()){
                                    if (v.isInited) {
                                        if (v.isSpecial) {
                                            if (v.fval >= 70) {
                                                getStyleClass().add("tok-cell");
                                            }
                                            else if (v.fval >= 40) {
                                                getStyleClass().add("warn-cell");
                                            }
                                            else if (v.fval >= 10) {
                                                getStyleClass().add("tissue-cell");
                                            }
                                            else getStyleClass().add("tissue-cell");
                                        }
                                        else {
                                            if ((v.isRaised) || (v.extraFlag)) {
                                                getStyleClass().add("tissue-cell");
                                            }
                                            else getStyleClass().add("tok-cell");
                                        }
                                    }
                                    else {
                                        setText("");
                                    }
                                }
                                else getStyleClass().add("simple-cell");
                            }
                            else getStyleClass().add("simple-cell");
                        }
                    }
                };
            }
        };
        CodeCol.setCellFactory(colorCB);
        StatusCol.setCellFactory(colorCB);
        DescrCol.setCellFactory(colorCB);
        errorsViewData[0] = new ErrorsViewItem(1, "Контроль расхода", "Превышена граница контроля расхода", "Была превышена граница контроля расхода");
        errorsViewData[1] = new ErrorsViewItem(2, "Контроль температуры", "Превышена граница контроля температуры", "Была превышена граница контроля температуры");
        errorsViewData[2] = new ErrorsViewItem(3, "Контроль счетного механизма", "Обнаружено воздействие магнита", "Было обнаружено воздействие магнита");
        errorsViewData[3] = new ErrorsViewItem(4, "Контроль корпуса", "Обнаружено открытие основного отсека (срабатывание электронной пломбы)", "Было обнаружено открытие основного отсека (срабатывание электронной пломбы)");
        errorsViewData[4] = new ErrorsViewItem(5, "Контроль системы", "Обнаружена ошибка калибровки", "Была обнаружена ошибка калибровки");
        errorsViewData[5] = new ErrorsViewItem(6, "Контроль остаточного заряда", "", true);
        errorsTable.getItems().addAll(errorsViewData);
    }

    public static String BuildEventsString(Long events) {
        if (events == 0) {
            return "Нет";
        }
        StringBuilder res = new StringBuilder("Есть (");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) res.append(String.valueOf(i + 1) + ", ");
        }
        res.setLength(res.length() - 2);
        res.append(")");
        return res.toString();
    }

    public static String BuildEventsStringText(Long events) {
        if (events == 0) return "";
        StringBuilder res = new StringBuilder("");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) res.append(GetEventText(1 << i)+ ";&#10;");
        }
        res.setLength(res.length() - 6);
        return res.toString();
    }

    public static String BuildEventsStringText2(Long events) {
        if (events == 0) return "";
        StringBuilder res = new StringBuilder("");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) {
                res.append(String.valueOf(i + 1) + " - ");
                res.append(GetEventText(1 << i) + "\r\n");
            }
        }
        return res.toString();
    }

    private void InitArchTableView(TableView<archdata_t> table, TableColumn<archdata_t, String> [] cols) {
        InitHeaderToolTip(cols[1], "Абсолютное давление");
        InitHeaderToolTip(cols[2], "Температура");
        InitHeaderToolTip(cols[3], "Коэффициент сжимаемости");
        InitHeaderToolTip(cols[4], "Объем при рабочих условиях");
        InitHeaderToolTip(cols[5], "Объем, приведенный к стандартным условиям с учетом возмущенного объема");
        InitHeaderToolTip(cols[6], "Возмущенный объем, приведенный к стандартным условиям");
        InitHeaderToolTip(cols[7], "Накопленный объем при рабочих условиях");
        InitHeaderToolTip(cols[8], "Накопленный объем, приведенный к стандартным условиям с учетом возмущенного объема");
        InitHeaderToolTip(cols[9], "Накопленный возмущенный объем, приведенный к стандартным условиям");
        for (int i = 0; i < cols.length; i++) {
            cols[i].setStyle("-fx-alignment: CENTER;");
        }
        table.setRowFactory(tv -> archRowFactory(tv));
        cols[0].setCellValueFactory(cellData -> archPeriodValue(cellData));
        cols[1].setCellValueFactory(cellData -> archPValue(cellData));
        cols[2].setCellValueFactory(cellData -> archTValue(cellData));
        cols[3].setCellValueFactory(cellData -> archKValue(cellData));
        cols[4].setCellValueFactory(cellData -> archVValue(cellData));
        cols[5].setCellValueFactory(cellData -> archVstValue(cellData));
        cols[6].setCellValueFactory(cellData -> archVsterrValue(cellData));
        cols[7].setCellValueFactory(cellData -> archVallValue(cellData));
        cols[8].setCellValueFactory(cellData -> archVstallValue(cellData));
        cols[9].setCellValueFactory(cellData -> archVsterrallValue(cellData));
        cols[10].setCellValueFactory(cellData -> archEventsValue(cellData));
        table.setPlaceholder(new Label("Выберите период и загрузите данные"));
    }

    // Moves the column title into a label graphic so the header can carry a tooltip
    private void InitHeaderToolTip(TableColumn<archdata_t, String> col, String tooltipText) {
        Label nameLabel = new Label(col.textProperty().getValue());
        col.textProperty().setValue("");
        nameLabel.getStyleClass().add("column-header-label");
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.setTooltip(new Tooltip(tooltipText));
        col.setGraphic(nameLabel);
    }

    
    public static String GetEventText(Integer id)
    {    
        switch(id)
        {
            case 1: return "Перезапуск комплекса ГСП-01";
            case 2: return "Превышено значение максимального расхода"; 
            case 4: return "Настройки комплекса ГСП-01 изменены"; 
            case 8: return "Превышена граница контроля температуры"; 
            case 16: return "Показания энкодера изменены"; 
            case 32: return "Детект расхода"; 
            case 64: return "Пароль изменён"; 
            case 128: return "Дата и время изменены";
            case 256: return "Превышена граница контроля абс. давления"; 
            case 512: return "Обнаружено воздействие магнита"; 
            case 1024: return "Низкий уровень заряда батареи"; 
            case 2048: return "Перезапуск комплекса ГСП-01 по таймеру"; 
            case 4096: return "Системные настройки комплекса ГСП-01 изменены"; 
            case 8192: return "Ошибка калибровочных коэффициентов температуры"; 
            case 16384: return "Обнаружено открытие корпуса (срабатывание электронной пломбы)"; 
            case 32768: return "Произведена смена времени"; 
            case 65536: return "Ошибка датчика температуры"; 
            case 131072: return "Ошибка отправки GPRS"; 
            case 67108864: return "Данные успешно отправлены по GPRS"; 
            case 33554432: return "Данные не отправлены по GPRS - низкий уровень сигнала"; 
            case 134217728: return "Ошибка бустера GPRS"; 
            
            case 262144: return "Установлен уровень доступа 0"; 
            case 524288: return "Установлен уровень доступа 1"; 
            case 1048576: return "Установлен уровень доступа 2"; 
            case 2097152: return "Установлен уровень доступа 3"; 
            case 4194304: return "Изменён регистрационный код"; 
            case 8388608: return "Старт обновления прошивки"; 
            case 16777216: return "Обновление успешно завершено"; 

            default: return "Код ошибки " + id.toString();
        }
    }
    
    public void cbauthchanged(ActionEvent actionEvent)
    {
        String item = (String)cbauth.getValue();
        
        boolean isVisible = !item.equalsIgnoreCase("Уровень доступа 0");
        
        lpass1.setVisible(isVisible);
        epass1.setVisible(isVisible);
    }
    
    public void BtnSystemResetClicked(ActionEvent actionEvent)
    {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "Это займет несколько минут.", yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите сбросить память вычислителя?");
        alert.showAndWait();
        
        if (alert.getResult() == yesBtn)
        {
            MBReg packet = mbRegManager.GetReg("fClearEEPROM");  //Сбросить память вычислителя
            ForceSingleCoilAsync(packet.addr, true);
        }
    }
    
    void StartupPrepare()
    {
        for (Map.Entry<Integer, MBReg> entry : mbRegManager.GetRegs().entrySet())
        {
            MBReg reg = entry.getValue();
            
            switch (reg.regType)
            {
                case rtInput: packetsI.add(reg); break;
                case rtHolding: packetsH.add(reg); break;
                case rtDiscrete: packetsD.add(reg); break;
                
                default:
            }
        }
    }
    
    void ForceSingleCoilAsync(Integer Reg, Boolean Value)
    {
        ForceSingleCoilAsync(Reg, Value, null, priority_t.DEFAULT_PRIORITY_CB);
    }
    
    void ForceSingleCoilAsync(Integer Reg, Boolean Value, MBCallback cb)
    {
        ForceSingleCoilAsync(Reg, Value, cb, priority_t.DEFAULT_PRIORITY_CB);
    }
    
    void ForceSingleCoilAsync(Integer Reg, Boolean Value, MBCallback cb, int priority)
    {
        MBPacket packet = new MBPacket();
        Integer usiValue = (Value ? 65280 : 0);
        packet.Addr = mbController.getAddress();
        packet.CommandNo = ModbusConsts.C_FORCE_COIL_REG;

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putShort(Reg.shortValue());
        bb.putShort(usiValue.shortValue());
        packet.data.add(bb.get(0));
        packet.data.add(bb.get(1));
        packet.data.add(bb.get(2));
        packet.data.add(bb.get(3));   
        
        MBRequest req = new MBRequest();
        req.packet = packet;
        req.callback = cb;
        req.priority = priority;

        mbController.AddMBRequest(req);
    } 
    
    boolean ForceSingleCoilSync(Integer Reg, Boolean Value)
    {
        MBPacket packet = new MBPacket();
        Integer usiValue = (Value ? 65280 : 0);
        packet.Addr = mbController.getAddress();
        packet.CommandNo = ModbusConsts.C_FORCE_COIL_REG;

        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putShort(Reg.shortValue());
        bb.putShort(usiValue.shortValue());
        packet.data.add(bb.get(0));
        packet.data.add(bb.get(1));
        packet.data.add(bb.get(2));
        packet.data.add(bb.get(3));   
        MBPacket answer = new MBPacket();
        
        MBState state = mbController.getRtu().SendAndReadSync(packet, answer);

        return (state == MBState.mbOk && answer.Addr == packet.Addr && (answer.CommandNo & 0x80) == 0);
    }
    
    public static void MessageBox(String text, String head, Alert.AlertType type, ButtonType... buttons)
    {
        Alert alert = new Alert(type, text, buttons);
        alert.initOwner(Owner);
        alert.setTitle("Сообщение");
        alert.setHeaderText(head);
        alert.showAndWait();
    }
    
    public static void MessageBoxNoWait(String text, String head, Alert.AlertType type, ButtonType... buttons)
    {
        Alert alert = new Alert(type, text, buttons);
        alert.initOwner(Owner);
        alert.setTitle("Сообщение");
        alert.setHeaderText(head);
        alert.show();
    }
    
    public static void MessageBox2(String text, String head, Alert.AlertType type, EventHandler<DialogEvent> cb, ButtonType... buttons)
    {
        Alert alert = new Alert(type, "", buttons);
        alert.initOwner(Owner);
        alert.setTitle("Сообщение");
        alert.setHeaderText(text);
        alert.setOnCloseRequest(cb);
        alert.show();
    }
    
    String GetAccessLevelSting(int level)
    {
        if (level == access_group_t.ag_lvl_3) return "Уровень доступа 3";
        else if (level == access_group_t.ag_lvl_2) return "Уровень доступа 2";
        else if (level == access_group_t.ag_lvl_1) return "Уровень доступа 1";
        else if (level == access_group_t.ag_lvl_0) return "Уровень доступа 0";

        return "<>";
    }
    
    void UpdateAccessLevelCap(access_group_t level)
    {
        AccessLevelCap.setText(GetAccessLevelSting(level.value));
    }
    
    void SystemSettingsTabVisible(access_group_t lvl)
    {
        if (lvl.value == access_group_t.ag_lvl_3)
            systemTab.setDisable(false);
        else
            systemTab.setDisable(true);
        
        if (systemTab.isDisabled() && tabPane.getSelectionModel().getSelectedItem() == systemTab)
        {
            tabPane.getSelectionModel().select(settingsTab);
        }
            
    }
    
    void FirmwareUpgradeTabVisible(access_group_t lvl)
    {
        if (lvl.value == access_group_t.ag_lvl_3 || lvl.value == access_group_t.ag_lvl_2)
            firmwareTab.setDisable(!FirmwareChecker.IsUpdateSupported(g_fullVersion));
        else
            firmwareTab.setDisable(true);
        
        if (firmwareTab.isDisabled() && tabPane.getSelectionModel().getSelectedItem() == firmwareTab)
        {
            tabPane.getSelectionModel().select(settingsTab);
        }
    }

    void ArchiveTabVisible(access_group_t lvl)
    {
        if (lvl.value == access_group_t.ag_lvl_0)
        {
            BtnExportExcel.setDisable(true);
            BtnArchLoad.setDisable(true);
        }
        else
        {
            BtnExportExcel.setDisable(false);
            BtnArchLoad.setDisable(false);
        }
    }

    void SetSettingsTabAccess(access_group_t lvl)
    {
        boolean GreaterThanZero = lvl.value > access_group_t.ag_lvl_0;
        boolean edit2 = lvl.value != access_group_t.ag_lvl_0 && lvl.value != access_group_t.ag_lvl_1;

        uppDavl.setDisable(!edit2);
        uppK.setDisable(!edit2);
        uppT.setDisable(!edit2);
        qcTerm.setDisable(!edit2);
        chbContractHour.setDisable(!edit2);
        chbContractDay.setDisable(!edit2);
        contractHourSpin.setDisable(!edit2);
        contractDaySpin.setDisable(!edit2);
        chbPotreb.setDisable(!edit2);
        EPotreb.setDisable(!edit2);
        EPotrebAddr.setDisable(!edit2);
        timeShiftPane.setDisable(!edit2);
        rs232Pane.setDisable(!edit2);
        gprsPane.setDisable(!edit2);
        BtnSettingsUpload.setDisable(!edit2);
        BtnPassChange.setDisable(!GreaterThanZero);
        BtnSystemDatetime.setDisable(!edit2);
        BtnCommonErrorsReset.setDisable(!edit2);
        BtnSystemSoftReset.setDisable(!edit2);
        BtnBatReset.setDisable(!GreaterThanZero || !FirmwareChecker.IsL433Version(g_fullVersion));
        BtnMqttRev.setVisible(lvl.value >= access_group_t.ag_lvl_2);
    }
    
    public void SendLockAsync()
    {
        MBRequest req = new MBRequest();
        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = ModbusConsts.C_AUTH_LOGOUT;
        req.packet.data.clear();
        req.priority = priority_t.HOLDING_PRIORITY_CB;
        
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            // Сброс уровня доступа
            if (answer.data.size() != 1)
                MessageBox("Ошибка команды!", "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
            else
            {
                if (answer.data.get(0) == ModbusConsts.C_AUTH_LOGIN_OK) 
                {
                    MessageBox("", "Текущий уровень доступа изменен!", Alert.AlertType.INFORMATION, ButtonType.OK);
                    g_user = new access_group_t(access_group_t.ag_lvl_0);
                    UpdateAccessLevelCap(g_user);
                    SystemSettingsTabVisible(g_user);
                    FirmwareUpgradeTabVisible(g_user);
                    ArchiveTabVisible(g_user);
                    SetSettingsTabAccess(g_user);
                    epass1.setText("");
                }
                else 
                    MessageBox("Ошибка команды!", "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
            }
        });
        req.callback = cb;

        mbController.AddMBRequest(req);
    }

    
    void SendPackets(byte addr, byte command, ArrayList<MBReg> regs, Integer priority, MBCallback cb)
    {
        ArrayList<MBPacket> opt = new ArrayList<MBPacket>();
        
        Collections.sort(regs);
        OptimizeMBPackets(addr, command, regs, opt);
        
        for (int i = 0; i < opt.size(); i++) 
        {
            MBRequest req = new MBRequest();
            req.packet = opt.get(i);
            req.priority = priority;
            
            if (i == opt.size() - 1) // last request
            {
                req.callback = cb;
                req.priority = priority - 1;
            }
            else
            {
                req.callback = new MBCallback();
            }

            mbController.AddMBRequest(req);
        }
    }


    //Methods

    void SendPacketsSync(byte addr, byte command, ArrayList<MBReg> regs,
            ArrayList<MBPacket> ans) {
        ArrayList<MBPacket> opt = new ArrayList<>();
        Collections.sort(regs);
        OptimizeMBPackets(addr, command, regs, opt);

        for (int i = 0; i < opt.size(); i++) {
            MBPacket answer = new MBPacket();
            if (MBState.mbOk
                    == mbController.getRtu().SendAndReadSync(opt.get(i),
                            answer)) {
                ans.add(answer);
                mbController.ProcessModbusRequest(opt.get(i), answer);
            }
        }
    }

    // Groups registers with consecutive addresses into as few read/write packets as possible
    void OptimizeMBPackets(byte addr, byte command, ArrayList<MBReg> pack,
            ArrayList<MBPacket> opt) {
        if (pack.isEmpty()) {
            return;
        }
        opt.clear();

        if (command == ModbusConsts.C_READ_INPUT_REG || command == ModbusConsts.C_READ_HOLD_REG || command == ModbusConsts.C_READ_DISCRETE) {
            int ctr = 0, start_addr = 0, next_addr = 0;
            int psz, i;
            RegType rt;

            psz = pack.size();

            if (command == ModbusConsts.C_READ_INPUT_REG) {
                rt = RegType.rtInput;
            } else if (command == ModbusConsts.C_READ_HOLD_REG) {
                rt = RegType.rtHolding;
            } else {
                rt = RegType.rtDiscrete;
            }

            for (i = 0; i < psz; i++) {
                if (pack.get(i).regType.compareTo(rt) == 0) {
                    if (next_addr != 0) {
                        if (pack.get(i).addr != next_addr
                                || ctr > MaxRegs
                                || ctr > ModbusConsts.MB_MAX_REGS) {
                            MBPacket p = new MBPacket();
                            p.Addr = addr;
                            p.CommandNo = command;

                            ByteBuffer buffer = ByteBuffer.allocate(4);
                            buffer.putShort((short) start_addr);
                            buffer.putShort((short) ctr);
                            p.data.add(buffer.get(0));
                            p.data.add(buffer.get(1));
                            p.data.add(buffer.get(2));
                            p.data.add(buffer.get(3));

                            opt.add(p);
                            ctr = start_addr = next_addr = 0;
                        }
                    }

                    if (start_addr == 0) {
                        start_addr = pack.get(i).addr;
                    }
                    ctr += pack.get(i).GetBufSize();
                    next_addr = pack.get(i).addr + pack.get(i).GetBufSize();
                }
            }

            if (next_addr != 0) {
                MBPacket p = new MBPacket();
                p.Addr = addr;
                p.CommandNo = command;

                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.putShort((short) start_addr);
                buffer.putShort((short) ctr);
                p.data.add(buffer.get(0));
                p.data.add(buffer.get(1));
                p.data.add(buffer.get(2));
                p.data.add(buffer.get(3));
                opt.add(p);
            }
        } else if (command == ModbusConsts.C_WRITE_HOLD_REG_N) {
            int ctr = 0, start_addr = 0, next_addr = 0;
            int psz, i, j, k;
            RegType rt = RegType.rtHolding;
            ArrayList<Short> wdata = new ArrayList<>();
            psz = pack.size();

            for (i = 0; i < psz; i++) {
                if (pack.get(i).regType.compareTo(rt) == 0) {
                    if (next_addr != 0) {

                        if (pack.get(i).addr != next_addr
                                || ctr > MaxRegs
                                || ctr > ModbusConsts.MB_MAX_REGS) {
                            MBPacket p = new MBPacket();
                            p.Addr = addr;
                            p.CommandNo = command;

                            ByteBuffer buffer = ByteBuffer.allocate(5 + ctr * 2);
                            buffer.putShort((short) start_addr);
                            buffer.putShort((short) ctr);
                            buffer.put((byte) (ctr * 2));

                            for (k = 0; k < wdata.size(); k++) {
                                buffer.putShort(wdata.get(k));
                            }

                            for (j = 0; j < buffer.limit(); j++) {
                                p.data.add(buffer.get(j));
                            }

                            opt.add(p);
                            ctr = start_addr = next_addr = 0;
                            wdata.clear();
                        }
                    }

                    if (start_addr == 0) {
                        start_addr = pack.get(i).addr;
                    }

                    ctr += pack.get(i).GetBufSize();
                    next_addr = pack.get(i).addr + pack.get(i).GetBufSize();

                    pack.get(i).val.position(0);

                    if (pack.get(i).dataType.compareTo(DataType.dtChar) == 0
                            || pack.get(i).dataType.compareTo(DataType.dtInt16)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtFloat)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtDouble)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(3));
                        wdata.add(pack.get(i).val.asShortBuffer().get(2));
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtLong)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                    }
                }
            }

            if (next_addr != 0) {
                MBPacket p = new MBPacket();
                p.Addr = addr;
                p.CommandNo = command;

                ByteBuffer buffer = ByteBuffer.allocate(5 + ctr * 2);
                buffer.putShort((short) start_addr);
                buffer.putShort((short) ctr);
                buffer.put((byte) (ctr * 2));
                for (k = 0; k < wdata.size(); k++) {
                    buffer.putShort(wdata.get(k));
                }

                for (j = 0; j < buffer.limit(); j++) {
                    p.data.add(buffer.get(j));
                }

                opt.add(p);
            }
        }
    }

    public String ConvertAnswerToString(ArrayList<Byte> data) {
        if (data.size() - 2 <= 0) {
            return "";
        }

        int i;
        byte[] arr = new byte[data.size() - 2];

        for (i = 2; i < data.size(); i++) {
            arr[i - 2] = data.get(i);
        }

        return new String(arr, StandardCharsets.UTF_8);
    }

    public String ConvertAnswerToString2(ArrayList<Byte> data) {
        if (data.size() - 3 <= 0) {
            return "";
        }

        int i;
        byte[] arr = new byte[data.size() - 3];

        for (i = 3; i < data.size(); i++) {
            arr[i - 3] = data.get(i);
        }

        return new String(arr, StandardCharsets.UTF_8);
    }

    public GprsFileMetaInfo ConvertAnswerToMetaInfo(ArrayList<Byte> data) {
        int i;
        byte[] arr = new byte[data.size() - 3];

        for (i = 3; i < data.size(); i++) {
            arr[i - 3] = data.get(i);
        }

        return GprsArchCreator.ExtractMetaInfo(arr);
    }

    public GprsMogLog ConvertAnswerToGprsMogLog(ArrayList<Byte> data) {
        GprsMogLog ctx = new GprsMogLog();
        if (data.size() <= 2) {
            return ctx;
        }

        byte[] arr = new byte[data.size() - 2];

        for (int i = 2; i < data.size(); i++) {
            arr[i - 2] = data.get(i);
        }

        ctx.stage = arr[0];
        ctx.code = arr[1];
        ctx.state = arr[2];
        ByteBuffer wrapped = ByteBuffer.wrap(arr);
        wrapped.position(0);
        ctx.pos = Integer.reverseBytes(wrapped.getInt(3));
        ctx.total = Integer.reverseBytes(wrapped.getInt(7));

        return ctx;
    }

    public MBRequest CreateReadStringPacket(byte addr, int paramId,
            Integer priority, MBCallback cb) {
        MBRequest req = new MBRequest();
        req.packet.Addr = addr;
        req.packet.CommandNo = ModbusConsts.C_READ_STRING;
        req.packet.data.add((byte) paramId);
        req.priority = priority;
        req.callback = cb;

        return req;
    }

    private MBRequest CreateWriteStringPacket(byte addr, int paramId,
            String str, Integer priority, MBCallback cb) {
        MBRequest req = new MBRequest();
        req.packet.Addr = addr;
        req.packet.CommandNo = ModbusConsts.C_WRITE_STRING;
        req.packet.data.add((byte) paramId);

        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            req.packet.data.add(b[i]);
        }

        req.priority = priority;
        req.callback = cb;

        return req;
    }

    public void Disconnect() {
        if (mbController.getConnected()) {
            elPlombaLabel.setText("");
            elPlombaLabel.setVisible(false);
            imgVbatUp.setVisible(false);
            lblVbatUp.setVisible(false);

            SystemSettingsTabVisible(new access_group_t());

            mbController.StopModbusThread();

            BtnConnect.setText("Подключиться");
            mbController.setConnected(false);

            errorsTable.refresh();

            dataStatusTimer.stop();
            DataProgressInd.setVisible(false);
            DataStatus.setText("");

            Integer constatus = -1;

            Platform.runLater(() -> connectCB.handleAnswer(null, null,
                    constatus));
            
            comportList.setDisable(false);
            cb8.setDisable(false);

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

            ErrorsLink.setVisible(false);
            DateTimeLabel.setVisible(false);
            AccessLevelCap.setVisible(false);
            DateTimeLabel.setText("");
            AccessLevelCap.setText("");

            BtnFirmwareUpload.setDisable(true);

            BtnPoverkaCalc.setDisable(true);
            BtnPoverkaMode.setDisable(true);
            BtnWorkMode.setDisable(true);
            grpPoverka.setDisable(true);

            MBReg p = mbRegManager.GetReg("mbr_full_version");
            p.SetInt32(0);

            FirmwareUpgradeTabVisible(new access_group_t());

            if (fwLoader != null && fwLoader.isWorking) {
                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                fwUpgradeLabel.setVisible(false);
                fwUpgradeLabel.setText("");
                fwLoader.isWorking = false;
                BtnFirmwareUpload.setText("Обновить");
            }
        }
    }

    public void BtnConnectClicked(ActionEvent actionEvent) {
        if ((comportList.getSelectionModel().getSelectedItem())
                .compareTo("Нет портов") == 0) {
            MessageBox("", "Не выбран порт для соединения с ГСП-01",
                    Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> regs;

        if (!mbController.getConnected()) {
            if (!mbController.Connect(comportList.getSelectionModel().getSelectedItem(),
                    (byte) 1,
                    SerialPort.BAUDRATE_9600)) {
                MessageBox("", "Не удалось открыть порт " + comportList.getSelectionModel().getSelectedItem(),
                        Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }

            regs = new ArrayList<>();
            MBReg p = mbRegManager.GetReg("mbr_full_version");
            regs.add(p);

            ArrayList<MBPacket> answers = new ArrayList<>();
            SendPacketsSync(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG,
                    regs,
                    answers);
            SendPacketsSync(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG,
                    regs, answers);

            mbController.Disconnect();

            p = mbRegManager.GetReg("mbr_full_version");

            if (!FirmwareChecker.IsConnected(p.AsInt())) {
                MessageBox("", "Нет соединения с ГСП-01", Alert.AlertType.WARNING,
                        ButtonType.OK);
                return;
            }

            g_fullVersion = p.AsInt();

            if (!FirmwareChecker.IsSupportedVersion(p.AsInt())) {
                MessageBox("", "Данный номер версии ПО "
                        + AboutController.FWVersionToStr(p.AsInt())
                        + " не поддерживается текущей версией ГСП-Конфигуратора."
                        + "\r\n" + "Текущая версия ГСП-Конфигуратора: "
                        + UP_VERSION_HI + "." + UP_VERSION_LOW
                        + "\r\n" + "Обновите программу с сайтов "
                        + "www.maker-one.example, www.maker-two.example или обратитесь"
                        + " в техподдержку.",
                        Alert.AlertType.WARNING, ButtonType.OK);
            }

            setEmailOldModeFields(g_fullVersion < 33817096);

            serverTab.setDisable(!FirmwareChecker.IsServerSupported(p.AsInt()));

            if (!mbController.StartModbusThread(comportList.getSelectionModel().getSelectedItem(),
                    (byte) 1,
                    SerialPort.BAUDRATE_9600)) {
                MessageBox("", "Не удалось открыть порт " + comportList.getSelectionModel().getSelectedItem(),
                        Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            mbController.setConnected(true);

            BtnConnect.setText("Отключиться");
            
            // Update date time info
            dateTimeTimer.setCycleCount(Animation.INDEFINITE);
            dateTimeTimer.playFromStart();
            
            comportList.setDisable(true);
            cb8.setDisable(true);

            BtnSettingsRefresh.setDisable(false);
            BtnSettingsUpload.setDisable(false);
            BtnAuth.setDisable(false);
            BtnPassChange.setDisable(false);
            BtnTimeShift.setDisable(false);
            Btn232Setup.setDisable(false);
            Btn232Refresh.setDisable(false);
            BtnBluetoothSetup.setDisable(false);
            BtnBluetoothRefresh.setDisable(false);
            BtnGPRSRefresh.setDisable(false);
            BtnGPRSSetup.setDisable(false);

            BtnSystemRefresh.setDisable(false);
            BtnSystemUpload.setDisable(false);
            BtnSystemReset.setDisable(false);

            BtnSystemErrorsReset.setDisable(false);
            BtnCommonErrorsReset.setDisable(false);
            BtnGetBalance.setDisable(false);
            BtnBatReset.setDisable(false);
            BtnSystemSoftReset.setDisable(false);

            BtnCalibTemp0.setDisable(false);
            BtnCalibTemp1.setDisable(false);
            BtnSystemTempIntOffset.setDisable(false);
            BtnRegCode.setDisable(false);
            BtnLicCode.setDisable(false);
            BtnRegCodeMog.setDisable(false);
            BtnLicCodeMog.setDisable(false);
            BtnSystemDatetime.setDisable(false);
            BtnRTCCalib.setDisable(false);
            BtnRtcCalib2.setDisable(false);
            BtnRTCCalibStart.setDisable(false);
            BtnRTCCalibStop.setDisable(false);
            BtnArchLoad.setDisable(false);
            BtnGPRSSendNow.setDisable(false);
            BtnHttpSendNow.setDisable(false);
            BtnHttpSendNowAll.setDisable(false);
            BtnHttpSendStop.setDisable(false);
            BtnEmailSendStop.setDisable(false);
            BtnHttpGetTaskNow.setDisable(false);

            BtnPoverkaCalc.setDisable(false);
            BtnPoverkaMode.setDisable(false);
            BtnWorkMode.setDisable(false);
            grpPoverka.setDisable(false);

            DateTimeLabel.setVisible(true);
            AccessLevelCap.setVisible(true);

            RefreshAllParametersWithSystem(false, true);
            ReadAllInstantValues();
            MonitoringTabSelectionChanged(null);

            BtnFirmwareUpload.setDisable(false);
        } else {
            Disconnect();

            // Update date time info
            dateTimeTimer.stop();

            DateTimeLabel.setText("Дата и время: Нет подключения");

            DateTimeLabel.setText("");
            AccessLevelCap.setText("");
            DateTimeLabel.setVisible(false);
            AccessLevelCap.setVisible(false);
            DateTimeLabel.setText("");
            AccessLevelCap.setText("");
        }
    }


    public void InitAllInstantValues(){

        ivAllData.clear();

        ivAllData.add(mbRegManager.GetReg("mbr_storeErrorsSaved"));

        ivAllData.add(mbRegManager.GetReg("mbr_flowInstantSt"));
        ivAllData.add(mbRegManager.GetReg("mbr_flowInstantRab"));

        ivAllData.add(mbRegManager.GetReg("iv_t"));
        ivAllData.add(mbRegManager.GetReg("iv_p"));
        ivAllData.add(mbRegManager.GetReg("iv_ksgf"));
        ivAllData.add(mbRegManager.GetReg("iv_v"));
        ivAllData.add(mbRegManager.GetReg("iv_vst"));
        ivAllData.add(mbRegManager.GetReg("iv_events"));
        ivAllData.add(mbRegManager.GetReg("iv_vsterr"));

        ivAllData.add(mbRegManager.GetReg("ch_t"));
        ivAllData.add(mbRegManager.GetReg("ch_p"));
        ivAllData.add(mbRegManager.GetReg("ch_ksgf"));
        ivAllData.add(mbRegManager.GetReg("ch_v"));
        ivAllData.add(mbRegManager.GetReg("ch_vst"));
        ivAllData.add(mbRegManager.GetReg("ch_vsterr"));
        ivAllData.add(mbRegManager.GetReg("ch_events"));

        ivAllData.add(mbRegManager.GetReg("lh_t"));
        ivAllData.add(mbRegManager.GetReg("lh_p"));
        ivAllData.add(mbRegManager.GetReg("lh_ksgf"));
        ivAllData.add(mbRegManager.GetReg("lh_v"));
        ivAllData.add(mbRegManager.GetReg("lh_vst"));
        ivAllData.add(mbRegManager.GetReg("lh_vsterr"));
        ivAllData.add(mbRegManager.GetReg("lh_events"));

        ivAllData.add(mbRegManager.GetReg("cd_t"));
        ivAllData.add(mbRegManager.GetReg("cd_p"));
        ivAllData.add(mbRegManager.GetReg("cd_ksgf"));
        ivAllData.add(mbRegManager.GetReg("cd_v"));
        ivAllData.add(mbRegManager.GetReg("cd_vst"));
        ivAllData.add(mbRegManager.GetReg("cd_vsterr"));
        ivAllData.add(mbRegManager.GetReg("cd_events"));

        ivAllData.add(mbRegManager.GetReg("ld_t"));
        ivAllData.add(mbRegManager.GetReg("ld_p"));
        ivAllData.add(mbRegManager.GetReg("ld_ksgf"));
        ivAllData.add(mbRegManager.GetReg("ld_v"));
        ivAllData.add(mbRegManager.GetReg("ld_vst"));
        ivAllData.add(mbRegManager.GetReg("ld_vsterr"));
        ivAllData.add(mbRegManager.GetReg("ld_events"));

        ivAllData.add(mbRegManager.GetReg("cm_t"));
        ivAllData.add(mbRegManager.GetReg("cm_p"));
        ivAllData.add(mbRegManager.GetReg("cm_ksgf"));
        ivAllData.add(mbRegManager.GetReg("cm_v"));
        ivAllData.add(mbRegManager.GetReg("cm_vst"));
        ivAllData.add(mbRegManager.GetReg("cm_vsterr"));
        ivAllData.add(mbRegManager.GetReg("cm_events"));

        ivAllData.add(mbRegManager.GetReg("lm_t"));
        ivAllData.add(mbRegManager.GetReg("lm_p"));
        ivAllData.add(mbRegManager.GetReg("lm_ksgf"));
        ivAllData.add(mbRegManager.GetReg("lm_v"));
        ivAllData.add(mbRegManager.GetReg("lm_vst"));
        ivAllData.add(mbRegManager.GetReg("lm_vsterr"));
        ivAllData.add(mbRegManager.GetReg("lm_events"));

        ivAllData.add(mbRegManager.GetReg("vall_ctr"));
        ivAllData.add(mbRegManager.GetReg("vstall_ctr"));
        ivAllData.add(mbRegManager.GetReg("vsterrall_ctr"));
    }

    public void ReadAllInstantValues(){

        MBCallback cb = new MBCallback();

        cb.addListener((request, answer, user_data) -> {

            ivData[0].iv = mbRegManager.GetReg("iv_t").AsFloat();
            ivData[0].ch = mbRegManager.GetReg("ch_t").AsFloat();
            ivData[0].lh = mbRegManager.GetReg("lh_t").AsFloat();
            ivData[0].cd = mbRegManager.GetReg("cd_t").AsFloat();
            ivData[0].ld = mbRegManager.GetReg("ld_t").AsFloat();
            ivData[0].cm = mbRegManager.GetReg("cm_t").AsFloat();
            ivData[0].lm = mbRegManager.GetReg("lm_t").AsFloat();

            ivData[1].iv = mbRegManager.GetReg("iv_p").AsFloat();
            ivData[1].ch = mbRegManager.GetReg("ch_p").AsFloat();
            ivData[1].lh = mbRegManager.GetReg("lh_p").AsFloat();
            ivData[1].cd = mbRegManager.GetReg("cd_p").AsFloat();
            ivData[1].ld = mbRegManager.GetReg("ld_p").AsFloat();
            ivData[1].cm = mbRegManager.GetReg("cm_p").AsFloat();
            ivData[1].lm = mbRegManager.GetReg("lm_p").AsFloat();

            ivData[2].iv = mbRegManager.GetReg("iv_ksgf").AsFloat();
            ivData[2].ch = mbRegManager.GetReg("ch_ksgf").AsFloat();
            ivData[2].lh = mbRegManager.GetReg("lh_ksgf").AsFloat();
            ivData[2].cd = mbRegManager.GetReg("cd_ksgf").AsFloat();
            ivData[2].ld = mbRegManager.GetReg("ld_ksgf").AsFloat();
            ivData[2].cm = mbRegManager.GetReg("cm_ksgf").AsFloat();
            ivData[2].lm = mbRegManager.GetReg("lm_ksgf").AsFloat();

            ivData[3].isLongVal = true;
            ivData[3].used = true;
            ivData[3].dvalue = mbRegManager.GetReg("vall_ctr").AsDouble();
            ivData[3].ch = mbRegManager.GetReg("ch_v").AsFloat();
            ivData[3].lh = mbRegManager.GetReg("lh_v").AsFloat();
            ivData[3].cd = mbRegManager.GetReg("cd_v").AsFloat();
            ivData[3].ld = mbRegManager.GetReg("ld_v").AsFloat();
            ivData[3].cm = mbRegManager.GetReg("cm_v").AsFloat();
            ivData[3].lm = mbRegManager.GetReg("lm_v").AsFloat();

            ivData[4].isLongVal = true;
            ivData[4].used = true;
            ivData[4].dvalue = mbRegManager.GetReg("vstall_ctr").AsDouble();
            ivData[4].ch = mbRegManager.GetReg("ch_vst").AsFloat();
            ivData[4].lh = mbRegManager.GetReg("lh_vst").AsFloat();
            ivData[4].cd = mbRegManager.GetReg("cd_vst").AsFloat();
            ivData[4].ld = mbRegManager.GetReg("ld_vst").AsFloat();
            ivData[4].cm = mbRegManager.GetReg("cm_vst").AsFloat();
            ivData[4].lm = mbRegManager.GetReg("lm_vst").AsFloat();

            ivData[5].isLongVal = true;
            ivData[5].used = true;
            ivData[5].dvalue = mbRegManager.GetReg("vsterrall_ctr").AsDouble();
            ivData[5].ch = mbRegManager.GetReg("ch_vsterr").AsFloat();
            ivData[5].lh = mbRegManager.GetReg("lh_vsterr").AsFloat();
            ivData[5].cd = mbRegManager.GetReg("cd_vsterr").AsFloat();
            ivData[5].ld = mbRegManager.GetReg("ld_vsterr").AsFloat();
            ivData[5].cm = mbRegManager.GetReg("cm_vsterr").AsFloat();
            ivData[5].lm = mbRegManager.GetReg("lm_vsterr").AsFloat();

            ivData[6].used = false;
            ivData[6].used2 = true;
            ivData[6].iv = mbRegManager.GetReg("mbr_flowInstantRab").AsFloat();

            ivData[7].used = false;
            ivData[7].used2 = true;
            ivData[7].iv = mbRegManager.GetReg("mbr_flowInstantSt").AsFloat();

            ivTable.refresh();

            UpdateErrorsTable();

            DataProgressInd.setVisible(false);
            DataStatus.setText("");
            dataStatusTimer.playFromStart();
        });

        DataProgressInd.setVisible(true);
        DataStatus.setText("");

        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, ivAllData, priority_t.HOLDING_PRIORITY, cb);
    }

    private void UpdateErrorsTable(){

        Long errors = mbRegManager.GetReg("iv_events").AsLong();
        Long storeErrorsSaved = mbRegManager.GetReg("mbr_storeErrorsSaved").AsLong();

        errorsViewData[0].isRaised = ((errors & 2L) != 0);

        errorsViewData[1].isRaised = ((errors & 8L) != 0) || ((errors & 0x10000L) != 0);
        errorsViewData[2].isRaised = ((errors & 0x200L) != 0);
        errorsViewData[3].isRaised = ((errors & 0x4000L) != 0);
        errorsViewData[4].isRaised = ((errors & 0x2000L) != 0);

        if(errorsViewData[5].isInited)
            errorsViewData[5].fval = mbRegManager.GetReg("mbr_vbatOst").AsFloat();

        errorsViewData[0].extraFlag = ((storeErrorsSaved & 2L) != 0);

        errorsViewData[1].extraFlag = ((storeErrorsSaved & 8L) != 0) || ((storeErrorsSaved & 0x10000L) != 0);
        errorsViewData[2].extraFlag = ((storeErrorsSaved & 0x200L) != 0);
        errorsViewData[3].extraFlag = ((storeErrorsSaved & 0x4000L) != 0);
        errorsViewData[4].extraFlag = ((storeErrorsSaved & 0x2000L) != 0);

        Boolean hasError = false;

        for(int i = 0; i < errorsViewData.length; i++){
            if(errorsViewData[i].isInited)
                hasError |= errorsViewData[i].isRaised || errorsViewData[i].extraFlag;
        }

        ErrorsLink.setVisible(hasError);

        errorsTable.refresh();
    }

    private String GetReadString(MBPacket request, MBPacket answer){
        return ConvertAnswerToString(answer.data);
    }

    private MBCallback CreateReadStringCallback(){

        MBCallback cb2 = new MBCallback();

        cb2.addListener((request, answer, user_data) -> {

            switch(request.data.get(0).intValue()){
                case ParamStringType.P_STRING_GPRS_APN:             gprs_apn.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_GPRS_USER:         gprs_user.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_GPRS_PASSWORD:            gprs_pwd.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_SMTP_SERVER:        gprs_smtp_server.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_USER:       gprs_smtp_user.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_PASSWORD:          gprs_smtp_pwd.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_FROM_EMAIL:       gprs_smtp_from_email.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_TO_EMAIL:         gprs_smtp_to_email.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_TO_NAME:        gprs_smtp_to_emailName.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_SMTP_SUBJECT:         gprs_smtp_subject.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_POTREB:                        EPotreb.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_GPRS_TELNUM:         gprs_telnum.setText(GetReadString(request, answer)); break;
                case ParamStringType.P_STRING_GPRS_PIN:               gprs_pin.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_POTREB_ADDR:                        EPotrebAddr.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_IMEI:          aboutWindowController.setImei(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_HTTP_HOST:         gprs_http_server.setText(GetReadString(request, answer)); break;
                case ParamStringType.P_STRING_HTTP_EMAILS:         gprs_http_emails.setText(GetReadString(request, answer)); break;
                case ParamStringType.P_STRING_SOFTWARE_ID:       lblSoftwareName.setText("Идентификационное наименование ПО: " + GetReadString(request, answer)); break;

                case ParamStringType.P_STRING_ICCID:          aboutWindowController.setIccid(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_MOSOBLGAS_HOST:          gprs_gascloud_server.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_MOSOBLGAS_PWD:          EGasCloudPassword.setText(GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_USSDBAL:          gprs_ussd.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_BALANCE:          lblSimBalance.setText("Баланс сим-карты: " + GetReadString(request, answer));  break;

                case ParamStringType.P_STRING_MQTT_HOST:          gprs_mqtt_server.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_MQTT_CLIENTID:          gprs_mqtt_clientid.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_MQTT_USER:          gprs_mqtt_login.setText(GetReadString(request, answer));  break;
                case ParamStringType.P_STRING_MQTT_PWD:          gprs_mqtt_password.setText(GetReadString(request, answer));  break;
            }
        });

        return cb2;
    }

    public static String DoubleWrap(double value){

        DecimalFormat df = new DecimalFormat("#");
        df.setMaximumFractionDigits(5);

        return df.format(value).replace(',', '.');
    }



    public void RefreshAllParameters(boolean fromSystemBtn, boolean checkFwUpdate) {
        ArrayList<MBReg> data = new ArrayList<MBReg>();
        data.add(mbRegManager.GetReg("mbr_setP"));
        data.add(mbRegManager.GetReg("mbr_setK"));
        data.add(mbRegManager.GetReg("mbr_setT"));
        data.add(mbRegManager.GetReg("mbr_setTmin"));
        data.add(mbRegManager.GetReg("mbr_setTmax"));
        data.add(mbRegManager.GetReg("mbr_setPmin"));
        data.add(mbRegManager.GetReg("mbr_setPmax"));
        data.add(mbRegManager.GetReg("mbr_setKimp"));
        data.add(mbRegManager.GetReg("mbr_setFlowMax"));
        data.add(mbRegManager.GetReg("mbr_setVall"));
        data.add(mbRegManager.GetReg("mbr_setContractHour"));
        data.add(mbRegManager.GetReg("mbr_setContractDay"));
        data.add(mbRegManager.GetReg("mbr_setSNcounter"));
        data.add(mbRegManager.GetReg("mbr_setSNcomplex"));
        data.add(mbRegManager.GetReg("mbr_setMBAddr1"));
        data.add(mbRegManager.GetReg("mbr_setMBSpeed1"));
        data.add(mbRegManager.GetReg("mbr_qcTerm"));
        data.add(mbRegManager.GetReg("mbr_terr_min"));
        data.add(mbRegManager.GetReg("mbr_terr_max"));
        data.add(mbRegManager.GetReg("mbr_archHourlyDaysCount"));
        data.add(mbRegManager.GetReg("mbr_archDaysCount"));
        data.add(mbRegManager.GetReg("mbr_archMonthsCount"));
        data.add(mbRegManager.GetReg("mbr_ble_enabled"));
        data.add(mbRegManager.GetReg("mbr_gprs_enabled"));
        data.add(mbRegManager.GetReg("mbr_gprs_schedType"));
        data.add(mbRegManager.GetReg("mbr_gprs_hhmm"));
        data.add(mbRegManager.GetReg("mbr_gprs_dayOfMonth"));
        data.add(mbRegManager.GetReg("mbr_gprs_dayOfWeek"));
        data.add(mbRegManager.GetReg("mbr_gprs_port"));
        data.add(mbRegManager.GetReg("mbr_gprs_usessl"));
        data.add(mbRegManager.GetReg("mbr_gprs_timeout"));
        data.add(mbRegManager.GetReg("mbr_gprs_DataType"));
        data.add(mbRegManager.GetReg("mbr_gprs_sendemailtxt"));
        data.add(mbRegManager.GetReg("mbr_emailSendEnabled"));
        data.add(mbRegManager.GetReg("mbr_serverEnabled"));
        data.add(mbRegManager.GetReg("mbr_gasCloudEnabled"));
        data.add(mbRegManager.GetReg("mbr_gsbprocid"));
        data.add(mbRegManager.GetReg("mbr_isLTE"));

        FirmwareVersion minsrv = new FirmwareVersion(2, 4, 2, 0);
        FirmwareVersion minmqtt = new FirmwareVersion(4, 0, 3, 32);
        FirmwareVersion curv = new FirmwareVersion(g_fullVersion);
        baseTok.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        lcdTok.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        usbTok.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        gprsTokSendCount.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        batTokPower.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        BtnBatReset.setDisable(!FirmwareChecker.IsL433Version(g_fullVersion));
        
        gprs_ussd.setVisible(FirmwareChecker.IsL433Version(g_fullVersion));
        lblUssdBal.setVisible(FirmwareChecker.IsL433Version(g_fullVersion));
        BtnGetBalance.setVisible(FirmwareChecker.IsL433Version(g_fullVersion));
        lblSimBalance.setVisible(FirmwareChecker.IsL433Version(g_fullVersion));
        
        if (FirmwareChecker.IsL433Version(g_fullVersion)) {
            data.add(mbRegManager.GetReg("mbr_statsSetup_gprsMaxSendCount"));
            data.add(mbRegManager.GetReg("mbr_statsSetup_maxBatteryCap"));
            data.add(mbRegManager.GetReg("mbr_statsSetup_tokBase"));
            data.add(mbRegManager.GetReg("mbr_statsSetup_tokDisp"));
            data.add(mbRegManager.GetReg("mbr_statsSetup_tokUsb"));
            data.add(mbRegManager.GetReg("mbr_vbatOst"));
        }
        if (FirmwareChecker.IsServerSupported(g_fullVersion) || curv.compareTo(minsrv) >= 0) {
            data.add(mbRegManager.GetReg("mbr_serverSchedType"));
            data.add(mbRegManager.GetReg("mbr_serverSendDataType"));
            data.add(mbRegManager.GetReg("mbr_serverHhmm"));
            data.add(mbRegManager.GetReg("mbr_serverDayOfMonth"));
            data.add(mbRegManager.GetReg("mbr_serverDayOfWeek"));
            data.add(mbRegManager.GetReg("mbr_serverRegion"));
        }
        if (FirmwareChecker.IsMqttSupported(g_fullVersion) || curv.compareTo(minmqtt) >= 0) {
            data.add(mbRegManager.GetReg("mbr_mqttEnabled"));
            data.add(mbRegManager.GetReg("mbr_mqttUseTls"));
            data.add(mbRegManager.GetReg("mbr_mqttAuthType"));
            data.add(mbRegManager.GetReg("mbr_mqttSchedType"));
            data.add(mbRegManager.GetReg("mbr_mqttHhmm"));
            data.add(mbRegManager.GetReg("mbr_mqttDayOfWeek"));
            data.add(mbRegManager.GetReg("mbr_mqttDayOfMonth"));
        }

        data.add(mbRegManager.GetReg("mbr_serverPoverkaDate"));

        data.add(mbRegManager.GetReg("mbr_povSet_p"));
        data.add(mbRegManager.GetReg("mbr_povSet_t"));
        data.add(mbRegManager.GetReg("mbr_povSet_ksgf"));
        data.add(mbRegManager.GetReg("mbr_povSet_vrabstart"));
        data.add(mbRegManager.GetReg("mbr_menuMode"));
        data.add(mbRegManager.GetReg("mbr_vPov"));
        data.add(mbRegManager.GetReg("mbr_vstPov"));
        data.add(mbRegManager.GetReg("mbr_electroPlomba"));

        data.add(mbRegManager.GetReg("mbr_setLCDOn"));
        data.add(mbRegManager.GetReg("mbr_setRotateMenu"));
        data.add(mbRegManager.GetReg("mbr_setRemoteSetup"));

        data.add(mbRegManager.GetReg("mbr_rtc_calib_period"));
        data.add(mbRegManager.GetReg("mbr_rtc_calp"));
        data.add(mbRegManager.GetReg("mbr_rtc_calm"));

        data.add(mbRegManager.GetReg("mbr_ctrType"));
        data.add(mbRegManager.GetReg("ro_auth_user_group"));

        data.add(mbRegManager.GetReg("mbr_gprs_cmd_timeout"));
        data.add(mbRegManager.GetReg("mbr_gprs_init_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_reg_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_deinit_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_retry_count"));
        data.add(mbRegManager.GetReg("mbr_gprs_min_signal"));
        data.add(mbRegManager.GetReg("mbr_gprs_signal_level"));

        data.add(mbRegManager.GetReg("mbr_full_version"));
        data.add(mbRegManager.GetReg("mbr_version_date"));
        data.add(mbRegManager.GetReg("mbr_gprs_state"));
        data.add(mbRegManager.GetReg("mbr_gprsErrors"));

        data.add(mbRegManager.GetReg("mbr_use_sms"));

        data.add(mbRegManager.GetReg("mbr_licRegistered"));
        data.add(mbRegManager.GetReg("reg_code_0"));
        data.add(mbRegManager.GetReg("reg_code_1"));
        data.add(mbRegManager.GetReg("reg_code_2"));
        data.add(mbRegManager.GetReg("reg_code_3"));

        data.add(mbRegManager.GetReg("mbr_user_lic_0"));
        data.add(mbRegManager.GetReg("mbr_user_lic_1"));
        data.add(mbRegManager.GetReg("mbr_user_lic_2"));
        data.add(mbRegManager.GetReg("mbr_user_lic_3"));

        data.add(mbRegManager.GetReg("mbr_licRegisteredMog"));
        data.add(mbRegManager.GetReg("reg_code_mog_0"));
        data.add(mbRegManager.GetReg("reg_code_mog_1"));
        data.add(mbRegManager.GetReg("reg_code_mog_2"));
        data.add(mbRegManager.GetReg("reg_code_mog_3"));

        data.add(mbRegManager.GetReg("mbr_user_lic_mog_0"));
        data.add(mbRegManager.GetReg("mbr_user_lic_mog_1"));
        data.add(mbRegManager.GetReg("mbr_user_lic_mog_2"));
        data.add(mbRegManager.GetReg("mbr_user_lic_mog_3"));

        DataProgressInd.setVisible(true);
        DataStatus.setText("Обновление параметров с комплекса ГСП-01...");

        if (fromSystemBtn) BtnSystemRefresh.setDisable(true);

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            gsbProcId = mbRegManager.GetReg("mbr_gsbprocid").AsInt();
            uppDavl.setText(mbRegManager.GetReg("mbr_setP").AsFloat().toString());
            uppK.setText(mbRegManager.GetReg("mbr_setK").AsFloat().toString());
            uppT.setText(mbRegManager.GetReg("mbr_setT").AsFloat().toString());
            qcTerm.setText(mbRegManager.GetReg("mbr_qcTerm").AsFloat().toString());
            Eenc.setText(DoubleWrap(mbRegManager.GetReg("mbr_setVall").AsFloat()));

            contractHourSpin.getValueFactory().setValue(mbRegManager.GetReg("mbr_setContractHour").AsInt());
            contractDaySpin.getValueFactory().setValue(mbRegManager.GetReg("mbr_setContractDay").AsInt());

            ECounterNum.setText(mbRegManager.GetReg("mbr_setSNcounter").AsInt().toString());
            ECpxNum.setText(mbRegManager.GetReg("mbr_setSNcomplex").AsInt().toString());

            cbrs232.getSelectionModel().select(mbspeeds.get(mbRegManager.GetReg("mbr_setMBSpeed1").AsInt()));
            cbDisplay.getSelectionModel().select(cbDisplayMap.get(mbRegManager.GetReg("mbr_setLCDOn").AsInt()));
            cbDisplayRotate.getSelectionModel().select(cbDisplayMap.get(mbRegManager.GetReg("mbr_setRotateMenu").AsInt()));

            if (FirmwareChecker.IsRemoteSetupSupported(g_fullVersion)) {
                cbRemoteSetup.getSelectionModel().select(cbRemoteSetupMap.get(mbRegManager.GetReg("mbr_setRemoteSetup").AsInt()));
                cbRemoteSetup.setDisable(false);
            } else {
                cbRemoteSetup.getSelectionModel().select(cbRemoteSetupMap.get(1));
                cbRemoteSetup.setDisable(true);
            }

            cbCalPeriod.getSelectionModel().select(cbPeriodMap.get(mbRegManager.GetReg("mbr_rtc_calib_period").AsInt()));
            cbCalp.getSelectionModel().select((int) mbRegManager.GetReg("mbr_rtc_calp").AsInt());
            ECalm.setText(mbRegManager.GetReg("mbr_rtc_calm").AsInt().toString());

            float Kimp = mbRegManager.GetReg("mbr_setKimp").AsFloat();
            float FlowMax = mbRegManager.GetReg("mbr_setFlowMax").AsFloat();
            int ctrType = mbRegManager.GetReg("mbr_ctrType").AsInt();
            if (ctrType == 0) ctrType = 1;
            cbPulseCounterType.getSelectionModel().select(lcbPulseCounterType.get(ctrType - 1));

            g_archHoursCount = mbRegManager.GetReg("mbr_archHourlyDaysCount").AsInt();
            g_archDaysCount = mbRegManager.GetReg("mbr_archDaysCount").AsInt();
            g_archMonthsCount = mbRegManager.GetReg("mbr_archMonthsCount").AsInt();

            chBBLEEnabled.setSelected(mbRegManager.GetReg("mbr_ble_enabled").AsInt() > 0);

            emailEnabled = mbRegManager.GetReg("mbr_emailSendEnabled").AsInt() > 0;
            httpEnabled = mbRegManager.GetReg("mbr_serverEnabled").AsInt() > 0;
            gasCloudEnabled = mbRegManager.GetReg("mbr_gasCloudEnabled").AsInt() > 0;
            chBServerEnabled.setSelected(httpEnabled);
            chBEmailEnabled.setSelected(emailEnabled);
            chBServerGasCloud.setSelected(gasCloudEnabled);

            cbGPRSsched.getSelectionModel().select(lcbGprs.get(mbRegManager.GetReg("mbr_gprs_schedType").AsInt()));
            gprsTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_gprs_hhmm").AsInt()));
            eGPRSDate.setText(mbRegManager.GetReg("mbr_gprs_dayOfMonth").AsInt().toString());
            Integer dayOfWeek = mbRegManager.GetReg("mbr_gprs_dayOfWeek").AsInt();
            if (dayOfWeek == 0) {
                dayOfWeek = 6;
            } else {
                dayOfWeek = dayOfWeek - 1;
            }
            if (dayOfWeek < 0 || dayOfWeek > 6) {
                dayOfWeek = 0;
            }
            cbGPRSDate.getSelectionModel().select(lcbGprsDate.get(dayOfWeek));
            int sendDataTypes = mbRegManager.GetReg("mbr_gprs_DataType").AsInt();
            for (int i = 0; i < 3; i++) {
                if ((sendDataTypes & (1 << i)) != 0) {
                    cbGPRSSendDataType.getCheckModel().check(i);
                } else {
                    cbGPRSSendDataType.getCheckModel().clearCheck(i);
                }
            }

            LocalDateTime povDt = LocalDateTime.of(2010, 1, 1, 0, 0);
            try {
                povDt = DateISOHelper.iso_to_date2(mbRegManager.GetReg("mbr_serverPoverkaDate").AsInt());
            } catch (Exception e) {
                povDt = LocalDateTime.of(2010, 1, 1, 0, 0);
            }
            dtHttpPoverkaDate.setValue(povDt.toLocalDate());

            if (FirmwareChecker.IsServerSupported(g_fullVersion) || curv.compareTo(minsrv) >= 0) {
                cbHttpRegion.getSelectionModel().select(RegionList.GetRegionName(mbRegManager.GetReg("mbr_serverRegion").AsInt()));
                cbHttpSched.getSelectionModel().select(lcbGprs.get(GetSafeIdx(lcbGprs, mbRegManager.GetReg("mbr_serverSchedType").AsInt())));
                httpTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_serverHhmm").AsInt()));
                eHttpDate.setText(mbRegManager.GetReg("mbr_serverDayOfMonth").AsInt().toString());
                Integer httpDayOfWeek = mbRegManager.GetReg("mbr_serverDayOfWeek").AsInt();
                if (httpDayOfWeek == 0) {
                    httpDayOfWeek = 6;
                } else {
                    httpDayOfWeek = httpDayOfWeek - 1;
                }
                if (httpDayOfWeek < 0 || httpDayOfWeek > 6) {
                    httpDayOfWeek = 0;
                }
                cbHttpDate.getSelectionModel().select(lcbGprsDate.get(httpDayOfWeek));
            }
            if (FirmwareChecker.IsMqttSupported(g_fullVersion) || curv.compareTo(minmqtt) >= 0) {
                mqttEnabled = mbRegManager.GetReg("mbr_mqttEnabled").AsInt() > 0;
                chBMqttUseSecure.setSelected(mbRegManager.GetReg("mbr_mqttUseTls").AsInt() > 0);
                int idx = mbRegManager.GetReg("mbr_mqttAuthType").AsInt();
                if (idx < 0 || idx >= lcbMqttAuthType.size()) idx = 0;
                cbMqttAuthType.getSelectionModel().select(lcbMqttAuthType.get(idx));

                chBServerMqtt.setSelected(mqttEnabled);

                cbMqttSched.getSelectionModel().select(lcbGprs.get(GetSafeIdx(lcbGprs, mbRegManager.GetReg("mbr_mqttSchedType").AsInt())));
                mqttTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_mqttHhmm").AsInt()));
                eMqttDate.setText(mbRegManager.GetReg("mbr_mqttDayOfMonth").AsInt().toString());
                Integer mqttDayOfWeek = mbRegManager.GetReg("mbr_mqttDayOfWeek").AsInt();
                if (mqttDayOfWeek == 0) {
                    mqttDayOfWeek = 6;
                } else {
                    mqttDayOfWeek = mqttDayOfWeek - 1;
                }
                if (mqttDayOfWeek < 0 || mqttDayOfWeek > 6) {
                    mqttDayOfWeek = 0;
                }
                cbMqttDate.getSelectionModel().select(lcbGprsDate.get(mqttDayOfWeek));
            }

            cbGPRSSchedChanged(null);
            cbHttpSchedChanged(null);
            cbMqttSchedChanged(null);

            chBSendEmailTxt.setSelected(mbRegManager.GetReg("mbr_gprs_sendemailtxt").AsInt() > 0);
            chBSmtpUseSSL.setSelected(mbRegManager.GetReg("mbr_gprs_usessl").AsInt() > 0);

            Integer val = mbRegManager.GetReg("mbr_gprs_port").AsInt();
            if (val < 0) val = 21;
            gprs_smtp_port.setText(val.toString());

            val = mbRegManager.GetReg("mbr_gprs_retry_count").AsInt();
            if (val < 1) val = 5;
            eGPRSRetryCount.setText(val.toString());

            val = mbRegManager.GetReg("mbr_gprs_min_signal").AsInt();
            if (val < 0) val = 5;
            eGPRSMinSignal.setText(val.toString());

            chBGPRSUseSMS.setSelected(mbRegManager.GetReg("mbr_use_sms").AsInt() > 0);

            int licRegistered = mbRegManager.GetReg("mbr_licRegistered").AsInt();
            licStatus.setText("Статус: " + (licRegistered != 0 ? " не зарегистрировано" : "зарегистрировано"));

            StringBuilder s = new StringBuilder();
            MBReg reg = mbRegManager.GetReg("reg_code_0");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_1");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_2");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_3");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            ERegCode.setText(s.toString());

            Integer u0 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_0").AsInt());
            Integer u1 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_1").AsInt());
            Integer u2 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_2").AsInt());
            Integer u3 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_3").AsInt());
            s = new StringBuilder();
            s.append(Integer.toUnsignedString(u0, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u1, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u2, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u3, 16));
            ELicCode.setText(s.toString());

            int licRegisteredMog = mbRegManager.GetReg("mbr_licRegisteredMog").AsInt();
            licStatusMog.setText("Статус: " + (licRegisteredMog != 0 ? " не зарегистрировано" : "зарегистрировано"));

            s = new StringBuilder();
            reg = mbRegManager.GetReg("reg_code_mog_0");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_mog_1");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_mog_2");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            s.append("-");
            reg = mbRegManager.GetReg("reg_code_mog_3");
            s.append(Integer.toUnsignedString(reg.AsInt(), 16));
            ERegCodeMog.setText(s.toString());

            u0 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_mog_0").AsInt());
            u1 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_mog_1").AsInt());
            u2 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_mog_2").AsInt());
            u3 = Integer.reverseBytes(mbRegManager.GetReg("mbr_user_lic_mog_3").AsInt());
            s = new StringBuilder();
            s.append(Integer.toUnsignedString(u0, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u1, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u2, 16));
            s.append("-");
            s.append(Integer.toUnsignedString(u3, 16));
            ELicCodeMog.setText(s.toString());

            int auth_user = mbRegManager.GetReg("ro_auth_user_group").AsInt();
            g_user = new access_group_t(auth_user);
            UpdateAccessLevelCap(g_user);
            SystemSettingsTabVisible(g_user);
            FirmwareUpgradeTabVisible(g_user);
            ArchiveTabVisible(g_user);

            SetSettingsTabAccess(g_user);

            g_fullVersion = mbRegManager.GetReg("mbr_full_version").AsInt();
            g_fullVersionDate = mbRegManager.GetReg("mbr_version_date").AsInt();
            Integer fver = g_fullVersionDate * 100;
            aboutWindowController.setDownVersion(g_fullVersion, DateISOHelper.iso_to_date(fver));
            aboutWindowController.setCpxNum(mbRegManager.GetReg("mbr_setSNcomplex").AsInt());
            aboutWindowController.setDownGspType(ctrType);

            UpdateGprsOperator();

            g_PovMode = mbRegManager.GetReg("mbr_menuMode").AsInt() == 3;

            uppPpov.setText(mbRegManager.GetReg("mbr_povSet_p").AsFloat().toString());
            uppTpov.setText(mbRegManager.GetReg("mbr_povSet_t").AsFloat().toString());
            uppKpov.setText(mbRegManager.GetReg("mbr_povSet_ksgf").AsFloat().toString());
            uppVstartpov.setText(mbRegManager.GetReg("mbr_povSet_vrabstart").AsFloat().toString());

            RefreshPovBtn(g_PovMode);


            DataProgressInd.setVisible(false);
            DataStatus.setText("Обновление параметров с комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();

            BtnSettingsRefresh.setDisable(false);
            BtnSystemRefresh.setDisable(false);
            lblSoftwareVer.setText("Номер версии (идентификационный номер) ПО: " + AboutController.FWVersionToStr(g_fullVersion));
            ShowElectroPlomba();
            if (FirmwareChecker.IsL433Version(g_fullVersion)) {
                gprsTokSendCount.setText(mbRegManager.GetReg("mbr_statsSetup_gprsMaxSendCount").AsInt().toString());
                batTokPower.setText(DoubleWrap(mbRegManager.GetReg("mbr_statsSetup_maxBatteryCap").AsFloat()));
                baseTok.setText(DoubleWrap(mbRegManager.GetReg("mbr_statsSetup_tokBase").AsFloat()));
                lcdTok.setText(DoubleWrap(mbRegManager.GetReg("mbr_statsSetup_tokDisp").AsFloat()));
                usbTok.setText(DoubleWrap(mbRegManager.GetReg("mbr_statsSetup_tokUsb").AsFloat()));
            }
            if (checkFwUpdate) {
                updateFirmwareCheckTimer.setCycleCount(Timeline.INDEFINITE);
                updateFirmwareCheckTimer.playFromStart();
            }
        });

        MBCallback cb2 = CreateReadStringCallback();

        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_APN, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_USER, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PASSWORD, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SERVER, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_USER, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_PASSWORD, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_EMAIL, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_NAME, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_EMAIL, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_NAME, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SUBJECT, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_TELNUM, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PIN, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB_ADDR, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_IMEI, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SOFTWARE_ID, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_ICCID, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MOSOBLGAS_HOST, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MOSOBLGAS_PWD, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_USSDBAL, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_BALANCE, priority_t.HOLDING_PRIORITY, cb2));

        if (FirmwareChecker.IsServerSupported(g_fullVersion))
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_HTTP_HOST, priority_t.HOLDING_PRIORITY, cb2));

        if (FirmwareChecker.IsMqttSupported(g_fullVersion)) {
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_HOST, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_CLIENTID, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_USER, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_PWD, priority_t.HOLDING_PRIORITY, cb2));
        }

        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
    }


    private String GetElectroPlombaStr() {
        if (g_fullVersion.compareTo(FirmwareVersion.GetFullVerRaw(2, 4, 2, 1)) >= 0) {
            Integer val = mbRegManager.GetReg("mbr_electroPlomba").AsInt();
            String text = val != 0 ? "№ " + val.toString() : "сорвана";
            return text;
        } else {
            return "не поддерживается";
        }
    }

    private void ShowElectroPlomba() {
        if (g_fullVersion.compareTo(FirmwareVersion.GetFullVerRaw(2, 4, 2, 1)) >= 0) {
            Integer val = mbRegManager.GetReg("mbr_electroPlomba").AsInt();
            String text = "Цифровая пломба " + (val != 0 ? "№ " + val.toString() : "сорвана");

            boolean isL433 = FirmwareChecker.IsL433Version(g_fullVersion);
            imgVbatUp.setVisible(isL433);
            lblVbatUp.setVisible(isL433);
            if (isL433) {
                Float vbat = mbRegManager.GetReg("mbr_vbatOst").AsFloat();
                lblVbatUp.setText(String.format("%.1f", vbat) + " %");
                if (vbat >= 70) imgVbatUp.setImage(ImgBat3Green);
                else if (vbat >= 40) imgVbatUp.setImage(ImgBat2Yellow);
                else if (vbat >= 10) imgVbatUp.setImage(ImgBat1Red);
                else imgVbatUp.setImage(ImgBat0Red);
            }
            elPlombaLabel.setText(text);
            elPlombaLabel.setVisible(true);
        } else {
            elPlombaLabel.setText("Цифровая пломба отсутствует.");
            elPlombaLabel.setVisible(true);
        }
    }

    private void RefreshPovBtn(boolean povMode) {
        BtnPoverkaMode.setDisable(povMode);
        BtnWorkMode.setDisable(!povMode);
        grpPoverka.setDisable(!povMode);
        BtnPoverkaCalc.setDisable(!povMode);
    }

    private Integer GetSafeIdx(List<String> lcbGprs, Integer regIdx) {
        if (regIdx < 0) regIdx = 0;
        if (regIdx >= lcbGprs.size()) regIdx = 0;
        return regIdx;
    }

    private void UpdateGprsOperator() {
        if (gprs_apn.getText().compareTo("internet.beeline.ru") == 0 &&
                gprs_user.getText().compareTo("beeline") == 0 &&
                gprs_pwd.getText().compareTo("beeline") == 0) {
            cbGprsOperator.getSelectionModel().select(0);
        } else if (gprs_apn.getText().compareTo("internet") == 0 &&
                gprs_user.getText().compareTo("gdata") == 0 &&
                gprs_pwd.getText().compareTo("gdata") == 0) {
            cbGprsOperator.getSelectionModel().select(1);
        } else if (gprs_apn.getText().compareTo("internet.mts.ru") == 0 &&
                gprs_user.getText().compareTo("mts") == 0 &&
                gprs_pwd.getText().compareTo("mts") == 0) {
            cbGprsOperator.getSelectionModel().select(2);
        } else if (gprs_apn.getText().compareTo("internet.tele2.ru") == 0 &&
                gprs_user.getText().compareTo("tele2") == 0 &&
                gprs_pwd.getText().compareTo("tele2") == 0) {
            cbGprsOperator.getSelectionModel().select(3);
        } else {
            savedGprsApn = gprs_apn.getText();
            savedGprsUser = gprs_user.getText();
            savedGprsPwd = gprs_pwd.getText();
            savedGprsUssd = gprs_ussd.getText();

            cbGprsOperator.getSelectionModel().select(lcbGprsOperator.size() - 1);
            gprsLastOperatorIndex = lcbGprsOperator.size() - 1;
        }
    }

    private String GPRSHHMMToString(Integer hhmm) {
        Integer hh = (hhmm / 100) % 24;
        Integer mm = (hhmm % 100) % 60;
        String sh = hh < 10 ? "0" + hh.toString() : hh.toString();
        String sm = mm < 10 ? "0" + mm.toString() : mm.toString();
        return sh + ":" + sm;
    }
    public void BtnTest() {
        ArrayList<MBReg> data = new ArrayList<>();
        data.add(mbRegManager.GetReg("cd_day"));
        data.add(mbRegManager.GetReg("cd_month"));
        data.add(mbRegManager.GetReg("cd_year"));
        data.add(mbRegManager.GetReg("cd_hour"));
        data.add(mbRegManager.GetReg("cd_minute"));
        data.add(mbRegManager.GetReg("cd_second"));
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            String s = "Дата и время: " +
                    mbRegManager.GetReg("cd_day").AsInt().toString() + "." +
                    mbRegManager.GetReg("cd_month").AsInt().toString() + "." +
                    mbRegManager.GetReg("cd_year").AsInt().toString() + " " +
                    mbRegManager.GetReg("cd_hour").AsInt().toString() + ":" +
                    mbRegManager.GetReg("cd_minute").AsInt().toString() + ":" +
                    mbRegManager.GetReg("cd_second").AsInt().toString();
            DateTimeLabel.setText(s);
        });
        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
    }

    private int PeriodToIndex(Integer val) {
        switch (val) {
            case 8: return 2;
            case 16: return 1;
            case 32: return 0;
            default: return 0;
        }
    }
    public void BtnSettingsRefreshClicked(ActionEvent actionEvent) {
        RefreshAllParameters(false, false);
        BtnSettingsRefresh.setDisable(true);
    }
    public void BtnSettingsUploadClicked(ActionEvent actionEvent) {
        if (!IsValidParameters())
            return;

        ArrayList<MBReg> data = new ArrayList<>();
        MBReg r = null;

        r = mbRegManager.GetReg("mb_setP");
        r.SetFloat(Float.parseFloat(uppDavl.getText()));
        data.add(r);

        r = mbRegManager.GetReg("mb_setK");
        r.SetFloat(Float.parseFloat(uppK.getText()));
        data.add(r);

        r = mbRegManager.GetReg("mb_setT");
        r.SetFloat(Float.parseFloat(uppT.getText()));
        data.add(r);

        r = mbRegManager.GetReg("mb_qcTerm");
        r.SetFloat(Float.parseFloat(qcTerm.getText()));
        data.add(r);

        if (chbContractHour.isSelected()) {
            r = mbRegManager.GetReg("mb_setContractHour");
            r.SetInt16(Short.parseShort(contractHourSpin.getEditor().textProperty().get()));
            data.add(r);
        }

        if (chbContractDay.isSelected()) {
            r = mbRegManager.GetReg("mb_setContractDay");
            r.SetInt16(Short.parseShort(contractDaySpin.getEditor().textProperty().get()));
            data.add(r);
        }

        if (chbPotreb.isSelected()) {
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB, EPotreb.getText(), priority_t.HOLDING_PRIORITY, null));
        }

        if (chbPotrebAddr.isSelected()) {
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB_ADDR, EPotrebAddr.getText(), priority_t.HOLDING_PRIORITY, null));
        }

        r = mbRegManager.GetReg("mb_setLCDOn");
        if (chbDisplay.isSelected()) {
            r.SetInt16(cbDisplay.getSelectionModel().getSelectedIndex());
            data.add(r);
        }

        if (FirmwareChecker.IsRemoteSetupSupported(g_fullVersion)) {
            r = mbRegManager.GetReg("mb_setRemoteSetup");
            r.SetInt16(cbRemoteSetup.getSelectionModel().getSelectedIndex());
            data.add(r);
        }

        r = mbRegManager.GetReg("mb_setRotateMenu");
        if (chbDisplayRotate.isSelected()) {
            r.SetInt16(cbDisplayRotate.getSelectionModel().getSelectedIndex());
            data.add(r);
        }

        r = mbRegManager.GetReg("mb_setVall");
        if (chbEnc.isSelected()) {
            r.SetFloat(Float.parseFloat(Eenc.getText()));
            data.add(r);
        }

        // Take the date typed in the editor even if it was not committed
        dtHttpPoverkaDate.setValue(dtHttpPoverkaDate.getConverter().fromString(dtHttpPoverkaDate.getEditor().getText()));
        Integer poverkaDateTime = DateISOHelper.date_to_iso2(dtHttpPoverkaDate.getValue().getYear(),dtHttpPoverkaDate.getValue().getMonthValue(),dtHttpPoverkaDate.getValue().getDayOfMonth());
        r = mbRegManager.GetReg("mb_serverPoverkaDate");
        r.SetInt32(poverkaDateTime);
        data.add(r);

        MBCallback SettingsChanged = new MBCallback();
        SettingsChanged.addListener((request, answer, user_data) -> {
            MBReg coil = mbRegManager.GetReg("fSaveSettings");
            ForceSingleCoilAsync(coil.addr, true);

            if (chbPotreb.isSelected() || chbPotrebAddr.isSelected()) {
                coil = mbRegManager.GetReg("fsavePotreb");
                ForceSingleCoilAsync(coil.addr, true);
            }

            if (chbEnc.isSelected()) {
                coil = mbRegManager.GetReg("fsaveEncoderSetup");
                ForceSingleCoilAsync(coil.addr, true);
            }

            DataProgressInd.setVisible(false);
            DataStatus.setText("Загрузка параметров в комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();

            BtnSettingsUpload.setDisable(false);
        });

        DataProgressInd.setVisible(true);
        DataStatus.setText("Загрузка параметров в комплекса ГСП-01...");

        BtnSettingsUpload.setDisable(true);
        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, SettingsChanged);
    }

    private static int CompareFloat(Float l, Float r) {
        if (Math.abs(l - r) < 0.00001f) {
            return 0;
        } else if (l < r) {
            return -1;
        } else
            return 1;
    }

    private boolean IsValidParameters() {
        Float p = Float.parseFloat(uppDavl.getText());
        Float p_min = mbRegManager.GetReg("mbr_setPmin").AsFloat();
        Float p_max = mbRegManager.GetReg("mbr_setPmax").AsFloat();

        Float mbr_terr_min = mbRegManager.GetReg("mbr_terr_min").AsFloat();
        Float mbr_terr_max = mbRegManager.GetReg("mbr_terr_max").AsFloat();

        if (chbEnc.isSelected()) {
            Float encoder_val = Float.parseFloat(Eenc.getText());
            if (encoder_val < 0) {
                MessageBox("", "Значение энкодера неверно", Alert.AlertType.WARNING, ButtonType.OK);
                return false;
            }
        }
        if (chbDisplay.isSelected()) {
            int val = cbDisplay.getSelectionModel().getSelectedIndex();
            if (val < 0 || val > 1)
                cbDisplay.getSelectionModel().select(0);
        }
        if (chbDisplayRotate.isSelected()) {
            int val = cbDisplayRotate.getSelectionModel().getSelectedIndex();
            if (val < 0 || val > 1)
                cbDisplayRotate.getSelectionModel().select(0);
        }

        if (CompareFloat(p, p_min) < 0) {
            StringBuilder s = new StringBuilder("Абс. давление ниже нижнего предела " );
            s.append(p.toString()); s.append(" < "); s.append(p_min.toString());
            MessageBox("Ошибка", s.toString(),Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        }

        if (CompareFloat(p, p_max) > 0) {
            StringBuilder s = new StringBuilder("Абс. давление выше верхнего предела ");
            s.append(p.toString()); s.append(" > "); s.append(p_max.toString());
            MessageBox("Ошибка", s.toString(), Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        }

        Float k = Float.parseFloat(uppK.getText());
        if (CompareFloat(k, 0.9f) >= 0 && CompareFloat(k, 1.1f) <= 0) {

        } else {
            StringBuilder s = new StringBuilder("Коэффициент сжимаемости вне диапазона ");
            s.append("min: 0.9; max: 1.1; заданное: "); s.append(k.toString());
            MessageBox("Ошибка", s.toString(),Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        }

        Float mb_setT = Float.parseFloat(uppT.getText());
        if (CompareFloat(mb_setT, mbr_terr_min) < 0) {
            StringBuilder s = new StringBuilder("Условно-постоянное значение температуры t ниже нижнего предела ");
            s.append(mb_setT.toString()); s.append(" < "); s.append(mbr_terr_min.toString());
            MessageBox("Ошибка", s.toString(),Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        } else if (CompareFloat(mb_setT, mbr_terr_max) > 0) {
            StringBuilder s = new StringBuilder("Условно-постоянное значение температуры t выше верхнего предела ");
            s.append(mb_setT.toString()); s.append(" > "); s.append(mbr_terr_max.toString());
            MessageBox("Ошибка", s.toString(),Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        }

        if (chbContractHour.isSelected()) {
            Integer hour = Integer.parseInt(contractHourSpin.getEditor().textProperty().get());
            if (hour < 0 || hour > 23) {
                MessageBox("", "Контрактный час вне диапазона (0 - 23)",Alert.AlertType.WARNING, ButtonType.OK);
                return false;
            }
        }

        if (chbContractDay.isSelected()) {
            Integer day = Integer.parseInt(contractDaySpin.getEditor().textProperty().get());
            if (day < 1 || day > 31) {
                MessageBox("", "Контрактный день вне диапазона (1 - 31)",Alert.AlertType.WARNING, ButtonType.OK);
                return false;
            }
        }

        Float mb_qcTerm = Float.parseFloat(qcTerm.getText());
        if (mb_qcTerm< 0) {
            MessageBox("", "Договорное значение расхода, прив. к с.у. меньше 0",Alert.AlertType.WARNING, ButtonType.OK);
            return false;
        }

        return true;
    }


    public void BtnAuthClicked(ActionEvent actionEvent) {
        if(!SendHello()){
            MessageBox("Ошибка: авторизация", "Нет соединения с вычислителем", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        int authIdx = lcbauth.indexOf(cbauth.getValue());
        if(authIdx == 0){ // Только просмотр
            SendLockAsync();
            return;
        }
        if(epass1.getText().isEmpty()){
            MessageBox("Ошибка: авторизация", "Пароль не задан!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(epass1.getText().length() > 9){
            MessageBox("Ошибка: авторизация", "Пароль не должен превышать 9 цифр!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        int passw = 0;
        try{
            passw = Integer.parseInt(epass1.getText());
        }
        catch (NumberFormatException e){
            MessageBox("Ошибка: авторизация", "Пароль должен состоять только из цифр!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(Auth(authIdx, passw))
            epass1.setText("");
    }

    public boolean Auth(int authIdx, int passw){
        ArrayList<MBReg> regs = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("auth_input_passw");
        p.SetInt32(passw);
        regs.add(p);
        int cur = access_group_t.ag_lvl_0;
        p = mbRegManager.GetReg("auth_input_type");
        p.SetInt16(1 << authIdx);
        cur = p.AsInt();
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        regs.clear();
        p = mbRegManager.GetReg("auth_apply_passw");
        p.SetInt16(1);
        regs.add(p);
        answers.clear();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        try{
            Thread.sleep(1000);
        }
        catch (InterruptedException e){

        }
        regs.clear();
        regs.add(mbRegManager.GetReg("auth_user_group"));
        regs.add(mbRegManager.GetReg("auth_input_passw"));
        answers.clear();
        Integer val = 0;
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_READ_HOLD_REG, regs, answers);
        p = mbRegManager.GetReg("auth_input_passw");
        val = p.AsInt();
        if(val == -1){
            p = mbRegManager.GetReg("auth_user_group");
            new access_group_t(p.AsInt());
            skipLoginIteration = true;
            g_user = new access_group_t(cur);
            UpdateAccessLevelCap(g_user);
            SystemSettingsTabVisible(g_user);
            FirmwareUpgradeTabVisible(g_user);
            ArchiveTabVisible(g_user);
            SetSettingsTabAccess(g_user);
            MessageBox("", "Текущий уровень доступа изменен!", Alert.AlertType.INFORMATION, ButtonType.OK);
            return true;
        }
        else {
            MessageBox("Ошибка: авторизация", "Неверный пароль!", Alert.AlertType.WARNING, ButtonType.OK);
        }
        return false;
    }

    public boolean SendHello(){
        MBPacket reqHello = new MBPacket();
        MBPacket answHello = new MBPacket();
        reqHello.Addr = mbController.getAddress();
        reqHello.CommandNo = ModbusConsts.C_HELLO;
        reqHello.data.clear();
        MBState st = mbController.getRtu().SendAndReadSync(reqHello, answHello);
        if(st != MBState.mbOk) return false;
        return true;
    }

    public void BtnPassChangeClicked(ActionEvent actionEvent) {
        if(!SendHello()){
            MessageBox("Ошибка: смена пароля", "Нет соединения с вычислителем", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(eaucpass.getText().isEmpty()){
            MessageBox("Ошибка: смена пароля", "Пароль не задан!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if(eaucpass.getText().length() > 9){
            MessageBox("Ошибка: смена пароля", "Пароль не должен превышать 9 цифр!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        ArrayList<MBReg> regs = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("auth_change_passw");
        int passw = 0;
        try{
            passw = Integer.parseInt(eaucpass.getText());
        }
        catch (NumberFormatException e){
            MessageBox("Ошибка: смена пароля", "Пароль должен состоять только из цифр!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        p.SetInt32(passw);
        regs.add(p);
        int cur = access_group_t.ag_lvl_0;
        p = mbRegManager.GetReg("auth_change_type");
        p.SetInt16(1 << (cbauc.getSelectionModel().getSelectedIndex() + 1));
        String scur = GetAccessLevelSting(p.AsInt());
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        regs.clear();
        p = mbRegManager.GetReg("auth_apply_change_passw");
        p.SetInt16(1);
        regs.add(p);
        answers.clear();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        try{
            Thread.sleep(1000);
        }
        catch (InterruptedException e){

        }
        regs.clear();
        regs.add(mbRegManager.GetReg("auth_change_passw"));
        answers.clear();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_READ_HOLD_REG, regs, answers);
        p = mbRegManager.GetReg("auth_change_passw");
        if(p.AsInt() == -1){
            MessageBox("", scur + " пароль изменен", Alert.AlertType.INFORMATION, ButtonType.OK);
        }
        else {
            MessageBox("", scur + ". Ошибка смены пароля. Нет доступа!", Alert.AlertType.WARNING, ButtonType.OK);
        }
        eaucpass.setText("");
    }

    public void BtnTimeShiftClicked(ActionEvent actionEvent) {
        Integer val = Integer.parseInt(EtmShift.getText());
        if(val < -3599  || val > 3599){
            MessageBox("", "Диапазон смещения должен быть от -3599 до +3599!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        ArrayList<MBReg> regs = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("mb_timeCorrection");
        p.SetInt16(val.shortValue());
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        p = mbRegManager.GetReg("fTimeCorrection");
        if(ForceSingleCoilSync(p.addr, true)){
            MessageBox("", "Время откорректировано!", Alert.AlertType.INFORMATION, ButtonType.OK);
        }
    }

    public void BtnUsbSetupClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            MBReg a = mbRegManager.GetReg("fApplyCOMAddr0");
            ForceSingleCoilAsync(a.addr, true);
            MessageBox("Настройки Modbus USB загружены", "Сообщение", Alert.AlertType.INFORMATION, ButtonType.OK);
        });
        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, cb);
    }

    public void Btn232SetupClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("mb_setMBSpeed1");
        p.SetInt16(cbrs232.getSelectionModel().getSelectedIndex());
        data.add(p);
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            MBReg a = mbRegManager.GetReg("fApplyCOMAddr1");
            ForceSingleCoilAsync(a.addr, true);
            MessageBox("", "Настройки Modbus RS-232 загружены", Alert.AlertType.INFORMATION, ButtonType.OK);
        });
        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, cb);
    }

    void RefreshAllParametersWithSystem(boolean fromSystemBtn, boolean checkFwUpdate){
        ArrayList<MBReg> data = new ArrayList<>();
        data.add(mbRegManager.GetReg("mbr_setResistValue"));
        data.add(mbRegManager.GetReg("mbr_tempInternalOffset"));
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            EKalibResist.setText(mbRegManager.GetReg("mbr_setResistValue").AsFloat().toString());
            ETempIntOffset.setText(mbRegManager.GetReg("mbr_tempInternalOffset").AsFloat().toString());
        });
        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.INPUT_PRIORITY, cb);
        RefreshAllParameters(fromSystemBtn, checkFwUpdate);
    }

    public void BtnSystemRefreshClicked(ActionEvent actionEvent) {
        RefreshAllParametersWithSystem(true, false);
    }

    public void BtnSystemUploadClicked(ActionEvent actionEvent) {
        if(!IsValidParametersSystem())
            return;
        ArrayList<MBReg> data = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("mb_setSNcounter");
        if(chbCpx.isSelected()){
            p.SetInt32(Integer.parseInt(ECounterNum.getText()));
            data.add(p);
        }
        p = mbRegManager.GetReg("mb_setSNcomplex");
        if(chbCpxNum.isSelected()){
            p.SetInt32(Integer.parseInt(ECpxNum.getText()));
            data.add(p);
        }

        float kimp = GetPulseCounterTypeKimp(cbPulseCounterType.getSelectionModel().getSelectedIndex());
        float flowMax = GetPulseCounterTypeFlowMax(cbPulseCounterType.getSelectionModel().getSelectedIndex());

        p = mbRegManager.GetReg("mb_setKimp");
        if(chbKimp.isSelected()){
            p.SetFloat(kimp);
            data.add(p);
        }

        p = mbRegManager.GetReg("mb_setFlowMax");
        if(chbKimp.isSelected()){
            p.SetFloat(flowMax);
            data.add(p);
        }

        p = mbRegManager.GetReg("mb_ctrType");
        if(chbKimp.isSelected()){
            p.SetInt16(cbPulseCounterType.getSelectionModel().getSelectedIndex() + 1);
            data.add(p);
        }

        p = mbRegManager.GetReg("mb_setResistValue");
        if(chbKalibResist.isSelected()){
            p.SetFloat(Float.parseFloat(EKalibResist.getText()));
            data.add(p);
        }
        if(FirmwareChecker.IsL433Version(g_fullVersion)){
            data.add(mbRegManager.GetReg("mb_statsSetup_gprsMaxSendCount").SetInt16(Short.parseShort(gprsTokSendCount.getText())));
            data.add(mbRegManager.GetReg("mb_statsSetup_maxBatteryCap").SetFloat(Float.parseFloat(batTokPower.getText())));
            data.add(mbRegManager.GetReg("mb_statsSetup_tokBase").SetFloat(Float.parseFloat(baseTok.getText())));
            data.add(mbRegManager.GetReg("mb_statsSetup_tokDisp").SetFloat(Float.parseFloat(lcdTok.getText())));
            data.add(mbRegManager.GetReg("mb_statsSetup_tokUsb").SetFloat(Float.parseFloat(usbTok.getText())));
        }
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            MBReg a = null;
            if((chbCpx.isSelected() || chbCpxNum.isSelected())){
                a = mbRegManager.GetReg("fsaveSerialNumbers");
                ForceSingleCoilAsync(a.addr, true);
            }
            a = mbRegManager.GetReg("fsaveSystemSettings");
            ForceSingleCoilAsync(a.addr, true);
            DataProgressInd.setVisible(false);
            DataStatus.setText("Загрузка системных параметров в комплекс ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
            BtnSystemUpload.setDisable(false);
        });
        if(data.isEmpty() && !chbGasCloudPwd.isSelected()){
            MessageBox("", "Не задан ни один параметр для загрузки", Alert.AlertType.WARNING, ButtonType.OK);
        }
        else{
            DataProgressInd.setVisible(true);
            DataStatus.setText("Загрузка системных параметров в комплекс ГСП-01...");
            BtnSystemUpload.setDisable(true);
            if(chbGasCloudPwd.isSelected()){
                mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MOSOBLGAS_PWD, EGasCloudPassword.getText(), priority_t.HOLDING_PRIORITY, null));
            }
            SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, cb);
        }
    }

    private float GetPulseCounterTypeKimp(int idx) {
        switch (idx){
            case 0:
                return 0.01f;
            case 1:
                return 0.01f;
            case 2:
                return 0.01f;
            case 3:
                return 0.1f;
            case 4:
                return 0.1f;
            case 5:
                return 0.1f;
            case 6:
                return 0.1f;
            case 7:
                return 0.1f;
            case 8:
                return 0.1f;
            case 9:
                return 1.0f;
        }
        return 0.01f;
    }

    private float GetPulseCounterTypeFlowMax(int idx) {
        switch (idx){
            case 0:
                return 4.0f;
            case 1:
                return 4.0f;
            case 2:
                return 6.0f;
            case 3:
                return 10.0f;
            case 4:
                return 16.0f;
            case 5:
                return 25.0f;
            case 6:
                return 40.0f;
            case 7:
                return 65.0f;
            case 8:
                return 100.0f;
            case 9:
                return 160.0f;
        }
        return 4.0f;
    }



    private boolean IsValidParametersSystem()
    {

        Integer mb_setCounter;

        if(chbCpx.isSelected())
        {
            mb_setCounter = Integer.parseInt(ECounterNum.getText());
        }

        Integer mb_setCpx;

        if(chbCpxNum.isSelected())
        {
            mb_setCpx = Integer.parseInt(ECpxNum.getText());
        }

        Float mb_setResistValue;

        if(chbKalibResist.isSelected())
        {
            mb_setResistValue = Float.parseFloat(EKalibResist.getText());
            if(mb_setResistValue <= 0)
            {
                MessageBox("", "Значение калибровочного сопротивления должно быть больше нуля!", Alert.AlertType.WARNING, ButtonType.OK);
                return false;
            }
        }
        return true;
    }

    public void BtnSystemDatetimeClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<MBReg>();

        dtPicker.setValue(dtPicker.getConverter().fromString(dtPicker.getEditor().getText()));
        Integer day = dtPicker.getDateTimeValue().getDayOfMonth();
        Integer month = dtPicker.getDateTimeValue().getMonthValue();
        Integer year =  dtPicker.getDateTimeValue().getYear();
        Integer hour = dtPicker.getDateTimeValue().getHour();
        Integer minute = dtPicker.getDateTimeValue().getMinute();
        Integer second = dtPicker.getDateTimeValue().getSecond();

        try
        {
            LocalDateTime dt = LocalDateTime.of(year, month, day, hour, minute, second);
        }
        catch (Exception e)
        {
            MessageBox("", "Дата и время заданы неверно!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        Integer vichyear,vichmonth,vichday,vichhour;
        vichyear = g_dt.getYear();
        vichmonth = g_dt.getMonthValue();
        vichday = g_dt.getDayOfMonth();
        vichhour = g_dt.getHour();

        DateISOHelper.date_to_iso(year,month,day,0);
        DateISOHelper.date_to_iso(vichyear,vichmonth,vichday,0);

        MBReg p = null;
        p= mbRegManager.GetReg("dt_change_day");
        p.SetInt16(day);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_month");
        p.SetInt16(month);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_year");
        p.SetInt16(year);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_hour");
        p.SetInt16(hour);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_minute");
        p.SetInt16(minute);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_second");
        p.SetInt16(second);
        data.add(p);

        p=mbRegManager.GetReg("dt_change_type");
        p.SetInt16(0);
        data.add(p);

        ArrayList<MBPacket> answers = new ArrayList<MBPacket>();

        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N,data, answers);

        data.clear();
        p=mbRegManager.GetReg("dt_change_apply");
        p.SetInt16(1);
        data.add(p);

        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->
        {
            MessageBox("", "Дата и время установлены", Alert.AlertType.INFORMATION,ButtonType.OK);
        });

        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N,data, priority_t.HOLDING_PRIORITY, cb)    ;
     }

    public void BtnRTCCalibStartClicked(ActionEvent actionEvent) {
        MBReg p = mbRegManager.GetReg("frtc_calib_start");
        ForceSingleCoilAsync(p.addr,true);
    }

    public void BtnRTCCalibStopClicked(ActionEvent actionEvent) {
        MBReg p = mbRegManager.GetReg("frtc_calib_stop");
        ForceSingleCoilAsync(p.addr,true);
    }

    public static<T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void BtnRTCCalibClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> regs = new ArrayList<MBReg>();
        MBReg p = mbRegManager.GetReg("rtc_calib_period");
        p.SetInt16(getKeyByValue(cbPeriodMap,cbCalPeriod.getSelectionModel().getSelectedItem()));
        regs.add(p);
        p = mbRegManager.GetReg("rtc_calp");
        p.SetInt16(Short.parseShort(cbCalp.getSelectionModel().getSelectedItem()));
        regs.add(p);
        p = mbRegManager.GetReg("rtc_calm");
        if(ECalm.getText().isEmpty())
        {
            MessageBox("", "Значение calm должно быть от 0 до 511!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        Short calm = (short) Integer.parseInt(ECalm.getText());
        if(calm < 0 || calm > 511)
        {
            MessageBox("", "Значение calm должно быть от 0 до 511!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        p.SetInt16(calm);
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<MBPacket>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
        p = mbRegManager.GetReg("frtc_calib");
        if(ForceSingleCoilSync(p.addr,true))
        {
            MessageBox("", "Время откалибровано!", Alert.AlertType.INFORMATION, ButtonType.OK);
        }

    }

    public void LoadArchivesFast(Integer stk, Integer enk, Integer archTypeIdx, Double progressStep)
    {
        MBRequest req = new MBRequest();

        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = ModbusConsts.C_ARCHDATA_MULTI_FAST;

        ByteBuffer bb = ByteBuffer.allocate(13);
        bb.put(archTypeIdx.byteValue());
        bb.putInt(Integer.reverseBytes(stk));
        bb.putInt(Integer.reverseBytes(enk));
        bb.putShort(ModbusBase.ReverseWord(g_loader.shift));
        bb.putShort(ModbusBase.ReverseWord((short)24));
        bb.position(0);

        for(int i =0; i < bb.capacity(); i++)
        {
            req.packet.data.add(bb.get(i));
        }
        req.priority = priority_t.HOLDING_PRIORITY;
        MBCallback cb = new MBCallback();

        double finalProgressStep = progressStep;
        cb.addListener((request,answer,user_data)->
        {
            if(!g_loader.loading)
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }

            ByteBuffer abb = ByteBuffer.allocate(answer.data.size());
            for(int i = 0; i< answer.data.size(); i++)
            {
                abb.put(answer.data.get(i));
            }
            abb.position(0);

            byte sig;
            short read_cnt = 0;
            sig = abb.get(0);
            storedata_t sdata = null;

            if(sig == 0)
                read_cnt = ModbusBase.ReverseWord(abb.getShort(1));
            else
            if(sig == 7)
                read_cnt = 0;
            else
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                String mes = "Код ошибки: "+String.valueOf(sig);
                MessageBox(mes,"Ошибка",Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }

            for(int i = 3; i < answer.data.size(); i++)
            {
                g_loadedDataBuffer.get(g_loader.arch_type).add(answer.data.get(i));
            }
            for(int i = 0; i < read_cnt; i++)
            {
                try
                {
                    sdata = storedata_t.FromBuffer(abb,3+i*storedata_t.SIZE);
                }
                catch (Exception e)
                {
                    settingsAnchor.setDisable(false);
                    gprsAnchor.setDisable(false);
                    sysAnchor.setDisable(false);
                    String mes = "Неизвестная ошибка загрузки " + e.toString();
                    MessageBox(mes,"Ошибка",Alert.AlertType.WARNING, ButtonType.OK);
                    return;

                }
            byte[] arr = new byte[64];
                abb.position(3+i*storedata_t.SIZE);
                abb.get(arr);
                abb.position(0);
                Integer crc16c = CRC16.calc(65535,arr);

                archdata_t sd  = new archdata_t();
                try
                {
                    sd.dt = DateISOHelper.iso_to_date(sdata.key);
                    if(sdata.crc == crc16c.shortValue())
                    {
                        sd.isInited = true;
                        sd.p = sdata.p;
                        sd.t = sdata.t;
                        sd.k = sdata.ksgf;
                        sd.v = sdata.v;
                        sd.vst = sdata.vst;
                        sd.vsterr = sdata.vsterr;
                        sd.vall = sdata.vall;
                        sd.vstall = sdata.vstall;
                        sd.vsterrall = sdata.vsterrall;
                        sd.events = sdata.events;
                        sd.totalTime = sdata.totalTime;
                        sd.crc = sdata.crc;
                        sd.archType = g_loader.arch_type;

                        //  Проверка прочитанных данных
                        if(stk <= sdata.key && sdata.key <= enk)
                            g_loader.data.add(sd);
                        else
                            System.out.println("sdata: "+sdata.key+" not matched to loading range: "+stk+" .. "+enk);
                    }
                    else
                    {
                        sd.isInited = false;
                    }
                }
                catch(DateTimeException ex)
                {
                    sd.dt = LocalDateTime.of(2000,1,1,12,0,0);
                    sd.isInited = false;
                    sd.crc = 64;
                }
                ProgressBarArch.setProgress(ProgressBarArch.getProgress()+ finalProgressStep);
            }
            g_loader.currentPos += read_cnt;
            g_loader.shift += read_cnt;

            if(read_cnt == 0 || read_cnt < 24)
            {

                ProgressBarArch.setProgress(1);

                Collections.sort(g_loader.data);

                g_loader.loading = false;
                BtnArchLoad.setText("Загрузить");

                if(g_loader.arch_type == 0)
                {
                    FillArchTable(g_loader.data, archTableHour,0);
                    archTablesTab.getSelectionModel().select(archHourTab);
                }
                else
                    if(g_loader.arch_type == 1)
                    {
                        FillArchTable(g_loader.data, archTableDay,1);
                        archTablesTab.getSelectionModel().select(archDayTab);
                    }
                    else{
                        FillArchTable(g_loader.data, archTableMonth,2);
                        archTablesTab.getSelectionModel().select(archMonthTab);
                    }

                BtnReport.setDisable(g_loader.data.isEmpty());
                BtnArchGprsSave.setDisable(g_loader.data.isEmpty());
                MessageBox("", "Загрузка завершена!", Alert.AlertType.INFORMATION, ButtonType.OK);
                ProgressBarArch.setProgress(0);
                ProgressBarArch.setVisible(false);
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }
            MBRequest reqa = new MBRequest();
            reqa.packet.Addr = mbController.getAddress();
            reqa.packet.CommandNo = ModbusConsts.C_ARCHDATA_MULTI_FAST;
            ByteBuffer bba = ByteBuffer.allocate(13);
            bba.put((byte) g_loader.arch_type);
            bba.putInt(Integer.reverseBytes(stk));
            bba.putInt(Integer.reverseBytes(enk));
            bba.putShort(ModbusBase.ReverseWord(g_loader.shift));
            bba.putShort(ModbusBase.ReverseWord((short)24));
            bba.position(0);
            for(int i =0; i < bba.capacity(); i++)
            {
                reqa.packet.data.add(bba.get(i));
            }
            reqa.priority = priority_t.HOLDING_PRIORITY;
            reqa.callback = cb;
            mbController.AddMBRequest(reqa);
        });
        req.callback = cb;
        mbController.AddMBRequest(req);
    }


    public void LoadArchives(Integer totalRecordsCnt, Integer archTypeIdx, Double progressStep)
    {
        MBRequest req = new MBRequest();
        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = ModbusConsts.C_ARCHDATA_MULTI;
        g_loader.shift = 0;
        g_loader.totalRecordsCnt = totalRecordsCnt;
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put(archTypeIdx.byteValue());
        bb.putShort(ModbusBase.ReverseWord(g_loader.shift));
        bb.putShort(ModbusBase.ReverseWord((short)24));
        bb.position(0);
        for(int i = 0; i < bb.capacity(); i++)
        {
            req.packet.data.add(bb.get(i));
        }
        req.priority = priority_t.HOLDING_PRIORITY;
        MBCallback cb = new MBCallback();
        double finalProgressStep = progressStep;
        cb.addListener((request, answer, user_data) ->
        {
            if (!g_loader.loading) {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }
            ByteBuffer abb = ByteBuffer.allocate(answer.data.size());
            for(int idx = 0; idx < answer.data.size(); idx++)
                abb.put(answer.data.get(idx));

            abb.position(0);

            Byte sig = abb.get(0);
            Short read_cnt = 0;
            storedata_t sdata = null;
            if(sig == 0)
            {
                read_cnt = ModbusBase.ReverseWord(abb.getShort(1));
            }
            else if(sig == 7)
            {
                read_cnt = 0;
            }
            else
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);

                String mes = "Код ошибки: " + String.valueOf(sig);
                MessageBox(mes, "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            for(int idx = 3; idx < answer.data.size(); idx++)
            {
                g_loadedDataBuffer.get(g_loader.arch_type).add(answer.data.get(idx));
            }

            long stk = 0, enk = 0;
            if(g_loader.arch_type == 0)
            {
                stk = g_loader.stkh;
                enk = g_loader.enkh;
            }
            else if(g_loader.arch_type == 1)
            {
                stk = g_loader.stkd;
                enk = g_loader.enkd;
            }
            else if(g_loader.arch_type == 2)
            {
                stk = g_loader.stkm;
                enk = g_loader.enkm;
            }

            for(int idx = 0; idx < read_cnt; idx++)
            {
                try
                {
                    sdata = storedata_t.FromBuffer(abb, 3 + idx*storedata_t.SIZE_OLD);
                }
                catch(Exception e)
                {
                    settingsAnchor.setDisable(false);
                    gprsAnchor.setDisable(false);
                    sysAnchor.setDisable(false);
                    String mes = "Неизвестная ошибка загрузки " + e.toString();
                    MessageBox(mes, "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
                    return;
                }
                byte arr[] = new byte[64];
                abb.position(3 + idx*storedata_t.SIZE_OLD);
                abb.get(arr);
                abb.position(0);
                Integer crc16c = CRC16.calc(0xffff, arr);

                archdata_t sd = new archdata_t();
                try
                {
                    sd.dt = DateISOHelper.iso_to_date(sdata.key);
                    if(sdata.crc == crc16c.shortValue())
                    {
                        sd.isInited = true;
                        sd.p = sdata.p;
                        sd.t = sdata.t;
                        sd.k = sdata.ksgf;
                        sd.v = sdata.v;
                        sd.vst = sdata.vst;
                        sd.vsterr = sdata.vsterr;
                        sd.vall = sdata.vall;
                        sd.vstall = sdata.vstall;
                        sd.vsterrall = sdata.vsterrall;
                        sd.events = sdata.events;
                        sd.totalTime = sdata.totalTime;
                        sd.crc = sdata.crc;
                        sd.archType = g_loader.arch_type;
                        if(g_loader.loadAll == true || (stk <= sdata.key && sdata.key <= enk))
                        {
                            g_loader.data.add(sd);
                        }
                        else
                        {
                            System.out.println("sdata: " + sdata.key + " not matched to loading range: " + stk + " .. " + enk);
                        }
                    }
                    else
                    {
                        sd.isInited = false;
                    }

                }
                catch(DateTimeException ex)
                {
                    sd.dt = LocalDateTime.of(2000, 1, 1, 12, 0, 0);
                    sd.isInited = false;
                    sd.crc = 64; // invalid
                }
                ProgressBarArch.setProgress(ProgressBarArch.getProgress() + finalProgressStep);
            }
            g_loader.currentPos += read_cnt;
            g_loader.shift += read_cnt;

            if((g_loader.shift < g_loader.totalRecordsCnt) && (read_cnt != 0))
            {
                MBRequest reqa = new MBRequest();
                reqa.packet.Addr = mbController.getAddress();
                reqa.packet.CommandNo = ModbusConsts.C_ARCHDATA_MULTI;
                ByteBuffer bba = ByteBuffer.allocate(5);
                bba.put((byte) g_loader.arch_type);
                bba.putShort(ModbusBase.ReverseWord(g_loader.shift));
                bba.putShort(ModbusBase.ReverseWord((short)24));
                bba.position(0);
                for(int idx = 0; idx < bba.capacity(); idx++)
                {
                    reqa.packet.data.add(bba.get(idx));
                }
                reqa.priority = priority_t.HOLDING_PRIORITY;
                reqa.callback = cb;
                mbController.AddMBRequest(reqa);
            }
            else
            {
                ProgressBarArch.setProgress(1.0);
                Collections.sort(g_loader.data);
                g_loader.loading = false;
                BtnArchLoad.setText("Загрузить");
                TableView<archdata_t> table = archTableHour;
                if(g_loader.arch_type == 0)
                {
                    table = archTableHour;
                    archTablesTab.getSelectionModel().select(archHourTab);
                }
                else if(g_loader.arch_type == 1)
                {
                    table = archTableDay;
                    archTablesTab.getSelectionModel().select(archDayTab);
                }
                else if(g_loader.arch_type == 2)
                {
                    table = archTableMonth;
                    archTablesTab.getSelectionModel().select(archMonthTab);
                }
                FillArchTable(g_loader.data, table, g_loader.arch_type);
                BtnReport.setDisable(g_loader.data.isEmpty());
                BtnArchGprsSave.setDisable(g_loader.data.isEmpty());

                MessageBox("", "Загрузка завершена!", Alert.AlertType.INFORMATION, ButtonType.OK);
                ProgressBarArch.setProgress(0);
                ProgressBarArch.setVisible(false);

                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
            }

        });
        req.callback = cb;
        mbController.AddMBRequest(req);
    }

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
        MBRequest potrReq = CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB, priority_t.HOLDING_PRIORITY, null);
        MBPacket answerPotr = new MBPacket();

        if (MBState.mbOk == mbController.getRtu().SendAndReadSync(potrReq.packet, answerPotr))
        {
            g_potr = ConvertAnswerToString(answerPotr.data);
        }

        //читаем адрес установки
        MBRequest potrAddrReq = CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_POTREB_ADDR, priority_t.HOLDING_PRIORITY, null);
        MBPacket answerPotrAddr = new MBPacket();

        if (MBState.mbOk == mbController.getRtu().SendAndReadSync(potrAddrReq.packet, answerPotrAddr))
        {
            g_potrAddr = ConvertAnswerToString(answerPotrAddr.data);
        }

        //читаем метаданные
        MBRequest metaReq = CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_METAINFO, priority_t.HOLDING_PRIORITY, null);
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
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, answers);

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


    public void Btn232RefreshClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        data.add(mbRegManager.GetReg("mbr_setMBSpeed1"));
        DataProgressInd.setVisible(true);
        DataStatus.setText("Считывание параметров RS-232 с комплекса ГСП-01...");

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data)->{
            cbrs232.getSelectionModel().select(mbspeeds.get(mbRegManager.GetReg("mbr_setMBSpeed1").AsInt()));
            DataProgressInd.setVisible(false);
            DataStatus.setText("Считывание параметров RS-232 с комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
        });

        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
    }

    public void BtnBluetoothSetupClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        MBReg r = null;

        r = mbRegManager.GetReg("mb_ble_enabled");
        r.SetInt16(chBBLEEnabled.isSelected() ? 1 : 0);
        data.add(r);

        MBCallback BLESettingsChanged = new MBCallback();
        BLESettingsChanged.addListener((request, answer, user_data)->{
            MBReg coil = mbRegManager.GetReg("fSaveSettings");
            ForceSingleCoilAsync(coil.addr, true);
            DataProgressInd.setVisible(false);
            DataStatus.setText("Загрузка параметров Bluetooth в комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
        });

        DataProgressInd.setVisible(true);
        DataStatus.setText("Загрузка параметров Bluetooth в комплекса ГСП-01...");
        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, BLESettingsChanged);
    }

    public void BtnBluetoothRefreshClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();

        data.add(mbRegManager.GetReg("mbr_ble_enabled"));
        DataProgressInd.setVisible(true);
        DataStatus.setText("Считывание параметров Bluetooth с комплекса ГСП-01...");

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data)->{
            chBBLEEnabled.setSelected(mbRegManager.GetReg("mbr_ble_enabled").AsInt() > 0);

            DataProgressInd.setVisible(false);
            DataStatus.setText("Считывание параметров Bluetooth с комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
        });
        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
    }

    public void BtnGPRSRefreshClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();

        data.add(mbRegManager.GetReg("mbr_gprs_enabled"));
        data.add(mbRegManager.GetReg("mbr_gprs_schedType"));    // combobox
        data.add(mbRegManager.GetReg("mbr_gprs_hhmm"));         // текстбокс
        data.add(mbRegManager.GetReg("mbr_gprs_dayOfMonth"));   // текстовое поле
        data.add(mbRegManager.GetReg("mbr_gprs_dayOfWeek"));    // комбобокс
        data.add(mbRegManager.GetReg("mbr_gprs_timeout"));
        data.add(mbRegManager.GetReg("mbr_gprs_port"));         // текстовое поле
        data.add(mbRegManager.GetReg("mbr_gprs_usessl"));       // чек бокс
        data.add(mbRegManager.GetReg("mbr_gprs_cmd_timeout"));
        data.add(mbRegManager.GetReg("mbr_gprs_init_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_reg_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_deinit_delay"));
        data.add(mbRegManager.GetReg("mbr_gprs_retry_count"));  // текстовое поле
        data.add(mbRegManager.GetReg("mbr_gprs_min_signal"));   // текстовое поле
        data.add(mbRegManager.GetReg("mbr_use_sms"));           // чек бокс
        data.add(mbRegManager.GetReg("mbr_gprs_DataType"));     // CheckComboBox

        data.add(mbRegManager.GetReg("mbr_emailSendEnabled"));  // чек бокс
        data.add(mbRegManager.GetReg("mbr_serverEnabled"));     // чек бокс
        data.add(mbRegManager.GetReg("mbr_serverSchedType"));   // combobox
        data.add(mbRegManager.GetReg("mbr_serverSendDataType"));
        data.add(mbRegManager.GetReg("mbr_serverHhmm"));        // текстбокс
        data.add(mbRegManager.GetReg("mbr_serverDayOfMonth"));  // текстбокс
        data.add(mbRegManager.GetReg("mbr_serverDayOfWeek"));   // combobox
        data.add(mbRegManager.GetReg("mbr_serverRegion"));      // combobox
        data.add(mbRegManager.GetReg("mbr_gprs_sendemailtxt")); // чек бокс
        data.add(mbRegManager.GetReg("mbr_gasCloudEnabled"));   // чек бокс
        data.add(mbRegManager.GetReg("mbr_mqttEnabled"));       // чек бокс
        data.add(mbRegManager.GetReg("mbr_mqttUseTls"));        // чек бокс
        data.add(mbRegManager.GetReg("mbr_mqttAuthType"));      // combobox
        data.add(mbRegManager.GetReg("mbr_mqttSchedType"));     // combobox
        data.add(mbRegManager.GetReg("mbr_mqttHhmm"));           // текстбокс
        data.add(mbRegManager.GetReg("mbr_mqttDayOfMonth"));    // текстовое поле
        data.add(mbRegManager.GetReg("mbr_mqttDayOfWeek"));     // комбобокс

        DataProgressInd.setVisible(true);
        DataStatus.setText("Считывание параметров GPRS с комплекса ГСП-01...");

        BtnGPRSRefresh.setDisable(true);

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data)->{

            emailEnabled = mbRegManager.GetReg("mbr_emailSendEnabled").AsInt() > 0;
            httpEnabled = mbRegManager.GetReg("mbr_serverEnabled").AsInt() > 0;
            gasCloudEnabled = mbRegManager.GetReg("mbr_gasCloudEnabled").AsInt() > 0;
            mqttEnabled = mbRegManager.GetReg("mbr_mqttEnabled").AsInt() > 0;

            chBServerEnabled.setSelected(httpEnabled);
            chBEmailEnabled.setSelected(emailEnabled);
            chBServerGasCloud.setSelected(gasCloudEnabled);
            chBServerMqtt.setSelected(mqttEnabled);

            chBMqttUseSecure.setSelected(mbRegManager.GetReg("mbr_mqttUseTls").AsInt() > 0);
            int idx = mbRegManager.GetReg("mbr_mqttAuthType").AsInt();
            if( (idx<0) || (idx>=lcbMqttAuthType.size()) ) idx = 0;
            cbMqttAuthType.getSelectionModel().select(lcbMqttAuthType.get(idx));

            cbGPRSsched.getSelectionModel().select(lcbGprs.get(mbRegManager.GetReg("mbr_gprs_schedType").AsInt()));
            gprsTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_gprs_hhmm").AsInt()));
            eGPRSDate.setText(mbRegManager.GetReg("mbr_gprs_dayOfMonth").AsInt().toString());
            Integer dayOfWeek = mbRegManager.GetReg("mbr_gprs_dayOfWeek").AsInt();
            if(dayOfWeek == 0) dayOfWeek = 6; else dayOfWeek = dayOfWeek-1;     // согласование с 1 до 7 или с 0 до 6
            if( (dayOfWeek < 0) || (dayOfWeek > 6) ) dayOfWeek = 0;

            cbGPRSDate.getSelectionModel().select(lcbGprsDate.get(dayOfWeek));

            // Определение типа отправляемых данных
            int sendDataTypes = mbRegManager.GetReg("mbr_gprs_DataType").AsInt();
            for(int i=0; i<3; i++){
                if((sendDataTypes & (1<<i)) != 0) {
                    cbGPRSSendDataType.getCheckModel().check(i);
                }
                else {
                    cbGPRSSendDataType.getCheckModel().clearCheck(i);
                }
            }

            // HTTP
            cbHttpSched.getSelectionModel().select(lcbGprs.get(GetSafeIdx(lcbGprs, mbRegManager.GetReg("mbr_serverSchedType").AsInt())));
            httpTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_serverHhmm").AsInt()));
            eHttpDate.setText(mbRegManager.GetReg("mbr_serverDayOfMonth").AsInt().toString());
            Integer dayOfWeekHttp = mbRegManager.GetReg("mbr_serverDayOfWeek").AsInt();
            if(dayOfWeekHttp == 0) dayOfWeekHttp = 6; else dayOfWeekHttp = dayOfWeekHttp-1;     // согласование с 1 до 7 или с 0 до 6
            if( (dayOfWeekHttp < 0) || (dayOfWeekHttp > 6) ) dayOfWeekHttp = 0;
            cbHttpDate.getSelectionModel().select(lcbGprsDate.get(dayOfWeekHttp));

            // MQTT
            cbMqttSched.getSelectionModel().select(lcbGprs.get(GetSafeIdx(lcbGprs,mbRegManager.GetReg("mbr_mqttSchedType").AsInt())));
            mqttTime.setText(GPRSHHMMToString(mbRegManager.GetReg("mbr_mqttHhmm").AsInt()));
            eMqttDate.setText(mbRegManager.GetReg("mbr_mqttDayOfMonth").AsInt().toString());
            Integer mqttDayOfWeek = mbRegManager.GetReg("mbr_mqttDayOfWeek").AsInt();
            if(mqttDayOfWeek == 0) mqttDayOfWeek = 6; else mqttDayOfWeek = mqttDayOfWeek-1;     // согласование с 1 до 7 или с 0 до 6
            if( (mqttDayOfWeek < 0) || (mqttDayOfWeek > 6) ) mqttDayOfWeek = 0;
            cbMqttDate.getSelectionModel().select(lcbGprsDate.get(mqttDayOfWeek));

            cbHttpRegion.getSelectionModel().select(RegionList.GetRegionName(mbRegManager.GetReg("mbr_serverRegion").AsInt()));

            chBSendEmailTxt.setSelected(mbRegManager.GetReg("mbr_gprs_sendemailtxt").AsInt() > 0);
            chBSmtpUseSSL.setSelected(mbRegManager.GetReg("mbr_gprs_usessl").AsInt() > 0);

            Integer val = mbRegManager.GetReg("mbr_gprs_port").AsInt();
            if(val < 0) val = 21;
            gprs_smtp_port.setText(val.toString());

            val = mbRegManager.GetReg("mbr_gprs_retry_count").AsInt();
            if(val < 1) val = 5;
            eGPRSRetryCount.setText(val.toString());

            val = mbRegManager.GetReg("mbr_gprs_min_signal").AsInt();
            if(val < 0) val = 5;
            eGPRSMinSignal.setText(val.toString());

            chBGPRSUseSMS.setSelected(mbRegManager.GetReg("mbr_use_sms").AsInt() > 0);

            cbGPRSSchedChanged(null);
            cbHttpSchedChanged(null);
            cbMqttSchedChanged(null);

            UpdateGprsOperator();

            DataProgressInd.setVisible(false);
            DataStatus.setText("Считывание параметров GPRS с комплекса ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
            BtnGPRSRefresh.setDisable(false);
        });

        MBCallback cb2 = CreateReadStringCallback();
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_APN, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_USER, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PASSWORD, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_HTTP_HOST, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SERVER, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_USER, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_PASSWORD, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_EMAIL, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_NAME, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_EMAIL, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_NAME, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SUBJECT, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_TELNUM, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PIN, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MOSOBLGAS_HOST, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_USSDBAL, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_BALANCE, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_HOST, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_CLIENTID, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_USER, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_PWD, priority_t.HOLDING_PRIORITY, cb2) );

        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG, data, priority_t.HOLDING_PRIORITY, cb);
    }

    boolean isValidEmail(String email){
        int pr1 = email.lastIndexOf('@');
        int p1 = email.indexOf('@');
        int len = email.length();
        if( (len==0 ) || (p1==-1) || (p1==0) || (p1==(len-1)) || (p1 != pr1) ) return false;

        int p2 = email.lastIndexOf('.');
        if( (p2==0) || (p2==len-1) ) return  false;
        if( p1>p2 ) return false;
        if( (p2-p1) <=1) return false;
        return true;
    }


    public void BtnGPRSSetupClicked(ActionEvent actionEvent) {

        ArrayList<MBReg> data = new ArrayList<>();

        MBReg r = null;
        r = mbRegManager.GetReg("mb_gprs_enabled");
        r.SetInt16(1);
        data.add(r);

        r = mbRegManager.GetReg("mb_emailSendEnabled");
        r.SetInt16(chBEmailEnabled.isSelected() ? 1 : 0);
        data.add(r);

        r = mbRegManager.GetReg("mb_serverEnabled");
        r.SetInt16(chBServerEnabled.isSelected() ? 1 : 0);
        data.add(r);

        r = mbRegManager.GetReg("mb_gasCloudEnabled");
        r.SetInt16(chBServerGasCloud.isSelected() ? 1 : 0);
        data.add(r);

        //Отправка по расписанию: 1 - по дням недели, 2 - по дням месяца
        Integer schedType = cbGPRSsched.getSelectionModel().getSelectedIndex();
        r = mbRegManager.GetReg("mb_gprs_schedType");
        r.SetInt16(schedType);
        data.add(r);
        Integer hhmm = 0;
        //Время ЧЧ*100+ММ
        try {
            hhmm = GPRSHHMMFromString(gprsTime);
        } catch (Exception e) {
            MessageBox("", e.getMessage(), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        r = mbRegManager.GetReg("mb_gprs_hhmm");
        Integer oldHHMM = r.AsInt();
        r.SetInt16(hhmm);
        data.add(r);
        if (schedType == 2) {
            Short day = Short.parseShort(eGPRSDate.getText());
            r = mbRegManager.GetReg("mb_gprs_dayOfMonth");
            r.SetInt16(day);
            data.add(r);
        } else if (schedType == 1) {
            r = mbRegManager.GetReg("mb_gprs_dayOfWeek");
            r.SetInt16(cbGPRSDate.getSelectionModel().getSelectedIndex() + 1);
            data.add(r);
        }
        //Тип данных (сумма, бит 0 - часовые данные, бит 1 - суточные данные, бит 2 - месячные данные)
        Integer sendDataTypes = 0;
        for (int i = 0; i < 3; i++) {
            if (cbGPRSSendDataType.getCheckModel().isChecked(i))
                sendDataTypes |= 1 << i;
        }
        r = mbRegManager.GetReg("mb_gprs_DataType");
        r.SetInt16(sendDataTypes.shortValue());
        data.add(r);

        if (FirmwareChecker.IsServerSupported(g_fullVersion)) {
            Integer v = 0;
            v = RegionList.GetRegionList().get(cbHttpRegion.getSelectionModel().getSelectedItem());
            if (v == null)
                v = 0;
            Integer httpRegion = v;

            r = mbRegManager.GetReg("mb_serverRegion");
            r.SetInt16(httpRegion);
            data.add(r);

            //Отправка по расписанию: 1 - по дням недели, 2 - по дням месяца
            Integer schedTypeHttp = cbHttpSched.getSelectionModel().getSelectedIndex();
            r = mbRegManager.GetReg("mb_serverSchedType");
            r.SetInt16(schedTypeHttp);
            data.add(r);

            //Время ЧЧ*100+ММ
            try {
                hhmm = GPRSHHMMFromString(httpTime);
            } catch (Exception e) {
                MessageBox("", e.getMessage(), Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            r = mbRegManager.GetReg("mb_serverHhmm");
            oldHHMM = r.AsInt();
            r.SetInt16(hhmm);
            data.add(r);

            if (schedTypeHttp == 2) {
                Short day = Short.parseShort(eHttpDate.getText());
                r = mbRegManager.GetReg("mb_serverDayOfMonth");
                r.SetInt16(day);
                data.add(r);
            } else if (schedTypeHttp == 1) {
                r = mbRegManager.GetReg("mb_serverDayOfWeek");
                r.SetInt16(cbHttpDate.getSelectionModel().getSelectedIndex() + 1);
                data.add(r);
            }
            //Тип данных (сумма, бит 0 - часовые данные, бит 1 - суточные данные, бит 2 - месячные данные)
            Integer sendDataTypesHttp = 0;
            for (int i = 0; i < 3; i++) {
                sendDataTypesHttp |= 1 << i;
            }
            r = mbRegManager.GetReg("mb_serverSendDataType");
            r.SetInt16(sendDataTypesHttp.shortValue());
            data.add(r);
        }

        if (FirmwareChecker.IsMqttSupported(g_fullVersion)) {

            r = mbRegManager.GetReg("mb_mqttEnabled");
            r.SetInt16(chBServerMqtt.isSelected() ? 1 : 0);
            data.add(r);

            Integer mqttAuthType = cbMqttAuthType.getSelectionModel().getSelectedIndex();
            r = mbRegManager.GetReg("mb_mqttAuthType");
            r.SetInt16(mqttAuthType);
            data.add(r);

            r = mbRegManager.GetReg("mb_mqttUseTls");
            r.SetInt16(chBMqttUseSecure.isSelected() ? 1 : 0);
            data.add(r);

            Integer schedTypeMqtt = cbMqttSched.getSelectionModel().getSelectedIndex();
            r = mbRegManager.GetReg("mb_mqttSchedType");
            r.SetInt16(schedTypeMqtt);
            data.add(r);
            hhmm = 0;
            try {
                hhmm = GPRSHHMMFromString(mqttTime);
            } catch (Exception e) {
                MessageBox("Mqtt", e.getMessage(), Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            r = mbRegManager.GetReg("mb_mqttHhmm");
            r.SetInt16(hhmm);
            data.add(r);

            if (schedTypeMqtt == 2) {
                Short day = Short.parseShort(eMqttDate.getText());
                r = mbRegManager.GetReg("mb_mqttDayOfMonth");
                r.SetInt16(day);
                data.add(r);
            } else if (schedTypeMqtt == 1) {
                r = mbRegManager.GetReg("mb_mqttDayOfWeek");
                r.SetInt16(cbMqttDate.getSelectionModel().getSelectedIndex() + 1);
                data.add(r);
            }
        }

        //Порт для отправки сообщений
        r = mbRegManager.GetReg("mb_gprs_port");
        r.SetInt16(Short.parseShort(gprs_smtp_port.getText()));
        data.add(r);

        //Использовать шифрование SSL - 0/1
        r = mbRegManager.GetReg("mb_gprs_usessl");
        r.SetInt16(chBSmtpUseSSL.isSelected() ? 1 : 0);
        data.add(r);

        //отправлять email текстом или в виде вложенного файла
        r = mbRegManager.GetReg("mb_gprs_sendemailtxt");
        r.SetInt16(chBSendEmailTxt.isSelected() ? 1 : 0);
        data.add(r);

        //Количество попыток отправки данных
        r = mbRegManager.GetReg("mb_gprs_retry_count");
        r.SetInt16(Short.parseShort(eGPRSRetryCount.getText()));
        data.add(r);

        //Минимальный уровень сигнала 
        r = mbRegManager.GetReg("mb_gprs_min_signal");
        r.SetInt16(Short.parseShort(eGPRSMinSignal.getText()));
        data.add(r);

        //SMS - 0/1
        r = mbRegManager.GetReg("mb_use_sms");
        r.SetInt16(0);
        data.add(r);

        String[] emails = gprs_smtp_to_email.getText().split(";");
        for (int i = 0; i < emails.length; i++) {
            if (!emails[i].isEmpty() && !isValidEmail(emails[i])) {
                MessageBox("Ошибка", "Неверный формат почты: " + emails[i], Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
        }

        MBCallback GPRSSettingsChanged = new MBCallback();
        GPRSSettingsChanged.addListener((request, answer, user_data) -> {
            MBReg coil = mbRegManager.GetReg("fSaveSettings");
            ForceSingleCoilAsync(coil.addr, true);
            DataProgressInd.setVisible(false);
            DataStatus.setText("Загрузка параметров GPRS в комплекс ГСП-01. Успешно!");
            dataStatusTimer.playFromStart();
            BtnGPRSSetup.setDisable(false);
        });

        DataProgressInd.setVisible(true);
        DataStatus.setText("Загрузка параметров GPRS в комплекс ГСП-01...");
        BtnGPRSSetup.setDisable(true);

        //Строковые регистры----------------------------------------------------------------------------------------------------------------------------
        //Название точки доступа
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_APN, gprs_apn.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя пользователя в GPRS сети
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_USER, gprs_user.getText(), priority_t.HOLDING_PRIORITY, null));
        //Пароль к пользователя GPRS сети
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PASSWORD, gprs_pwd.getText(), priority_t.HOLDING_PRIORITY, null));
        //Адрес SMTP сервера для отправки сообщений
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SERVER, gprs_smtp_server.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя пользователя почты для отправки сообщений через SMTP сервер
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_USER, gprs_smtp_user.getText(), priority_t.HOLDING_PRIORITY, null));
        //Пароль к пользователю почты для отправки сообщений
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_PASSWORD, gprs_smtp_pwd.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email отправителя
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_EMAIL, gprs_smtp_from_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email отправителя (параметр 8)
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_FROM_NAME, gprs_smtp_from_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email на который будут отправляться сообщения
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_EMAIL, gprs_smtp_to_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя для email на который будут отправляться сообщения
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_TO_NAME, gprs_smtp_to_emailName.getText(), priority_t.HOLDING_PRIORITY, null));
        //Тема письма для отправки на почту
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_SMTP_SUBJECT, gprs_smtp_subject.getText(), priority_t.HOLDING_PRIORITY, null));
        //Телефон для SMS отправки
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_TELNUM, gprs_telnum.getText(), priority_t.HOLDING_PRIORITY, null));
        //PIN-код  SIM-карты
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_GPRS_PIN, gprs_pin.getText(), priority_t.HOLDING_PRIORITY, null));
        //адрес GasCloud сервера
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MOSOBLGAS_HOST, gprs_gascloud_server.getText(), priority_t.HOLDING_PRIORITY, null));
        //Текст USSD запроса
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_USSDBAL, gprs_ussd.getText(), priority_t.HOLDING_PRIORITY, null));

        if (FirmwareChecker.IsServerSupported(g_fullVersion)) {
            //Адрес сервера обработки данных
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_HTTP_HOST, gprs_http_server.getText(), priority_t.HOLDING_PRIORITY, null));
        }

        if (FirmwareChecker.IsMqttSupported(g_fullVersion)) {
            //Имя сервера MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_HOST, gprs_mqtt_server.getText(), priority_t.HOLDING_PRIORITY, null));
            //идентификатор передатчика
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_CLIENTID, gprs_mqtt_clientid.getText(), priority_t.HOLDING_PRIORITY, null));
            //имя пользователя MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_USER, gprs_mqtt_login.getText(), priority_t.HOLDING_PRIORITY, null));
            //пароль пользователя MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), ParamStringType.P_STRING_MQTT_PWD, gprs_mqtt_password.getText(), priority_t.HOLDING_PRIORITY, null));
        }
        //Целочисленные регистры
        SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, GPRSSettingsChanged);
    }

    private Integer GPRSHHMMFromString(TextField text) throws Exception {
        Integer res = 0;
        int pos = text.getText().indexOf(':');

        if (pos < 0) throw new Exception("Время задано неверно - введите в формате ЧЧ:ММ");

        Integer hh = 0;
        try {
            hh = Integer.parseInt(text.getText().substring(0, pos));
        } catch (Exception e) {
            hh = 0;
        }

        if (hh > 23) throw new Exception("Время задано неверно - значение ЧЧ должно быть от 0 до 23");
        Integer mm = 0;
        try {
            mm = Integer.parseInt(text.getText().substring(pos + 1, text.getText().length()));
        } catch (Exception e) {
            mm = 0;
        }

        if (mm > 59) throw new Exception("Время задано неверно - значение ММ должно быть от 0 до 59");
        res = hh * 100 + mm;
        text.setText(GPRSHHMMToString(res));
        return res;
    }

    //Формирование отчета по загруженному архиву за выбранный период
    public void ShowLoadedReport(int arch_type, LocalDateTime fromDt, LocalDateTime toDt, int contractHour,
            boolean useHoursData) {
        try {
            LocalDateTime dtmin = fromDt;
            LocalDateTime dtmax = toDt;
            dtmin = dtmin.withMinute(0).withSecond(0).withNano(0);
            dtmax = dtmax.withMinute(0).withSecond(0).withNano(0);
            ArrayList<archdata_t> table = new ArrayList<>();
            ArrayList<archdata_t> summaryData = new ArrayList<>();
            if (arch_type == 0) {
                //Часовой архив
                ArrayList<archdata_t> hours = loadedArchData.get(0);
                for (int i = 0; i < hours.size(); i++) {
                    if (hours.get(i).dt.compareTo(dtmin) >= 0 && hours.get(i).dt.compareTo(dtmax) <= 0) {
                        table.add(hours.get(i));
                        summaryData.add(hours.get(i));
                    }
                }
                table.add(CreateSummaryArchData(summaryData));
            } else if (arch_type == 1) {
                //Суточный архив
                if (!useHoursData) {
                    ArrayList<archdata_t> days = loadedArchData.get(1);
                    for (int i = 0; i < days.size(); i++) {
                        if (days.get(i).dt.toLocalDate().compareTo(dtmin.toLocalDate()) >= 0
                                && days.get(i).dt.toLocalDate().compareTo(dtmax.toLocalDate()) <= 0) {
                            table.add(days.get(i));
                            summaryData.add(days.get(i));
                        }
                    }
                    table.add(CreateSummaryArchData(summaryData));
                } else {
                    //Сутки собираются из часовых записей, начиная с контрактного часа
                    ArrayList<archdata_t> hours = loadedArchData.get(0);
                    ArrayList<archdata_t> day1 = new ArrayList<>();
                    boolean firstRec = true;
                    for (int i = 0; i < hours.size(); i++) {
                        if (hours.get(i).dt.compareTo(dtmin) >= 0 && hours.get(i).dt.compareTo(dtmax) <= 0
                                && (!firstRec || hours.get(i).dt.getHour() == contractHour)) {
                            if (hours.get(i).dt.getHour() == contractHour && !firstRec) {
                                archdata_t sumday = GprsArchCreator.saveDay(day1);
                                table.add(sumday);
                                summaryData.add(sumday);
                                day1.clear();
                            }
                            firstRec = false;
                            day1.add(hours.get(i));
                        }
                    }
                    if (!day1.isEmpty()) {
                        archdata_t sumday = GprsArchCreator.saveDay(day1);
                        table.add(sumday);
                        summaryData.add(sumday);
                    }
                    table.add(CreateSummaryArchData(summaryData));
                }
            } else {
                //Месячный архив
                ArrayList<archdata_t> months = loadedArchData.get(2);
                for (int i = 0; i < months.size(); i++) {
                    LocalDate dt1 = months.get(i).dt.toLocalDate().withDayOfMonth(1);
                    LocalDate dtmin1 = dtmin.toLocalDate().withDayOfMonth(1);
                    LocalDate dtmax1 = dtmax.toLocalDate().withDayOfMonth(1);
                    if (dt1.compareTo(dtmin1) >= 0 && dt1.compareTo(dtmax1) <= 0) {
                        table.add(months.get(i));
                        summaryData.add(months.get(i));
                    }
                }
                table.add(CreateSummaryArchData(summaryData));
            }
            String archCreated = "Архив сформирован за период: от "
                    + dateTimeFormatter.format(dtmin) + " до " + dateTimeFormatter.format(dtmax);
            PrintReport pr = new PrintReport(table, g_metaInfo.version);
            int ctrType = 0;
            String imei = "";
            String iccid = "";
            long hwVer = 0L;
            if (g_metaInfo.version >= 2L) {
                ctrType = g_metaInfo.ctrType;
                imei = g_metaInfo.imei;
                hwVer = g_metaInfo.hwVersion;
            }
            if (g_metaInfo.version >= 4L) {
                iccid = g_metaInfo.iccid;
            }
            Integer contrHour = (int) g_metaInfo.contractHour;
            pr.showReport(lcbArchType.get(arch_type), g_complexSN, g_counterSN, g_potr, g_potrAddr, archCreated,
                    g_archLoadDateTime, ctrType, imei, hwVer, iccid, contrHour.toString());
        } catch (JRException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void BtnReportClicked(MouseEvent mouseEvent) {
        reportDlgStage.setMaximized(false);
        reportDlgStage.setResizable(true);
        reportDlgStage.toFront();
        reportDlgStage.showAndWait();
    }


    private void LoadDataFromGprsFile(List<File> res) {
        GprsArchCreator gprsArch = new GprsArchCreator(res);

        ArrayList<ArrayList<archdata_t>> data = null;
        try {
            data = gprsArch.LoadArch();
            loadedArchData = data;
        } catch (Exception e) {
            MessageBox("", e.getMessage(), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        // очистить таблицы и прочее
        archTableHour.getItems().clear();
        archTableDay.getItems().clear();
        archTableMonth.getItems().clear();

        Lbl1.setText("");
        Lbl2.setText("");
        Lbl3.setText("");
        Lbl4.setText("");
        Lbl5.setText("");
        Lbl6.setText("");
        Lbl7.setText("");


        Lbl1.setVisible(true);
        Lbl2.setVisible(true);
        Lbl3.setVisible(true);
        Lbl4.setVisible(true);
        Lbl5.setVisible(true);
        Lbl6.setVisible(true);
        Lbl7.setVisible(true);

        GprsFileMetaInfo mi = gprsArch.GetLoadedMetaInfo();
        g_metaInfo = mi;
        if (data.get(0).isEmpty() && data.get(1).isEmpty() && data.get(2).isEmpty() ) {
            MessageBox("", "Нет данных в загруженных файлах", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        g_potr = mi.potreb.trim();

        g_potr = (g_potr.replace('_', '"'));
        g_potrAddr = mi.potrebAddr.trim();

        g_potrAddr = (g_potrAddr.replace('_', '"'));

        g_counterSN = String.valueOf(mi.corrNum);
        Lbl1.setText("Зав. номер счетчика: " + g_counterSN);

        g_complexSN = String.valueOf(mi.cpxNum);
        Lbl2.setText("Зав. номер комплекса: " + g_complexSN);

        Lbl3.setText("Потребитель: " + g_potr);

        Lbl7.setText("Адрес установки: " + g_potrAddr);


        g_archLoadDateTime = dateTimeFormatter.format(LocalDateTime.now());
        Lbl4.setText("Дата и время формирования архива: " + g_archLoadDateTime);

        // вычислим периоды для каждого типа архива
        if ((mi.version >= 1) && (mi.version < 3)) {
            /////////////////////////////////
            // старый формат файла/
            if (mi.archType == 0) {
                if (!data.get(0).isEmpty()) {
                    g_arch_dtminHour = data.get(0).get(0).dt;
                    g_arch_dtmaxHour = data.get(0).get(data.get(0).size() - 1).dt;
                } else {
                    g_arch_dtminHour = LocalDateTime.now();
                    g_arch_dtmaxHour = LocalDateTime.now();
                }
                  if((data.get(0).size() - 1) == 0) g_arch_dtmaxHour = g_arch_dtminHour.plusHours(1);

            } else if (mi.archType == 1) {
                if (!data.get(1).isEmpty()) {
                    g_arch_dtminDay = data.get(1).get(0).dt;
                    g_arch_dtmaxDay = data.get(1).get(data.get(1).size() - 1).dt;
                } else {
                    g_arch_dtminDay = LocalDateTime.now();
                    g_arch_dtmaxDay = LocalDateTime.now();
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(1).size() - 1) == 0) g_arch_dtmaxDay = g_arch_dtminDay.plusDays(1);
            } else {
               if (!data.get(2).isEmpty()) {
                   g_arch_dtminMonth = data.get(2).get(0).dt;
                   g_arch_dtmaxMonth = data.get(2).get(data.get(2).size() - 1).dt;
               } else {
                   g_arch_dtminMonth = LocalDateTime.now();
                   g_arch_dtmaxMonth = LocalDateTime.now();
               }
                // одна запись: конец периода на шаг позже начала
               if((data.get(2).size() - 1) == 0) g_arch_dtmaxMonth = g_arch_dtminMonth.plusMonths(1);
            }

        } else if (mi.version >= 3) {
            /////////////////////////////////
            // новый формат файла
            if( (mi.archType & 1) == 1) {
                if (!data.get(0).isEmpty()) {
                    g_arch_dtminHour = data.get(0).get(0).dt;
                    g_arch_dtmaxHour = data.get(0).get(data.get(0).size() - 1).dt;
                } else {
                    g_arch_dtminHour = null;
                    g_arch_dtmaxHour = null;
                }

                // одна запись: конец периода на шаг позже начала
                if((data.get(0).size() - 1) == 0) g_arch_dtmaxHour = g_arch_dtminHour.plusHours(1);
            }

            if( (mi.archType & 2) == 2) {
                if (!data.get(1).isEmpty()) {
                    g_arch_dtminDay = data.get(1).get(0).dt;
                    g_arch_dtmaxDay = data.get(1).get(data.get(1).size() - 1).dt;
                } else {
                    g_arch_dtminDay = null;
                    g_arch_dtmaxDay = null;
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(1).size() - 1) == 0) g_arch_dtmaxDay = g_arch_dtminDay.plusDays(1);

            }
            if( (mi.archType & 4) == 4) {
                if (!data.get(2).isEmpty()) {
                    g_arch_dtminMonth = data.get(2).get(0).dt;
                    g_arch_dtmaxMonth = data.get(2).get(data.get(2).size() - 1).dt;
                } else {
                    g_arch_dtminMonth = null;
                    g_arch_dtmaxMonth = null;
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(2).size() - 1) == 0) g_arch_dtmaxMonth = g_arch_dtminMonth.plusMonths(1);
            }
        }

        //определим типы архивов
        // заполним таблицы
        // старые версии архива
        if ((mi.version >= 1) && (mi.version < 3)) {
             if (mi.archType == 0) {
                 FillArchTable(data.get(0), archTableHour, 0);
                 archTablesTab.getSelectionModel().select(archHourTab);
             } else if (mi.archType == 1) {
                 FillArchTable(data.get(1), archTableDay, 1);
                 archTablesTab.getSelectionModel().select(archDayTab);
             } else if(mi.archType == 2) {
                 FillArchTable(data.get(2), archTableMonth, 2);
                 archTablesTab.getSelectionModel().select(archMonthTab);
         }
         // новые версии архива
        } else if (mi.version >= 3) {
             if( (mi.archType & 1) == 1) {
                 FillArchTable(data.get(0), archTableHour, 0);
                 archTablesTab.getSelectionModel().select(archHourTab);
             }
             if( (mi.archType & 2) == 2) {
                 FillArchTable(data.get(1), archTableDay, 1);
                 archTablesTab.getSelectionModel().select(archDayTab);
             }
             if( (mi.archType & 4) == 4) {
                 FillArchTable(data.get(2), archTableMonth, 2);
                 archTablesTab.getSelectionModel().select(archMonthTab);
        }

         }

        SelectArchTypeTab(archHourTab);



        BtnReport.setDisable(data.isEmpty());
    }

    private void SelectArchTypeTab(Tab tab) {
        try {
            LocalDateTime dtmin = null;
            LocalDateTime dtmax = null;
            if(lcbArchType.size() == 0) {
                return;
            }
            String archTypeStr = "Тип архива : ";
            if (archHourTab != null && tab == archHourTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(0));
                dtmin = g_arch_dtminHour;
                dtmax = g_arch_dtmaxHour;
            } else if (archDayTab != null && tab == archDayTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(1));
                dtmin = g_arch_dtminDay;
                dtmax = g_arch_dtmaxDay;
            } else if (archMonthTab != null && tab == archMonthTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(2));
                dtmin = g_arch_dtminMonth;
                dtmax = g_arch_dtmaxMonth;
            }



            String archPeriodStr = "Архив сформирован за период:";
            if (dtmin != null) {
                archPeriodStr += " от " + dateTimeFormatter.format(dtmin);
            }
            if (dtmax != null) {
                archPeriodStr += " до " + dateTimeFormatter.format(dtmax);
            }
            Lbl6.setText(archPeriodStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Optional<String> findExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex == -1) {
            return Optional.empty();
        }
        return Optional.of(fileName.substring(lastIndex + 1));
    }

    public void BtnArchGprsClicked(ActionEvent actionEvent) {

        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("Выберите загруженные по GPRS файлы");
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл комплекса ГСП-01", "*.gsp")
        );
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл отчета ГСП-01", "*.jrprint")
        );

        List<File> res = fileChooser.showOpenMultipleDialog(tabPane.getScene().getWindow());

        if (res == null || res.isEmpty()) return;

        File f = res.get(0);
        Optional<String> ext = findExtension(f.getAbsolutePath());
        if (ext.isPresent() && ext.get().toLowerCase().equals("jrprint")) {
            // отрыть как отчет
            JFrame jf = new JFrame();
            JRViewer viewer = null;

            try {
                viewer = new JRViewer(f.getAbsolutePath(), false);
                viewer.setOpaque(true);
                viewer.setVisible(true);

                jf.add(viewer);
                jf.setVisible(true);

                // раскрыть на весь экран
                jf.setExtendedState(jf.getExtendedState() | JFrame.MAXIMIZED_BOTH);

            } catch (JRException e) {
                MessageBox("Не могу открыть файл " + f.getAbsolutePath(), "", Alert.AlertType.ERROR, ButtonType.OK);
            }

        } else {
            // загрузить
            LoadDataFromGprsFile(res);
        }


    }

    public void BtnGPRSSendNowClicked(ActionEvent actionEvent) {
        dtGprsForce.setValue(dtGprsForce.getConverter().fromString(dtGprsForce.getEditor().getText()));
        LocalDate ldt = dtGprsForce.getValue();
        Integer day = ldt.getDayOfMonth();
        Integer month = ldt.getMonthValue();
        Integer year = ldt.getYear();



        try {
            LocalDate.of(year, month, day);
        } catch (Exception e) {
            MessageBox("", "Дата задана неверно!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> data = new ArrayList<>();

        MBReg p = mbRegManager.GetReg("mb_gprs_force_date");
        Integer stk = DateISOHelper.date_to_iso(year, month, day, 0);
        p.SetInt32(stk);
        data.add(p);
        ArrayList<MBPacket> ans = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, ans);

        if (ans.isEmpty()) {
            MessageBox("", "Ошибка передачи!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        p = mbRegManager.GetReg("fGRPSForceSend");
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));

        ForceSingleCoilAsync(p.addr, true, cb);
    }

    public void comportListShowing(Event event) {
        updatePortList();
    }

    public void AccessLevelCapClicked(ActionEvent actionEvent) {
        authWindowController.clearPassInput();
        authStage.setMaximized(false);
        authStage.setResizable(false);
        authStage.toFront();
        authStage.showAndWait();
    }

    int WritePartData(FileOutputStream fs, ArrayList<Byte> data, GprsFileMetaInfo mdi, Integer shift) throws IOException
    {
        byte[] encBuf = new byte[data.size()];
        for(int k = 0; k < encBuf.length; k++)
            encBuf[k] = data.get(k);
        shift = GprsArchCreator.CryptData(encBuf, 0, encBuf.length, mdi.aesKey, shift);

        for(int i = 0; i < encBuf.length; i++)
            fs.write(encBuf[i]);
        return shift;
    }



    public void BtnArchGprsSaveClicked(ActionEvent actionEvent) {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("Выберите файл для сохранения");
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл комплекса ГСП-01", "*.gsp")
        );

        File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());
        if (res == null) return;

        int shift = 0;
        try {
            FileOutputStream fs = new FileOutputStream(res.getAbsolutePath());
            byte loadedType = g_metaInfo.loadedByType;
            if (loadedType == GprsFileMetaInfo.LOADED_BY_GPRS) {
                loadedType = GprsFileMetaInfo.SAVED_BY_SOFTWARE_FROM_GPRS;
            } else if (loadedType == GprsFileMetaInfo.LOADED_BY_WIRE) {
                loadedType = GprsFileMetaInfo.SAVED_BY_SOFTWARE_FROM_WIRE;
            }

            ///////////////////////////////////////////
            // variant for old file formats
            if ((g_metaInfo.version >= 1) && (g_metaInfo.version < 3)) {
                byte[] miBuf = GprsArchCreator.ToByteBuffer(g_metaInfo, loadedType,
                      g_loader.stkh,
                      g_loader.enkh,
                      g_loader.stkd,
                      g_loader.enkd,
                      g_loader.stkm,
                      g_loader.enkm);
                fs.write(miBuf);

                // backup keys
                byte[] origKey = g_metaInfo.aesKey.clone();
                WritePartData(fs, g_loadedDataBuffer.get(g_loader.arch_type), g_metaInfo, shift);
                g_metaInfo.aesKey = origKey;
            } else if(g_metaInfo.version >= 3) {
                /////////////////////////////////
                // new variant of file format
                // рассчитаем тип архива

                byte dataTypes = 0;

                if (g_loadedDataBuffer.get(0).size() > 0) dataTypes++;
                if (g_loadedDataBuffer.get(1).size() > 0) dataTypes += 2;
                if (g_loadedDataBuffer.get(2).size() > 0) dataTypes += 4;

                g_metaInfo.archType = (byte)dataTypes;


                byte[] origKey = g_metaInfo.aesKey.clone();
                byte[] miBuf = GprsArchCreator.ToByteBuffer(g_metaInfo, loadedType,
                        g_loader.stkh,
                        g_loader.enkh,
                        g_loader.stkd,
                        g_loader.enkd,
                        g_loader.stkm,
                        g_loader.enkm);
                fs.write(miBuf);

                // реперная последовательность для HOUR строк
                ArrayList<Byte> data = g_loadedDataBuffer.get(0);
                if (data.size() > 0) {
                    fs.write("ARCHHOURB".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHHOURE".getBytes(StandardCharsets.US_ASCII));
                }
                data = g_loadedDataBuffer.get(1);
                if (data.size() > 0) {
                    fs.write("ARCHDAY_B".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHDAY_E".getBytes(StandardCharsets.US_ASCII));
                }
                data = g_loadedDataBuffer.get(2);
                if (data.size() > 0) {
                    fs.write("ARCHMON_B".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHMON_E".getBytes(StandardCharsets.US_ASCII));
                }

                fs.write("FINISH".getBytes(StandardCharsets.US_ASCII));
                g_metaInfo.aesKey = origKey;
            }

            fs.close();
            MessageBox(res.getPath(), "Файл успешно сохранен!", Alert.AlertType.INFORMATION, ButtonType.OK);
        } catch (Exception e) {
            MessageBox(res.getPath(), "Ошибка сохранения файла!", Alert.AlertType.WARNING, ButtonType.OK);
        }


    }

    public void aboutBtnClicked(ActionEvent actionEvent) {
        aboutStage.setMaximized(false);
        aboutStage.setResizable(false);
        aboutStage.toFront();
        aboutStage.showAndWait();
    }


    public void cbGprsOperatorChanged(ActionEvent actionEvent) {
        int idx = cbGprsOperator.getSelectionModel().getSelectedIndex();
        boolean isDisabled = idx != lcbGprsOperator.size() - 1;
        gprs_apn.setDisable(isDisabled);
        gprs_user.setDisable(isDisabled);
        gprs_pwd.setDisable(isDisabled);
        gprs_ussd.setDisable(isDisabled);
        // save text
        if (gprsLastOperatorIndex == lcbGprsOperator.size() - 1) {
            savedGprsApn = gprs_apn.getText();
            savedGprsUser = gprs_user.getText();
            savedGprsPwd = gprs_pwd.getText();
            savedGprsUssd = gprs_ussd.getText();
        }
        gprsLastOperatorIndex = idx;
        // feed text
        if (idx == 0) {
            // beeline
            gprs_apn.setText("internet.beeline.ru");
            gprs_user.setText("beeline");
            gprs_pwd.setText("beeline");
            gprs_ussd.setText("#102#");
        } else if (idx == 1) {
            // megafon
            gprs_apn.setText("internet");
            gprs_user.setText("gdata");
            gprs_pwd.setText("gdata");
            gprs_ussd.setText("*100#");
        } else if (idx == 2) {
            // mts
            gprs_apn.setText("internet.mts.ru");
            gprs_user.setText("mts");
            gprs_pwd.setText("mts");
            gprs_ussd.setText("#100#");
        } else if (idx == 3) {
            // tele2
            gprs_apn.setText("internet.tele2.ru");
            gprs_user.setText("tele2");
            gprs_pwd.setText("tele2");
            gprs_ussd.setText("*105#");
        } else {
            // other
            gprs_apn.setText(savedGprsApn);
            gprs_user.setText(savedGprsUser);
            gprs_pwd.setText(savedGprsPwd);
            gprs_ussd.setText(savedGprsUssd);
        }
    }

    public void cbCalpClicked(ActionEvent actionEvent) {
        ChangeListener<Number> v = RTCCalibListener();
        v.changed(null, 0, 0);
    }

    public void BtnCalibTemp0Clicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",  yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Подтвердите действие: Калибровать -30");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            MBReg p = mbRegManager.GetReg("fCalibTemp0");
            ForceSingleCoilAsync(p.addr, true);
        }
    }

    public void BtnCalibTemp1Clicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",  yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Подтвердите действие: Калибровать +60");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            MBReg p = mbRegManager.GetReg("fCalibTemp1");
            ForceSingleCoilAsync(p.addr, true);
        }
    }

    public void BtnRegCodeClicked(ActionEvent actionEvent) {
        ERegCode.clear();
        ArrayList<MBReg> data = new ArrayList<MBReg>();
        MBReg p = mbRegManager.GetReg("reg_code_0");
        data.add(p);
        p = mbRegManager.GetReg("reg_code_1");
        data.add(p);
        p = mbRegManager.GetReg("reg_code_2");
        data.add(p);
        p = mbRegManager.GetReg("reg_code_3");
        data.add(p);
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data)->{
            StringBuilder s = new StringBuilder();
            MBReg a = mbRegManager.GetReg("reg_code_0");
            s.append(Integer.toUnsignedString(a.AsInt(), 16));
            s.append("-");
            a = mbRegManager.GetReg("reg_code_1");
            s.append(Integer.toUnsignedString(a.AsInt(), 16));
            s.append("-");
            a = mbRegManager.GetReg("reg_code_2");
            s.append(Integer.toUnsignedString(a.AsInt(), 16));
            s.append("-");
            a = mbRegManager.GetReg("reg_code_3");
            s.append(Integer.toUnsignedString(a.AsInt(), 16));
            ERegCode.setText(s.toString());

        });
        SendPackets(mbController.getAddress(), (byte)4, data, priority_t.INPUT_PRIORITY, cb);
    }

    public void BtnLicCodeClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<MBReg>();
        String code = ELicCode.getText();
        if (code.isEmpty()) {
            MessageBox("Не введен ключ лицензии", "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        String[] parts = code.split("-");
        if (parts.length != 4) {
            MessageBox("Неверный формат ключа лицензии", "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        try {
            MBReg p = mbRegManager.GetReg("user_lic_0");
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[0], 16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_1");
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[1], 16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_2");
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[2], 16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_3");
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[3], 16)));
            data.add(p);
        } catch (Exception ex) {
            MessageBox(ex.getMessage(), "Ошибка преобразования кода", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data)->{
            ForceSingleCoilAsync(mbRegManager.GetReg("fProcessLic").addr, true);
            // ждем ответ
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e1) {}
            ArrayList<MBReg> data2 = new ArrayList<MBReg>();
            data2.add(mbRegManager.GetReg("mbr_licRegistered"));
            MBCallback cb2 = new MBCallback();
            cb2.addListener((request1, answer1, user_data1)->{
                int licRegistered = mbRegManager.GetReg("mbr_licRegistered").AsInt();
                licStatus.setText("Статус: " + ((licRegistered != 0) ? " не зарегистрировано" : "зарегистрировано"));
            });
            SendPackets(mbController.getAddress(), (byte)4, data2, priority_t.INPUT_PRIORITY, cb2);
        });
        SendPackets(mbController.getAddress(), (byte)16, data, priority_t.HOLDING_PRIORITY, cb);
    }

    public void BtnSystemTempIntOffsetClicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",  yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите установить смещение температуры платы?");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            ArrayList<MBReg> data = new ArrayList<MBReg>();
            MBReg p = mbRegManager.GetReg("mb_tempInternalOffset");
            p.SetFloat(Float.parseFloat(ETempIntOffset.getText()));
            data.add(p);
            MBCallback cb = new MBCallback();
            cb.addListener((request, answer, user_data)->{
                MBReg a = null;
                a = mbRegManager.GetReg("fsaveSystemSettings");
                ForceSingleCoilAsync(a.addr, true);
                MessageBox("", "Смещение температуры платы сохранено!", Alert.AlertType.INFORMATION, ButtonType.OK);
            });
            SendPackets(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, cb);
        }
    }

    public void BtnSystemErrorsResetClicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",  yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите сбросить системные ошибки?");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            MBReg p = mbRegManager.GetReg("fResetBoxOpened");
            ForceSingleCoilAsync(p.addr, true);
            p = mbRegManager.GetReg("fResetCalibErrDetected");
            ForceSingleCoilAsync(p.addr, true);
        }
    }

    public void BtnCommonErrorsResetClicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "",  yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите сбросить общие ошибки?");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            MBReg p = mbRegManager.GetReg("fResetMagnetDetected");
            ForceSingleCoilAsync(p.addr, true);
            p = mbRegManager.GetReg("fResetMaxFlowDetected");
            ForceSingleCoilAsync(p.addr, true);
            p = mbRegManager.GetReg("fResetTempLimitDetected");
            ForceSingleCoilAsync(p.addr, true);
            p = mbRegManager.GetReg("fResetInvalidADCDetected");
            ForceSingleCoilAsync(p.addr, true);
        }
    }

    public void BtnFirmwareOpenClicked(ActionEvent actionEvent) {
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Выберите файл прошивки");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Файл прошивки", gsbProcId == 1 ? "*.gsb2" : "*.gsb")
        );
        File res = fileChooser.showOpenDialog(tabPane.getScene().getWindow());
        if (res == null) return;
        try {
            fwLoader = new FirmwareLoader(res.getPath(), gsbProcId);
        } catch (IOException e) {
            e.printStackTrace();
            MessageBox("", "Невозможно открыть файл " + res.getPath(), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        if (!fwLoader.isValid()) {
            MessageBox("", "Неверный формат файла " + res.getPath(), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        FirmwareLoaderInfo fwInfo = fwLoader.getInfo();
        EFirmwareInfo.setText(fwInfo.toString());
        EFirmwareFileName.setText(res.getPath());
    }


    public void BtnFirmwareUploadClicked(ActionEvent actionEvent) {
        if(!FirmwareChecker.IsUpdateSupported(g_fullVersion)){
            MessageBox("","Ошибка! Обновление не поддерживается данной версией платы "
                    + FirmwareChecker.VersionToString(g_fullVersion), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> regs = new ArrayList<>();

        if(fwLoader == null || fwLoader.getData().length == 0 ){
            MessageBox("", "Ошибка! Не выбран файл прошивки", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        if(g_user.value != access_group_t.ag_lvl_2 && g_user.value != access_group_t.ag_lvl_3) {
            MessageBox("", "Ошибка! Нет доступа", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        if(fwLoader.isWorking){
            fwLoader.isWorking = false;
            ProgressBarFirmware.setProgress(0);
            ProgressBarFirmware.setVisible(false);
            fwUpgradeLabel.setVisible(false);
            fwUpgradeLabel.setText("");
            BtnFirmwareUpload.setText("Обновить");
            return;
        }

        fwLoader.isWorking = true;
        BtnFirmwareUpload.setText("Прервать");

        fwUpgradeLabel.setVisible(true);
        fwUpgradeLabel.setText("Загрузка прошивки на ГСП-01...");

        ProgressBarFirmware.setProgress(0);
        ProgressBarFirmware.setVisible(true);
        MBReg _mb_fw_size = mbRegManager.GetReg("mb_fw_size");

        _mb_fw_size.SetInt32(fwLoader.getData().length);
        regs.add(_mb_fw_size);
        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);

        fwpos = 0;

        byte[] firmware = fwLoader.getData();
        int size = firmware.length;

        MBRequest req = new MBRequest();

        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = ModbusConsts.C_WRITE_FWDATA; //upload data
        //0-3 - смещение, далее - данные
        int allocSize = size - fwpos;

        final int allocsize_const = 1024;

        if(allocSize > allocsize_const) allocSize = allocsize_const;

        int packets_count = size/allocSize;

        double progressStep = 1.0/packets_count;

        byte[] num = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(fwpos)).array();

        for(int i = 0; i < num.length; i++){
            req.packet.data.add(num[i]);
        }
        for (int i = 0; i < allocSize; i++){
            req.packet.data.add(firmware[fwpos++]);
        }

        req.priority = priority_t.HOLDING_PRIORITY;

        MBCallback cb = new MBCallback();

        cb.addListener((request, answer, user_data) -> {
            if(!fwLoader.isWorking) return;

            if(g_user.value != access_group_t.ag_lvl_2 && g_user.value != access_group_t.ag_lvl_3) {
                MessageBox("Обновление", "Ошибка! Нет доступа", Alert.AlertType.WARNING, ButtonType.OK);
                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                fwUpgradeLabel.setVisible(false);
                fwUpgradeLabel.setText("");
                fwLoader.isWorking = false;
                BtnFirmwareUpload.setText("Обновить");
                return;
            }

            if(answer.data.size() < 1){
                MessageBox("", "Ошибка!", Alert.AlertType.WARNING, ButtonType.OK);
                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                fwUpgradeLabel.setVisible(false);
                fwUpgradeLabel.setText("");
                fwLoader.isWorking = false;
                BtnFirmwareUpload.setText("Обновить");
                return;
            }

            if(answer.data.get(0) != 0){
                MessageBox("", "Ошибка! " + answer.data.get(0).toString(), Alert.AlertType.WARNING, ButtonType.OK);
                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                fwUpgradeLabel.setVisible(false);
                fwUpgradeLabel.setText("");
                fwLoader.isWorking = false;
                BtnFirmwareUpload.setText("Обновить");
                return;
            }

            if(fwpos >= size){
                //Reset
                ProgressBarFirmware.setProgress(1);

                ArrayList<MBReg> reg = new ArrayList<>();

                MBReg _mb_reboot_cntr = mbRegManager.GetReg("mb_fwupdate_state");
                _mb_reboot_cntr.SetInt16(1);
                reg.add(_mb_reboot_cntr);

                ArrayList<MBPacket> ans = new ArrayList<>();
                SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, reg, ans);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }

                reg.clear();

                _mb_reboot_cntr.SetInt16(1);
                reg.add(_mb_reboot_cntr);

                SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, reg, ans);

                fwUpgradeLabel.setText("Обновление прошивки на ГСП-01. Пожалуйста подождите...");

                MessageBox("", "Идет обновление! Связь восстановится через несколько минут", Alert.AlertType.WARNING, ButtonType.OK);

                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                BtnFirmwareUpload.setText("Обновить");

                MBCallback cb1 = new MBCallback();

                cb1.addListener((request1, answer1, user_data1) -> {
                    MBReg _mbr_fw_update_error = mbRegManager.GetReg("mbr_fwupdate_error");
                    fwUpgradeLabel.setText("Статус обновления: "+ FirmwareLoader.getUpdateStatus(_mbr_fw_update_error.AsInt()));

                    g_fullVersion = mbRegManager.GetReg("mbr_full_version").AsInt();
                    g_fullVersionDate = mbRegManager.GetReg("mbr_version_date").AsInt();
                    Integer val = g_fullVersionDate * 100;
                    aboutWindowController.setDownVersion(g_fullVersion, DateISOHelper.iso_to_date(val));
                });
                //Get current version
                reg.clear();
                _mb_reboot_cntr = mbRegManager.GetReg("mbr_fwupdate_error");
                _mb_reboot_cntr.SetInt16(0);
                reg.add(_mb_reboot_cntr);
                reg.add(mbRegManager.GetReg("mbr_full_version"));
                reg.add(mbRegManager.GetReg("mbr_version_date"));
                SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG,
                        reg, priority_t.INPUT_PRIORITY, cb1);
                return;
            }

            ProgressBarFirmware.setProgress(ProgressBarFirmware.getProgress() + progressStep);

            byte[] firmware2 = fwLoader.getData();
            MBRequest newReq = new MBRequest();

            newReq.packet.Addr = mbController.getAddress();
            newReq.packet.CommandNo = ModbusConsts.C_WRITE_FWDATA; //upload data
            //0-3 - смещение, далее - данные
            int allocSize2 = size - fwpos;

            if(allocSize2 > allocsize_const) allocSize2 = allocsize_const;

            byte[] num2 = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(fwpos)).array();

            for(int i = 0; i < num2.length; i++){
                newReq.packet.data.add(num2[i]);
            }
            for (int i = 0; i < allocSize2; i++){
                newReq.packet.data.add(firmware2[fwpos++]);
            }

            newReq.priority = priority_t.HOLDING_PRIORITY;

            newReq.callback = cb;

            mbController.AddMBRequest(newReq);
        });

        req.callback = cb;
        mbController.AddMBRequest(req);
    }

    public void BtnExportExcelClicked(MouseEvent mouseEvent) {
        BtnExportExcel.getContextMenu().show(this.tabPane.getScene().getWindow(), mouseEvent.getScreenX(), mouseEvent.getScreenY());
    }

    public void ExportToExcel(ActionEvent actionEvent) {
        exportWindowController.SetMetaDataInfo(g_metaInfo);
        exportWindowController.SetArchDataHour(archTableHour);
        exportWindowController.SetArchDataDay(archTableDay);
        exportWindowController.SetArchDataMonth(archTableMonth);
        exportWindowController.SetExportType(ExportController.ExportType.expTypeXml);
        exportWindowController.SetDates(g_arch_dtminHour, g_arch_dtmaxHour, g_arch_dtminDay, g_arch_dtmaxDay, g_arch_dtminMonth, g_arch_dtmaxMonth);
        exportWindowController.SetReportStrings(g_complexSN, g_counterSN, g_potr, g_potrAddr, g_archLoadDateTime);
        exportStage.setMaximized(false);
        exportStage.setResizable(false);
        exportStage.toFront();
        exportStage.showAndWait();
    }

    public void ExportToTxt(ActionEvent actionEvent) {
        exportWindowController.SetMetaDataInfo(g_metaInfo);
        exportWindowController.SetArchDataHour(archTableHour);
        exportWindowController.SetArchDataDay(archTableDay);
        exportWindowController.SetArchDataMonth(archTableMonth);
        exportWindowController.SetExportType(ExportController.ExportType.expTypeTxt);
        exportWindowController.SetDates(g_arch_dtminHour, g_arch_dtmaxHour, g_arch_dtminDay, g_arch_dtmaxDay, g_arch_dtminMonth, g_arch_dtmaxMonth);
        exportWindowController.SetReportStrings(g_complexSN, g_counterSN, g_potr, g_potrAddr, g_archLoadDateTime);
        exportStage.setMaximized(false);
        exportStage.setResizable(false);
        exportStage.toFront();
        exportStage.showAndWait();
    }

    public void cbHttpSchedChanged(ActionEvent actionEvent) {
        if(lcbGprs.indexOf(cbHttpSched.getSelectionModel().getSelectedItem()) == 0 ||
                lcbGprs.indexOf(cbHttpSched.getSelectionModel().getSelectedItem()) == 3 ||
                lcbGprs.indexOf(cbHttpSched.getSelectionModel().getSelectedItem()) == 4){
            labelHttpDate.setVisible(false);
            eHttpDate.setVisible(false);
            cbHttpDate.setVisible(false);
        }else if (lcbGprs.indexOf(cbHttpSched.getSelectionModel().getSelectedItem()) == 1){
            labelHttpDate.setVisible(true);
            eHttpDate.setVisible(false);
            cbHttpDate.setVisible(true);
        }else{
            labelHttpDate.setVisible(true);
            eHttpDate.setVisible(true);
            cbHttpDate.setVisible(false);
        }
    }

    public void BtnHttpSendNowClicked(ActionEvent actionEvent) {
        MBReg fServerTest = mbRegManager.GetReg("fServerTest");
        MBCallback cb = new MBCallback();
        cb.addListener((request1, answer1, user_data1) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));
        ForceSingleCoilAsync(fServerTest.addr, true, cb);
    }

    public void BtnHttpGetTaskNowClicked(ActionEvent actionEvent) {
        MBReg fSendGetServerTask = mbRegManager.GetReg("fSendGetServerTask");
        MBCallback cb = new MBCallback();
        cb.addListener((request1, answer1, user_data1) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));
        ForceSingleCoilAsync(fSendGetServerTask.addr, true, cb);
    }

    public void BtnHttpSendNowAllClicked(ActionEvent actionEvent) {
        MBReg fServerTestForce = mbRegManager.GetReg("fServerTestForce");
        MBCallback cb = new MBCallback();
        cb.addListener((request1, answer1, user_data1) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));
        ForceSingleCoilAsync(fServerTestForce.addr, true, cb);
    }

    public void BtnPoverkaCalcClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        data.add(mbRegManager.GetReg("mb_povSet_p")
                .SetFloat(Float.parseFloat(uppPpov.getText())));
        data.add(mbRegManager.GetReg("mb_povSet_t")
                .SetFloat(Float.parseFloat(uppTpov.getText())));
        data.add(mbRegManager.GetReg("mb_povSet_ksgf")
                .SetFloat(Float.parseFloat(uppKpov.getText())));
        data.add(mbRegManager.GetReg("mb_povSet_vrabstart")
                .SetFloat(Float.parseFloat(uppVstartpov.getText())));

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            //Запускаем режим поверки
            ForceSingleCoilAsync(mbRegManager.GetReg("fForcePoverka").addr, true);
        });

        SendPackets(mbController.getAddress(),
                ModbusConsts.C_WRITE_HOLD_REG_N, data, priority_t.HOLDING_PRIORITY, cb);
    }

    public void BtnPoverkaModeClicked(ActionEvent actionEvent) {
        g_PovMode = true;
        RefreshPovBtn(g_PovMode);
        //Start poverka
        ForceSingleCoilSync(mbRegManager.GetReg("fStartPoverka").addr, true);
    }

    public void BtnWorkModeClicked(ActionEvent actionEvent) {
        g_PovMode = false;
        RefreshPovBtn(g_PovMode);
        //Stop Poverka
        ForceSingleCoilSync(mbRegManager.GetReg("fStopPoverka").addr, true);

        ArrayList<MBReg> data = new ArrayList<>();
        data.add(mbRegManager.GetReg("mbr_povSet_p"));
        data.add(mbRegManager.GetReg("mbr_povSet_t"));
        data.add(mbRegManager.GetReg("mbr_povSet_ksgf"));
        data.add(mbRegManager.GetReg("mbr_povSet_vrabstart"));
        data.add(mbRegManager.GetReg("mbr_menuMode"));

        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            g_PovMode = mbRegManager.GetReg("mbr_menuMode").AsInt() == 3;
            uppPpov.setText(mbRegManager.GetReg("mbr_povSet_p").AsFloat().toString());
            uppTpov.setText(mbRegManager.GetReg("mbr_povSet_t").AsFloat().toString());
            uppKpov.setText(mbRegManager.GetReg("mbr_povSet_ksgf").AsFloat().toString());
            uppVstartpov.setText(mbRegManager.GetReg("mbr_povSet_vrabstart").AsFloat().toString());
        });

        SendPackets(mbController.getAddress(), ModbusConsts.C_READ_INPUT_REG,
                data, priority_t.INPUT_PRIORITY, cb);
    }

    public void BtnSystemDtPcClicked(ActionEvent actionEvent) {
        dtPicker.setDateTimeValue(LocalDateTime.now());
        dtPicker.getEditor().setText(dtPicker.getConverter().toString(dtPicker.getValue()));
    }

    public void chbReadArchAllClicked(ActionEvent actionEvent) {
        dtPickerFrom.setDisable(chbReadArchAll.isSelected());
        dtPickerTo.setDisable(chbReadArchAll.isSelected());
    }

    public void archHourTabSelected(Event event) {
        if(archHourTab.isSelected()){
            SelectArchTypeTab(GetCurrentTab(0));
        }
    }

    public void archDayTabSelected(Event event) {
        if(archDayTab.isSelected()){
            SelectArchTypeTab(GetCurrentTab(1));
        }
    }

    public void archMonthTabSelected(Event event) {
        if(archMonthTab.isSelected()){
            SelectArchTypeTab(GetCurrentTab(2));
        }
    }


    public void calcBtnClicked(ActionEvent actionEvent) {
        calcStage.setMaximized(false);
        calcStage.setResizable(false);
        calcWindowController.setValues(uppT.getText(), uppDavl.getText());

        if(!Owner.isMaximized()){
            calcStage.setX(Owner.getX() + Owner.getWidth());
            calcStage.setY(Owner.getY());
        }else{
            calcStage.setX(0);
            calcStage.setY(0);
        }

        calcStage.toFront();
        calcStage.show();
    }


    public void BtnSystemSoftResetClicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите произвести перезапуск ГСП-01?");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            //Посылаем команду перезапуска
            MBReg p = mbRegManager.GetReg("fSoftReset");
            MBCallback cb = new MBCallback();
            cb.addListener((request,answer,user_data)->{
                MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
            });
            ForceSingleCoilAsync(p.addr,true,cb);

        }
    }

    public void setEmailOldModeFields(boolean isOldMode){
        chBSendEmailTxt.setVisible(!isOldMode);
        chBSmtpUseSSL.setVisible(isOldMode);
        smtpServerLabel.setVisible(isOldMode);
        gprs_smtp_server.setVisible(isOldMode);
        smtpPortLabel.setVisible(isOldMode);
        gprs_smtp_port.setVisible(isOldMode);
        smtp_login_label.setVisible(isOldMode);
        gprs_smtp_user.setVisible(isOldMode);
        smtp_pwd_label.setVisible(isOldMode);
        gprs_smtp_pwd.setVisible(isOldMode);
        smtp_sender_label.setVisible(isOldMode);
        gprs_smtp_from_email.setVisible(isOldMode);
        smtp_reciever_label.setVisible(isOldMode);
        gprs_smtp_to_emailName.setVisible(isOldMode);

        BtnEmailSendNowAll.setVisible(!isOldMode);
    }

    public void BtnEmailSendNowAllClicked(ActionEvent actionEvent) {
        //Посылаем команду тестовой отправки
        MBReg p = mbRegManager.GetReg("fEmailTestForce");
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
        });
        ForceSingleCoilAsync(p.addr,true,cb);
    }


    public void BtnGasCloudSendNowClicked(ActionEvent actionEvent) {
        //Посылаем команду тестовой отправки
        MBReg p = mbRegManager.GetReg("fForceGasCloudTest");
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
        });
        ForceSingleCoilAsync(p.addr,true,cb);
    }

    public void BtnRegCodeMogClicked(ActionEvent actionEvent) {
        ERegCodeMog.clear();
        ArrayList<MBReg> data = new ArrayList<>();
        MBReg p = mbRegManager.GetReg("reg_code_mog_0");
        data.add(p);
        p=mbRegManager.GetReg("reg_code_mog_1");
        data.add(p);
        p=mbRegManager.GetReg("reg_code_mog_2");
        data.add(p);
        p=mbRegManager.GetReg("reg_code_mog_3");
        data.add(p);
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            StringBuilder s = new StringBuilder();
            MBReg a;
            a=mbRegManager.GetReg("reg_code_mog_0");
            s.append(Integer.toUnsignedString(a.AsInt(),16));
            s.append("-");
            a=mbRegManager.GetReg("reg_code_mog_1");
            s.append(Integer.toUnsignedString(a.AsInt(),16));
            s.append("-");
            a=mbRegManager.GetReg("reg_code_mog_2");
            s.append(Integer.toUnsignedString(a.AsInt(),16));
            s.append("-");
            a=mbRegManager.GetReg("reg_code_mog_3");
            s.append(Integer.toUnsignedString(a.AsInt(),16));

            this.ERegCodeMog.setText(s.toString());
        });
        SendPackets(mbController.getAddress(), (byte) 4, data, priority_t.INPUT_PRIORITY,cb);
    }

    public void BtnLicCodeMogClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<>();
        MBReg p;
        String code = this.ELicCodeMog.getText();
        if(code.isEmpty()){
            MessageBox("Не введен ключ лицензии GasCloud","Ошибка", Alert.AlertType.WARNING,ButtonType.OK);
            return;
        }
        String []parts = code.split("-");
        if(parts.length != 4){
            MessageBox("Неверный формат ключа лицензии","Ошибка", Alert.AlertType.WARNING,ButtonType.OK);
            return;
        }
        try {
            p = mbRegManager.GetReg("user_lic_mog_0");;
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[0],16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_mog_1");;
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[1],16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_mog_2");;
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[2],16)));
            data.add(p);
            p = mbRegManager.GetReg("user_lic_mog_3");;
            p.SetInt32(Integer.reverseBytes(Integer.parseUnsignedInt(parts[3],16)));
            data.add(p);
        }catch (Exception ex){
            MessageBox(ex.getMessage(),"Ошибка преобразования кода", Alert.AlertType.WARNING,ButtonType.OK);
            return;
        }
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            ForceSingleCoilAsync(mbRegManager.GetReg("fProcessLicMog").addr,true);
            //Ждем обработки лицензии перед чтением статуса
            try {
                Thread.sleep(1500);
            }catch (InterruptedException e){
            }
            ArrayList<MBReg> statusRegs = new ArrayList<>();
            statusRegs.add(mbRegManager.GetReg("mbr_licRegisteredMog"));
            MBCallback cb2 = new MBCallback();
            cb2.addListener((request2,answer2,user_data2)->{
                int licRegistered = mbRegManager.GetReg("mbr_licRegisteredMog").AsInt();
                licStatusMog.setText("Статус: "+(licRegistered !=0? " не зарегистрировано" : "зарегистрировано"));
            });
            SendPackets(mbController.getAddress(), (byte) 4, statusRegs, priority_t.INPUT_PRIORITY,cb2);
        });
        SendPackets(mbController.getAddress(), (byte) 16, data, priority_t.HOLDING_PRIORITY,cb);
    }

    public void BtnBatResetClicked(ActionEvent actionEvent) {
        ButtonType yesBtn = new ButtonType("Да", ButtonBar.ButtonData.OK_DONE);
        ButtonType noBtn = new ButtonType("Нет", ButtonBar.ButtonData.CANCEL_CLOSE);
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", yesBtn, noBtn);
        alert.setTitle("Подтверждение");
        alert.setHeaderText("Вы уверены, что хотите произвести замену батареи ГСП-01?");
        alert.showAndWait();
        if (alert.getResult() == yesBtn) {
            MBCallback cb = new MBCallback();
            cb.addListener((request,answer,user_data)->{
                MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
            });
            ForceSingleCoilAsync(mbRegManager.GetReg("fReplaceBattery").addr,true,cb);
        }
    }

    public void BtnGetBalanceClicked(ActionEvent actionEvent) {
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
        });
        ForceSingleCoilAsync(mbRegManager.GetReg("fReadBalance").addr,true,cb);
    }

    public void BtnMqttCertLoadClicked(ActionEvent actionEvent) {
        if(isCrtLoading){
            crpos = 0;
            isCrtLoading = false;
            ProgressBarMqttCert.setProgress(0.0);
            ProgressBarMqttCert.setVisible(false);
            MessageBox("","Загрузка прервана",Alert.AlertType.WARNING,ButtonType.OK);
            BtnMqttCertLoad.setText("Загрузить...");
            return;
        }

        int certtype = this.cbMqttCertType.getSelectionModel().getSelectedIndex();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Выберите файл сертификата");
        String initfilename = "server.crt";
        if(certtype == 1)
            initfilename = "client.crt";
        else if (certtype == 2)
            initfilename = "client.key";
        fileChooser.setInitialFileName(initfilename);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Файл сертификата", certtype == 2? "*.key" : "*.crt"));
        File res = fileChooser.showOpenDialog(tabPane.getScene().getWindow());
        if(res == null)
            return;
        String fn = res.getPath();
        EMqttCertFileName.setText(fn);
        byte []fileData = null;
        ArrayList<MBReg> regs = new ArrayList<>();
        try {
            fileData = Files.readAllBytes(Paths.get(fn));
        } catch (Exception e) {
            MessageBox("","Ошибка! Не удалось открыть файл "+fn,Alert.AlertType.WARNING,ButtonType.OK);
            return;
        }

        byte[] data = fileData;

        if(g_user.value != access_group_t.ag_lvl_2 && g_user.value!=access_group_t.ag_lvl_3){
            MessageBox("","Ошибка! Нет доступа",Alert.AlertType.WARNING,ButtonType.OK);
            return;
        }

        this.isCrtLoading = true;
        BtnMqttCertLoad.setText("Прервать");
        ProgressBarMqttCert.setProgress(0.0);
        ProgressBarMqttCert.setVisible(true);
        MBReg p = mbRegManager.GetReg("mb_certSize"+certtype);
        p.SetInt16(data.length);
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs,answers);
        this.crpos=0;

        int size = data.length;
        //Отправка файла
        MBRequest req = new MBRequest();
        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = ModbusConsts.C_WRITE_CERTDATA;
        int allocSize = size-crpos;
        if(allocSize > 1024)
            allocSize = 1024;
        double progressStep = 1.0/(size/allocSize);
        req.packet.data.add((byte)certtype);//Тип сертификата
        byte []posBytes = ByteBuffer.allocate(2).putShort(crpos.shortValue()).array();
        req.packet.data.add(posBytes[1]);
        req.packet.data.add(posBytes[0]);
        for(int i=0;i<allocSize;i++)
            req.packet.data.add(data[crpos++]);
        req.priority = priority_t.HOLDING_PRIORITY;
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            if(!isCrtLoading)
                return;

            if(g_user.value != access_group_t.ag_lvl_2 && g_user.value!=access_group_t.ag_lvl_3){
                MessageBox("Загрузка сертификата","Ошибка! Нет доступа",Alert.AlertType.WARNING,ButtonType.OK);
                ProgressBarMqttCert.setProgress(0.0);
                ProgressBarMqttCert.setVisible(false);
                isCrtLoading = false;
                crpos = 0;
                BtnMqttCertLoad.setText("Загрузить...");
                return;
            }


            if(answer.data.size()<1) {
                MessageBox("","Ошибка!",Alert.AlertType.WARNING,ButtonType.OK);
                ProgressBarMqttCert.setProgress(0.0);
                ProgressBarMqttCert.setVisible(false);
                isCrtLoading = false;
                BtnMqttCertLoad.setText("Загрузить...");
                return;
            }
            //Проверка ответа на ошибку
            if(answer.data.get(0) != 0){
                MessageBox("","Ошибка! "+answer.data.get(0).toString(),Alert.AlertType.WARNING,ButtonType.OK);
                ProgressBarMqttCert.setProgress(0.0);
                ProgressBarMqttCert.setVisible(false);
                isCrtLoading = false;
                BtnMqttCertLoad.setText("Загрузить...");
                return;
            }

            if(crpos>=size){
                ProgressBarMqttCert.setProgress(1.0);
                //Говорим контроллеру активировать сертификат
                ForceSingleCoilSync(mbRegManager.GetReg("fUpdateCert"+certtype).addr,true);
                try {
                    Thread.sleep(3000);
                }catch (InterruptedException e){}
                ProgressBarMqttCert.setProgress(0.0);
                ProgressBarMqttCert.setVisible(false);
                isCrtLoading = false;
                BtnMqttCertLoad.setText("Загрузить...");
                MessageBox(fn,"Загрузка сертификата завершена",Alert.AlertType.INFORMATION,ButtonType.OK);
                EMqttCertFileName.clear();
                return;
            }
            //Еще что то осталось
            ProgressBarMqttCert.setProgress(ProgressBarMqttCert.getProgress()+progressStep);
            //Отправка файла
            MBRequest req2 = new MBRequest();
            req2.packet.Addr = mbController.getAddress();
            req2.packet.CommandNo = ModbusConsts.C_WRITE_CERTDATA;
            int allocSize2 = size-crpos;
            if(allocSize2 > 1024)
                allocSize2 = 1024;
            req2.packet.data.add((byte)certtype);//Тип сертификата
            byte []posBytes2 = ByteBuffer.allocate(2).putShort(crpos.shortValue()).array();
            req2.packet.data.add(posBytes2[1]);
            req2.packet.data.add(posBytes2[0]);
            for(int i=0;i<allocSize2;i++)
                req2.packet.data.add(data[crpos++]);
            req2.priority = priority_t.HOLDING_PRIORITY;
            req2.callback = cb;
            mbController.AddMBRequest(req2);
        });
        req.callback = cb;
        mbController.AddMBRequest(req);
    }

    public void BtnMqttSendNowClicked(ActionEvent actionEvent) {
        //Посылаем команду тестовой отправки
        MBReg  p = mbRegManager.GetReg("fForceMqttTest");
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
        });
        ForceSingleCoilAsync(p.addr,true,cb);
    }

    public void BtnMqttRevClicked(ActionEvent actionEvent) {
        final Clipboard clipboard = Clipboard.getSystemClipboard();
        final ClipboardContent content = new ClipboardContent();
        content.putString(gprs_mqtt_password.getText());
        clipboard.setContent(content);
    }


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
        float secs1 = minutes*60;
        float secs2 = days*24*60*60;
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
        SendPacketsSync(mbController.getAddress(), ModbusConsts.C_WRITE_HOLD_REG_N, regs, answers);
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

    private static ObservableValue<String> archEventsValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        if (!cellData.getValue().summaryObj)
            return new ReadOnlyStringWrapper(BuildEventsString(cellData.getValue().events));
        else {
            return new ReadOnlyStringWrapper("---");
        }
    }

    private static ObservableValue<String> archVsterrallValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, cellData.getValue().vsterrall));
    }

    private static ObservableValue<String> archVstallValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, cellData.getValue().vstall));
    }

    private static ObservableValue<String> archVallValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vFormat, cellData.getValue().vall));
    }

    private static ObservableValue<String> archVsterrValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, cellData.getValue().vsterr));
    }

    private static ObservableValue<String> archVstValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vstFormat, cellData.getValue().vst));
    }

    private static ObservableValue<String> archVValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.vFormat, cellData.getValue().v));
    }

    private static ObservableValue<String> archKValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.kFormat, cellData.getValue().k));
    }

    private static ObservableValue<String> archTValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.tFormat, cellData.getValue().t));
    }

    private static ObservableValue<String> archPValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if (!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        return new ReadOnlyStringWrapper(String.format(archdata_t.pFormat, cellData.getValue().p));
    }

    private static ObservableValue<String> archPeriodValue(TableColumn.CellDataFeatures<archdata_t, String> cellData) {
        if(!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("---");
        if(cellData.getValue().summaryObj)
            return new ReadOnlyStringWrapper("Итого");
        else {
            if(cellData.getValue().archType == 0) {
                String s = dateTimeDateFormatter.format(cellData.getValue().dt) + " " + dateTimeHourFormatter.format(cellData.getValue().dt) + " - " +
                        dateTimeHourFormatter.format(cellData.getValue().dt.plusHours(1));
                return new ReadOnlyStringWrapper(s);
            } else if (cellData.getValue().archType == 1) {
                String s = dateTimeDayFormatter.format(cellData.getValue().dt) + " - " +
                        dateTimeDayFormatter.format(cellData.getValue().dt.plusDays(1));
                return new ReadOnlyStringWrapper(s);
            } else if(cellData.getValue().archType == 2) {
                String s = dateTimeMonthFormatter.format(cellData.getValue().dt) + " - " +
                        dateTimeMonthFormatter.format(cellData.getValue().dt.plusMonths(1));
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

    private ObservableValue<String> errorsStateValue(TableColumn.CellDataFeatures<ErrorsViewItem, String> cellData) {
        if(!mbController.getConnected())
            return new ReadOnlyStringWrapper("");
        if(!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("");
        if(cellData.getValue().isSpecial) {
            if(cellData.getValue().fval >= 70.0f)
                return new ReadOnlyStringWrapper("Нормальный заряд");
            else if(cellData.getValue().fval >= 40.0f)
                return new ReadOnlyStringWrapper("Средний заряд");
            else if(cellData.getValue().fval >= 10.0f)
                return new ReadOnlyStringWrapper("Низкий заряд");
            else
                return new ReadOnlyStringWrapper("Критический заряд");
        }
        if(cellData.getValue().isRaised)
            return new ReadOnlyStringWrapper(cellData.getValue().description);
        else if(cellData.getValue().extraFlag)
            return new ReadOnlyStringWrapper(cellData.getValue().extraDescr);
        return new ReadOnlyStringWrapper("");
    }

    private ObservableValue<String> errorsStatusValue(TableColumn.CellDataFeatures<ErrorsViewItem, String> cellData) {
        if(!mbController.getConnected())
            return new ReadOnlyStringWrapper("");
        if(!cellData.getValue().isInited)
            return new ReadOnlyStringWrapper("");
        if(cellData.getValue().isSpecial)
            return new ReadOnlyStringWrapper(String.format("%.1f", cellData.getValue().fval)+" %");
        if(cellData.getValue().isRaised || cellData.getValue().extraFlag)
            return new ReadOnlyStringWrapper("есть ошибка");
        else
            return new ReadOnlyStringWrapper("нет ошибки");
    }

    private static ObservableValue<String> errorsNameValue(TableColumn.CellDataFeatures<ErrorsViewItem, String> cellData) {
        String s = cellData.getValue().name;
        return new ReadOnlyStringWrapper(s);
    }

    private static ObservableValue<String> instantLmValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().lm));
    }

    private static ObservableValue<String> instantCmValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().cm));
    }

    private static ObservableValue<String> instantLdValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().ld));
    }

    private static ObservableValue<String> instantCdValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().cd));
    }

    private static ObservableValue<String> instantLhValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().lh));
    }

    private static ObservableValue<String> instantChValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used2)
            return new ReadOnlyStringWrapper("---");
        else
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().ch));
    }

    private static ObservableValue<String> instantValueValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        if(cellData.getValue().used) {
            if(cellData.getValue().isLongVal)
                return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().dvalue));
            else
                return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().iv));
        }
        else if(cellData.getValue().used2) {
            return new ReadOnlyStringWrapper(String.format(cellData.getValue().format, cellData.getValue().iv * 3600.0F * 1000.0F));
        } else
            return new ReadOnlyStringWrapper("---");
    }

    private static ObservableValue<String> instantNameValue(TableColumn.CellDataFeatures<InstantViewItem, String> cellData) {
        return new ReadOnlyStringWrapper(cellData.getValue().ParamName);
    }


    private void firmwareSaveRequest(DialogEvent event)
	{
        if (event.getEventType().getName().compareTo("DIALOG_CLOSE_REQUEST") == 0) {
            Alert v = (Alert) event.getSource();
            if (v.getResult().getButtonData().getTypeCode().compareTo("Y") == 0) {
                try
				{
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Выберите файл для сохранения");
                    fileChooser.setInitialFileName(newUpdateFileName);
                    File defDir = new File("C:/");
                    if (defDir.isDirectory())
                        fileChooser.setInitialDirectory(defDir);
                    String ext = "";

                    if (gsbProcId == 0) ext = "*.gsb";
                    else ext = "*.gsb2";
					fileChooser.setInitialFileName("gsp01_" + FirmwareChecker.VersionToString(g_updateFwVersion) + "_" + g_updateFwVersion.toString());
					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Файл программы ГСП-Конфигуратор", ext));
					final File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());

                    if (res == null) {
                        return;
                    }

                    if (gsbProcId == 0 || gsbProcId == 1) {
                        Thread nf = new Thread(() -> {
                            try {
                                String url = "";
                                if (gsbProcId == 0)
                                    url = "https://updates.example/api/getPoBoardSetup.php";
                                else if (gsbProcId == 1)
                                    url = "https://updates.example/api/getPoBoardSetupProcL433.php";

                                URL website = new URL(url);
                                FileOutputStream fos = new FileOutputStream(res.getAbsolutePath());
                                InputStream in = website.openStream();
                                byte [] buffer = new byte[4096];
                                int n = -1;
                                int total = 0;
                                while ((n = in.read(buffer)) != -1)
                                {
                                    if (n > 0)
                                    {
                                        fos.write(buffer, 0, n);
                                    }
                                    total += n;
                                    newUpdatePerc = (total > 0? (double)total / newUpdateFileSize : 0) * 100;
                                    Platform.runLater(() -> {
                                        This.DataStatus.setVisible(true);
                                        This.DataStatus.setText("Идет загрузка обновления ГСП-01... " + String.format("%.1f", newUpdatePerc) + " %");
                                    });
                                }
                                fos.close();
                                Platform.runLater(() -> {
                                    MessageBoxNoWait("Загрузка обновления ГСП-01 успешно завершена", "Сообщение", Alert.AlertType.INFORMATION);
                                    This.DataStatus.setText("");
									tabPane.getSelectionModel().select(firmwareTab);
                                    BtnFirmwareOpen.fire();
                                });
                            }
                            catch(Exception e) {
                                System.out.println("Cannot load firmware update worker: " + e.toString());
                            }
                        });
                        nf.start();
                    }
                }
                catch (Exception e) {
                    System.out.println("Cannot load firmware update updateFirmwareCheckHandler: " + e.toString());
                    return;
                }
            }
        }
    }

    private void softwareSaveRequest(DialogEvent event)
	{
        if (event.getEventType().getName().compareTo("DIALOG_CLOSE_REQUEST") == 0) {
            Alert v = (Alert) event.getSource();
            if (v.getResult().getButtonData().getTypeCode().compareTo("Y") == 0) {
                try
				{
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Выберите файл для сохранения");
                    fileChooser.setInitialFileName(newUpdateFileName);
                    File defDir = new File("C:/");
                    if (defDir.isDirectory())
                        fileChooser.setInitialDirectory(defDir);

					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Файл программы ГСП-Конфигуратор", "*.*"));
					final File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());
					if (res != null) {
						Thread nf = new Thread(() -> {
							try {
								URL website = new URL("http://downloads.example/files/" + newUpdateFileName);
								FileOutputStream fos = new FileOutputStream(res.getAbsolutePath());
								InputStream in = website.openStream();
								byte [] buffer = new byte[4096];
								int n = -1;
								int total = 0;
								while ((n = in.read(buffer)) != -1)
								{
									if (n > 0)
									{
										fos.write(buffer, 0, n);
									}
									total += n;
									newUpdatePerc = (total > 0? (double)total / newUpdateFileSize : 0) * 100;
									Platform.runLater(() -> {
										This.DataStatus.setVisible(true);
                                        This.DataStatus.setText("Идет загрузка обновления... " + String.format("%.1f", newUpdatePerc) + " %");
									});
								}
								fos.close();
								Platform.runLater(() -> {
									MessageBoxNoWait("Загрузка обновления успешно завершена", "Сообщение", Alert.AlertType.INFORMATION);
									This.DataStatus.setText("");
								});
								Runtime.getRuntime().exec(new String[] { "explorer", res.getAbsolutePath() });
							}
							catch(Exception e) {
								System.out.println("Cannot load software update worker: " + e.toString());
							}
						});
						nf.start();
					}
                }
                catch (Exception e) {
                    System.out.println("Cannot load software update updateCheckHandler: " + e.toString());
                    return;
                }
            }
        }
    }

    // Expected RTC frequency after applying the CALP/CALM calibration values
    private void rtcCalibChanged(ObservableValue observable, Number oldValue, Number newValue)
    {
		if (ECurRtcFreq.getText().isEmpty())
		{
			ECalRtcFreq.setText("");
			return;
		}
        double calp = cbCalp.getSelectionModel().getSelectedIndex();
        double calm = ECalm.getText().isEmpty() ? 0.0 : Double.valueOf(ECalm.getText());
        double curv = Double.valueOf(ECurRtcFreq.getText());

        Double calv = curv * (1.0 + (512 * calp - calm) / (1048576 + calm - 512 * calp));
        ECalRtcFreq.setText(calv.toString());
    }

    private static void lengthLimitChanged(TextField f, Integer limit, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.intValue() > oldValue.intValue()) {
			if (f.getText().length() >= limit) {// проверяем длину нового значения
				f.setText(f.getText().substring(0, limit));// урезаем вводимое значение до maxLength
			}
		}
    }

    private static void floatLimitChanged(TextField f, Float fmin, Float fmax, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.floatValue() > oldValue.floatValue()) {
            Float v = Float.valueOf(f.getText());
            if (v < fmin)
                f.setText(fmin.toString());
            else if (v > fmax)
                f.setText(fmax.toString());
        }
    }

    private static void intLimitChanged(TextField f, Integer imin, Integer imax, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.intValue() > oldValue.intValue()) {
            Integer v = Integer.valueOf(f.getText());
            if (v < imin)
                f.setText(imin.toString());
            else if (v > imax)
                f.setText(imax.toString());
        }
    }
}
