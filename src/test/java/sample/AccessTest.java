/*
 * Tests the access-level controls of the running application against a device on a fixed serial
 * port. The four tests run in a set order and share one Controller and one device for the whole
 * class. Each test starts at the level the previous one left: test 1 logs in at level 3, test 2
 * expects level 3 to survive wrong passwords, test 3 changes the level 1 password and logs in with
 * it, and test 4 drops to level 0.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AccessTest {
    /**
     * Set once in start and kept across tests, so the tests from test 2 on depend on the level
     * reached before them.
     */
    static Controller c;
    static Device dev;

    @BeforeAll
    static void start() throws Exception {
        dev = new Device("/dev/ttyUSB92");
        c = Fx.startApp();
        Device.connect(c, dev.port);
    }

    @AfterAll
    static void stop() throws Exception {
        Fx.run(() -> c.Disconnect());
        dev.close();
    }

    // окно авторизации из строки состояния: уровень, пароль, «Войти»; возвращает сообщение программы
    static String login(String level, String password) throws Exception {
        // Actions that end in an alert are queued with Fx.later, and the alert's text is then
        // taken on the test thread by Fx.answerAlert.
        Fx.later(() -> c.AccessLevelCapClicked(null));
        Fx.waitFor("окно авторизации", () -> c.authStage.isShowing(), 10);
        Fx.later(() -> {
            c.authWindowController.cbauth.setValue(level);
            c.authWindowController.epass1.setText(password);
            c.authWindowController.BtnAuth.fire();
        });
        String msg = Fx.answerAlert();
        // The window is closed after every attempt, so the next call opens it again from the
        // status bar.
        Fx.run(() -> c.authStage.close());
        return msg;
    }

    @Test
    @Order(1)
    void loginRaisesLevelAndUnlocksTabs() throws Exception {
        assertEquals("Текущий уровень доступа изменен!", login("Уровень доступа 3", "3333"));
        Fx.waitFor("уровень 3", () -> c.AccessLevelCap.getText().equals("Уровень доступа 3"), 10);
        Fx.run(() -> {
            // At level 3 the system and firmware tabs, settings upload and the uppDavl field must
            // all be enabled.
            assertFalse(c.systemTab.isDisabled());
            assertFalse(c.firmwareTab.isDisabled());
            assertFalse(c.BtnSettingsUpload.isDisabled());
            assertFalse(c.uppDavl.isDisabled());
        });
        // уровень держится и после опроса прибора строкой состояния
        Thread.sleep(4500);
        Fx.run(() -> assertEquals("Уровень доступа 3", c.AccessLevelCap.getText()));
    }

    @Test
    @Order(2)
    void loginMistakesAreRefused() throws Exception {
        // Three refusals in turn: an empty password, a non-digit password, and digits that do not
        // match. None of them may change the level 3 left by test 1.
        assertEquals("Пароль не задан! | Ошибка: авторизация", login("Уровень доступа 2", ""));
        assertEquals("Пароль должен состоять только из цифр! | Ошибка: авторизация", login("Уровень доступа 2", "abc"));
        assertEquals("Неверный пароль! | Ошибка: авторизация", login("Уровень доступа 2", "1234"));
        Fx.run(() -> assertEquals("Уровень доступа 3", c.AccessLevelCap.getText()));
    }

    @Test
    @Order(3)
    void passwordChangeTakesEffect() throws Exception {
        Fx.later(() -> {
            // The level 1 password is changed while logged in at level 3. After that, the old 1111
            // is refused and 4321 is accepted.
            c.cbauc.getSelectionModel().select("Уровень доступа 1");
            c.eaucpass.setText("4321");
            c.BtnPassChangeClicked(null);
        });
        assertEquals("Уровень доступа 1 пароль изменен", Fx.answerAlert());
        assertEquals("Неверный пароль! | Ошибка: авторизация", login("Уровень доступа 1", "1111"));
        assertEquals("Текущий уровень доступа изменен!", login("Уровень доступа 1", "4321"));
        Fx.waitFor("уровень 1", () -> c.AccessLevelCap.getText().equals("Уровень доступа 1"), 10);
        Fx.run(() -> {
            // Level 1 locks the system tab and settings upload but still allows archive loading.
            assertTrue(c.systemTab.isDisabled());
            assertTrue(c.BtnSettingsUpload.isDisabled());
            assertFalse(c.BtnArchLoad.isDisabled());
        });
    }

    @Test
    @Order(4)
    void levelZeroLogsOut() throws Exception {
        Fx.later(() -> c.AccessLevelCapClicked(null));
        Fx.waitFor("окно авторизации", () -> c.authStage.isShowing(), 10);
        Fx.later(() -> {
            // Level 0 is chosen with no password typed. Unlike the login helper, nothing closes
            // the window here, so it must close by itself.
            c.authWindowController.cbauth.setValue("Уровень доступа 0");
            c.authWindowController.BtnAuth.fire();
        });
        assertEquals("Текущий уровень доступа изменен!", Fx.answerAlert());
        Fx.run(() -> {
            assertFalse(c.authStage.isShowing());
            assertEquals("Уровень доступа 0", c.AccessLevelCap.getText());
            assertTrue(c.BtnArchLoad.isDisabled());
        });
    }
}
