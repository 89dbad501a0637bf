package sample;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogEvent;
import javafx.util.Duration;
import org.json.JSONObject;

public class Controller implements Initializable {
    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;
    public static LocalDateTime UP_VERSION_DATE = LocalDateTime.of(2025, 4, 12, 0, 0);
    public Integer g_fullVersion;
    private int gsbProcId = 0;
    // newer software version found on the server
    String newUpdateVer = null;
    // executable for update
    String newUpdateFileName = null;
    // size of executable
    Integer newUpdateFileSize = 0;
    public EventHandler<DialogEvent> updateCheckHandler = (event) -> _lambda$new$12(event);
    Timeline updateCheckTimer = new Timeline(new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            try {

                updateCheckTimer.stop();
                URL website = new URL("http://www.vendor-site.example/files/gsp-config-ver.txt");
                try (InputStream in = website.openStream()) {
                    StringBuilder textBuilder = new StringBuilder();
                    try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
                        int c = 0;
                        while ((c = reader.read()) != -1) {
                            textBuilder.append((char) c);
                        }
                    }
                    String[] vers = textBuilder.toString().split("\r\n");

                    boolean bNewVersion = IsNewVersion(vers, UP_VERSION_HI, UP_VERSION_LOW, UP_VERSION_DATE);
                    if ( bNewVersion ) {
                        newUpdateVer = vers[0];
                        newUpdateFileName = vers[2];
                        newUpdateFileSize = Integer.parseInt(vers[3]);
                        boolean enabled = false;
                        if ( vers.length > 4) {
                            enabled = Integer.parseInt(vers[4]) == 1;
                        }
                        if ( enabled){
                            MessageBox2("Обнаружена новая версия ПО " + vers[0] + " от " + vers[1] + "\r\nСкачать обновление?",
                                    "Сообщение", Alert.AlertType.INFORMATION,
                                    updateCheckHandler,
                                    ButtonType.YES, ButtonType.NO );
                        }
                    }

                }
            } catch ( Exception ex){
                System.out.println("Cannot check software update: " + ex.toString());

            }
        }
        private boolean IsNewVersion(String[] vers, int upVersionHi, int upVersionLow, LocalDateTime upVersionDate){
            //vers: 0 - version; 1 - date; 2 - filename
            // returns true if vers[0] is newer
            String[] hl = vers[0].split("\\.");
            int hi = Integer.parseInt(hl[0]);
            int low = Integer.parseInt(hl[1]);
            // the date is not compared
            if ( hi > upVersionHi)
                return true;
            else if(hi == upVersionHi && low > upVersionLow)
                return true;
            return false;
        }
    }));

    Integer g_updateFwVersion = 0;
    public EventHandler<DialogEvent> updateFirmwareCheckHandler = (event) -> _lambda$new$16(event);
    Timeline updateFirmwareCheckTimer = new Timeline(new KeyFrame(Duration.seconds(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            try {

                updateFirmwareCheckTimer.stop();
                String url = "";
                if ( gsbProcId == 0)
                    url = "https://fw-portal.example/api/getversionactual.php";
                else if ( gsbProcId == 1)
                    url = "https://fw-portal.example/api/getversionactualL433.php";
                if (url.isEmpty())
                    return;
                URL website = new URL(url);
                try (InputStream in = website.openStream()) {
                    StringBuilder textBuilder = new StringBuilder();
                    try (Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName(StandardCharsets.UTF_8.name())))) {
                        int c = 0;
                        while ((c = reader.read()) != -1) {
                            textBuilder.append((char) c);
                        }
                    }
                    JSONObject obj = new JSONObject(textBuilder.toString());

                    Integer ver = obj.getInt("version");
                    g_updateFwVersion = ver;
                    if ( ver > g_fullVersion ){
                        MessageBox2("Обнаружена новая версия ГСП-01 " + FirmwareChecker.VersionToString(ver) +
                                                        "\r\nСкачать обновление?",
                                "Сообщение", Alert.AlertType.INFORMATION,
                                updateFirmwareCheckHandler,
                                ButtonType.YES, ButtonType.NO );
                    }

                }
            } catch ( Exception ex){
                System.out.println("Cannot check firware update: " + ex.toString());

            }
        }
        private boolean IsNewVersion(String[] vers, int upVersionHi, int upVersionLow, LocalDateTime upVersionDate){
            //vers: 0 - version; 1 - date; 2 - filename
            // returns true if vers[0] is newer
            String[] hl = vers[0].split("\\.");
            int hi = Integer.parseInt(hl[0]);
            int low = Integer.parseInt(hl[1]);
            // the date is not compared
            if ( hi > upVersionHi)
                return true;
            else if(hi == upVersionHi && low > upVersionLow)
                return true;
            return false;
        }
    }));
    Timeline autokillTimer = new Timeline(new KeyFrame(Duration.minutes(5), new EventHandler<ActionEvent>() {
        @Override public void handle(ActionEvent actionEvent) {
            // kill software
            System.exit(0);

        }
    }));
    private GprsMogLog g_gprs_mog_log = new GprsMogLog() ;

}
