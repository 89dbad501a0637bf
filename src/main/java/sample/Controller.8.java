package sample;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;

public class Controller implements Initializable {

    public static int UP_VERSION_HI = 1;
    public static int UP_VERSION_LOW = 45;

    public int MaxRegs = 120;
    public ModbusController mbController;

    public MBRegManager mbRegManager;
    public Integer g_fullVersion;
    public ProgressIndicator DataProgressInd;
    public Label DataStatus;
    public Hyperlink ErrorsLink;
    public TableView<ErrorsViewItem> errorsTable;
    public Button Btn232Refresh;
    public Button BtnBluetoothSetup;
    public Button BtnBluetoothRefresh;
    public Button BtnGPRSSetup;
    public Button BtnGPRSRefresh;
    public Hyperlink AccessLevelCap;
    public Button BtnGPRSSendNow;
    public Button BtnCalibTemp0;
    public Button BtnCalibTemp1;
    public Button BtnRegCode;
    public Button BtnLicCode;
    public Button BtnSystemTempIntOffset;
    public Button BtnSystemErrorsReset;
    public ProgressBar ProgressBarFirmware;
    public Button BtnFirmwareUpload;
    public Label fwUpgradeLabel;
    public Tab serverTab;

    public Button BtnPoverkaCalc;
    public Button BtnPoverkaMode;

    public Button BtnSystemSoftReset;
    public ImageView imgVbatUp;
    public Label lblVbatUp;
    public Button BtnMqttRev;
    public Button BtnRtcCalib2;
    public Button BtnEmailSendStop;
    public ComboBox<String> comportList;
    public Button Btn232Setup;
    public Button BtnSettingsRefresh;
    public Button BtnSettingsUpload;
    public Button BtnAuth;
    public Button BtnPassChange;
    public Button BtnTimeShift;
    public Button BtnSystemRefresh;
    public Button BtnSystemUpload;
    public Button BtnSystemReset;
    public Button BtnSystemDatetime;
    public Button BtnRTCCalib;
    public Button BtnRTCCalibStart;
    public Button BtnRTCCalibStop;
    public Label DateTimeLabel;
    public Button BtnArchLoad;

    MBCallback connectCB = new MBCallback();

    FirmwareLoader fwLoader = null;

    //Methods

    void SendPacketsSync(byte addr, byte command, ArrayList<MBReg> regs,
            ArrayList<MBPacket> ans) {
        ArrayList<MBPacket> opt = new ArrayList<>();
        Collections.sort(regs);
        OptimizeMBPackets(addr, command, regs, opt);

        for (int i = 0; i < opt.size(); i++) {
            MBPacket answer = new MBPacket();
            if (MBState.mbOk
                    == mbController.getRtu().SendAndReadSync(opt.get(i),
                            answer)) {
                ans.add(answer);
                mbController.ProcessModbusRequest(opt.get(i), answer);
            }
        }
    }

    // Groups registers with consecutive addresses into as few read/write packets as possible
    void OptimizeMBPackets(byte addr, byte command, ArrayList<MBReg> pack,
            ArrayList<MBPacket> opt) {
        if (pack.isEmpty()) {
            return;
        }
        opt.clear();

        if (command == 4 || command == 3 || command == 2) {
            int ctr = 0, start_addr = 0, next_addr = 0;
            int psz, i;
            RegType rt;

            psz = pack.size();

            if (command == 0x04) {
                rt = RegType.rtInput;
            } else if (command == 0x03) {
                rt = RegType.rtHolding;
            } else {
                rt = RegType.rtDiscrete;
            }

            for (i = 0; i < psz; i++) {
                if (pack.get(i).regType.compareTo(rt) == 0) {
                    if (next_addr != 0) {
                        if (pack.get(i).addr != next_addr
                                || ctr > MaxRegs
                                || ctr > 120) {
                            MBPacket p = new MBPacket();
                            p.Addr = addr;
                            p.CommandNo = command;

                            ByteBuffer buffer = ByteBuffer.allocate(4);
                            buffer.putShort((short) start_addr);
                            buffer.putShort((short) ctr);
                            p.data.add(buffer.get(0));
                            p.data.add(buffer.get(1));
                            p.data.add(buffer.get(2));
                            p.data.add(buffer.get(3));

                            opt.add(p);
                            ctr = start_addr = next_addr = 0;
                        }
                    }

                    if (start_addr == 0) {
                        start_addr = pack.get(i).addr;
                    }
                    ctr += pack.get(i).GetBufSize();
                    next_addr = pack.get(i).addr + pack.get(i).GetBufSize();
                }
            }

            if (next_addr != 0) {
                MBPacket p = new MBPacket();
                p.Addr = addr;
                p.CommandNo = command;

                ByteBuffer buffer = ByteBuffer.allocate(4);
                buffer.putShort((short) start_addr);
                buffer.putShort((short) ctr);
                p.data.add(buffer.get(0));
                p.data.add(buffer.get(1));
                p.data.add(buffer.get(2));
                p.data.add(buffer.get(3));
                opt.add(p);
            }
        } else if (command == 0x10) {
            int ctr = 0, start_addr = 0, next_addr = 0;
            int psz, i, j, k;
            RegType rt = RegType.rtHolding;
            ArrayList<Short> wdata = new ArrayList<>();
            psz = pack.size();

            for (i = 0; i < psz; i++) {
                if (pack.get(i).regType.compareTo(rt) == 0) {
                    if (next_addr != 0) {

                        if (pack.get(i).addr != next_addr
                                || ctr > MaxRegs
                                || ctr > 120) {
                            MBPacket p = new MBPacket();
                            p.Addr = addr;
                            p.CommandNo = command;

                            ByteBuffer buffer = ByteBuffer.allocate(5 + ctr * 2);
                            buffer.putShort((short) start_addr);
                            buffer.putShort((short) ctr);
                            buffer.put((byte) (ctr * 2));

                            for (k = 0; k < wdata.size(); k++) {
                                buffer.putShort(wdata.get(k));
                            }

                            for (j = 0; j < buffer.limit(); j++) {
                                p.data.add(buffer.get(j));
                            }

                            opt.add(p);
                            ctr = start_addr = next_addr = 0;
                            wdata.clear();
                        }
                    }

                    if (start_addr == 0) {
                        start_addr = pack.get(i).addr;
                    }

                    ctr += pack.get(i).GetBufSize();
                    next_addr = pack.get(i).addr + pack.get(i).GetBufSize();

                    pack.get(i).val.position(0);

                    if (pack.get(i).dataType.compareTo(DataType.dtChar) == 0
                            || pack.get(i).dataType.compareTo(DataType.dtInt16)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtFloat)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtDouble)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(3));
                        wdata.add(pack.get(i).val.asShortBuffer().get(2));
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                    } else if (pack.get(i).dataType.compareTo(DataType.dtLong)
                            == 0) {
                        wdata.add(pack.get(i).val.asShortBuffer().get(0));
                        wdata.add(pack.get(i).val.asShortBuffer().get(1));
                    }
                }
            }

            if (next_addr != 0) {
                MBPacket p = new MBPacket();
                p.Addr = addr;
                p.CommandNo = command;

                ByteBuffer buffer = ByteBuffer.allocate(5 + ctr * 2);
                buffer.putShort((short) start_addr);
                buffer.putShort((short) ctr);
                buffer.put((byte) (ctr * 2));
                for (k = 0; k < wdata.size(); k++) {
                    buffer.putShort(wdata.get(k));
                }

                for (j = 0; j < buffer.limit(); j++) {
                    p.data.add(buffer.get(j));
                }

                opt.add(p);
            }
        }
    }

    public String ConvertAnswerToString(ArrayList<Byte> data) {
        if (data.size() - 2 <= 0) {
            return "";
        }

        int i;
        byte[] arr = new byte[data.size() - 2];

        for (i = 2; i < data.size(); i++) {
            arr[i - 2] = data.get(i);
        }

        return new String(arr, StandardCharsets.UTF_8);
    }

    public String ConvertAnswerToString2(ArrayList<Byte> data) {
        if (data.size() - 3 <= 0) {
            return "";
        }

        int i;
        byte[] arr = new byte[data.size() - 3];

        for (i = 3; i < data.size(); i++) {
            arr[i - 3] = data.get(i);
        }

        return new String(arr, StandardCharsets.UTF_8);
    }

    public GprsFileMetaInfo ConvertAnswerToMetaInfo(ArrayList<Byte> data) {
        int i;
        byte[] arr = new byte[data.size() - 3];

        for (i = 3; i < data.size(); i++) {
            arr[i - 3] = data.get(i);
        }

        return GprsArchCreator.ExtractMetaInfo(arr);
    }

    public GprsMogLog ConvertAnswerToGprsMogLog(ArrayList<Byte> data) {
        GprsMogLog ctx = new GprsMogLog();
        if (data.size() <= 2) {
            return ctx;
        }

        byte[] arr = new byte[data.size() - 2];

        for (int i = 2; i < data.size(); i++) {
            arr[i - 2] = data.get(i);
        }

        ctx.stage = arr[0];
        ctx.code = arr[1];
        ctx.state = arr[2];
        ByteBuffer wrapped = ByteBuffer.wrap(arr);
        wrapped.position(0);
        ctx.pos = Integer.reverseBytes(wrapped.getInt(3));
        ctx.total = Integer.reverseBytes(wrapped.getInt(7));

        return ctx;
    }

    public MBRequest CreateReadStringPacket(byte addr, int paramId,
            Integer priority, MBCallback cb) {
        MBRequest req = new MBRequest();
        req.packet.Addr = addr;
        req.packet.CommandNo = 112;
        req.packet.data.add((byte) paramId);
        req.priority = priority;
        req.callback = cb;

        return req;
    }

    private MBRequest CreateWriteStringPacket(byte addr, int paramId,
            String str, Integer priority, MBCallback cb) {
        MBRequest req = new MBRequest();
        req.packet.Addr = addr;
        req.packet.CommandNo = 113;
        req.packet.data.add((byte) paramId);

        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            req.packet.data.add(b[i]);
        }

        req.priority = priority;
        req.callback = cb;

        return req;
    }

    public Label elPlombaLabel;
    public Button BtnRegCodeMog;
    public Button BtnLicCodeMog;
    public Button BtnBatReset;
    public Button BtnGetBalance;

    public void Disconnect() {
        if (mbController.getConnected()) {
            elPlombaLabel.setText("");
            elPlombaLabel.setVisible(false);
            imgVbatUp.setVisible(false);
            lblVbatUp.setVisible(false);

            SystemSettingsTabVisible(new access_group_t());

            mbController.StopModbusThread();

            BtnConnect.setText("Подключиться");
            mbController.setConnected(false);

            errorsTable.refresh();

            dataStatusTimer.stop();
            DataProgressInd.setVisible(false);
            DataStatus.setText("");

            Integer constatus = -1;

            Platform.runLater(() -> connectCB.handleAnswer(null, null,
                    constatus));
            
            comportList.setDisable(false);
            cb8.setDisable(false);

            BtnSettingsRefresh.setDisable(true);
            BtnSettingsUpload.setDisable(true);
            BtnAuth.setDisable(true);
            BtnPassChange.setDisable(true);
            BtnTimeShift.setDisable(true);
            Btn232Setup.setDisable(true);
            Btn232Refresh.setDisable(true);
            BtnBluetoothSetup.setDisable(true);
            BtnBluetoothRefresh.setDisable(true);
            BtnGPRSRefresh.setDisable(true);
            BtnGPRSSetup.setDisable(true);
            BtnMqttRev.setVisible(false);

            BtnSystemRefresh.setDisable(true);
            BtnSystemUpload.setDisable(true);
            BtnSystemReset.setDisable(true);

            BtnSystemErrorsReset.setDisable(true);
            BtnCommonErrorsReset.setDisable(true);
            BtnGetBalance.setDisable(true);
            BtnBatReset.setDisable(true);
            BtnSystemSoftReset.setDisable(true);

            BtnCalibTemp0.setDisable(true);
            BtnCalibTemp1.setDisable(true);
            BtnSystemTempIntOffset.setDisable(true);
            BtnRegCode.setDisable(true);
            BtnLicCode.setDisable(true);
            BtnRegCodeMog.setDisable(true);
            BtnLicCodeMog.setDisable(true);
            BtnSystemDatetime.setDisable(true);
            BtnRTCCalib.setDisable(true);
            BtnRtcCalib2.setDisable(true);
            BtnRTCCalibStart.setDisable(true);
            BtnRTCCalibStop.setDisable(true);
            BtnArchLoad.setDisable(true);
            BtnGPRSSendNow.setDisable(true);
            BtnHttpSendNow.setDisable(true);
            BtnHttpSendNowAll.setDisable(true);
            BtnHttpSendStop.setDisable(true);
            BtnEmailSendStop.setDisable(true);
            BtnHttpGetTaskNow.setDisable(true);

            ErrorsLink.setVisible(false);
            DateTimeLabel.setVisible(false);
            AccessLevelCap.setVisible(false);
            DateTimeLabel.setText("");
            AccessLevelCap.setText("");

            BtnFirmwareUpload.setDisable(true);

            BtnPoverkaCalc.setDisable(true);
            BtnPoverkaMode.setDisable(true);
            BtnWorkMode.setDisable(true);
            grpPoverka.setDisable(true);

            MBReg p = mbRegManager.GetReg("mbr_full_version");
            p.SetInt32(0);

            FirmwareUpgradeTabVisible(new access_group_t());

            if (fwLoader != null && fwLoader.isWorking) {
                ProgressBarFirmware.setProgress(0);
                ProgressBarFirmware.setVisible(false);
                fwUpgradeLabel.setVisible(false);
                fwUpgradeLabel.setText("");
                fwLoader.isWorking = false;
                BtnFirmwareUpload.setText("Обновить");
            }
        }
    }

    //Buttons click
    public Button BtnConnect;

    public void BtnConnectClicked(ActionEvent actionEvent) {
        if ((comportList.getSelectionModel().getSelectedItem())
                .compareTo("Нет портов") == 0) {
            MessageBox("", "Не выбран порт для соединения с ГСП-01",
                    Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> regs;

        if (!mbController.getConnected()) {
            mbController.Connect(comportList.getSelectionModel().getSelectedItem(),
                    (byte) 1,
                    9600);

            regs = new ArrayList<>();
            MBReg p = mbRegManager.GetReg("mbr_full_version");
            regs.add(p);

            ArrayList<MBPacket> answers = new ArrayList<>();
            SendPacketsSync(mbController.getAddress(), (byte) 4,
                    regs,
                    answers);
            SendPacketsSync(mbController.getAddress(), (byte) 4,
                    regs, answers);

            mbController.Disconnect();

            p = mbRegManager.GetReg("mbr_full_version");

            if (!FirmwareChecker.IsConnected(p.AsInt())) {
                MessageBox("", "Нет соединения с ГСП-01", Alert.AlertType.WARNING,
                        ButtonType.OK);
                return;
            }

            g_fullVersion = p.AsInt();

            if (!FirmwareChecker.IsSupportedVersion(p.AsInt())) {
                MessageBox("", "Данный номер версии ПО "
                        + AboutController.FWVersionToStr(p.AsInt())
                        + " не поддерживается текущей версией ГСП-Конфигуратора."
                        + "\r\n" + "Текущая версия ГСП-Конфигуратора: "
                        + UP_VERSION_HI + "." + UP_VERSION_LOW
                        + "\r\n" + "Обновите программу с сайтов "
                        + "www.maker-one.example, www.maker-two.example или обратитесь"
                        + " в техподдержку.",
                        Alert.AlertType.WARNING, ButtonType.OK);
            }

            setEmailOldModeFields(g_fullVersion < 33817096);

            serverTab.setDisable(!FirmwareChecker.IsServerSupported(p.AsInt()));

            mbController.StartModbusThread(comportList.getSelectionModel().getSelectedItem(),
                    (byte) 1,
                    9600);
            mbController.setConnected(true);

            BtnConnect.setText("Отключиться");
            
            // Update date time info
            dateTimeTimer.setCycleCount(Animation.INDEFINITE);
            dateTimeTimer.playFromStart();
            
            comportList.setDisable(true);
            cb8.setDisable(true);

            BtnSettingsRefresh.setDisable(false);
            BtnSettingsUpload.setDisable(false);
            BtnAuth.setDisable(false);
            BtnPassChange.setDisable(false);
            BtnTimeShift.setDisable(false);
            Btn232Setup.setDisable(false);
            Btn232Refresh.setDisable(false);
            BtnBluetoothSetup.setDisable(false);
            BtnBluetoothRefresh.setDisable(false);
            BtnGPRSRefresh.setDisable(false);
            BtnGPRSSetup.setDisable(false);

            BtnSystemRefresh.setDisable(false);
            BtnSystemUpload.setDisable(false);
            BtnSystemReset.setDisable(false);

            BtnSystemErrorsReset.setDisable(false);
            BtnCommonErrorsReset.setDisable(false);
            BtnGetBalance.setDisable(false);
            BtnBatReset.setDisable(false);
            BtnSystemSoftReset.setDisable(false);

            BtnCalibTemp0.setDisable(false);
            BtnCalibTemp1.setDisable(false);
            BtnSystemTempIntOffset.setDisable(false);
            BtnRegCode.setDisable(false);
            BtnLicCode.setDisable(false);
            BtnRegCodeMog.setDisable(false);
            BtnLicCodeMog.setDisable(false);
            BtnSystemDatetime.setDisable(false);
            BtnRTCCalib.setDisable(false);
            BtnRtcCalib2.setDisable(false);
            BtnRTCCalibStart.setDisable(false);
            BtnRTCCalibStop.setDisable(false);
            BtnArchLoad.setDisable(false);
            BtnGPRSSendNow.setDisable(false);
            BtnHttpSendNow.setDisable(false);
            BtnHttpSendNowAll.setDisable(false);
            BtnHttpSendStop.setDisable(false);
            BtnEmailSendStop.setDisable(false);
            BtnHttpGetTaskNow.setDisable(false);

            BtnPoverkaCalc.setDisable(false);
            BtnPoverkaMode.setDisable(false);
            BtnWorkMode.setDisable(false);
            grpPoverka.setDisable(false);

            DateTimeLabel.setVisible(true);
            AccessLevelCap.setVisible(true);

            RefreshAllParametersWithSystem(false, true);
            ReadAllInstantValues();
            MonitoringTabSelectionChanged(null);

            BtnFirmwareUpload.setDisable(false);
        } else {
            Disconnect();

            // Update date time info
            dateTimeTimer.stop();

            DateTimeLabel.setText("Дата и время: Нет подключения");

            DateTimeLabel.setText("");
            AccessLevelCap.setText("");
            DateTimeLabel.setVisible(false);
            AccessLevelCap.setVisible(false);
            DateTimeLabel.setText("");
            AccessLevelCap.setText("");
        }
    }
    
    public Button BtnCommonErrorsReset;
    public Button BtnHttpSendNow;
    public Button BtnHttpGetTaskNow;
    public Button BtnHttpSendNowAll;
    public Button BtnWorkMode;

    public Button BtnHttpSendStop;
    public ComboBox<String> cb8;

    public TitledPane grpPoverka;
}
