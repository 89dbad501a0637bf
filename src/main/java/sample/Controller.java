package sample;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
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

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.MaskerPane;

import tornadofx.control.DateTimePicker;

public class Controller implements Initializable {

    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;
    public static LocalDateTime UP_VERSION_DATE = LocalDateTime.of(2025, 4, 12, 0, 0);

    public static Controller This = null;

    public static Stage Owner = null;
    public int MaxRegs = 120;

    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public access_group_t g_user = new access_group_t();

    public boolean skipLoginIteration = false;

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

    public LocalDateTime g_dt = LocalDateTime.now();

    public ArchLoad g_loader = new ArchLoad();

    public String g_complexSN = "";
    public String g_counterSN = "";
    public String g_archLoadDateTime = "";
    public String g_potr = "";
    public String g_potrAddr = "";
    public GprsFileMetaInfo g_metaInfo = null;
    public byte[] g_metaInfoBuffer = null;
    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList<ArrayList<Byte>>();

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

    public ComboBox<String> cbGPRSsched;

    public Label labelGPRSDate;

    public ComboBox<String> cbGPRSDate;

    public TextField eGPRSDate;

    public CheckBox chbCpxNum;

    public Button Btn232Refresh, BtnBluetoothSetup;

    public CheckBox chBBLEEnabled;

    public Button BtnBluetoothRefresh;

    public Button BtnGPRSSetup;

    public TextField gprsTime;

    public Button BtnGPRSRefresh;

    public TextField gprs_smtp_server, gprs_smtp_port, gprs_smtp_user;
    public TextField gprs_apn, gprs_user, gprs_pwd;

    public CheckBox chBSmtpUseSSL;

    public TextField gprs_smtp_from_email, gprs_smtp_to_email, gprs_smtp_subject, eGPRSRetryCount;
    public PasswordField gprs_smtp_pwd;

    public Button BtnReport;

    public TitledPane gprsPane;

    public Hyperlink AccessLevelCap;
    public Button BtnGPRSSendNow;
    public DatePicker dtGprsForce;
    public Button BtnArchGprsSave;
    public CheckBox chBGPRSUseSMS;
    public TextField gprs_telnum;
    public ComboBox cbGprsOperator;

    public TextField ECurRtcFreq;

    public TextField ECalRtcFreq;

    public ComboBox cbPulseCounterType;

    public TextField uppT;


    public Tab connectionTab;

    public Label gprsStatusLabel;

    public TextField gprs_pin;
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

    public Label Lbl7;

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

    public CheckBox chbReadArchAll;

    public TextField eGPRSMinSignal;

    public ContextMenu btnExportContextMenu;

    public TextField gprs_http_server;

    public CheckComboBox cbHttpSendDataType;

    public ComboBox cbHttpSched;

    public TextField httpTime;

    public ComboBox cbHttpDate;

    public Label labelHttpDate;

    public TextField eHttpDate;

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

    public Tab archHourTab;

    public Tab archDayTab;

    public Tab archMonthTab;

    public TabPane archTablesTab;

    public ContextMenu reportBtnContextMenu;

    public Label elPlombaLabel;


    public Tab archivesTab;

    public CheckBox chbContractDay;

    public Spinner contractDaySpin;

    public Button BtnSystemSoftReset;

    public CheckBox chBServerEnabled;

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

    public CheckBox chBServerMqtt;

    public TextField gprs_mqtt_server;

    public Button BtnMqttSendNow;

    public CheckBox chBMqttUseSecure;

    public ComboBox cbMqttAuthType;

    public Button BtnMqttRev;

    public TextField gprs_mqtt_clientid, gprs_mqtt_login;

    public PasswordField gprs_mqtt_password;

    public ComboBox cbMqttSched;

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


    public TextField uppDavl;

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
    public TabPane tabPane;

    public Tab settingsTab;

    public ComboBox<String> cbArchType;

    public Button BtnArchLoad;

    public Button BtnExportExcel;

    public TitledPane rs232Pane;

    public TitledPane timeShiftPane;

    public DateTimePicker dtPickerFrom, dtPickerTo;

    public ProgressBar ProgressBarArch;

    public Label Lbl1;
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


    public EventHandler<DialogEvent> updateCheckHandler = event -> _lambda$new$12(event);


}
