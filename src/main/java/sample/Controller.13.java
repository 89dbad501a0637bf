package sample;

import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import tornadofx.control.DateTimePicker;

public class Controller implements Initializable {

    public ModbusController mbController;
    public MBRegManager mbRegManager;


    public LocalDateTime g_dt = LocalDateTime.now();
    public ArchLoad g_loader = new ArchLoad();

    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList<ArrayList<Byte>>();

    public TableView<archdata_t> archTableHour;
    public TableView<archdata_t> archTableDay;
    public TableView<archdata_t> archTableMonth;


    public CheckBox chbCpxNum;
    public Button BtnReport;
    public Button BtnArchGprsSave;
    public AnchorPane settingsAnchor;
    public AnchorPane gprsAnchor;
    public AnchorPane sysAnchor;
    public Tab archHourTab;
    public Tab archDayTab;
    public Tab archMonthTab;
    public TabPane archTablesTab;

    public DateTimePicker dtPicker;
    public TextField ECounterNum;

    public CheckBox chbCpx;
    public TextField ECpxNum;

    public TextField EKalibResist;
    public CheckBox chbKalibResist;
    public ComboBox<String> cbCalPeriod;
    public ComboBox<String> cbCalp;
    public TextField ECalm;
    public Button BtnArchLoad;
    public ProgressBar ProgressBarArch;

    Map<Integer, String> cbPeriodMap = new HashMap<Integer, String>();


    private boolean IsValidParametersSystem()
    {

        Integer mb_setCounter;

        if(chbCpx.isSelected())
        {
            mb_setCounter = Integer.parseInt(ECounterNum.getText());
        }

        Integer mb_setCpx;

        if(chbCpxNum.isSelected())
        {
            mb_setCpx = Integer.parseInt(ECpxNum.getText());
        }

        Float mb_setResistValue;

        if(chbKalibResist.isSelected())
        {
            mb_setResistValue = Float.parseFloat(EKalibResist.getText());
            if(mb_setResistValue <= 0)
            {
                MessageBox("", "Значение калибровочного сопротивления должно быть больше нуля!", Alert.AlertType.WARNING, ButtonType.OK);
                return false;
            }
        }
        return true;
    }

    public void BtnSystemDatetimeClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> data = new ArrayList<MBReg>();

        dtPicker.setValue(dtPicker.getConverter().fromString(dtPicker.getEditor().getText()));
        Integer day = dtPicker.getDateTimeValue().getDayOfMonth();
        Integer month = dtPicker.getDateTimeValue().getMonthValue();
        Integer year =  dtPicker.getDateTimeValue().getYear();
        Integer hour = dtPicker.getDateTimeValue().getHour();
        Integer minute = dtPicker.getDateTimeValue().getMinute();
        Integer second = dtPicker.getDateTimeValue().getSecond();

        try
        {
            LocalDateTime dt = LocalDateTime.of(year, month, day, hour, minute, second);
        }
        catch (Exception e)
        {
            MessageBox("", "Дата и время заданы неверно!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        Integer vichyear,vichmonth,vichday,vichhour;
        vichyear = g_dt.getYear();
        vichmonth = g_dt.getMonthValue();
        vichday = g_dt.getDayOfMonth();
        vichhour = g_dt.getHour();

        DateISOHelper.date_to_iso(year,month,day,0);
        DateISOHelper.date_to_iso(vichyear,vichmonth,vichday,0);

        MBReg p = null;
        p= mbRegManager.GetReg("dt_change_day");
        p.SetInt16(day);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_month");
        p.SetInt16(month);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_year");
        p.SetInt16(year);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_hour");
        p.SetInt16(hour);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_minute");
        p.SetInt16(minute);
        data.add(p);
        p= mbRegManager.GetReg("dt_change_second");
        p.SetInt16(second);
        data.add(p);

        p=mbRegManager.GetReg("dt_change_type");
        p.SetInt16(0);
        data.add(p);

        ArrayList<MBPacket> answers = new ArrayList<MBPacket>();

        SendPacketsSync(mbController.getAddress(), (byte) 16,data, answers);

        data.clear();
        p=mbRegManager.GetReg("dt_change_apply");
        p.SetInt16(1);
        data.add(p);

        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data)->
        {
            MessageBox("", "Дата и время установлены", Alert.AlertType.INFORMATION,ButtonType.OK);
        });

        SendPackets(mbController.getAddress(), (byte) 16,data, priority_t.HOLDING_PRIORITY, cb)    ;
     }

    public void BtnRTCCalibStartClicked(ActionEvent actionEvent) {
        MBReg p = mbRegManager.GetReg("frtc_calib_start");
        ForceSingleCoilAsync(p.addr,true);
    }

    public void BtnRTCCalibStopClicked(ActionEvent actionEvent) {
        MBReg p = mbRegManager.GetReg("frtc_calib_stop");
        ForceSingleCoilAsync(p.addr,true);
    }

    public static<T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void BtnRTCCalibClicked(ActionEvent actionEvent) {
        ArrayList<MBReg> regs = new ArrayList<MBReg>();
        MBReg p = mbRegManager.GetReg("rtc_calib_period");
        p.SetInt16(getKeyByValue(cbPeriodMap,cbCalPeriod.getSelectionModel().getSelectedItem()));
        regs.add(p);
        p = mbRegManager.GetReg("rtc_calp");
        p.SetInt16(Short.parseShort(cbCalp.getSelectionModel().getSelectedItem()));
        regs.add(p);
        p = mbRegManager.GetReg("rtc_calm");
        if(ECalm.getText().isEmpty())
        {
            MessageBox("", "Значение calm должно быть от 0 до 511!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        Short calm = new Integer(Integer.parseInt(ECalm.getText())).shortValue();
        if(calm < 0 || calm > 511)
        {
            MessageBox("", "Значение calm должно быть от 0 до 511!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        p.SetInt16(calm);
        regs.add(p);
        ArrayList<MBPacket> answers = new ArrayList<MBPacket>();
        SendPacketsSync(mbController.getAddress(), (byte) 16, regs, answers);
        p = mbRegManager.GetReg("frtc_calib");
        if(ForceSingleCoilSync(p.addr,true))
        {
            MessageBox("", "Время откалибровано!", Alert.AlertType.INFORMATION, ButtonType.OK);
        }

    }

    public void LoadArchivesFast(Integer stk, Integer enk, Integer archTypeIdx, Double progressStep)
    {
        MBRequest req = new MBRequest();

        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = 111;

        ByteBuffer bb = ByteBuffer.allocate(13);
        bb.put((byte)(archTypeIdx.byteValue()));
        bb.putInt(Integer.reverseBytes(stk));
        bb.putInt(Integer.reverseBytes(enk));
        bb.putShort(ModbusBase.ReverseWord(g_loader.shift));
        bb.putShort(ModbusBase.ReverseWord((short)24));
        bb.position(0);

        for(int i =0; i < bb.capacity(); i++)
        {
            req.packet.data.add(bb.get(i));
        }
        req.priority = priority_t.HOLDING_PRIORITY;
        MBCallback cb = new MBCallback();

        double finalProgressStep = progressStep;
        cb.addListener((request,answer,user_data)->
        {
            if(!g_loader.loading)
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }

            ByteBuffer abb = ByteBuffer.allocate(answer.data.size());
            for(int i = 0; i< answer.data.size(); i++)
            {
                abb.put(answer.data.get(i));
            }
            abb.position(0);

            byte sig;
            short read_cnt = 0;
            sig = abb.get(0);
            storedata_t sdata = null;

            if(sig == 0)
                read_cnt = ModbusBase.ReverseWord(abb.getShort(1));
            else
            if(sig == 7)
                read_cnt = 0;
            else
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                String mes = "Код ошибки: "+String.valueOf(sig);
                MessageBox(mes,"Ошибка",Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }

            for(int i = 3; i < answer.data.size(); i++)
            {
                g_loadedDataBuffer.get(g_loader.arch_type).add(answer.data.get(i));
            }
            for(int i = 0; i < read_cnt; i++)
            {
                try
                {
                    sdata = storedata_t.FromBuffer(abb,3+i*72);
                }
                catch (Exception e)
                {
                    settingsAnchor.setDisable(false);
                    gprsAnchor.setDisable(false);
                    sysAnchor.setDisable(false);
                    String mes = "Неизвестная ошибка загрузки " + e.toString();
                    MessageBox(mes,"Ошибка",Alert.AlertType.WARNING, ButtonType.OK);
                    return;

                }
            byte[] arr = new byte[64];
                abb.position(3+i*72);
                abb.get(arr);
                abb.position(0);
                Integer crc16c = CRC16.calc(65535,arr);

                archdata_t sd  = new archdata_t();
                try
                {
                    sd.dt = DateISOHelper.iso_to_date(sdata.key);
                    if(sdata.crc == crc16c.shortValue())
                    {
                        sd.isInited = true;
                        sd.p = sdata.p;
                        sd.t = sdata.t;
                        sd.k = sdata.ksgf;
                        sd.v = sdata.v;
                        sd.vst = sdata.vst;
                        sd.vsterr = sdata.vsterr;
                        sd.vall = sdata.vall;
                        sd.vstall = sdata.vstall;
                        sd.vsterrall = sdata.vsterrall;
                        sd.events = sdata.events;
                        sd.totalTime = sdata.totalTime;
                        sd.crc = sdata.crc;
                        sd.archType = g_loader.arch_type;

                        //  Проверка прочитанных данных
                        if(stk <= sdata.key && sdata.key <= enk)
                            g_loader.data.add(sd);
                        else
                            System.out.println("sdata: "+sdata.key+" not matched to loading range: "+stk+" .. "+enk);
                    }
                    else
                    {
                        sd.isInited = false;
                    }
                }
                catch(DateTimeException ex)
                {
                    sd.dt = LocalDateTime.of(2000,1,1,12,0,0);
                    sd.isInited = false;
                    sd.crc = 64;
                }
                ProgressBarArch.setProgress(ProgressBarArch.getProgress()+ finalProgressStep);
            }
            g_loader.currentPos += read_cnt;
            g_loader.shift += read_cnt;

            if(read_cnt == 0 || read_cnt < 24)
            {

                ProgressBarArch.setProgress(1);

                Collections.sort(g_loader.data);

                g_loader.loading = false;
                BtnArchLoad.setText("Загрузить");

                if(g_loader.arch_type == 0)
                {
                    FillArchTable(g_loader.data, archTableHour,0);
                    archTablesTab.getSelectionModel().select(archHourTab);
                }
                else
                    if(g_loader.arch_type == 1)
                    {
                        FillArchTable(g_loader.data, archTableDay,1);
                        archTablesTab.getSelectionModel().select(archDayTab);
                    }
                    else{
                        FillArchTable(g_loader.data, archTableMonth,2);
                        archTablesTab.getSelectionModel().select(archMonthTab);
                    }

                BtnReport.setDisable(g_loader.data.isEmpty());
                BtnArchGprsSave.setDisable(g_loader.data.isEmpty());
                MessageBox("", "Загрузка завершена!", Alert.AlertType.INFORMATION, ButtonType.OK);
                ProgressBarArch.setProgress(0);
                ProgressBarArch.setVisible(false);
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }
            MBRequest reqa = new MBRequest();
            reqa.packet.Addr = mbController.getAddress();
            reqa.packet.CommandNo = 111;
            ByteBuffer bba = ByteBuffer.allocate(13);
            bba.put(new Integer((g_loader.arch_type)).byteValue());
            bba.putInt(Integer.reverseBytes(stk));
            bba.putInt(Integer.reverseBytes(enk));
            bba.putShort(ModbusBase.ReverseWord(g_loader.shift));
            bba.putShort(ModbusBase.ReverseWord((short)24));
            bba.position(0);
            for(int i =0; i < bba.capacity(); i++)
            {
                reqa.packet.data.add(bba.get(i));
            }
            reqa.priority = priority_t.HOLDING_PRIORITY;
            reqa.callback = cb;
            mbController.AddMBRequest(reqa);
        });
        req.callback = cb;
        mbController.AddMBRequest(req);
    }
}
