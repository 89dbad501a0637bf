/*
 * Reads five numeric fields, converts them and passes them to Gost30319_2.CalcKsgf, then writes
 * the result with six decimals into EKsgf, whose text can be copied to the system clipboard. Every
 * field gets a decimal-only formatter. Five input fields also get a focus handler that blanks a
 * zero when the field is entered and restores 0 when it is left empty. Temperature and pressure
 * can be prefilled through setValues.
 */
package sample;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Stage;

public class CalcController implements Initializable {
    public Controller parent;
    public Stage thisStage;
    public TextField ETemp;
    public TextField EPres;
    public TextField EN2;
    public TextField ECO2;
    public TextField EKsgf;
    public TextField ERost;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ETemp.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        EPres.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        EN2.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        ECO2.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        ERost.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        EKsgf.setTextFormatter(new TextFormatter(Controller.filterDecimal));
        ETemp.focusedProperty().addListener( (obs, oldVal, newVal) -> focusEvent(ETemp, obs, oldVal, newVal) );
        EPres.focusedProperty().addListener( (obs, oldVal, newVal) -> focusEvent(EPres, obs, oldVal, newVal) );
        EN2.focusedProperty().addListener( (obs, oldVal, newVal) -> focusEvent(EN2, obs, oldVal, newVal) );
        ECO2.focusedProperty().addListener( (obs, oldVal, newVal) -> focusEvent(ECO2, obs, oldVal, newVal) );
        ERost.focusedProperty().addListener( (obs, oldVal, newVal) -> focusEvent(ERost, obs, oldVal, newVal) );
    }

    public void setParent(Controller c) {
        parent = c;
    }

    public void setStage(Stage c) {
        thisStage = c;
    }

    public void setValues(String temp, String press) {
        ETemp.setText(temp);
        EPres.setText(press);
    }

    public void CalcBtnClicked(ActionEvent actionEvent) {
        // Before the call the temperature is shifted by 273.15, the pressure is divided by 1000
        // and the two gas fields are divided by 100, while rost passes unchanged; for example, 20
        // in ETemp becomes 293.15 and 5 in EN2 becomes 0.05.
        double t = Double.parseDouble(ETemp.getText()) + 273.15;
        double p = Double.parseDouble(EPres.getText()) / 1000;
        double rost = Double.parseDouble(ERost.getText());
        double n2 = Double.parseDouble(EN2.getText()) / 100;
        double co2 = Double.parseDouble(ECO2.getText()) / 100;
        Double ksgf = Gost30319_2.CalcKsgf(t, p, rost, n2, co2);
        // String.format uses the default locale, which may write a comma as the decimal separator;
        // replacing it turns 0,998123 into 0.998123, which Double.parseDouble can read back.
        String sk = String.format("%.6f",ksgf);
        sk = sk.replace(',', '.');
        EKsgf.setText(sk);
    }

    public void CopyBtnClicked(ActionEvent actionEvent) {
        final ClipboardContent content = new ClipboardContent();
        content.putString(EKsgf.getText());
        Clipboard.getSystemClipboard().setContent(content);
    }

    // clears a zero value on focus gain, restores "0" for an empty field on focus loss
    void focusEvent(TextField tf, final ObservableValue<? extends Boolean> observable, final Boolean oldPropertyValue, final Boolean newPropertyValue) {
        // On focus gain an empty field is left alone, text equal to zero such as "0" or "0.00" is
        // cleared, and text that does not parse is kept as it is.
        if (newPropertyValue) {
            double v = 0.0;
            if(tf.getText().isEmpty())
                return;
            try {
                v = Double.parseDouble(tf.getText());
                if(v == 0.0)
                    tf.setText("");
            } catch (Exception e) {
            }
        } else {
            // On focus loss an empty field is refilled with "0", so a field the user visited and
            // left blank still holds a number.
            if(tf.getText().isEmpty())
                tf.setText("0");
        }
    }

}
