/*
 * Tests the Connection tab end to end against a device started with firmware and network options,
 * logged in at level 3. Eight tests run in a set order and share one Controller and device. Each
 * test sets fields or presses a button through the Controller and answers the resulting alert. It
 * then waits on status labels or on entries in the device's log, which devLog searches. start
 * connects through the port list itself and answers the version warning before waiting for the
 * parameters to be read.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Вкладка «Связь» против заглушки с ПО 4.0.3.33 (MQTT) и модемом «в сети»
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConnectionTest {
    static Controller c;
    static Device dev;

    @BeforeAll
    static void start() throws Exception {
        dev = new Device("/dev/ttyUSB95", "--fw", "0x04000321", "--net", "ok");
        c = Fx.startApp();
        // The connect click is queued with Fx.later so the test thread can answer the
        // unsupported-version alert that follows.
        Fx.later(() -> {
            c.comportListShowing(null);
            c.comportList.getSelectionModel().select(dev.port);
            c.BtnConnectClicked(null);
        });
        // версия вне списка программы: предупреждение при подключении
        assertTrue(Fx.answerAlert().startsWith("Данный номер версии ПО 403.33 не поддерживается"));
        // Both fields stay empty until the device parameters are read, so the wait here has a
        // limit of 30.
        Fx.waitFor("параметры прибора", () -> !c.gprs_mqtt_server.getText().isEmpty() && !c.uppDavl.getText().isEmpty(), 30);
        Device.login(c, 3, 3333);
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.connectionTab));
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    /**
     * Any failure reading the log counts as not found, so the method can be used in waitFor
     * conditions without throwing.
     */
    static boolean devLog(String s) {
        try {
            return dev.log().contains(s);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    @Order(1)
    void settingsUploadAndReadBack() throws Exception {
        Fx.run(() -> {
            // The APN field is never typed here, yet after the refresh it must hold the chosen
            // operator's APN.
            c.cbGprsOperator.getSelectionModel().select("Билайн");
            c.cbGprsOperatorChanged(null);
            c.gprs_pin.setText("1234");
            c.gprs_smtp_to_email.setText("a@b.ru;c@d.ru");
            c.gprs_smtp_subject.setText("Архив");
            c.cbGPRSsched.getSelectionModel().select("Раз в неделю");
            // Each schedule choice is followed by its change handler, as a user's pick would be,
            // before the dependent day field is set.
            c.cbGPRSSchedChanged(null);
            c.cbGPRSDate.getSelectionModel().select("Среда");
            c.gprsTime.setText("8:30");
            c.cbHttpRegion.getSelectionModel().select("Свердловская область");
            c.gprs_http_server.setText("srv.example");
            c.cbHttpSched.getSelectionModel().select("Раз в месяц");
            c.cbHttpSchedChanged(null);
            c.eHttpDate.setText("15");
            c.httpTime.setText("10:15");
            c.gprs_gascloud_server.setText("cloud2.example");
            c.chBServerMqtt.setSelected(true);
            c.gprs_mqtt_server.setText("mqtt2.example");
            c.gprs_mqtt_login.setText("user1");
            c.gprs_mqtt_password.setText("pw1");
            c.mqttTime.setText("12:45");
            c.BtnGPRSSetupClicked(null);
            // The setup handler has rewritten 8:30 as 08:30 by the time it returns.
            assertEquals("08:30", c.gprsTime.getText());
        });
        Fx.waitFor("запись GPRS", () -> c.DataStatus.getText().equals("Загрузка параметров GPRS в комплекс ГСП-01. Успешно!"), 20);
        Fx.run(() -> {
            // Several fields are blanked and the schedule is reset, so only the device's copy can
            // restore them.
            c.gprs_apn.setText("");
            c.gprs_http_server.setText("");
            c.gprs_mqtt_login.setText("");
            c.cbHttpRegion.getSelectionModel().clearSelection();
            c.cbGPRSsched.getSelectionModel().select(0);
            c.BtnGPRSRefreshClicked(null);
        });
        // Besides the status text, the condition waits for the MQTT login, one of the blanked
        // fields, to come back.
        Fx.waitFor("считывание GPRS", () -> c.DataStatus.getText().equals("Считывание параметров GPRS с комплекса ГСП-01. Успешно!")
                && "user1".equals(c.gprs_mqtt_login.getText()), 20);
        Fx.run(() -> {
            assertEquals("internet.beeline.ru", c.gprs_apn.getText());
            assertEquals("Билайн", c.cbGprsOperator.getValue());
            assertEquals("1234", c.gprs_pin.getText());
            assertEquals("a@b.ru;c@d.ru", c.gprs_smtp_to_email.getText());
            assertEquals("Раз в неделю", c.cbGPRSsched.getValue());
            assertEquals("Среда", c.cbGPRSDate.getValue());
            assertEquals("Свердловская область", c.cbHttpRegion.getValue());
            assertEquals("srv.example", c.gprs_http_server.getText());
            assertEquals("15", c.eHttpDate.getText());
            assertEquals("10:15", c.httpTime.getText());
            assertEquals("cloud2.example", c.gprs_gascloud_server.getText());
            assertEquals("mqtt2.example", c.gprs_mqtt_server.getText());
            assertEquals("12:45", c.mqttTime.getText());
            assertTrue(c.chBServerMqtt.isSelected());
        });
        Fx.later(() -> {
            // A time without a colon is refused, and the good value is put back for the later
            // tests.
            c.gprsTime.setText("0830");
            c.BtnGPRSSetupClicked(null);
        });
        assertEquals("Время задано неверно - введите в формате ЧЧ:ММ", Fx.answerAlert());
        Fx.run(() -> c.gprsTime.setText("08:30"));
    }

    @Test
    @Order(2)
    void gprsSendNowFollowsDeviceAndStops() throws Exception {
        Fx.later(() -> {
            // Sends from a start date two days back. The device then reports a running status with
            // signal level 18.
            c.dtGprsForce.setValue(LocalDate.now().minusDays(2));
            c.BtnGPRSSendNowClicked(null);
        });
        assertEquals("Команда отправлена", Fx.answerAlert());
        Fx.waitFor("отправка идет", () -> c.gprsStatusLabel.getText().startsWith("Статус GPRS: работает"), 15);
        Fx.run(() -> assertTrue(c.gprsStatusLabel.getText().contains("Уровень сигнала: 18")));
        Fx.waitFor("журнал модема", () -> !c.traceBox.getText().isEmpty(), 15);
        Fx.later(() -> c.BtnEmailSendStop.fire());
        assertEquals("Команда отправлена", Fx.answerAlert());
        Fx.waitFor("отправка остановлена", () -> c.gprsStatusLabel.getText().contains("GPRS_IDLE: отключено")
                && c.gprsStatusLabel.getText().startsWith("Статус GPRS: отключено"), 15);
        // Both the send and the stop must have left their coil entries in the device log.
        assertTrue(devLog("катушка 4016") && devLog("катушка 4045"));
    }

    @Test
    @Order(3)
    void emailSendAllCompletes() throws Exception {
        Fx.later(() -> c.BtnEmailSendNowAll.fire());
        assertEquals("Команда отправлена", Fx.answerAlert());
        // Either status wording counts as done, with a limit of 40.
        Fx.waitFor("письмо отправлено", () -> c.gprsStatusLabel.getText().contains("GPRS_STAT_EMAIL_SEND_DONE")
                || c.gprsStatusLabel.getText().contains("14 Отправка успешно завершена"), 40);
    }

    @Test
    @Order(4)
    void serverSendGetTaskAndSendAll() throws Exception {
        Fx.later(() -> c.BtnHttpSendNowClicked(null));
        assertEquals("Команда отправлена", Fx.answerAlert());
        // Each HTTP command is checked first by its alert, then by the status label or the coil
        // entry it leaves in the device log.
        Fx.waitFor("сервер ответил", () -> c.httpStatusLabel.getText().contains("Статус отправки: 14"), 40);
        Fx.later(() -> c.BtnHttpGetTaskNowClicked(null));
        assertEquals("Команда отправлена", Fx.answerAlert());
        Fx.waitFor("задача получена", () -> devLog("катушка 4028") && c.httpStatusLabel.getText().contains("Статус GPRS: отключено"), 40);
        Fx.later(() -> c.BtnHttpSendNowAllClicked(null));
        assertEquals("Команда отправлена", Fx.answerAlert());
        // Stop follows send-all at once, with no status wait, so only its coil entry in the log
        // shows it reached the device.
        Fx.later(() -> c.BtnHttpSendStop.fire());
        assertEquals("Команда отправлена", Fx.answerAlert());
        assertTrue(devLog("катушка 4029"));
    }

    @Test
    @Order(5)
    void gasCloudPasswordAndSendNow() throws Exception {
        Fx.run(() -> {
            // The password is uploaded with the system settings and cleared on screen. It must
            // then come back through a settings refresh.
            c.chbGasCloudPwd.setSelected(true);
            c.EGasCloudPassword.setText("cloudpw");
            c.BtnSystemUploadClicked(null);
            c.EGasCloudPassword.setText("");
            c.BtnSettingsRefreshClicked(null);
        });
        Fx.waitFor("пароль GasCloud", () -> c.EGasCloudPassword.getText().equals("cloudpw"), 20);
        Fx.later(() -> c.BtnGasCloudSendNowClicked(null));
        assertEquals("Команда отправлена", Fx.answerAlert());
        // лицензия GasCloud не зарегистрирована: прибор сообщает об ошибке, программа показывает ее
        Fx.waitFor("статус GasCloud", () -> c.gasCloudStatusLabel.getText().contains("Статус операции: ")
                && devLog("катушка 4038"), 40);
        Fx.run(() -> assertTrue(c.licStatusMog.getText().contains("не зарегистрировано")));
    }

    @Test
    @Order(6)
    void mqttCertificateTestSendAndPasswordCopy() throws Exception {
        File crt = File.createTempFile("client", ".crt");
        // The body is 2500 bytes, each the letter A. The device log must report that exactly that
        // many bytes were expected, along with the coil entry.
        byte[] body = new byte[2500];
        java.util.Arrays.fill(body, (byte) 'A');
        Files.write(crt.toPath(), body);
        Fx.later(() -> {
            c.cbMqttCertType.getSelectionModel().select("client.crt");
            c.BtnMqttCertLoadClicked(null);
        });
        Fx.chooseFile("Выберите файл сертификата", crt.getAbsolutePath());
        assertEquals("Загрузка сертификата завершена | " + crt.getAbsolutePath(), Fx.answerAlert(null, 30));
        assertTrue(devLog("сертификат 1: ожидается 2500 байт") && devLog("катушка 4041"));
        Fx.later(() -> c.BtnMqttSendNow.fire());
        assertEquals("Команда отправлена", Fx.answerAlert());
        // The MQTT send is confirmed by its coil entry and by a status label starting with LTE:
        // On.
        Fx.waitFor("MQTT", () -> devLog("катушка 4043") && c.mqttStatusLabel.getText().startsWith("LTE: On"), 20);
        Fx.run(() -> {
            assertTrue(c.BtnMqttRev.isVisible());
            // With a password set, the reveal button copies it to the system clipboard.
            c.gprs_mqtt_password.setText("pw1");
            c.BtnMqttRevClicked(null);
            assertEquals("pw1", Clipboard.getSystemClipboard().getString());
        });
    }

    @Test
    @Order(7)
    void simBalanceComesFromDevice() throws Exception {
        // The balance button stays disabled while the modem is busy, so the test waits for it to
        // enable first.
        Fx.waitFor("модем свободен", () -> !c.BtnGetBalance.isDisabled(), 40);
        Fx.later(() -> c.BtnGetBalanceClicked(null));
        assertEquals("Команда отправлена", Fx.answerAlert());
        // The balance must be a sum with two decimals after a comma, such as Баланс 123,45 р.
        Fx.waitFor("баланс", () -> c.lblSimBalance.getText().matches("Баланс сим-карты: Баланс [0-9]+,[0-9]{2} р\\."), 40);
    }

    @Test
    @Order(8)
    void licencesAreReadAndNeverAccepted() throws Exception {
        Fx.run(() -> c.BtnRegCodeClicked(null));
        // The registration code is four hex groups joined by dashes.
        Fx.waitFor("регистрационный код", () -> c.ERegCode.getText().matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"), 10);
        Fx.later(() -> {
            c.ELicCode.setText("");
            c.BtnLicCodeClicked(null);
        });
        assertEquals("Ошибка | Не введен ключ лицензии", Fx.answerAlert());
        Fx.later(() -> {
            // The malformed key has only two groups, so it is refused before anything is sent.
            c.ELicCode.setText("12345678-9abc");
            c.BtnLicCodeClicked(null);
        });
        assertEquals("Ошибка | Неверный формат ключа лицензии", Fx.answerAlert());
        Fx.run(() -> {
            // The status is cleared first so the wait sees a fresh value. The registration code
            // itself is sent as the key, and the status must end up reading not registered.
            c.licStatus.setText("");
            c.ELicCode.setText(c.ERegCode.getText());
            c.BtnLicCodeClicked(null);
        });
        Fx.waitFor("статус лицензии", () -> c.licStatus.getText().equals("Статус:  не зарегистрировано"), 15);
        assertTrue(devLog("катушка 1000"));

        Fx.run(() -> c.BtnRegCodeMogClicked(null));
        Fx.waitFor("код GasCloud", () -> c.ERegCodeMog.getText().matches("[0-9a-f]+-[0-9a-f]+-[0-9a-f]+-[0-9a-f]+"), 10);
        Fx.run(() -> {
            // The same sequence runs for the GasCloud licence, without the empty and malformed key
            // cases.
            c.licStatusMog.setText("");
            c.ELicCodeMog.setText(c.ERegCodeMog.getText());
            c.BtnLicCodeMogClicked(null);
        });
        Fx.waitFor("статус лицензии GasCloud", () -> c.licStatusMog.getText().equals("Статус:  не зарегистрировано"), 15);
    }
}
