/*
 * Lets the user choose one of four access levels and, for levels 1 to 3, enter a numeric password,
 * then authenticates through the parent controller. Level 0 needs no password; it sends a lock
 * request and closes the window. The same list that fills the combo box is later used to turn the
 * chosen text back into a level index.
 */
package sample;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class AuthController implements Initializable {
    public ComboBox cbauth;
    public Button BtnAuth;
    public PasswordField epass1;
    public Label lpass1;
    public Controller parent;
    public Stage thisStage;
    public Pane mainPane;

    List<String> lcbauth;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        lcbauth = new ArrayList<>();
        lcbauth.add("Уровень доступа 0");
        lcbauth.add("Уровень доступа 1");
        lcbauth.add("Уровень доступа 2");
        lcbauth.add("Уровень доступа 3");
        cbauth.getItems().clear();
        cbauth.setItems(FXCollections.observableList(lcbauth));
        // Level 0 is the default, so the password label and field start out hidden.
        cbauth.setValue(lcbauth.get(0));
        lpass1.setVisible(false);
        epass1.setVisible(false);
    }

    public void clearPassInput() {
        epass1.clear();
    }

    public void setParent(Controller c) {
        parent = c;
    }

    public void setStage(Stage c) {
        thisStage = c;
    }

    public void cbauthchanged(ActionEvent actionEvent) {
        String item = (String) cbauth.getValue();
        // Every level other than 0 shows the password controls; the comparison ignores case.
        boolean isVisible = !item.equalsIgnoreCase("Уровень доступа 0");
        lpass1.setVisible(isVisible);
        epass1.setVisible(isVisible);
    }

    public void BtnAuthClicked(ActionEvent actionEvent) {
        // If SendHello fails, a warning is shown and nothing else is checked or sent.
        if(!parent.SendHello()) {
            Controller.MessageBox("Ошибка: авторизация",
                    "Нет соединения с вычислителем",
                    Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        // The position in lcbauth is the level number passed to Auth, so the order of the list
        // defines the levels.
        int authIdx = lcbauth.indexOf(cbauth.getValue());
        if(authIdx == 0){
            parent.SendLockAsync();
            thisStage.close();
        } else {
            if(epass1.getText().isEmpty()){
                Controller.MessageBox("Ошибка: авторизация",
                        "Пароль не задан!",
                        Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            // A limit of nine digits keeps the value inside int range: the largest such value,
            // 999999999, is below Integer.MAX_VALUE.
            if(epass1.getText().length() > 9) {
                Controller.MessageBox("Ошибка: авторизация",
                        "Пароль не должен превышать 9 цифр!",
                        Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            int passw = 0;
            try {
                passw = Integer.parseInt(epass1.getText());
            } catch (NumberFormatException e) {
                Controller.MessageBox("Ошибка: авторизация",
                        "Пароль должен состоять только из цифр!",
                        Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            // The field is cleared and the window closed only on success; on failure the dialog
            // stays open with the password still entered.
            if(parent.Auth(authIdx, passw)){
                epass1.setText("");
                thisStage.close();
            }
        }
    }
}
