/*
 * Checks, in a fixed order against one stub on /dev/ttyUSB91, what the program shows after
 * connecting at access level 0. Each test relies on the state left by the one before: connect and
 * read settings, then the status bar, then monitoring, then the info tab, then disconnect. The
 * expected numbers are values the stub reports. They must match across tests; for example, the
 * pressure 103.325 appears both in the settings field and as an instant value.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The OrderAnnotation orderer makes the Order values binding; run alone, a later test would find
 * no connection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeviceConnectTest {
    static Controller c;
    static Device dev;

    @BeforeAll
    static void start() throws Exception {
        // The stub is started before the program window, so its port already exists when the list
        // is first shown.
        dev = new Device("/dev/ttyUSB91");
        c = Fx.startApp();
    }

    @AfterAll
    static void stop() throws Exception {
        // The program is disconnected on the FX thread before the stub process is stopped.
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    @Test
    @Order(1)
    void connectFillsSettingsFromDevice() throws Exception {
        // This checks that the stub's port is listed before Device.connect selects it.
        Fx.run(() -> {
            c.comportListShowing(null);
            assertTrue(c.comportList.getItems().contains(dev.port));
        });
        Device.connect(c, dev.port);
        // The style containing "green" is the sign of a live connection; test 5 waits for the
        // empty style as the opposite.
        Fx.waitFor("зеленая рамка", () -> c.TopPane.getStyle().contains("green"), 10);
        Fx.run(() -> {
            assertEquals("Отключиться", c.BtnConnect.getText());
            assertEquals("103.325", c.uppDavl.getText());
            assertEquals("2401017", c.ECpxNum.getText());
            assertEquals("12345678", c.ECounterNum.getText());
            // Connected at level 0, reading settings is enabled and the port list is locked, while
            // upload and the system tab stay closed.
            assertFalse(c.BtnSettingsRefresh.isDisabled());
            assertTrue(c.comportList.isDisabled());
            // уровень доступа 0: запись настроек и системная вкладка закрыты
            assertTrue(c.BtnSettingsUpload.isDisabled());
            assertTrue(c.systemTab.isDisabled());
        });
    }

    @Test
    @Order(2)
    void statusBarShowsRunningDeviceClockLevelSealAndBattery() throws Exception {
        // A label prefix only proves the clock was read once; t1 and the next wait prove that the
        // time keeps changing, so it is the device's running clock.
        Fx.waitFor("дата прибора", () -> c.DateTimeLabel.getText().startsWith("Дата и время: "), 10);
        String t1 = Fx.call(() -> c.DateTimeLabel.getText());
        Fx.waitFor("часы идут", () -> !c.DateTimeLabel.getText().equals(t1), 10);
        // Midnight today is formatted with the program's own formatter and cut to 10 characters,
        // which keeps only the date, e.g. "01-06-2025" for the pattern seen in the settings test.
        String today = Controller.dateTimeFormatter.format(LocalDate.now().atStartOfDay()).substring(0, 10);
        Fx.run(() -> {
            assertTrue(c.DateTimeLabel.getText().contains(today), c.DateTimeLabel.getText());
            assertEquals("Уровень доступа 0", c.AccessLevelCap.getText());
            assertTrue(c.elPlombaLabel.getText().startsWith("Цифровая пломба № "), c.elPlombaLabel.getText());
            assertTrue(c.imgVbatUp.isVisible() && c.lblVbatUp.getText().endsWith(" %"));
        });
    }

    @Test
    @Order(3)
    void monitoringShowsInstantValuesAndRaisedErrors() throws Exception {
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.monitoringTab));
        // Polls until the pressure value (index 1) exceeds 100 and the errors link appears, which
        // shows that both instant values and errors have arrived.
        Fx.waitFor("мгновенные значения", () -> c.ivData[1].iv > 100 && c.ErrorsLink.isVisible(), 15);
        Fx.run(() -> {
            assertEquals(103.325f, c.ivData[1].iv, 0.001f);
            assertTrue(c.ivData[3].dvalue > 0);
            // Error 0 is expected flagged from the stub's history, and error 3 is neither raised
            // now nor in history.
            assertTrue(c.errorsViewData[0].extraFlag, "превышение расхода в истории прибора");
            assertFalse(c.errorsViewData[3].isRaised || c.errorsViewData[3].extraFlag);
            // The settings tab is selected first, so the assertion shows that clicking the errors
            // link itself switches back to monitoring and selects the first row.
            c.tabPane.getSelectionModel().select(c.settingsTab);
            c.ErrorsLinkClicked(null);
            assertTrue(c.monitoringTab.isSelected());
            assertEquals(0, c.errorsTable.getSelectionModel().getSelectedIndex());
        });
    }

    @Test
    @Order(4)
    void infoTabAndAboutShowDeviceData() throws Exception {
        Fx.run(() -> c.tabPane.getSelectionModel().select(c.infoTab));
        // Waits for the complex number line because the info text is filled only after the tab is
        // selected.
        Fx.waitFor("сведения о приборе", () -> c.EGeneralInfo.getText().contains("Зав. номер комплекса: 2401017"), 10);
        Fx.run(() -> {
            assertTrue(c.EGeneralInfo.getText().startsWith("Номер версии ПО (прошивки): 403.32 (10.03.2025)"));
            assertEquals("Номер версии ПО: 403.32 (10.03.2025)", c.aboutWindowController.lblDownVersion.getText());
            assertEquals("Зав.№ комплекса: 2401017", c.aboutWindowController.lblCpxNum.getText());
            assertEquals("Типоразмер: ГСП-01-4", c.aboutWindowController.lblGspType.getText());
            // Only the format is checked for IMEI (15 digits) and ICCID (19 or 20 digits), not the
            // values.
            assertTrue(c.aboutWindowController.lblImei.getText().matches("IMEI: \\d{15}, ICCID: \\d{19,20}"),
                    c.aboutWindowController.lblImei.getText());
        });
    }

    @Test
    @Order(5)
    void disconnectReturnsToStartState() throws Exception {
        // The same button that connected now disconnects, since its text was "Отключиться" after
        // test 1.
        Fx.run(() -> c.BtnConnectClicked(null));
        Fx.waitFor("рамка снята", () -> c.TopPane.getStyle().isEmpty(), 10);
        Fx.run(() -> {
            assertEquals("Подключиться", c.BtnConnect.getText());
            assertTrue(c.BtnSettingsRefresh.isDisabled() && c.BtnArchLoad.isDisabled());
            assertFalse(c.comportList.isDisabled());
            // The hidden date label shows that the status bar is cleared as well, not only the
            // buttons.
            assertFalse(c.DateTimeLabel.isVisible());
        });
    }
}
