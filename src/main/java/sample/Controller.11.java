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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class Controller implements Initializable {
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public TextField gprs_apn;
    public TextField gprs_user;
    public TextField gprs_pwd;
    public ComboBox cbGprsOperator;

    public TextField uppT;
    public TextField qcTerm;
    public CheckBox chbPotrebAddr;
    public TextField EPotrebAddr;
    public DatePicker dtHttpPoverkaDate;
    public Button BtnPoverkaCalc;
    public Button BtnPoverkaMode;
    public Button BtnWorkMode;
    public TitledPane grpPoverka;
    public Label elPlombaLabel;
    public CheckBox chbContractDay;
    public Spinner contractDaySpin;

    public ComboBox cbRemoteSetup;

    public TextField gprs_ussd;
    public ImageView imgVbatUp;
    public Label lblVbatUp;
    public Image ImgBat3Green;
    public Image ImgBat2Yellow;
    public Image ImgBat1Red;
    public Image ImgBat0Red;

    public Spinner contractHourSpin;

    public TextField uppDavl;
    public TextField uppK;
    public CheckBox chbContractHour;
    public CheckBox chbPotreb;
    public TextField EPotreb;
    public TextField Eenc;
    public CheckBox chbEnc;
    public CheckBox chbDisplay;
    public ComboBox cbDisplay;
    public CheckBox chbDisplayRotate;
    public ComboBox cbDisplayRotate;

    public Integer g_fullVersion;

    List<String> lcbGprs = new ArrayList<String>();
    List<String> lcbGprsOperator = new ArrayList<String>();
    String savedGprsApn = "";
    String savedGprsUser = "";
    String savedGprsPwd = "";
    String savedGprsUssd = "";

    int gprsLastOperatorIndex = -1;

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

    // Proverka
    public Label DateTimeLabel;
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
        SendPackets(mbController.getAddress(), (byte)4, data, priority_t.HOLDING_PRIORITY, cb);
    }

    private int PeriodToIndex(Integer val) {
        switch (val) {
            case 8: return 2;
            case 16: return 1;
            case 32: return 0;
            default: return 0;
        }
    }

    public Button BtnSettingsRefresh;
    public void BtnSettingsRefreshClicked(ActionEvent actionEvent) {
        RefreshAllParameters(false, false);
        BtnSettingsRefresh.setDisable(true);
    }

    public Button BtnSettingsUpload;
    public Label DataStatus;
    public ProgressIndicator DataProgressInd;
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
            r.SetInt16((short) Short.parseShort(contractHourSpin.getEditor().textProperty().get()));
            data.add(r);
        }

        if (chbContractDay.isSelected()) {
            r = mbRegManager.GetReg("mb_setContractDay");
            r.SetInt16((short) Short.parseShort(contractDaySpin.getEditor().textProperty().get()));
            data.add(r);
        }

        if (chbPotreb.isSelected()) {
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 12, EPotreb.getText(), priority_t.HOLDING_PRIORITY, null));
        }

        if (chbPotrebAddr.isSelected()) {
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 17, EPotrebAddr.getText(), priority_t.HOLDING_PRIORITY, null));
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
        SendPackets(mbController.getAddress(), (byte) 16, data, priority_t.HOLDING_PRIORITY, SettingsChanged);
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
}
