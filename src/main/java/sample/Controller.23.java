package sample;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

public class Controller implements Initializable
{
	public static Controller This;

    public TextField ECalRtcFreq;
    public TextField ECurRtcFreq;
    public Button BtnFirmwareOpen;
    public Tab firmwareTab;
    public ComboBox<String> cbCalp;
    public TextField ECalm;
    public TabPane tabPane;

    private int gsbProcId = 0;

    String newUpdateFileName = null;
    Integer newUpdateFileSize = 0;
    Double newUpdatePerc = 0.0;

    Integer g_updateFwVersion = 0;

    private void firmwareSaveRequest(DialogEvent event)
	{
        if (event.getEventType().getName().compareTo("DIALOG_CLOSE_REQUEST") == 0) {
            Alert v = (Alert) event.getSource();
            if (((ButtonType)v.getResult()).getButtonData().getTypeCode().compareTo("Y") == 0) {
                try
				{
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Выберите файл для сохранения");
                    fileChooser.setInitialFileName(newUpdateFileName);
                    File defDir = new File("C:/");
                    fileChooser.setInitialDirectory(defDir);
                    String ext = "";

                    if (gsbProcId == 0) ext = "*.gsb";
                    else ext = "*.gsb2";
					fileChooser.setInitialFileName("gsp01_" + FirmwareChecker.VersionToString(g_updateFwVersion) + "_" + g_updateFwVersion.toString());
					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Файл программы ГСП-Конфигуратор", new String[] {ext}));
					final File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());

                    if (res == null) {
                        return;
                    }

                    if (gsbProcId == 0 || gsbProcId == 1) {
                        Thread nf = new Thread(() -> {
                            try {
                                String url = "";
                                if (gsbProcId == 0)
                                    url = "https://updates.example/api/getPoBoardSetup.php";
                                else if (gsbProcId == 1)
                                    url = "https://updates.example/api/getPoBoardSetupProcL433.php";

                                URL website = new URL(url);
                                FileOutputStream fos = new FileOutputStream(res.getAbsolutePath());
                                InputStream in = website.openStream();
                                byte [] buffer = new byte[4096];
                                int n = -1;
                                int total = 0;
                                while ((n = in.read(buffer)) != -1)
                                {
                                    if (n > 0)
                                    {
                                        fos.write(buffer, 0, n);
                                    }
                                    total += n;
                                    newUpdatePerc = (total > 0? (double)total / newUpdateFileSize : 0) * 100;
                                    Platform.runLater(() -> {
                                        This.DataStatus.setVisible(true);
                                        This.DataStatus.setText("Идет загрузка обновления ГСП-01... " + String.format("%.1f", newUpdatePerc) + " %");
                                    });
                                }
                                fos.close();
                                Platform.runLater(() -> {
                                    MessageBoxNoWait("Загрузка обновления ГСП-01 успешно завершена", "Сообщение", Alert.AlertType.INFORMATION);
                                    This.DataStatus.setText("");
									tabPane.getSelectionModel().select(firmwareTab);
                                    BtnFirmwareOpen.fire();
                                });
                            }
                            catch(Exception e) {
                                System.out.println("Cannot load firmware update worker: " + e.toString());
                            }
                        });
                        nf.start();
                    }
                }
                catch (Exception e) {
                    System.out.println("Cannot load firmware update updateFirmwareCheckHandler: " + e.toString());
                    return;
                }
            }
        }
    }

    private void softwareSaveRequest(DialogEvent event)
	{
        if (event.getEventType().getName().compareTo("DIALOG_CLOSE_REQUEST") == 0) {
            Alert v = (Alert) event.getSource();
            if (((ButtonType)v.getResult()).getButtonData().getTypeCode().compareTo("Y") == 0) {
                try
				{
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Выберите файл для сохранения");
                    fileChooser.setInitialFileName(newUpdateFileName);
                    File defDir = new File("C:/");
                    fileChooser.setInitialDirectory(defDir);

					fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Файл программы ГСП-Конфигуратор", new String[] { "*.*"}));
					final File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());
					if (res != null) {
						Thread nf = new Thread(() -> {
							try {
								URL website = new URL("http://downloads.example/files/" + newUpdateFileName);
								FileOutputStream fos = new FileOutputStream(res.getAbsolutePath());
								InputStream in = website.openStream();
								byte [] buffer = new byte[4096];
								int n = -1;
								int total = 0;
								while ((n = in.read(buffer)) != -1)
								{
									if (n > 0)
									{
										fos.write(buffer, 0, n);
									}
									total += n;
									newUpdatePerc = (total > 0? (double)total / newUpdateFileSize : 0) * 100;
									Platform.runLater(() -> {
										This.DataStatus.setVisible(true);
                                        This.DataStatus.setText("Идет загрузка обновления... " + String.format("%.1f", newUpdatePerc) + " %");
									});
								}
								fos.close();
								Platform.runLater(() -> {
									MessageBoxNoWait("Загрузка обновления успешно завершена", "Сообщение", Alert.AlertType.INFORMATION);
									This.DataStatus.setText("");
								});
								Runtime.getRuntime().exec(new String[] { "explorer", res.getAbsolutePath() });
							}
							catch(Exception e) {
								System.out.println("Cannot load software update worker: " + e.toString());
							}
						});
						nf.start();
					}
                }
                catch (Exception e) {
                    System.out.println("Cannot load software update updateCheckHandler: " + e.toString());
                    return;
                }
            }
        }
    }

    // Expected RTC frequency after applying the CALP/CALM calibration values
    private void rtcCalibChanged(ObservableValue observable, Number oldValue, Number newValue)
    {
		if (ECurRtcFreq.getText().isEmpty())
		{
			ECalRtcFreq.setText("");
			return;
		}
        double calp = cbCalp.getSelectionModel().getSelectedIndex();
        double calm = ECalm.getText().isEmpty() ? 0.0 : Double.valueOf(ECalm.getText());
        double curv = Double.valueOf(ECurRtcFreq.getText());

        Double calv = curv * (1.0 + (512 * calp - calm) / (1048576 + calm - 512 * calp));
        ECalRtcFreq.setText(calv.toString());
    }

    private static void lengthLimitChanged(TextField f, Integer limit, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.intValue() > oldValue.intValue()) {
			if (f.getText().length() >= limit) {// проверяем длину нового значения
				f.setText(f.getText().substring(0, limit));// урезаем вводимое значение до maxLength
			}
		}
    }

    private static void floatLimitChanged(TextField f, Float fmin, Float fmax, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.floatValue() > oldValue.floatValue()) {
            Float v = Float.valueOf(f.getText());
            if (v < fmin)
                f.setText(fmin.toString());
            else if (v > fmax)
                f.setText(fmax.toString());
        }
    }

    private static void intLimitChanged(TextField f, Integer imin, Integer imax, ObservableValue observable, Number oldValue, Number newValue)
    {
        if (newValue.intValue() > oldValue.intValue()) {
            Integer v = Integer.valueOf(f.getText());
            if (v < imin)
                f.setText(imin.toString());
            else if (v > imax)
                f.setText(imax.toString());
        }
    }
}
