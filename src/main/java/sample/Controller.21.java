package sample;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;

public class Controller implements Initializable {
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public access_group_t g_user = new access_group_t();

    public TabPane tabPane;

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

    public TextField gprs_smtp_server;
    public TextField gprs_smtp_port;
    public TextField gprs_smtp_user;
    public CheckBox chBSmtpUseSSL;
    public TextField gprs_smtp_from_email;
    public PasswordField gprs_smtp_pwd;
    public TextField gprs_smtp_to_emailName;
    public Label smtpServerLabel;
    public Label smtpPortLabel;
    public Label smtp_login_label;
    public Label smtp_pwd_label;
    public Label smtp_sender_label;
    public Label smtp_reciever_label;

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

    public Button BtnEmailSendNowAll;
    public CheckBox chBSendEmailTxt;

    public void BtnEmailSendNowAllClicked(ActionEvent actionEvent) {
        //Посылаем команду тестовой отправки
        MBReg p = mbRegManager.GetReg("fEmailTestForce");
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->{
            MessageBox("","Команда отправлена",Alert.AlertType.INFORMATION,ButtonType.OK);
        });
        ForceSingleCoilAsync(p.addr,true,cb);
    }

    public TextField ERegCodeMog;
    public TextField ELicCodeMog;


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

    public Label licStatusMog;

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

    public ComboBox cbMqttCertType;
    public Button BtnMqttCertLoad;
    public ProgressBar ProgressBarMqttCert;
    public TextField EMqttCertFileName;

    private boolean isCrtLoading = false;
    private Integer crpos = 0;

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
        SendPacketsSync(mbController.getAddress(), (byte) 16, regs,answers);
        this.crpos=0;

        int size = data.length;
        //Отправка файла
        MBRequest req = new MBRequest();
        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = 115;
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
            req2.packet.CommandNo = 115;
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


    public PasswordField gprs_mqtt_password;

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



}
