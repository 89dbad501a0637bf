package sample;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

public class Controller implements Initializable {

    public ModbusController mbController;

    public MBRegManager mbRegManager;

    FirmwareLoader fwLoader = null;
    private int gsbProcId = 0;

    public TextField gprs_apn;
    public TextField gprs_user;
    public TextField gprs_pwd;
    List<String> lcbGprsOperator = new ArrayList<>();
    public ComboBox cbGprsOperator;

    String savedGprsApn = "";
    String savedGprsUser = "";
    String savedGprsPwd = "";
    String savedGprsUssd = "";
    int gprsLastOperatorIndex = -1;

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



    public TextField gprs_ussd;

    public TabPane tabPane;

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

    public TextField ERegCode;
    public TextField ELicCode;
    public Label licStatus;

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

    public TextField ETempIntOffset;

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
            SendPackets(mbController.getAddress(), (byte)16, data, priority_t.HOLDING_PRIORITY, cb);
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

    public TextField EFirmwareFileName;
    public TextArea EFirmwareInfo;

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
}
