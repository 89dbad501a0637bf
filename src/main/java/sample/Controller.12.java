package sample;
import java.util.ArrayList;
import java.util.List;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

public class Controller implements Initializable{
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public TextField EtmShift;
    public ProgressIndicator DataProgressInd;
    public Label DataStatus;
    public CheckBox chbCpxNum;
    public ComboBox cbPulseCounterType;
    public TextField ETempIntOffset;
    public CheckBox chbGasCloudPwd;
    public TextField EGasCloudPassword;
    public TextField baseTok;
    public TextField lcdTok;
    public TextField usbTok;
    public TextField gprsTokSendCount;
    public TextField batTokPower;

    List<String> lcbauth;
    public ComboBox cbrs232;
    public ComboBox cbauth;
    public ComboBox cbauc;
    public PasswordField epass1;
    public PasswordField eaucpass;
    public TextField ECounterNum;
    public CheckBox chbCpx;
    public TextField ECpxNum;
    public CheckBox chbKimp;
    public TextField EKalibResist;
    public CheckBox chbKalibResist;
    public Button BtnSystemUpload;

    public access_group_t g_user = new access_group_t();
    public boolean skipLoginIteration = false; // set after a successful authorization
    public Integer g_fullVersion;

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
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, regs, answers);
        regs.clear();
        p = mbRegManager.GetReg("auth_apply_passw");
        p.SetInt16(1);
        regs.add(p);
        answers.clear();
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, regs, answers);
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
        SendPacketsSync(mbController.getAddress(), (byte) 0x03, regs, answers);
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
        reqHello.CommandNo = 0x41;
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
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, regs, answers);
        regs.clear();
        p = mbRegManager.GetReg("auth_apply_change_passw");
        p.SetInt16(1);
        regs.add(p);
        answers.clear();
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, regs, answers);
        try{
            Thread.sleep(1000);
        }
        catch (InterruptedException e){

        }
        regs.clear();
        regs.add(mbRegManager.GetReg("auth_change_passw"));
        answers.clear();
        SendPacketsSync(mbController.getAddress(), (byte) 0x03, regs, answers);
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
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, regs, answers);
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
        SendPackets(mbController.getAddress(), (byte)0x10, data, priority_t.HOLDING_PRIORITY, cb);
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
        SendPackets(mbController.getAddress(), (byte)0x10, data, priority_t.HOLDING_PRIORITY, cb);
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
        SendPackets(mbController.getAddress(), (byte)0x4, data, priority_t.INPUT_PRIORITY, cb);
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
                mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 24, EGasCloudPassword.getText(), priority_t.HOLDING_PRIORITY, null));
            }
            SendPackets(mbController.getAddress(), (byte)0x10, data, priority_t.HOLDING_PRIORITY, cb);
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

}
