package sample;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;

public class Controller implements Initializable {
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public ProgressIndicator DataProgressInd;
    public Label DataStatus;

    public ComboBox<String> cbGPRSsched;
    public ComboBox<String> cbGPRSDate;
    public TextField eGPRSDate;
    public CheckBox chBBLEEnabled;
    public TextField gprsTime;
    public Button BtnGPRSRefresh;
    public TextField gprs_smtp_port;
    public CheckBox chBSmtpUseSSL;
    public TextField eGPRSRetryCount;
    public CheckBox chBGPRSUseSMS;
    public CheckComboBox<String> cbGPRSSendDataType;
    public TextField eGPRSMinSignal;

    public ComboBox cbHttpSched;
    public TextField httpTime;
    public ComboBox cbHttpDate;
    public TextField eHttpDate;
    public ComboBox cbHttpRegion;
    public CheckBox chBServerEnabled;
    public CheckBox chBEmailEnabled;
    public CheckBox chBSendEmailTxt;

    public CheckBox chBServerGasCloud;
    public CheckBox chBServerMqtt;
    public CheckBox chBMqttUseSecure;
    public ComboBox cbMqttAuthType;
    public ComboBox cbMqttSched;
    public TextField mqttTime;
    public ComboBox cbMqttDate;
    public TextField eMqttDate;

    public ComboBox cbrs232;

    private boolean httpEnabled = false;
    private boolean emailEnabled = false;
    private boolean gasCloudEnabled = false;
    private boolean mqttEnabled = false;

    Map<Integer, String> mbspeeds = new HashMap<>();
    List<String> lcbGprs = new ArrayList<>();
    List<String> lcbMqttAuthType = new ArrayList<>();
    List<String> lcbGprsDate = new ArrayList<>();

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

        SendPackets(mbController.getAddress(), (byte)0x04, data, priority_t.HOLDING_PRIORITY, cb);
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
        SendPackets(mbController.getAddress(), (byte)0x10, data, priority_t.HOLDING_PRIORITY, BLESettingsChanged);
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
        SendPackets(mbController.getAddress(), (byte)0x04, data, priority_t.HOLDING_PRIORITY, cb);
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
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0001, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0002, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0003, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0013, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0004, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0005, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0006, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0007, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0008, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0009, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x000A, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x000B, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x000E, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x000F, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x0017, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001A, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001B, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001C, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001D, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001E, priority_t.HOLDING_PRIORITY, cb2) );
        mbController.AddMBRequest( CreateReadStringPacket(mbController.getAddress(), 0x001F, priority_t.HOLDING_PRIORITY, cb2) );

        SendPackets(mbController.getAddress(), (byte)0x04, data, priority_t.HOLDING_PRIORITY, cb);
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

}
