package sample;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import tornadofx.control.DateTimePicker;

public class Controller implements Initializable {

    public static Stage Owner;
    public ModbusController mbController;
    public MBRegManager mbRegManager;
    public access_group_t g_user = new access_group_t();
    public Integer g_fullVersion;
    public Integer g_fullVersionDate;
    public boolean g_PovMode = false;
    public String g_complexSN = "";
    public String g_counterSN = "";
    public String g_archLoadDateTime = "";
    public String g_potr = "";
    public String g_potrAddr = "";
    public GprsFileMetaInfo g_metaInfo = null;

    public TableView<archdata_t> archTableHour;
    public TableView<archdata_t> archTableDay;
    public TableView<archdata_t> archTableMonth;

    public TextField uppT;                  //Температура в трубопроводе
    public ProgressBar ProgressBarFirmware;
    public Button BtnFirmwareUpload;
    public Label fwUpgradeLabel;
    public CheckBox chbReadArchAll;         //Чтение всего архива
    public ComboBox cbHttpSched;            //Режим http
    public ComboBox cbHttpDate;             //День или число месяца
    public Label labelHttpDate;             //Число месяца
    public TextField eHttpDate;             //Час передачи
    public TextField uppPpov;
    public TextField uppKpov;
    public TextField uppTpov;
    public TextField uppVstartpov;
    public Tab archHourTab;
    public Tab archDayTab;
    public Tab archMonthTab;

    LocalDateTime g_arch_dtminHour;
    LocalDateTime g_arch_dtmaxHour;
    LocalDateTime g_arch_dtminDay;
    LocalDateTime g_arch_dtmaxDay;
    LocalDateTime g_arch_dtminMonth;
    LocalDateTime g_arch_dtmaxMonth;

    public TextField uppDavl;               //Давление в трубопроводе
    public DateTimePicker dtPicker;
    public TabPane tabPane;
    public Button BtnExportExcel;
    public DateTimePicker dtPickerFrom;
    public DateTimePicker dtPickerTo;

    FirmwareLoader fwLoader = null;
    AboutController aboutWindowController;
    CalcController calcWindowController;
    Stage calcStage;
    ExportController exportWindowController;
    Stage exportStage;

    List<String> lcbGprs = new ArrayList<>();
    Integer fwpos = 0;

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
        SendPacketsSync(mbController.getAddress(), (byte) 16, regs, answers);

        fwpos = 0;

        byte[] firmware = fwLoader.getData();
        int size = firmware.length;

        MBRequest req = new MBRequest();

        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = 0x72; //upload data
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
                SendPacketsSync(mbController.getAddress(), (byte) 16, reg, ans);

                try {
                    Thread.sleep(3000);
                } catch (InterruptedException ignored) {
                }

                reg.clear();

                _mb_reboot_cntr.SetInt16(1);
                reg.add(_mb_reboot_cntr);

                SendPacketsSync(mbController.getAddress(), (byte) 16, reg, ans);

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
                SendPackets(mbController.getAddress(), (byte) 4,
                        reg, priority_t.INPUT_PRIORITY, cb1);
                return;
            }

            ProgressBarFirmware.setProgress(ProgressBarFirmware.getProgress() + progressStep);

            byte[] firmware2 = fwLoader.getData();
            MBRequest newReq = new MBRequest();

            newReq.packet.Addr = mbController.getAddress();
            newReq.packet.CommandNo = 0x72; //upload data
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
                (byte) 16, data, priority_t.HOLDING_PRIORITY, cb);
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

        SendPackets(mbController.getAddress(), (byte) 4,
                data, priority_t.INPUT_PRIORITY, cb);
    }

    public void BtnSystemDtPcClicked(ActionEvent actionEvent) {
        dtPicker.setDateTimeValue(LocalDateTime.now());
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
}
