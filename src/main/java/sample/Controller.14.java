package sample;
import java.nio.ByteBuffer;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;

public class Controller implements Initializable
{
    public ModbusController mbController;
    public ArchLoad g_loader = new ArchLoad();
    public ArrayList<ArrayList<Byte> > g_loadedDataBuffer = new ArrayList<ArrayList<Byte> >();
    public TableView<archdata_t> archTableHour;
    public TableView<archdata_t> archTableDay;
    public TableView<archdata_t> archTableMonth;

    public Button BtnReport;
    public Button BtnArchGprsSave;

    public AnchorPane settingsAnchor;
    public AnchorPane gprsAnchor;
    public AnchorPane sysAnchor;

    public Tab archHourTab;
    public Tab archDayTab;
    public Tab archMonthTab;

    public TabPane archTablesTab;

    public Button BtnArchLoad;

    public ProgressBar ProgressBarArch;

    public void LoadArchives(Integer totalRecordsCnt, Integer archTypeIdx, Double progressStep)
    {
        MBRequest req = new MBRequest();
        req.packet.Addr = mbController.getAddress();
        req.packet.CommandNo = 0x68;
        g_loader.shift = 0;
        g_loader.totalRecordsCnt = totalRecordsCnt;
        ByteBuffer bb = ByteBuffer.allocate(5);
        bb.put(archTypeIdx.byteValue());
        bb.putShort(ModbusBase.ReverseWord(g_loader.shift));
        bb.putShort(ModbusBase.ReverseWord((short)24));
        bb.position(0);
        for(int i = 0; i < bb.capacity(); i++)
        {
            req.packet.data.add(bb.get(i));
        }
        req.priority = priority_t.HOLDING_PRIORITY;
        MBCallback cb = new MBCallback();
        double finalProgressStep = progressStep;
        cb.addListener((request, answer, user_data) ->
        {
            if (!g_loader.loading) {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
                return;
            }
            ByteBuffer abb = ByteBuffer.allocate(answer.data.size());
            for(int idx = 0; idx < answer.data.size(); idx++)
                abb.put(answer.data.get(idx));

            abb.position(0);

            Byte sig = abb.get(0);
            Short read_cnt = 0;
            storedata_t sdata = null;
            if(sig == 0)
            {
                read_cnt = ModbusBase.ReverseWord(abb.getShort(1));
            }
            else if(sig == 7)
            {
                read_cnt = 0;
            }
            else
            {
                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);

                String mes = "Код ошибки: " + String.valueOf(sig);
                MessageBox(mes, "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
                return;
            }
            for(int idx = 3; idx < answer.data.size(); idx++)
            {
                g_loadedDataBuffer.get(g_loader.arch_type).add(answer.data.get(idx));
            }

            long stk = 0, enk = 0;
            if(g_loader.arch_type == 0)
            {
                stk = g_loader.stkh;
                enk = g_loader.enkh;
            }
            else if(g_loader.arch_type == 1)
            {
                stk = g_loader.stkd;
                enk = g_loader.enkd;
            }
            else if(g_loader.arch_type == 2)
            {
                stk = g_loader.stkm;
                enk = g_loader.enkm;
            }

            for(int idx = 0; idx < read_cnt; idx++)
            {
                try
                {
                    sdata = storedata_t.FromBuffer(abb, 3 + idx*80);
                }
                catch(Exception e)
                {
                    settingsAnchor.setDisable(false);
                    gprsAnchor.setDisable(false);
                    sysAnchor.setDisable(false);
                    String mes = "Неизвестная ошибка загрузки " + e.toString();
                    MessageBox(mes, "Ошибка", Alert.AlertType.WARNING, ButtonType.OK);
                    return;
                }
                byte arr[] = new byte[64];
                abb.position(3 + idx*80);
                abb.get(arr);
                abb.position(0);
                Integer crc16c = CRC16.calc(0xffff, arr);

                archdata_t sd = new archdata_t();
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
                        if(g_loader.loadAll == true || (stk <= sdata.key && sdata.key <= enk))
                        {
                            g_loader.data.add(sd);
                        }
                        else
                        {
                            System.out.println("sdata: " + sdata.key + " not matched to loading range: " + stk + " .. " + enk);
                        }
                    }
                    else
                    {
                        sd.isInited = false;
                    }

                }
                catch(DateTimeException ex)
                {
                    sd.dt = LocalDateTime.of(2000, 1, 1, 12, 0, 0);
                    sd.isInited = false;
                    sd.crc = 64; // invalid
                }
                ProgressBarArch.setProgress(ProgressBarArch.getProgress() + finalProgressStep);
            }
            g_loader.currentPos += read_cnt;
            g_loader.shift += read_cnt;

            if((g_loader.shift < g_loader.totalRecordsCnt) && (read_cnt != 0))
            {
                MBRequest reqa = new MBRequest();
                reqa.packet.Addr = mbController.getAddress();
                reqa.packet.CommandNo = 0x68;
                ByteBuffer bba = ByteBuffer.allocate(5);
                bba.put(new Integer(g_loader.arch_type).byteValue());
                bba.putShort(ModbusBase.ReverseWord(g_loader.shift));
                bba.putShort(ModbusBase.ReverseWord((short)24));
                bba.position(0);
                for(int idx = 0; idx < bba.capacity(); idx++)
                {
                    reqa.packet.data.add(bba.get(idx));
                }
                reqa.priority = priority_t.HOLDING_PRIORITY;
                reqa.callback = cb;
                mbController.AddMBRequest(reqa);
            }
            else
            {
                ProgressBarArch.setProgress(1.0);
                Collections.sort(g_loader.data);
                g_loader.loading = false;
                BtnArchLoad.setText("Загрузить");
                TableView<archdata_t> table = archTableHour;
                if(g_loader.arch_type == 0)
                {
                    table = archTableHour;
                    archTablesTab.getSelectionModel().select(archHourTab);
                }
                else if(g_loader.arch_type == 1)
                {
                    table = archTableDay;
                    archTablesTab.getSelectionModel().select(archDayTab);
                }
                else if(g_loader.arch_type == 2)
                {
                    table = archTableMonth;
                    archTablesTab.getSelectionModel().select(archMonthTab);
                }
                FillArchTable(g_loader.data, table, g_loader.arch_type);
                BtnReport.setDisable(g_loader.data.isEmpty());
                BtnArchGprsSave.setDisable(g_loader.data.isEmpty());

                MessageBox("", "Загрузка завершена!", Alert.AlertType.INFORMATION, ButtonType.OK);
                ProgressBarArch.setProgress(0);
                ProgressBarArch.setVisible(false);

                settingsAnchor.setDisable(false);
                gprsAnchor.setDisable(false);
                sysAnchor.setDisable(false);
            }

        });
        req.callback = cb;
        mbController.AddMBRequest(req);
    }
}
