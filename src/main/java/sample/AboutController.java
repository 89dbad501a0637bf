/*
 * Fills an about view with version, complex-number, type and IMEI/ICCID text, and opens a web page
 * from each of two hyperlinks. Static helpers build the version strings from raw numbers and
 * dates. The parent controller and stage are handed in through setParent and setStage. imei and
 * iccid are both stored so that either setter can rebuild the one shared label from both values.
 */
package sample;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AboutController implements Initializable {
    public Controller parent;
    public Stage thisStage;
    public VBox aboutTab;

    public Hyperlink manufLink;
    public Hyperlink distrLink;

    public Label lblUpVersion;
    public Label lblDownVersion;

   /**
    * Shared formatter giving day.month.year with two-digit day and month; it is used for both
    * version dates.
    */
   public static DateTimeFormatter dateTimeDayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public Label lblImei;
    public Label lblGspType;
    public Label lblCpxNum;
    private String imei;
    private String iccid;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both start as empty strings so that setImei and setIccid can call isEmpty and
        // concatenate before the other value has been set.
        imei = "";
        iccid = "";
        manufLink.setBorder(Border.EMPTY);
        manufLink.setPadding(new Insets(4,0,4,0));
        distrLink.setBorder(Border.EMPTY);
        distrLink.setPadding(new Insets(4,0,4,0));
    }

    public void setParent(Controller c) {
        parent = c;
    }

    public void setStage(Stage c) {
        thisStage = c;
    }

    public static String GetUpVersionStr(Integer versionHi, Integer versionLo, LocalDateTime versionDate) {
        // Example: versionHi 3 and versionLo 12 give "3.12", followed by the formatted date in
        // parentheses; a null date throws NullPointerException.
        return "Номер версии ГСП-Конфигуратора: " + versionHi + "." + versionLo + " ("+ versionDate.format(dateTimeDayFormatter) + ")";
    }

    public void setUpVersion(Integer versionHi, Integer versionLo, LocalDateTime versionDate) {
       lblUpVersion.setText(GetUpVersionStr(versionHi, versionLo, versionDate));
   }

    public static String FWVersionToStr(Integer version) {
        // Delegates entirely to FirmwareChecker.VersionToString, which defines the format.
        return FirmwareChecker.VersionToString(version);
    }

    public void setDownVersion(Integer version, LocalDateTime versionDate) {
        lblDownVersion.setText("Номер версии ПО: " + FWVersionToStr(version) + " (" + versionDate.format(dateTimeDayFormatter) + ")");
    }

    public void setCpxNum(Integer cpxNum) {
        // cpxNum must be non-null, because toString is called on it directly.
        lblCpxNum.setText("Зав.№ комплекса: " + cpxNum.toString());
    }

    public void setDownGspType(Integer crtType) {
        // The type number indexes the name table in BaseReportCreator.GetCompexName, so values
        // outside 0..9 throw IndexOutOfBoundsException.
        lblGspType.setText("Типоразмер: " + BaseReportCreator.GetCompexName(crtType));
    }

    public String getCtrType() {
        // Returns the whole label text, including its prefix, not the numeric type.
        return lblGspType.getText();
    }

    public void manufLinkClicked(ActionEvent actionEvent) {
        try {
            // Exceptions are only printed as stack traces, so a failed browse leaves the window
            // unchanged and shows no message.
            Desktop.getDesktop().browse(new URL("http://www.manufacturer.example/").toURI());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public void setImei(String s) {
        imei = s;
        String extraIccid = "";
        // The ICCID part is added only when it is non-empty, so without an ICCID the label shows
        // just the IMEI.
        if(!iccid.isEmpty()) extraIccid = ", ICCID: " + iccid;
        lblImei.setText("IMEI: " + imei + extraIccid);
    }

    public String getImei() {
        return imei;
    }

    public void setIccid(String s) {
        // Mirrors setImei: each setter rebuilds the full label from both stored values, so the
        // order of the two calls does not matter.
        iccid = s;
        String extraIccid = "";
        if(!iccid.isEmpty()) extraIccid = ", ICCID: " + iccid;
        lblImei.setText("IMEI: " + imei + extraIccid);
    }

    public String getIccid() {
        return iccid;
    }

    public void distrLinkClicked(ActionEvent actionEvent) {
        try {
            Desktop.getDesktop().browse(new URL("http://www.distributor.example/").toURI());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
