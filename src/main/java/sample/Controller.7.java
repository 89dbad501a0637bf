package sample;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Stage;

public class Controller implements Initializable
{
    public static Stage Owner;
    public ModbusController mbController;
    public MBRegManager mbRegManager;
    
    public access_group_t g_user = new access_group_t();
    public Integer g_fullVersion; 
    public ArrayList<MBReg> packetsI = new ArrayList<>();
    public ArrayList<MBReg> packetsH = new ArrayList<>();
    public ArrayList<MBReg> packetsD = new ArrayList<>();
    public TitledPane gprsPane;
    public Hyperlink AccessLevelCap;
    public TextField uppT;
    public TextField qcTerm;
    public TextField EPotrebAddr;
    public Button BtnCommonErrorsReset;
    public Tab firmwareTab;
    public CheckBox chbContractDay;
    public Spinner contractDaySpin;
    public Button BtnSystemSoftReset;
    public Button BtnBatReset;
    public Button BtnMqttRev;
    public ComboBox cbauth;
    public PasswordField epass1;
    public Label lpass1;
    public Spinner contractHourSpin;
    public TextField uppDavl;
    public TextField uppK;
    public CheckBox chbContractHour;
    public CheckBox chbPotreb;
    public TextField EPotreb;
    public Button BtnSettingsUpload;
    public Button BtnPassChange;
    public Button BtnSystemDatetime;
    public Tab systemTab;
    public TabPane tabPane;
    public Tab settingsTab;
    public Button BtnArchLoad;
    public Button BtnExportExcel;
    public TitledPane rs232Pane;
    public TitledPane timeShiftPane;
    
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
        packet.CommandNo = 5;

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
        packet.CommandNo = 5;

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
        req.packet.CommandNo = 101;
        req.packet.data.clear();
        req.priority = priority_t.HOLDING_PRIORITY_CB;
        
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> {
            // Сброс уровня доступа
            if (answer.data.size() != 1)
                MessageBox("Ошибка команды!", "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
            else
            {
                if ((int)answer.data.get(0) == -128) 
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
}
