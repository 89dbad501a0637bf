/*
 * Starts the application once for the whole class, then checks the main window in its disconnected
 * state, the compressibility calculator dialog and the About dialog. All tests share the single
 * Controller kept in the static field c. Anything one test leaves behind, such as the texts typed
 * into the main window fields, is therefore still present in the next test.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {
    static Controller c;

    @BeforeAll
    static void start() throws Exception {
        c = Fx.startApp();
    }

    @Test
    void mainWindowOpensWithAllTabsAndDisconnectedState() throws Exception {
        Fx.run(() -> {
            assertEquals("ГСП-Конфигуратор", Controller.Owner.getTitle());
            assertEquals(8, c.tabPane.getTabs().size());
            assertEquals(3, c.archTablesTab.getTabs().size());
            assertFalse(c.comportList.getItems().isEmpty());
            assertTrue(c.BtnArchLoad.isDisabled());
            assertTrue(c.BtnSettingsUpload.isDisabled());
            assertTrue(c.systemTab.isDisabled());
            // Before a connection, Connect is the only one of the checked buttons that is enabled.
            assertFalse(c.BtnConnect.isDisabled());
            // окна диалогов загружены вместе с главным
            assertTrue(c.authStage != null && c.calcStage != null && c.exportStage != null
                    && c.reportDlgStage != null && c.aboutStage != null && c.ewStage != null);
        });
    }

    @Test
    void calculatorComputesCompressibilityAndCopiesIt() throws Exception {
        Fx.run(() -> {
            c.uppT.setText("20");
            c.uppDavl.setText("3000");
            // The checks that follow expect the dialog fields to show the temperature and pressure
            // typed into the main window.
            c.calcBtnClicked(null);
        });
        String k = Fx.call(() -> {
            Node root = c.calcStage.getScene().getRoot();
            assertEquals("20", ((TextField) root.lookup("#ETemp")).getText());
            assertEquals("3000", ((TextField) root.lookup("#EPres")).getText());
            // Buttons are found by their visible text among nodes with the button style class, so
            // renaming a label breaks this lookup.
            for (Node n : root.lookupAll(".button"))
                if ("Рассчитать".equals(((Button) n).getText())) ((Button) n).fire();
            for (Node n : root.lookupAll(".button"))
                if ("Копировать".equals(((Button) n).getText())) ((Button) n).fire();
            return c.calcWindowController.EKsgf.getText();
        });
        double kv = Double.parseDouble(k);
        // A range is accepted instead of an exact value, while the copied text must equal the
        // field text exactly.
        assertTrue(kv > 0.85 && kv < 0.97, k);
        assertEquals(k, Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        Fx.run(() -> c.calcStage.close());
    }

    @Test
    void aboutShowsConfiguratorVersion() throws Exception {
        Fx.later(() -> c.aboutBtnClicked(null));
        Fx.waitFor("окно О программе", () -> c.aboutStage.isShowing(), 10);
        String v = Fx.call(() -> c.aboutWindowController.lblUpVersion.getText());
        Fx.run(() -> c.aboutStage.close());
        // Only the end of the label is compared, so any leading text passes.
        assertTrue(v.endsWith("1.45 (12.04.2025)"), v);
    }
}
