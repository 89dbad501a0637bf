package sample;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.Timeline;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;

public class Controller implements Initializable {


    public ModbusController mbController;
    public MBRegManager mbRegManager;
    public access_group_t g_user = new access_group_t();

    public Integer g_fullVersion;
    public Integer g_fullVersionDate;
    public boolean g_PovMode = false;
    public Integer g_archHoursCount = 0;
    public Integer g_archDaysCount = 0;
    public Integer g_archMonthsCount = 0;

    public ProgressIndicator DataProgressInd;
    public Label DataStatus;
    public ComboBox<String> cbGPRSsched;
    public ComboBox<String> cbGPRSDate;
    public TextField eGPRSDate;
    public CheckBox chBBLEEnabled;
    public TextField gprsTime;
    public TextField gprs_smtp_port;
    public CheckBox chBSmtpUseSSL;
    public TextField eGPRSRetryCount;
    public CheckBox chBGPRSUseSMS;
    public ComboBox cbPulseCounterType;
    public TextField uppT;
    public TextField ERegCode;
    public TextField ELicCode;
    public Label licStatus;
    public TextField qcTerm;
    public CheckComboBox<String> cbGPRSSendDataType;
    public TextField eGPRSMinSignal;
    public ComboBox cbHttpSched;
    public TextField httpTime;
    public ComboBox cbHttpDate;
    public TextField eHttpDate;
    public DatePicker dtHttpPoverkaDate;
    public ComboBox cbHttpRegion;
    public TextField uppPpov;
    public TextField uppKpov;
    public TextField uppTpov;
    public TextField uppVstartpov;
    public Label lblSoftwareVer;
    public Spinner contractDaySpin;
    public CheckBox chBServerEnabled;
    public CheckBox chBEmailEnabled;
    public CheckBox chBSendEmailTxt;
    public ComboBox cbRemoteSetup;
    public CheckBox chBServerGasCloud;
    public TextField ERegCodeMog;
    public TextField ELicCodeMog;
    public Label licStatusMog;
    public TextField baseTok;
    public TextField lcdTok;
    public TextField usbTok;
    public TextField gprsTokSendCount;
    public TextField batTokPower;
    public Button BtnBatReset;
    public TextField gprs_ussd;
    public Label lblSimBalance;
    public Button BtnGetBalance;
    public Label lblUssdBal;
    public CheckBox chBServerMqtt;
    public CheckBox chBMqttUseSecure;
    public ComboBox cbMqttAuthType;
    public ComboBox cbMqttSched;
    public TextField mqttTime;
    public ComboBox cbMqttDate;
    public TextField eMqttDate;
    public ComboBox cbrs232;
    public Spinner contractHourSpin;
    public TextField uppDavl;
    public TextField uppK;
    public Button BtnSettingsRefresh;
    public TextField Eenc;
    public TextField ECounterNum;
    public TextField ECpxNum;
    public ComboBox cbDisplay;
    public ComboBox cbDisplayRotate;
    public Button BtnSystemRefresh;
    public ComboBox<String> cbCalPeriod;
    public ComboBox<String> cbCalp;
    public TextField ECalm;


    private boolean httpEnabled = false;
    private boolean emailEnabled = false;
    private boolean gasCloudEnabled = false;
    private boolean mqttEnabled = false;
    private int gsbProcId = 0;
    AboutController aboutWindowController;

    Map<Integer, String> mbspeeds = new HashMap<>();
    Map<Integer, String> cbDisplayMap = new HashMap<>();
    Map<Integer, String> cbPeriodMap = new HashMap<>();
    Map<Integer, String> cbRemoteSetupMap = new HashMap<>();
    List<String> lcbGprs = new ArrayList<>();
    List<String> lcbMqttAuthType = new ArrayList<>();
    List<String> lcbGprsDate = new ArrayList<>();
    List<String> lcbPulseCounterType = new ArrayList<>();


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

        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 1, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 2, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 3, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 4, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 5, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 6, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 7, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 8, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 9, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 10, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 11, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 12, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 14, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 15, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 17, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 18, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 21, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 22, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 23, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 24, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 26, priority_t.HOLDING_PRIORITY, cb2));
        mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 27, priority_t.HOLDING_PRIORITY, cb2));

        if (FirmwareChecker.IsServerSupported(g_fullVersion))
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 19, priority_t.HOLDING_PRIORITY, cb2));

        if (FirmwareChecker.IsMqttSupported(g_fullVersion)) {
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 28, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 29, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 30, priority_t.HOLDING_PRIORITY, cb2));
            mbController.AddMBRequest(CreateReadStringPacket(mbController.getAddress(), 31, priority_t.HOLDING_PRIORITY, cb2));
        }

        SendPackets(mbController.getAddress(), (byte) 0x04, data, priority_t.HOLDING_PRIORITY, cb);
    }

}
