/*
 * Exercises every level-3 write path against a stub on /dev/ttyUSB94 and checks each write by
 * reading it back. Setup connects and logs in once, so all tests share the connection and access
 * level. Most tests change screen values, upload them, then blank a field and refresh, so the wait
 * can only pass once the device value has come back. Invalid input is expected to stop at a
 * program message before anything is sent. Commands that only act inside the stub are checked by
 * coil numbers in its log. Test 9 restarts the device and ends at level 0, so it must stay last.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Настройки, системные параметры, часы, калибровки и сервисные команды на уровне доступа 3
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceSettingsTest {
    static Controller c;
    static Device dev;

    @BeforeAll
    static void start() throws Exception {
        dev = new Device("/dev/ttyUSB94");
        c = Fx.startApp();
        Device.connect(c, dev.port);
        // Login here covers the whole class; the message confirms level 3 was actually granted and
        // not refused.
        assertEquals("Текущий уровень доступа изменен!", Device.login(c, 3, 3333));
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    static void waitStatus(String text) throws Exception {
        // Matches the whole status text exactly, with a 20 s limit for the device round trip.
        Fx.waitFor(text, () -> c.DataStatus.getText().equals(text), 20);
    }

    @Test
    @Order(1)
    void measurementSettingsUploadAndReadBack() throws Exception {
        // Each value is set together with its checkbox being selected, and the same pairing is
        // used for the later uploads.
        Fx.run(() -> {
            c.uppDavl.setText("101.5");
            c.uppT.setText("12.5");
            c.uppK.setText("0.998");
            c.chbContractHour.setSelected(true);
            c.contractHourSpin.getEditor().setText("7");
            c.chbContractDay.setSelected(true);
            c.contractDaySpin.getEditor().setText("5");
            c.chbDisplay.setSelected(true);
            c.cbDisplay.getSelectionModel().select("Отключено");
            c.chbPotreb.setSelected(true);
            c.EPotreb.setText("ООО Тест");
            c.chbPotrebAddr.setSelected(true);
            c.EPotrebAddr.setText("ул. Тестовая, 1");
            c.BtnSettingsUploadClicked(null);
        });
        waitStatus("Загрузка параметров в комплекса ГСП-01. Успешно!");
        Fx.run(() -> {
            // Blanking the pressure and consumer fields before refreshing ensures the wait below
            // sees values read from the device, not leftover screen text.
            c.uppDavl.setText("");
            c.EPotreb.setText("");
            c.BtnSettingsRefreshClicked(null);
        });
        Fx.waitFor("параметры считаны", () -> c.uppDavl.getText().equals("101.5") && c.EPotreb.getText().equals("ООО Тест"), 20);
        Fx.run(() -> {
            assertEquals("12.5", c.uppT.getText());
            assertEquals("0.998", c.uppK.getText());
            // The spinners are checked through getValue, so the numbers typed into the editors
            // must have been committed and read back as integers.
            assertEquals(7, c.contractHourSpin.getValue());
            assertEquals(5, c.contractDaySpin.getValue());
            assertEquals("Отключено", c.cbDisplay.getValue());
            assertEquals("ул. Тестовая, 1", c.EPotrebAddr.getText());
        });
    }

    @Test
    @Order(2)
    void invalidCompressibilityIsRefusedAndNotSent() throws Exception {
        // later is used because the refusal is shown as a modal message.
        Fx.later(() -> {
            c.uppK.setText("1.5");
            c.BtnSettingsUploadClicked(null);
        });
        // 1.5 is outside the 0.9 to 1.1 range quoted in the message.
        assertEquals("Коэффициент сжимаемости вне диапазона min: 0.9; max: 1.1; заданное: 1.5 | Ошибка", Fx.answerAlert());
        Fx.run(() -> c.BtnSettingsRefreshClicked(null));
        // A refresh bringing back 0.998, stored in test 1, proves 1.5 never reached the device.
        Fx.waitFor("K с прибора", () -> c.uppK.getText().equals("0.998"), 20);
    }

    @Test
    @Order(3)
    void systemParametersUploadAndReadBack() throws Exception {
        Fx.run(() -> {
            c.tabPane.getSelectionModel().select(c.systemTab);
            c.chbCpx.setSelected(true);
            c.ECounterNum.setText("87654321");
            c.chbCpxNum.setSelected(true);
            c.ECpxNum.setText("2401099");
            c.chbKimp.setSelected(true);
            c.cbPulseCounterType.getSelectionModel().select("G6");
            c.chbKalibResist.setSelected(true);
            c.EKalibResist.setText("1000.5");
            // The battery value is set without a checkbox and is still expected back as 9000 after
            // refresh.
            c.batTokPower.setText("9000");
            c.BtnSystemUploadClicked(null);
        });
        waitStatus("Загрузка системных параметров в комплекс ГСП-01. Успешно!");
        Fx.run(() -> {
            c.ECpxNum.setText("");
            c.EKalibResist.setText("");
            c.BtnSystemRefreshClicked(null);
        });
        // EKalibResist is only required to be non-empty here; its exact value is checked in the
        // run below.
        Fx.waitFor("системные параметры", () -> c.ECpxNum.getText().equals("2401099") && !c.EKalibResist.getText().isEmpty(), 20);
        Fx.run(() -> {
            assertEquals("87654321", c.ECounterNum.getText());
            assertEquals("G6", c.cbPulseCounterType.getValue());
            assertEquals("1000.5", c.EKalibResist.getText());
            assertEquals("9000", c.batTokPower.getText());
            // The about window follows the new complex number without its own refresh.
            assertEquals("Зав.№ комплекса: 2401099", c.aboutWindowController.lblCpxNum.getText());
        });
        Fx.later(() -> {
            // Zero resistance must be refused by the program before upload.
            c.EKalibResist.setText("0");
            c.BtnSystemUploadClicked(null);
        });
        assertEquals("Значение калибровочного сопротивления должно быть больше нуля!", Fx.answerAlert());
    }

    static long deviceClockOffset() throws Exception {
        // Seconds from PC time to device time g_dt; a positive value means the device is ahead.
        return Fx.call(() -> Duration.between(LocalDateTime.now(), c.g_dt).getSeconds());
    }

    @Test
    @Order(4)
    void deviceClockIsSetAndShifted() throws Exception {
        Fx.later(() -> {
            // A fixed date far from now makes the label check below unambiguous.
            c.dtPicker.setDateTimeValue(LocalDateTime.of(2025, 6, 1, 12, 0, 0));
            c.BtnSystemDatetimeClicked(null);
        });
        assertEquals("Дата и время установлены", Fx.answerAlert());
        Fx.waitFor("новое время прибора", () -> c.DateTimeLabel.getText().startsWith("Дата и время: 01-06-2025 12:0"), 10);

        // в окне выбора более раннее время того же дня: «Время ПК» должно обновить и текст
        Fx.later(() -> {
            // Picker time is set to midnight today, and BtnSystemDtPcClicked must replace it with
            // PC time before the set command.
            c.dtPicker.setDateTimeValue(LocalDate.now().atStartOfDay());
            c.BtnSystemDtPcClicked(null);
            c.BtnSystemDatetimeClicked(null);
        });
        assertEquals("Дата и время установлены", Fx.answerAlert());
        // Within 60 s of PC time proves the PC time was sent, not midnight.
        Fx.waitFor("время ПК", () -> Math.abs(Duration.between(LocalDateTime.now(), c.g_dt).getSeconds()) < 60, 10);

        long before = deviceClockOffset();
        Fx.later(() -> {
            c.EtmShift.setText("600");
            c.BtnTimeShiftClicked(null);
        });
        assertEquals("Время откорректировано!", Fx.answerAlert());
        // A 600 s shift must raise the offset by more than 590 s; the 10 s margin covers polling
        // and transfer delay.
        Fx.waitFor("время сдвинуто", () -> Duration.between(LocalDateTime.now(), c.g_dt).getSeconds() > before + 590, 10);

        Fx.later(() -> {
            // 4000 is outside the allowed -3599 to +3599 range, so the program must refuse it.
            c.EtmShift.setText("4000");
            c.BtnTimeShiftClicked(null);
        });
        assertEquals("Диапазон смещения должен быть от -3599 до +3599!", Fx.answerAlert());
    }

    @Test
    @Order(5)
    void rtcCalibration() throws Exception {
        Fx.run(() -> {
            // Start and stop are sent only to check their coils in the stub log below.
            c.BtnRTCCalibStartClicked(null);
            c.BtnRTCCalibStopClicked(null);
            // ожидаемая частота по CALP/CALM
            c.ECurRtcFreq.setText("32768");
            c.cbCalp.getSelectionModel().select("1");
            c.ECalm.setText("100");
            c.cbCalpClicked(null);
            // With CALP 1 and CALM 100: 32768 * (1 + 412 / 1048164) ≈ 32780.880, the value the
            // program must show.
            assertEquals(32768 * (1.0 + (512 - 100) / (1048576.0 + 100 - 512)), Double.parseDouble(c.ECalRtcFreq.getText()), 1e-6);
        });
        // The log is read inside the condition, so read errors count as not yet and polling goes
        // on.
        Fx.waitFor("старт/стоп калибровки на приборе", () -> {
            try {
                return dev.log().contains("катушка 4001") && dev.log().contains("катушка 4002");
            } catch (Exception e) {
                return false;
            }
        }, 10);
        Fx.later(() -> {
            c.cbCalPeriod.getSelectionModel().select("16 сек");
            c.BtnRTCCalibClicked(null);
        });
        assertEquals("Время откалибровано!", Fx.answerAlert());
        Fx.later(() -> {
            c.ERtcMin.setText("5");
            c.ERtcDays.setText("10");
            c.BtnRtcCalib2Clicked(null);
        });
        assertEquals("Время откалибровано!", Fx.answerAlert());
        Fx.later(() -> {
            // 0 days is below the allowed 1 to 999 range.
            c.ERtcDays.setText("0");
            c.BtnRtcCalib2Clicked(null);
        });
        assertEquals("Значение дней калибровки времени должно быть от 1 до 999", Fx.answerAlert());
        Fx.run(() -> {
            // CALM is cleared and the period changed to 32 s before refresh, so getting back 100
            // and 16 s proves both were stored on the device.
            c.ECalm.setText("");
            c.cbCalPeriod.getSelectionModel().select("32 сек");
            c.BtnSystemRefreshClicked(null);
        });
        Fx.waitFor("калибровка считана", () -> c.ECalm.getText().equals("100") && c.cbCalPeriod.getValue().equals("16 сек"), 20);
        Fx.run(() -> {
            assertEquals("1", c.cbCalp.getValue());
            // частота, записанная калибровкой по уходу: 5 мин за 10 суток вперед
            MBReg f = c.mbRegManager.GetReg("mbr_rtc_calib2_realfreq");
            // Reads this register straight from the device with function 4, bypassing the screen,
            // and stores the result into f.
            c.SendPacketsSync(c.mbController.getAddress(), (byte) 4, new java.util.ArrayList<>(java.util.List.of(f)), new java.util.ArrayList<>());
            // 5 min over 10 days is 300 s per 864000 s, so 16 * 864300 / 864000 ≈ 16.00556.
            assertEquals(16 * (864000 + 300) / 864000f, f.AsFloat(), 1e-4);
        });
    }

    @Test
    @Order(6)
    void temperatureCalibrationAndOffset() throws Exception {
        Fx.later(() -> c.BtnCalibTemp0Clicked(null));
        // answerAlert with "Да" confirms the action and returns the confirmation text for the
        // check.
        assertEquals("Подтвердите действие: Калибровать -30", Fx.answerAlert("Да", 10));
        Fx.later(() -> c.BtnCalibTemp1Clicked(null));
        assertEquals("Подтвердите действие: Калибровать +60", Fx.answerAlert("Да", 10));
        Fx.later(() -> {
            c.ETempIntOffset.setText("1.5");
            c.BtnSystemTempIntOffsetClicked(null);
        });
        // The first message is a confirmation whose text is not checked; the second one reports
        // the save.
        Fx.answerAlert("Да", 10);
        assertEquals("Смещение температуры платы сохранено!", Fx.answerAlert());
        Fx.run(() -> {
            c.ETempIntOffset.setText("");
            c.BtnSystemRefreshClicked(null);
        });
        Fx.waitFor("смещение считано", () -> c.ETempIntOffset.getText().equals("1.5"), 20);
        String log = dev.log();
        // Coils 4017 and 4018 in the log show that both calibration commands reached the stub.
        assertTrue(log.contains("катушка 4017") && log.contains("катушка 4018"), log);
    }

    @Test
    @Order(7)
    void rs232AndBluetoothSetAndReadBack() throws Exception {
        Fx.later(() -> {
            // The RS-232 setting reports by message, while the Bluetooth upload below reports in
            // the status line.
            c.cbrs232.getSelectionModel().select("2400");
            c.Btn232SetupClicked(null);
        });
        assertEquals("Настройки Modbus RS-232 загружены", Fx.answerAlert());
        Fx.run(() -> {
            // 9600 is set only on screen; the wait expects 2400 back, so the Bluetooth upload must
            // not have sent the RS-232 speed.
            c.cbrs232.getSelectionModel().select("9600");
            c.chBBLEEnabled.setSelected(true);
            c.BtnBluetoothSetupClicked(null);
        });
        waitStatus("Загрузка параметров Bluetooth в комплекса ГСП-01. Успешно!");
        Fx.run(() -> {
            // Unchecking BLE locally before refresh means a selected box afterwards can only come
            // from the device.
            c.chBBLEEnabled.setSelected(false);
            c.Btn232RefreshClicked(null);
            c.BtnBluetoothRefreshClicked(null);
        });
        Fx.waitFor("RS-232 и Bluetooth считаны", () -> "2400".equals(c.cbrs232.getValue()) && c.chBBLEEnabled.isSelected(), 20);
    }

    @Test
    @Order(8)
    void verificationMode() throws Exception {
        Fx.run(() -> {
            c.tabPane.getSelectionModel().select(c.poverkaTab);
            c.BtnPoverkaModeClicked(null);
        });
        // g_PovMode and the results label together show that the device accepted verification
        // mode.
        Fx.waitFor("режим поверки", () -> c.g_PovMode && c.poverkaStatusLabel.getText().startsWith("Результаты поверки:"), 10);
        Fx.run(() -> {
            assertFalse(c.BtnPoverkaCalc.isDisabled());
            c.uppPpov.setText("200");
            c.uppTpov.setText("20");
            c.uppKpov.setText("1");
            c.uppVstartpov.setText("10");
            c.BtnPoverkaCalcClicked(null);
        });
        // V = 10 м³ при р.у.; приведенный к с.у. при 200 кПа, 20 °C, K = 1: 10 * 200 / 101.325
        Fx.waitFor("результат поверки", () -> c.poverkaStatusLabel.getText().contains("19.73"), 15);
        Fx.run(() -> c.BtnWorkModeClicked(null));
        // The mode register reading 0 shows the device itself returned to work mode, not only the
        // screen.
        Fx.waitFor("рабочий режим", () -> c.mbRegManager.GetReg("mbr_menuMode").AsInt() == 0 && !c.g_PovMode, 10);
        Fx.run(() -> assertTrue(c.BtnPoverkaCalc.isDisabled()));
    }

    @Test
    @Order(9)
    void serviceCommands() throws Exception {
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.monitoringTab));
        // Errors 0 and 2 must be flagged first; otherwise the reset below would prove nothing.
        Fx.waitFor("ошибки в таблице", () -> c.errorsViewData[0].extraFlag && c.errorsViewData[2].extraFlag, 15);
        Fx.later(() -> c.BtnCommonErrorsResetClicked(null));
        assertEquals("Вы уверены, что хотите сбросить общие ошибки?", Fx.answerAlert("Да", 10));
        Fx.later(() -> c.BtnSystemErrorsResetClicked(null));
        assertEquals("Вы уверены, что хотите сбросить системные ошибки?", Fx.answerAlert("Да", 10));
        // The errors link hiding shows no error remains after both resets.
        Fx.waitFor("ошибки сброшены", () -> !c.errorsViewData[0].extraFlag && !c.errorsViewData[2].extraFlag
                && !c.ErrorsLink.isVisible(), 15);

        Fx.later(() -> c.BtnBatResetClicked(null));
        // The confirmation text is not checked; the next message confirms the command was sent.
        Fx.answerAlert("Да", 10);
        assertEquals("Команда отправлена", Fx.answerAlert());
        Fx.later(() -> c.BtnSystemResetClicked(null));
        // Memory reset shows only a confirmation here, without a second message.
        assertEquals("Вы уверены, что хотите сбросить память вычислителя? | Это займет несколько минут.", Fx.answerAlert("Да", 10));
        Fx.later(() -> c.BtnSystemSoftResetClicked(null));
        assertEquals("Вы уверены, что хотите произвести перезапуск ГСП-01?", Fx.answerAlert("Да", 10));
        assertEquals("Команда отправлена", Fx.answerAlert());
        String log = dev.log();
        // Coils 4037, 4009 and 4033 in the stub log show that the battery, memory and restart
        // commands all arrived.
        assertTrue(log.contains("катушка 4037") && log.contains("катушка 4009") && log.contains("катушка 4033"), log);
        // после перезапуска прибор на уровне доступа 0
        Fx.waitFor("уровень 0", () -> c.AccessLevelCap.getText().equals("Уровень доступа 0"), 10);
    }
}
