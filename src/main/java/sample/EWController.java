/*
 * Controller with a TextFlow field and a public int s, which initialize changes from 0 to 2.
 */
package sample;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.text.TextFlow;

public class EWController implements Initializable {
    public TextFlow eventTextFlow;
    public int s = 0;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        s = 2;
    }
}
