package sample;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class Controller implements Initializable {
    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;
    public static LocalDateTime UP_VERSION_DATE = LocalDateTime.of(2025, 4, 12, 0, 0);
    public ModbusController mbController;
    public MBRegManager mbRegManager;
    public access_group_t g_user = new access_group_t();
    public boolean skipLoginIteration = false;
    public Integer g_fullVersion;
    public Integer g_fullVersionDate;
    public boolean g_PovMode = false;
    public Integer g_gprsWorking = 0;
    public Integer g_bleWorking = 0;
    public Integer g_balanceTask = 0;
    public LocalDateTime g_dt = LocalDateTime.now();
    public String g_complexSN = "";
    public String g_counterSN = "";
    public TextField gprs_apn;
    public Hyperlink AccessLevelCap;
    public Tab connectionTab;
    public Label gprsStatusLabel;
    public Label lblTempInternal;
    public Label httpStatusLabel;
    public Label poverkaStatusLabel;
    public Tab poverkaTab;
    public Label elPlombaLabel;
    public Label gasCloudStatusLabel;
    public Label lblSimBalance;
    public Button BtnGetBalance;
    public Tab infoTab;
    public TextArea EGeneralInfo;
    public ImageView imgVbatUp;
    public Label lblVbatUp;
    public CheckBox chBServerMqtt;
    public Label mqttStatusLabel;
    public Label DateTimeLabel;
    public Tab systemTab;
    public static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    public static DateTimeFormatter dateTimeDayFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private boolean gasCloudEnabled = false;
    private boolean mqttEnabled = false;
    private int gsbProcId = 0;
    AboutController aboutWindowController;
    private GprsMogLog g_gprs_mog_log = new GprsMogLog();
    ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];

    Timeline dateTimeTimer = new Timeline(new KeyFrame(
            Duration.seconds(2.0),
            new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    System.out.println("this is called every 2 seconds on UI thread");
                    if (!Controller.this.mbController.getConnected()) {
                        Controller.this.dateTimeTimer.stop();
                        Controller.this.DateTimeLabel.setVisible(false);
                        Controller.this.AccessLevelCap.setVisible(false);
                        Controller.this.DateTimeLabel.setText("");
                        Controller.this.AccessLevelCap.setText("");
                        Controller.this.elPlombaLabel.setVisible(false);
                        Controller.this.elPlombaLabel.setText("");
                        Controller.this.imgVbatUp.setVisible(false);
                        Controller.this.lblVbatUp.setVisible(false);
                    } else {
                        ArrayList<MBReg> data = new ArrayList<>();
                        data.add(Controller.this.mbRegManager.GetReg("cd_day"));
                        data.add(Controller.this.mbRegManager.GetReg("cd_month"));
                        data.add(Controller.this.mbRegManager.GetReg("cd_year"));
                        data.add(Controller.this.mbRegManager.GetReg("cd_hour"));
                        data.add(Controller.this.mbRegManager.GetReg("cd_minute"));
                        data.add(Controller.this.mbRegManager.GetReg("cd_second"));
                        data.add(Controller.this.mbRegManager.GetReg("ro_auth_user_group"));
                        data.add(Controller.this.mbRegManager.GetReg("mbr_electroPlomba"));
                        if (FirmwareChecker.IsL433Version(Controller.this.g_fullVersion)) {
                            data.add(Controller.this.mbRegManager.GetReg("mbr_vbatOst"));
                            Controller.this.errorsViewData[5].isInited = true;
                        } else {
                            Controller.this.errorsViewData[5].isInited = false;
                        }

                        if (Controller.this.connectionTab.isSelected()) {
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprs_signal_level"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprs_state"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprsErrors"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_lastCommandIdx"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprsLastSendStatus"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpError"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpProgress"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpState"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpCurrentTask"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpActiveTasks"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_powerBoostFailed"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskActive"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskDate"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskTime"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskPres"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskTemp"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_schedTaskKsgf"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_updateTaskActive"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_updateTaskDate"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_updateTaskTime"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_updateTaskVersion"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_lastServerRequestStatus"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_lastServerRequestError"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_sentDataCount"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_ostDataCount"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpTimeout"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpTimeLeft"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprsRetryCnt"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprsMaxRetry"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mog_sched_state"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mog_retry"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mog_nextts"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_gprsWorking"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_bleWorking"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_balanceTask"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_isLTE"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttMoStatus"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttMtStatus"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttRetry"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttLastScheduledTs"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttSendDataCnt"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttError"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttPacketCnt"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttTimeoutMax"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttWaitTillNext"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttWaitTillNextCtr"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttTimeoutCtr"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mqttServerRespStat"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_lastEmailSendTs"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_lastSrvSendTs"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_httpGprsRetryCnt"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_last_gprs_dateiso"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_last_gprs_timeiso"));
                            MBRequest metaReq = Controller.this.CreateReadStringPacket(Controller.this.mbController.getAddress(), 25, priority_t.HOLDING_PRIORITY, null);
                            MBPacket answerMeta = new MBPacket();
                            if (MBState.mbOk == Controller.this.mbController.getRtu().SendAndReadSync(metaReq.packet, answerMeta)) {
                                Controller.this.g_gprs_mog_log = Controller.this.ConvertAnswerToGprsMogLog(answerMeta.data);
                            }

                            Controller.this.mbController.AddMBRequest(Controller.this.CreateReadStringPacket(Controller.this.mbController.getAddress(), 27, priority_t.HOLDING_PRIORITY, Controller.this.CreateReadStringCallback()));
                        }

                        if (Controller.this.systemTab.isSelected()) {
                            data.add(Controller.this.mbRegManager.GetReg("mbr_temp_internal"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_temp_uncalib"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_temp_internalSaved"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_vdda"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mainBatteryVolt"));
                            data.add(Controller.this.mbRegManager.GetReg("iv_t"));
                        }

                        if (Controller.this.poverkaTab.isSelected()) {
                            data.add(Controller.this.mbRegManager.GetReg("mbr_vPov"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_vstPov"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_menuMode"));
                            data.add(Controller.this.mbRegManager.GetReg("iv_t"));
                        }

                        if (Controller.this.infoTab.isSelected()) {
                            data.add(Controller.this.mbRegManager.GetReg("mbr_setSNcounter"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_setSNcomplex"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_vdda"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_mainBatteryVolt"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendCount"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeDispNewBat"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeGprsNewBat"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeUsbNewBat"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendErr"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendOk"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeDisp"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeGprs"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeLeft"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeNewBat"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeUsb"));
                            data.add(Controller.this.mbRegManager.GetReg("mbr_stats_timeTotal"));
                        }

                        MBCallback cb = new MBCallback();
                        cb.addListener((request, answer, user_data) -> {
                            Controller.this.g_dt = LocalDateTime.of(Controller.this.mbRegManager.GetReg("cd_year").AsInt(), Controller.this.mbRegManager.GetReg("cd_month").AsInt(), Controller.this.mbRegManager.GetReg("cd_day").AsInt(), Controller.this.mbRegManager.GetReg("cd_hour").AsInt(), Controller.this.mbRegManager.GetReg("cd_minute").AsInt(), Controller.this.mbRegManager.GetReg("cd_second").AsInt());
                            Controller.this.DateTimeLabel.setText("\u0414\u0430\u0442\u0430 \u0438 \u0432\u0440\u0435\u043c\u044f: " + Controller.dateTimeFormatter.format(Controller.this.g_dt));
                            int auth_user = Controller.this.mbRegManager.GetReg("ro_auth_user_group").AsInt();
                            if (Controller.this.g_user.value != auth_user && !Controller.this.skipLoginIteration) {
                                Controller.this.g_user = new access_group_t(Integer.valueOf(auth_user));
                                Controller.this.UpdateAccessLevelCap(Controller.this.g_user);
                                Controller.this.SystemSettingsTabVisible(Controller.this.g_user);
                                Controller.this.FirmwareUpgradeTabVisible(Controller.this.g_user);
                                Controller.this.ArchiveTabVisible(Controller.this.g_user);
                                Controller.this.SetSettingsTabAccess(Controller.this.g_user);
                            }

                            Controller.this.skipLoginIteration = false;
                            Controller.this.ShowElectroPlomba();
                            if (Controller.this.connectionTab.isSelected()) {
                                Long sentDataCount = Controller.this.mbRegManager.GetReg("mbr_sentDataCount").AsLong();
                                Long ostDataCount = Controller.this.mbRegManager.GetReg("mbr_ostDataCount").AsLong();
                                Integer httpTimeout = Controller.this.mbRegManager.GetReg("mbr_httpTimeout").AsInt();
                                Integer httpTimeLeft = Controller.this.mbRegManager.GetReg("mbr_httpTimeLeft").AsInt();
                                Integer gprsRetryCnt = Controller.this.mbRegManager.GetReg("mbr_gprsRetryCnt").AsInt();
                                Integer gprsMaxRetry = Controller.this.mbRegManager.GetReg("mbr_gprsMaxRetry").AsInt();
                                boolean isLTESupported = Controller.this.mbRegManager.GetReg("mbr_isLTE").AsInt() != 0;
                                String extraHttpInfo = "";
                                Integer httpState = Controller.this.mbRegManager.GetReg("mbr_httpState").AsInt();
                                Long lastEmailTs = Controller.this.mbRegManager.GetReg("mbr_lastEmailSendTs").AsLong();
                                Long lastSrvTs = Controller.this.mbRegManager.GetReg("mbr_lastSrvSendTs").AsLong();
                                Integer httpRetryCnt = Controller.this.mbRegManager.GetReg("mbr_httpGprsRetryCnt").AsInt();
                                Controller.this.mbRegManager.GetReg("mbr_last_gprs_dateiso").AsInt();
                                Controller.this.mbRegManager.GetReg("mbr_last_gprs_timeiso").AsInt();
                                boolean isOldRetrySystem = (Controller.this.g_fullVersion & 255) < 32;
                                if (httpState == 11) {
                                    extraHttpInfo = ". \u0414\u0430\u043d\u043d\u044b\u0435: ( " + sentDataCount + " / " + ostDataCount + " ), \u0442\u0430\u0439\u043c\u0430\u0443\u0442: (" + httpTimeLeft + " / " + httpTimeout + " )";
                                } else if (httpState == 12) {
                                    extraHttpInfo = ". \u0422\u0430\u0439\u043c\u0430\u0443\u0442: (" + httpTimeLeft + " / " + httpTimeout + " )";
                                }

                                String s = "\u0421\u0442\u0430\u0442\u0443\u0441 GPRS: " + (Controller.this.g_gprsWorking > 0 ? "\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e") + "\r\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0441\u0438\u0433\u043d\u0430\u043b\u0430: " + Controller.this.mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "; \u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438: " + Controller.this.GetEmailByServerStat(Controller.this.mbRegManager.GetReg("mbr_gprs_state").AsInt()) + "\r\n\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438: " + Controller.this.GetEmailByServerProgressTxt(httpState) + extraHttpInfo + "\r\n{result: " + Controller.this.mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt().toString() + "; error: " + Controller.this.mbRegManager.GetReg("mbr_lastServerRequestError").AsInt().toString() + "}\r\n";
                                if (Controller.this.gsbProcId == 0) {
                                    s = s + "\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u0438\u0442\u0430\u043d\u0438\u044f GPRS: " + (Controller.this.mbRegManager.GetReg("mbr_powerBoostFailed").AsInt() != 0 ? "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u0430\u0440\u044f\u0434\u0430" : "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u0440\u044f\u0434") + "\r\n";
                                }

                                s = s + "\u041e\u0448\u0438\u0431\u043a\u0438 GPRS: " + Controller.this.GprsErrorsToStr(Controller.this.mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\n";
                                if (isOldRetrySystem) {
                                    s = s + "\u041f\u043e\u0432\u0442\u043e\u0440\u044b: " + gprsRetryCnt + "/" + gprsMaxRetry;
                                } else {
                                    s = s + "\u041f\u043e\u0432\u0442\u043e\u0440\u044b: " + gprsRetryCnt + "/" + GprsMogLog.GetMogNextDateTime(lastEmailTs, Controller.dateTimeFormatter);
                                }

                                Controller.this.gprsStatusLabel.setText(s);
                                s = "\u0421\u0442\u0430\u0442\u0443\u0441 GPRS: " + (Controller.this.g_gprsWorking > 0 ? "\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e") + "\r\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0441\u0438\u0433\u043d\u0430\u043b\u0430: " + Controller.this.mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438: " + httpState.toString() + extraHttpInfo + "\r\n\u0422\u0435\u043a\u0443\u0449\u0430\u044f \u0437\u0430\u0434\u0430\u0447\u0430: " + Controller.this.mbRegManager.GetReg("mbr_httpCurrentTask").AsInt().toString() + "\r\n\u0412\u0441\u0435\u0433\u043e \u0437\u0430\u0434\u0430\u0447: " + Controller.this.mbRegManager.GetReg("mbr_httpActiveTasks").AsInt().toString() + "\r\n\u041f\u0440\u043e\u0433\u0440\u0435\u0441\u0441: " + Controller.this.mbRegManager.GetReg("mbr_httpProgress").AsInt() / 100.0 + " %; \u041e\u0448\u0438\u0431\u043a\u0438: " + Controller.this.mbRegManager.GetReg("mbr_httpError").AsInt().toString() + "\r\n";
                                if (isOldRetrySystem) {
                                    s = s + "\u041f\u043e\u0432\u0442\u043e\u0440\u044b: " + gprsRetryCnt + "/" + gprsMaxRetry + "\r\n";
                                } else {
                                    s = s + "\u041f\u043e\u0432\u0442\u043e\u0440\u044b: " + gprsMaxRetry + "/" + GprsMogLog.GetMogNextDateTime(lastSrvTs, Controller.dateTimeFormatter) + "/" + httpRetryCnt + "\r\n";
                                }

                                if (Controller.this.gsbProcId == 0) {
                                    s = s + "\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u0438\u0442\u0430\u043d\u0438\u044f GPRS: " + (Controller.this.mbRegManager.GetReg("mbr_powerBoostFailed").AsInt() != 0 ? "\u041d\u0435 \u0445\u0432\u0430\u0442\u0430\u0435\u0442 \u0437\u0430\u0440\u044f\u0434\u0430" : "\u041d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u0440\u044f\u0434") + "\r\n";
                                }

                                s = s + "\u041d\u0430\u043b\u0438\u0447\u0438\u0435 \u0437\u0430\u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u0439 \u0437\u0430\u0434\u0430\u0447\u0438: ";
                                if (Controller.this.mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 0) {
                                    s = s + "\u041d\u0435\u0442";
                                } else if (Controller.this.mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 1) {
                                    s = s + "\u0417\u0430\u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0430";
                                } else if (Controller.this.mbRegManager.GetReg("mbr_schedTaskActive").AsInt() == 2) {
                                    s = s + "\u0418\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0430";
                                }

                                s = s + "\r\n";
                                if (Controller.this.mbRegManager.GetReg("mbr_schedTaskActive").AsInt() != 0) {
                                    Integer schTime = Controller.this.mbRegManager.GetReg("mbr_schedTaskTime").AsInt();
                                    s = s + "    \u0414\u0430\u0442\u0430: " + Controller.this.mbRegManager.GetReg("mbr_schedTaskDate").AsInt().toString() + " " + Controller.this.GPRSHHMMToString(schTime) + "\r\n";
                                    s = s + "    \u0414\u0430\u0432\u043b\u0435\u043d\u0438\u0435: " + Controller.this.mbRegManager.GetReg("mbr_schedTaskPres").AsFloat().toString() + "\r\n    \u0422\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430: " + Controller.this.mbRegManager.GetReg("mbr_schedTaskTemp").AsFloat().toString() + "\r\n    \u041a\u043e\u044d\u0444. \u0441\u0436\u0438\u043c.: " + Controller.this.mbRegManager.GetReg("mbr_schedTaskKsgf").AsFloat().toString() + "\r\n";
                                }

                                s = s + "\u041d\u0430\u043b\u0438\u0447\u0438\u0435 \u0437\u0430\u0434\u0430\u0447\u0438 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f: ";
                                if (Controller.this.mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 0) {
                                    s = s + "\u041d\u0435\u0442";
                                } else if (Controller.this.mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 1) {
                                    s = s + "\u0417\u0430\u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0430\u043d\u0430";
                                } else if (Controller.this.mbRegManager.GetReg("mbr_updateTaskActive").AsInt() == 2) {
                                    s = s + "\u0418\u0441\u043f\u043e\u043b\u043d\u0435\u043d\u0430";
                                }

                                s = s + "\r\n";
                                if (Controller.this.mbRegManager.GetReg("mbr_updateTaskActive").AsInt() != 0) {
                                    Integer schTime = Controller.this.mbRegManager.GetReg("mbr_updateTaskTime").AsInt();
                                    s = s + "    \u0414\u0430\u0442\u0430: " + Controller.this.mbRegManager.GetReg("mbr_updateTaskDate").AsInt().toString() + " " + Controller.this.GPRSHHMMToString(schTime) + "\r\n";
                                    s = s + "    \u0412\u0435\u0440\u0441\u0438\u044f: " + FirmwareChecker.VersionToString(Controller.this.mbRegManager.GetReg("mbr_updateTaskVersion").AsInt()) + "\r\n";
                                }

                                s = s + "\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438: " + (Controller.this.mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt() != 0 ? "\u0423\u0441\u043f\u0435\u0448\u043d\u043e" : "\u041d\u0435 \u0443\u0441\u043f\u0435\u0448\u043d\u043e") + "\r\n";
                                if (Controller.this.mbRegManager.GetReg("mbr_lastServerRequestStatus").AsInt() == 0) {
                                    s = s + "\u041a\u043e\u0434 \u043e\u0448\u0438\u0431\u043a\u0438 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0439 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438: " + Controller.this.mbRegManager.GetReg("mbr_lastServerRequestError").AsInt() + "\r\n";
                                }

                                s = s + "\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435 GPRS: " + Controller.this.mbRegManager.GetReg("mbr_gprs_state").AsInt().toString() + "; ";
                                s = s + "\u041e\u0448\u0438\u0431\u043a\u0438 GPRS: " + Controller.this.GprsErrorsToStr(Controller.this.mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\n";
                                Controller.this.httpStatusLabel.setText(s);
                                boolean gasCloudEnabled = Controller.this.mbRegManager.GetReg("mbr_gasCloudEnabled").AsInt() > 0;
                                int retryCtr = Controller.this.mbRegManager.GetReg("mbr_mog_retry").AsInt();
                                String s1 = (!gasCloudEnabled ? "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445!\r\n" : "") + "\u0421\u0442\u0430\u0442\u0443\u0441 GPRS: " + (Controller.this.g_gprsWorking > 0 ? "\u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442" : "\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e") + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u043b\u0430\u043d\u0438\u0440\u043e\u0432\u0449\u0438\u043a\u0430: " + GprsMogLog.GetMogSchedState(Controller.this.mbRegManager.GetReg("mbr_mog_sched_state").AsInt()) + (retryCtr > 0 ? ", \u043f\u043e\u0432\u0442\u043e\u0440 \u2116" + retryCtr : "") + "\r\n\u0414\u0430\u0442\u0430 \u0438 \u0432\u0440\u0435\u043c\u044f \u0432\u044b\u0445\u043e\u0434\u0430 \u043d\u0430 \u0441\u0432\u044f\u0437\u044c (GMT): " + GprsMogLog.GetMogNextDateTime(Controller.this.mbRegManager.GetReg("mbr_mog_nextts").AsLong(), Controller.dateTimeFormatter) + "\r\n\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0441\u0438\u0433\u043d\u0430\u043b\u0430: " + Controller.this.mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\n" + (Controller.this.g_gprsWorking > 0 ? "\u0422\u0435\u043a\u0443\u0449\u0430\u044f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f: " : "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u044f: ") + GprsMogLog.GetMogCurrentStage(Controller.this.g_gprs_mog_log) + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0438: " + GprsMogLog.GetMogCurrentStatus(Controller.this.g_gprs_mog_log);
                                Controller.this.gasCloudStatusLabel.setText(s1);
                                Controller.this.g_gprsWorking = Controller.this.mbRegManager.GetReg("mbr_gprsWorking").AsInt();
                                Controller.this.g_bleWorking = Controller.this.mbRegManager.GetReg("mbr_bleWorking").AsInt();
                                Controller.this.g_balanceTask = Controller.this.mbRegManager.GetReg("mbr_balanceTask").AsInt();
                                Controller.this.BtnGetBalance.setDisable(Controller.this.g_gprsWorking != 0 || Controller.this.g_bleWorking != 0);
                                String slMqtt = "";
                                if (!isLTESupported) {
                                    Controller.this.chBServerMqtt.setText("MQTT (\u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f)");
                                    slMqtt = "MQTT \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442\u0441\u044f\r\n";
                                } else {
                                    Controller.this.chBServerMqtt.setText("MQTT");
                                }

                                boolean mqttEnabled = Controller.this.mbRegManager.GetReg("mbr_mqttEnabled").AsInt() > 0;
                                if (!mqttEnabled) {
                                    slMqtt = slMqtt + "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445!\r\n";
                                } else {
                                    slMqtt = slMqtt + "LTE: " + (Controller.this.g_gprsWorking > 0 ? "On" : "Off") + " CSQ: " + Controller.this.mbRegManager.GetReg("mbr_gprs_signal_level").AsInt().toString() + "\r\n\u0421\u043e\u0441\u0442\u043e\u044f\u043d\u0438\u0435: " + Controller.this.GetEmailByServerStat(Controller.this.mbRegManager.GetReg("mbr_gprs_state").AsInt()) + "\r\n\u041e\u0448\u0438\u0431\u043a\u0438 LTE: " + Controller.this.GprsErrorsToStr(Controller.this.mbRegManager.GetReg("mbr_gprsErrors").AsInt(), ", ", 16) + "\r\n\u0412\u044b\u0445\u043e\u0434 \u043d\u0430 \u0441\u0432\u044f\u0437\u044c (GMT): " + GprsMogLog.GetMogNextDateTime(Controller.this.mbRegManager.GetReg("mbr_mqttLastScheduledTs").AsLong(), Controller.dateTimeFormatter) + "\r\n\u041e\u0448\u0438\u0431\u043a\u0438 MQTT: " + Controller.this.mbRegManager.GetReg("mbr_mqttError").AsInt().toString() + "\r\n\u041f\u043e\u0432\u0442\u043e\u0440\u044b: " + gprsRetryCnt + "/" + gprsMaxRetry + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438: " + Controller.this.mbRegManager.GetReg("mbr_mqttMoStatus").AsInt().toString() + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 \u043e\u0442\u0432\u0435\u0442\u043e\u0432: " + Controller.this.mbRegManager.GetReg("mbr_mqttMtStatus").AsInt().toString() + "\r\n\u041f\u0440\u0438\u0448\u043b\u043e \u043f\u0430\u043a\u0435\u0442\u043e\u0432: " + Controller.this.mbRegManager.GetReg("mbr_mqttPacketCnt").AsInt().toString() + "\r\n\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e \u0437\u0430\u043f\u0438\u0441\u0435\u0439: " + Controller.this.mbRegManager.GetReg("mbr_mqttSendDataCnt").AsInt().toString() + "\r\n\u0422\u0430\u0439\u043c\u0438\u043d\u0433\u0438: " + Controller.this.mbRegManager.GetReg("mbr_mqttTimeoutMax").AsInt().toString() + "; " + Controller.this.mbRegManager.GetReg("mbr_mqttTimeoutCtr").AsInt().toString() + "; " + Controller.this.mbRegManager.GetReg("mbr_mqttWaitTillNext").AsInt().toString() + "; " + Controller.this.mbRegManager.GetReg("mbr_mqttWaitTillNextCtr").AsInt().toString() + "\r\n\u0421\u0442\u0430\u0442\u0443\u0441 2: " + Integer.toBinaryString(Controller.this.mbRegManager.GetReg("mbr_mqttServerRespStat").AsInt());
                                }

                                Controller.this.mqttStatusLabel.setText(slMqtt);
                            } else {
                                Controller.this.gprsStatusLabel.setText("");
                                Controller.this.httpStatusLabel.setText("");
                                Controller.this.gasCloudStatusLabel.setText("");
                                Controller.this.mqttStatusLabel.setText("");
                            }

                            if (Controller.this.infoTab.isSelected()) {
                                Controller.this.g_counterSN = Controller.this.mbRegManager.GetReg("mbr_setSNcounter").AsInt().toString();
                                Controller.this.g_complexSN = Controller.this.mbRegManager.GetReg("mbr_setSNcomplex").AsInt().toString();
                                String eg = Controller.this.EGeneralInfo.getText();
                                String s = "\u041d\u043e\u043c\u0435\u0440 \u0432\u0435\u0440\u0441\u0438\u0438 \u041f\u041e (\u043f\u0440\u043e\u0448\u0438\u0432\u043a\u0438): " + FirmwareChecker.VersionToString(Controller.this.g_fullVersion) + " (" + DateISOHelper.iso_to_date(Controller.this.g_fullVersionDate * 100).format(Controller.dateTimeDayFormatter) + ")\r\n";
                                s = s + AboutController.GetUpVersionStr(Integer.valueOf(Controller.UP_VERSION_HI), Integer.valueOf(Controller.UP_VERSION_LOW), Controller.UP_VERSION_DATE) + "\r\n";
                                s = s + "\u0417\u0430\u0432. \u043d\u043e\u043c\u0435\u0440 \u0441\u0447\u0435\u0442\u0447\u0438\u043a\u0430: " + Controller.this.g_counterSN + "\r\n";
                                s = s + "\u0417\u0430\u0432. \u043d\u043e\u043c\u0435\u0440 \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u0430: " + Controller.this.g_complexSN + "\r\n";
                                s = s + Controller.this.aboutWindowController.getCtrType() + "\r\n";
                                s = s + "\u0426\u0438\u0444\u0440\u043e\u0432\u0430\u044f \u043f\u043b\u043e\u043c\u0431\u0430: " + Controller.this.GetElectroPlombaStr() + "\r\n";
                                s = s + "IMEI: " + Controller.this.aboutWindowController.getImei() + "\r\n";
                                s = s + "ICCID: " + Controller.this.aboutWindowController.getIccid() + "\r\n";
                                s = s + "APN: " + Controller.this.gprs_apn.getText() + "\r\n";
                                s = s + "LTE: " + Controller.this.mbRegManager.GetReg("mbr_isLTE").AsInt() + "\r\n";
                                s = s + Controller.this.lblSimBalance.getText() + "\r\n";
                                s = s + "\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u043f\u0438\u0442\u0430\u043d\u0438\u044f \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u043e\u0440\u0430: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_vdda").AsFloat()) + " V\r\n";
                                s = s + "\u041d\u0430\u043f\u0440\u044f\u0436\u0435\u043d\u0438\u0435 \u043f\u0438\u0442\u0430\u043d\u0438\u044f \u043e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0431\u0430\u0442\u0430\u0440\u0435\u0438: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_mainBatteryVolt").AsFloat()) + " V\r\n";
                                s = s + "\u041e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0437\u0430\u0440\u044f\u0434: " + String.format("%.1f", Controller.this.mbRegManager.GetReg("mbr_vbatOst").AsFloat()) + " %\r\n";
                                s = s + "\u0414\u0430\u0442\u0430 \u0438 \u0432\u0440\u0435\u043c\u044f: " + Controller.dateTimeFormatter.format(Controller.this.g_dt) + "\r\n";
                                s = s + "\u041e\u0431\u0449\u0435\u0435 \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043e\u043a GPRS: " + Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendCount").AsInt() + "\r\n";
                                s = s + "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u0443\u0441\u043f\u0435\u0448\u043d\u044b\u0445 \u043e\u0442\u043f\u0440\u0430\u0432\u043e\u043a GPRS \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438: " + Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendOk").AsInt() + "\r\n";
                                s = s + "\u041a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043d\u0435\u0443\u0441\u043f\u0435\u0448\u043d\u044b\u0445 \u043e\u0442\u043f\u0440\u0430\u0432\u043e\u043a GPRS  \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438: " + Controller.this.mbRegManager.GetReg("mbr_stats_gprsSendErr").AsInt() + "\r\n";
                                s = s + "\u0412\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "\u0412\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u0434\u0438\u0441\u043f\u043b\u0435\u044f \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeDispNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "\u0412\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b GPRS \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeGprsNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "\u0412\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b USB \u043f\u043e\u0441\u043b\u0435 \u0437\u0430\u043c\u0435\u043d\u044b \u0431\u0430\u0442\u0430\u0440\u0435\u0438, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeUsbNewBat").AsInt() / 3600 + "\r\n";
                                s = s + "\u041e\u0431\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeTotal").AsInt() / 3600 + "\r\n";
                                s = s + "\u041e\u0431\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u0434\u0438\u0441\u043f\u043b\u0435\u044f, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeDisp").AsInt() / 3600 + "\r\n";
                                s = s + "\u041e\u0431\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b GPRS, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeGprs").AsInt() / 3600 + "\r\n";
                                s = s + "\u041e\u0431\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0440\u0430\u0431\u043e\u0442\u044b USB, \u0447: " + Controller.this.mbRegManager.GetReg("mbr_stats_timeUsb").AsInt() / 3600 + "\r\n";
                                if (eg.compareTo(s) != 0) {
                                    Controller.this.EGeneralInfo.setText(s);
                                }
                            }

                            if (Controller.this.systemTab.isSelected()) {
                                String s = "\u0422 \u043f\u043b\u0430\u0442\u044b: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_temp_internal").AsFloat()) + " \u00b0C\r\n";
                                s = s + "T \u043f\u043b\u0430\u0442\u044b 0\u00b0C: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_temp_internalSaved").AsFloat()) + " \u00b0C\r\n";
                                s = s + "T\u0433 \u043d\u0435\u043a\u0430\u043b\u0438\u0431: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_temp_uncalib").AsFloat()) + " \u00b0C\r\n";
                                s = s + "T\u0433 \u043a\u0430\u043b\u0438\u0431: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("iv_t").AsFloat()) + " \u00b0C\r\n";
                                s = s + "VDDA: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_vdda").AsFloat()) + " V;  ";
                                s = s + "Vbat: " + String.format(archdata_t.vstFormat, Controller.this.mbRegManager.GetReg("mbr_mainBatteryVolt").AsFloat()) + " V";
                                Controller.this.lblTempInternal.setText(s);
                            } else {
                                Controller.this.lblTempInternal.setText("");
                            }

                            if (Controller.this.poverkaTab.isSelected()) {
                                Controller.this.g_PovMode = Controller.this.mbRegManager.GetReg("mbr_menuMode").AsInt() == 3;
                                Controller.this.RefreshPovBtn(Controller.this.g_PovMode);
                                String s = "\u0420\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u0442\u044b \u043f\u043e\u0432\u0435\u0440\u043a\u0438:\r\n\u041e\u0431\u044a\u0435\u043c \u043f\u0440\u0438 \u0440.\u0443., \u043c\u00b3  " + String.format("%.6f", Controller.this.mbRegManager.GetReg("mbr_vPov").AsFloat()) + "\r\n\u041e\u0431\u044a\u0435\u043c, \u043f\u0440\u0438\u0432. \u043a \u0441.\u0443., \u043c\u00b3  " + String.format("%.6f", Controller.this.mbRegManager.GetReg("mbr_vstPov").AsFloat()) + "\r\n\u0418\u0437\u043c. \u0442\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430, \u00b0C  " + String.format("%.2f", Controller.this.mbRegManager.GetReg("iv_t").AsFloat());
                                Controller.this.poverkaStatusLabel.setText(s);
                            } else {
                                Controller.this.poverkaStatusLabel.setText("");
                            }

                        });
                        Controller.this.SendPackets(Controller.this.mbController.getAddress(), (byte)4, data, priority_t.HOLDING_PRIORITY, cb);
                        MBCallback cb2 = Controller.this.CreateJsonCallback();
                        Controller.this.mbController.AddMBRequest(Controller.this.CreateReadStringPacket(Controller.this.mbController.getAddress(), 62, priority_t.HOLDING_PRIORITY, cb2));
                    }
                }
            }, new KeyValue[0]));
}
