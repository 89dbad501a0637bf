package sample;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.control.CheckComboBox;

public class Controller implements Initializable {

    //class vars
    public ModbusController mbController;
    public MBRegManager mbRegManager;
    public Integer g_fullVersion;
    public String g_complexSN = "";
    public String g_counterSN = "";
    public String g_archLoadDateTime = "";
    public String g_potr = "";
    public String g_potrAddr = "";
    public GprsFileMetaInfo g_metaInfo = null;

    //Форма программы
    public ProgressIndicator DataProgressInd;
    public Label DataStatus;
    //Настройки GPRS

    public ComboBox<String> cbGPRSsched;//Расписание отправки по GPRS: 1 - по дням недели, 2 - по дням месяца
    public ComboBox<String> cbGPRSDate;//Дни недели
    public TextField eGPRSDate;
    public Button BtnGPRSSetup;
    public TextField gprsTime;//Время отправки по GPRS
    public TextField gprs_smtp_server;
    public TextField gprs_smtp_port;//Порт для отправки писем
    public TextField gprs_smtp_user;
    public TextField gprs_apn;
    public TextField gprs_user;
    public TextField gprs_pwd;
    public CheckBox chBSmtpUseSSL;//Использовать шифрование SSL
    public TextField gprs_smtp_from_email;
    public TextField gprs_smtp_to_email;
    public TextField gprs_smtp_subject;
    public TextField eGPRSRetryCount;
    public PasswordField gprs_smtp_pwd;
    public TextField gprs_telnum;//Телефон для SMS отправки
    public TextField gprs_pin;//PIN-код  SIM-карты
    public TextField gprs_smtp_to_emailName;
    public CheckComboBox<String> cbGPRSSendDataType;
    public TextField eGPRSMinSignal;

    //Сервер
    public TextField gprs_http_server;
    public ComboBox cbHttpSched;//Расписание соединения с сервером обработки данных 
    public TextField httpTime;
    public ComboBox cbHttpDate;
    public TextField eHttpDate;
    public ComboBox cbHttpRegion;
    public CheckBox chBServerEnabled;//Интеграция с сервером обработки данных
    public CheckBox chBEmailEnabled;
    public CheckBox chBSendEmailTxt;

    //GasCloud server
    public TextField gprs_gascloud_server;
    public CheckBox chBServerGasCloud;
    public TextField gprs_ussd;

    //MQTT server
    public CheckBox chBServerMqtt;//Интеграция MQTT
    public TextField gprs_mqtt_server;//Имя сервера MQTT
    public CheckBox chBMqttUseSecure;
    public ComboBox cbMqttAuthType;
    public TextField gprs_mqtt_clientid;//идентификатор передатчика
    public TextField gprs_mqtt_login;//имя пользователя MQTT
    public PasswordField gprs_mqtt_password;//пароль пользователя
    public ComboBox cbMqttSched;//Расписание соединения с сервером обработки данных 
    public TextField mqttTime;
    public ComboBox cbMqttDate;
    public TextField eMqttDate;

    public static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    ArrayList<ArrayList<archdata_t>> loadedArchData = null;
    List<String> lcbArchType = new ArrayList<>();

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
            v = (Integer) RegionList.GetRegionList().get(cbHttpRegion.getSelectionModel().getSelectedItem());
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
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 1, gprs_apn.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя пользователя в GPRS сети
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 2, gprs_user.getText(), priority_t.HOLDING_PRIORITY, null));
        //Пароль к пользователя GPRS сети
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 3, gprs_pwd.getText(), priority_t.HOLDING_PRIORITY, null));
        //Адрес SMTP сервера для отправки сообщений
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 4, gprs_smtp_server.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя пользователя почты для отправки сообщений через SMTP сервер
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 5, gprs_smtp_user.getText(), priority_t.HOLDING_PRIORITY, null));
        //Пароль к пользователю почты для отправки сообщений
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 6, gprs_smtp_pwd.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email отправителя
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 7, gprs_smtp_from_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email отправителя (параметр 8)
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 8, gprs_smtp_from_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Email на который будут отправляться сообщения
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 9, gprs_smtp_to_email.getText(), priority_t.HOLDING_PRIORITY, null));
        //Имя для email на который будут отправляться сообщения
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 10, gprs_smtp_to_emailName.getText(), priority_t.HOLDING_PRIORITY, null));
        //Тема письма для отправки на почту
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 11, gprs_smtp_subject.getText(), priority_t.HOLDING_PRIORITY, null));
        //Телефон для SMS отправки
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 14, gprs_telnum.getText(), priority_t.HOLDING_PRIORITY, null));
        //PIN-код  SIM-карты
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 15, gprs_pin.getText(), priority_t.HOLDING_PRIORITY, null));
        //адрес GasCloud сервера
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 23, gprs_gascloud_server.getText(), priority_t.HOLDING_PRIORITY, null));
        //Текст USSD запроса
        mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 26, gprs_ussd.getText(), priority_t.HOLDING_PRIORITY, null));

        if (FirmwareChecker.IsServerSupported(g_fullVersion)) {
            //Адрес сервера обработки данных
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 19, gprs_http_server.getText(), priority_t.HOLDING_PRIORITY, null));
        }

        if (FirmwareChecker.IsMqttSupported(g_fullVersion)) {
            //Имя сервера MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 28, gprs_mqtt_server.getText(), priority_t.HOLDING_PRIORITY, null));
            //идентификатор передатчика
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 29, gprs_mqtt_clientid.getText(), priority_t.HOLDING_PRIORITY, null));
            //имя пользователя MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 30, gprs_mqtt_login.getText(), priority_t.HOLDING_PRIORITY, null));
            //пароль пользователя MQTT
            mbController.AddMBRequest(CreateWriteStringPacket(mbController.getAddress(), 31, gprs_mqtt_password.getText(), priority_t.HOLDING_PRIORITY, null));
        }
        //Целочисленные регистры
        SendPackets(mbController.getAddress(), (byte) 16, data, priority_t.HOLDING_PRIORITY, GPRSSettingsChanged);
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
}
