/*
 * Checks the alerts shown when a connection cannot be made, with no device behind the app. The
 * cases are a port list holding only its placeholder entry, a socat pseudo-terminal pair whose
 * other end never answers, and that same port after socat is gone.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectErrorsTest {
    static Controller c;

    @BeforeAll
    static void start() throws Exception {
        c = Fx.startApp();
    }

    @Test
    void connectWithoutPortWarns() throws Exception {
        Fx.run(() -> {
            // The list holds only the placeholder entry, which Connect treats as no port chosen.
            c.comportList.getItems().setAll("Нет портов");
            c.comportList.getSelectionModel().select(0);
        });
        Fx.later(() -> c.BtnConnectClicked(null));
        assertEquals("Не выбран порт для соединения с ГСП-01", Fx.answerAlert());
    }

    @Test
    void connectToPortWithoutDeviceWarns() throws Exception {
        // пара псевдотерминалов, на другой стороне никто не отвечает
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB93",
                "pty,raw,echo=0,link=/tmp/gsp-nobody").start();
        try {
            Fx.waitFor("порт", () -> new java.io.File("/dev/ttyUSB93").exists(), 10);
            Fx.run(() -> {
                // Calls the list's showing handler so the new link appears in the list before it
                // is selected.
                c.comportListShowing(null);
                c.comportList.getSelectionModel().select("/dev/ttyUSB93");
            });
            Fx.later(() -> c.BtnConnectClicked(null));
            assertEquals("Нет соединения с ГСП-01", Fx.answerAlert(null, 30));
            // After each failure the button must read Подключиться again.
            Fx.run(() -> assertEquals("Подключиться", c.BtnConnect.getText()));

            // порт пропал из системы после выбора в списке: он не открывается
            socat.destroy();
            assertTrue(socat.waitFor(10, TimeUnit.SECONDS));
            Fx.later(() -> c.BtnConnectClicked(null));
            assertEquals("Не удалось открыть порт /dev/ttyUSB93", Fx.answerAlert());
            Fx.run(() -> assertEquals("Подключиться", c.BtnConnect.getText()));
        } finally {
            // Destroying an ended process does nothing, so this call is harmless after the earlier
            // one. It also ends socat if an assertion fails before that point.
            socat.destroy();
            assertTrue(socat.waitFor(10, TimeUnit.SECONDS));
        }
    }
}
