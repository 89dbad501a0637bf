package sample;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.swing.JFrame;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.swing.JRViewer;

public class Controller implements Initializable {
    public ModbusController mbController;
    public MBRegManager mbRegManager;

    public ArchLoad g_loader = new ArchLoad();      //  архив для загрузки
    public String g_complexSN = "";                 //  номер комплекса
    public String g_counterSN = "";                 //  номер счетчика
    public String g_archLoadDateTime = "";          //  дата и время загрузки архива
    public String g_potr = "";                      //  имя потребителя
    public String g_potrAddr = "";                  //  адрес потребителя
    public GprsFileMetaInfo g_metaInfo = null;
    public ArrayList<ArrayList<Byte>> g_loadedDataBuffer = new ArrayList<ArrayList<Byte>>(); // буфер хранения загруженных данных

    public TableView<archdata_t> archTableHour;
    public TableView<archdata_t> archTableDay;
    public TableView<archdata_t> archTableMonth;

    public Button BtnReport;
    public DatePicker dtGprsForce;
    public Label Lbl7;
    public Tab archHourTab;
    public Tab archDayTab;
    public Tab archMonthTab;
    public TabPane archTablesTab;
    LocalDateTime g_arch_dtminHour;
    LocalDateTime g_arch_dtmaxHour;

    LocalDateTime g_arch_dtminDay;
    LocalDateTime g_arch_dtmaxDay;

    LocalDateTime g_arch_dtminMonth;
    LocalDateTime g_arch_dtmaxMonth;



    public TabPane tabPane;
    public Label Lbl1;
    public Label Lbl2;
    public Label Lbl3;
    public Label Lbl4;
    public Label Lbl5;
    public Label Lbl6;


    public static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");




    ArrayList<ArrayList<archdata_t>> loadedArchData = null;

    AuthController authWindowController;
    Stage authStage;
    Stage aboutStage;
    javafx.stage.Stage reportDlgStage;
    List<String> lcbArchType = new ArrayList<>();

    public void BtnReportClicked(MouseEvent mouseEvent) {
        reportDlgStage.setMaximized(false);
        reportDlgStage.setResizable(true);
        reportDlgStage.toFront();
        reportDlgStage.showAndWait();
    }


    private void LoadDataFromGprsFile(List<File> res) {
        GprsArchCreator gprsArch = new GprsArchCreator(res);

        ArrayList<ArrayList<archdata_t>> data = null;
        try {
            data = gprsArch.LoadArch();
            loadedArchData = data;
        } catch (Exception e) {
            MessageBox("", e.getMessage(), Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        // очистить таблицы и прочее
        archTableHour.getItems().clear();
        archTableDay.getItems().clear();
        archTableMonth.getItems().clear();

        Lbl1.setText("");
        Lbl2.setText("");
        Lbl3.setText("");
        Lbl4.setText("");
        Lbl5.setText("");
        Lbl6.setText("");
        Lbl7.setText("");


        Lbl1.setVisible(true);
        Lbl2.setVisible(true);
        Lbl3.setVisible(true);
        Lbl4.setVisible(true);
        Lbl5.setVisible(true);
        Lbl6.setVisible(true);
        Lbl7.setVisible(true);

        GprsFileMetaInfo mi = gprsArch.GetLoadedMetaInfo();
        g_metaInfo = mi;
        if (data.get(0).isEmpty() && data.get(1).isEmpty() && data.get(2).isEmpty() ) {
            MessageBox("", "Нет данных в загруженных файлах", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }
        g_potr = mi.potreb.trim();

        g_potr = (g_potr.replace('_', '"'));
        g_potrAddr = mi.potrebAddr.trim();

        g_potrAddr = (g_potrAddr.replace('_', '"'));

        g_counterSN = String.valueOf(mi.corrNum);
        Lbl1.setText("Зав. номер счетчика: " + g_counterSN);

        g_complexSN = String.valueOf(mi.cpxNum);
        Lbl2.setText("Зав. номер комплекса: " + g_complexSN);

        Lbl3.setText("Потребитель: " + g_potr);

        Lbl7.setText("Адрес установки: " + g_potrAddr);


        g_archLoadDateTime = dateTimeFormatter.format(LocalDateTime.now());
        Lbl4.setText("Дата и время формирования архива: " + g_archLoadDateTime);

        // вычислим периоды для каждого типа архива
        if ((mi.version >= 1) && (mi.version < 3)) {
            /////////////////////////////////
            // старый формат файла/
            if (mi.archType == 0) {
                if (!data.get(0).isEmpty()) {
                    g_arch_dtminHour = data.get(0).get(0).dt;
                    g_arch_dtmaxHour = data.get(0).get(data.get(0).size() - 1).dt;
                } else {
                    g_arch_dtminHour = LocalDateTime.now();
                    g_arch_dtmaxHour = LocalDateTime.now();
                }
                  if((data.get(0).size() - 1) == 0) g_arch_dtmaxHour = g_arch_dtminHour.plusHours(1);

            } else if (mi.archType == 1) {
                if (!data.get(1).isEmpty()) {
                    g_arch_dtminDay = data.get(1).get(0).dt;
                    g_arch_dtmaxDay = data.get(1).get(data.get(1).size() - 1).dt;
                } else {
                    g_arch_dtminDay = LocalDateTime.now();
                    g_arch_dtmaxDay = LocalDateTime.now();
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(1).size() - 1) == 0) g_arch_dtmaxDay = g_arch_dtminDay.plusDays(1);
            } else {
               if (!data.get(2).isEmpty()) {
                   g_arch_dtminMonth = data.get(2).get(0).dt;
                   g_arch_dtmaxMonth = data.get(2).get(data.get(2).size() - 1).dt;
               } else {
                   g_arch_dtminMonth = LocalDateTime.now();
                   g_arch_dtmaxMonth = LocalDateTime.now();
               }
                // одна запись: конец периода на шаг позже начала
               if((data.get(2).size() - 1) == 0) g_arch_dtmaxMonth = g_arch_dtminMonth.plusMonths(1);
            }

        } else if (mi.version >= 3) {
            /////////////////////////////////
            // новый формат файла
            if( (mi.archType & 1) == 1) {
                if (!data.get(0).isEmpty()) {
                    g_arch_dtminHour = data.get(0).get(0).dt;
                    g_arch_dtmaxHour = data.get(0).get(data.get(0).size() - 1).dt;
                } else {
                    g_arch_dtminHour = null;
                    g_arch_dtmaxHour = null;
                }

                // одна запись: конец периода на шаг позже начала
                if((data.get(0).size() - 1) == 0) g_arch_dtmaxHour = g_arch_dtminHour.plusHours(1);
            }

            if( (mi.archType & 2) == 2) {
                if (!data.get(1).isEmpty()) {
                    g_arch_dtminDay = data.get(1).get(0).dt;
                    g_arch_dtmaxDay = data.get(1).get(data.get(1).size() - 1).dt;
                } else {
                    g_arch_dtminDay = null;
                    g_arch_dtmaxDay = null;
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(1).size() - 1) == 0) g_arch_dtmaxDay = g_arch_dtminDay.plusDays(1);

            }
            if( (mi.archType & 4) == 4) {
                if (!data.get(2).isEmpty()) {
                    g_arch_dtminMonth = data.get(2).get(0).dt;
                    g_arch_dtmaxMonth = data.get(2).get(data.get(2).size() - 1).dt;
                } else {
                    g_arch_dtminMonth = null;
                    g_arch_dtmaxMonth = null;
                }
                // одна запись: конец периода на шаг позже начала
                if((data.get(2).size() - 1) == 0) g_arch_dtmaxMonth = g_arch_dtminMonth.plusMonths(1);
            }
        }

        //определим типы архивов
        // заполним таблицы
        // старые версии архива
        if ((mi.version >= 1) && (mi.version < 3)) {
             if (mi.archType == 0) {
                 FillArchTable(data.get(0), archTableHour, 0);
                 archTablesTab.getSelectionModel().select(archHourTab);
             } else if (mi.archType == 1) {
                 FillArchTable(data.get(1), archTableDay, 1);
                 archTablesTab.getSelectionModel().select(archDayTab);
             } else if(mi.archType == 2) {
                 FillArchTable(data.get(2), archTableMonth, 2);
                 archTablesTab.getSelectionModel().select(archMonthTab);
         }
         // новые версии архива
        } else if (mi.version >= 3) {
             if( (mi.archType & 1) == 1) {
                 FillArchTable(data.get(0), archTableHour, 0);
                 archTablesTab.getSelectionModel().select(archHourTab);
             }
             if( (mi.archType & 2) == 2) {
                 FillArchTable(data.get(1), archTableDay, 1);
                 archTablesTab.getSelectionModel().select(archDayTab);
             }
             if( (mi.archType & 4) == 4) {
                 FillArchTable(data.get(2), archTableMonth, 2);
                 archTablesTab.getSelectionModel().select(archMonthTab);
        }

         }

        SelectArchTypeTab(archHourTab);



        BtnReport.setDisable(data.isEmpty());
    }

    private void SelectArchTypeTab(Tab tab) {
        try {
            LocalDateTime dtmin = null;
            LocalDateTime dtmax = null;
            if(lcbArchType.size() == 0) {
                return;
            }
            String archTypeStr = "Тип архива : ";
            if (archHourTab != null && tab == archHourTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(0));
                dtmin = g_arch_dtminHour;
                dtmax = g_arch_dtmaxHour;
            } else if (archDayTab != null && tab == archDayTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(1));
                dtmin = g_arch_dtminDay;
                dtmax = g_arch_dtmaxDay;
            } else if (archMonthTab != null && tab == archMonthTab) {
                Lbl5.setText(archTypeStr + lcbArchType.get(2));
                dtmin = g_arch_dtminMonth;
                dtmax = g_arch_dtmaxMonth;
            }



            String archPeriodStr = "Архив сформирован за период:";
            if (dtmin != null) {
                archPeriodStr += " от " + dateTimeFormatter.format(dtmin);
            }
            if (dtmax != null) {
                archPeriodStr += " до " + dateTimeFormatter.format(dtmax);
            }
            Lbl6.setText(archPeriodStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Optional<String> findExtension(String fileName) {
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex == -1) {
            return Optional.empty();
        }
        return Optional.of(fileName.substring(lastIndex + 1));
    }

    public void BtnArchGprsClicked(ActionEvent actionEvent) {

        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("Выберите загруженные по GPRS файлы");
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл комплекса ГСП-01", "*.gsp")
        );
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл отчета ГСП-01", "*.jrprint")
        );

        List<File> res = fileChooser.showOpenMultipleDialog(tabPane.getScene().getWindow());

        if (res == null || res.isEmpty()) return;

        File f = res.get(0);
        Optional<String> ext = findExtension(f.getAbsolutePath());
        if (ext.isPresent() && ext.get().toLowerCase().equals("jrprint")) {
            // отрыть как отчет
            JFrame jf = new JFrame();
            JRViewer viewer = null;

            try {
                viewer = new JRViewer(f.getAbsolutePath(), false);
                viewer.setOpaque(true);
                viewer.setVisible(true);

                jf.add(viewer);
                jf.setVisible(true);

                // раскрыть на весь экран
                jf.setExtendedState(jf.getExtendedState() | JFrame.MAXIMIZED_BOTH);

            } catch (JRException e) {
                MessageBox("Не могу открыть файл " + f.getAbsolutePath(), "", Alert.AlertType.ERROR, ButtonType.OK);
            }

        } else {
            // загрузить
            LoadDataFromGprsFile(res);
        }


    }

    public void BtnGPRSSendNowClicked(ActionEvent actionEvent) {
        dtGprsForce.setValue(dtGprsForce.getConverter().fromString(dtGprsForce.getEditor().getText()));
        LocalDate ldt = dtGprsForce.getValue();
        Integer day = ldt.getDayOfMonth();
        Integer month = ldt.getMonthValue();
        Integer year = ldt.getYear();



        try {
            LocalDate.of(year, month, day);
        } catch (Exception e) {
            MessageBox("", "Дата задана неверно!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        ArrayList<MBReg> data = new ArrayList<>();

        MBReg p = mbRegManager.GetReg("mb_gprs_force_date");
        Integer stk = DateISOHelper.date_to_iso(year, month, day, 0);
        p.SetInt32(stk);
        data.add(p);
        ArrayList<MBPacket> ans = new ArrayList<>();
        SendPacketsSync(mbController.getAddress(), (byte) 0x10, data, ans);

        if (ans.isEmpty()) {
            MessageBox("", "Ошибка передачи!", Alert.AlertType.WARNING, ButtonType.OK);
            return;
        }

        p = mbRegManager.GetReg("fGRPSForceSend");
        MBCallback cb = new MBCallback();
        cb.addListener((request, answer, user_data) -> MessageBox("", "Команда отправлена", Alert.AlertType.INFORMATION, ButtonType.OK));

        ForceSingleCoilAsync(p.addr, true, cb);
    }

    public void comportListShowing(Event event) {
        updatePortList();
    }

    public void AccessLevelCapClicked(ActionEvent actionEvent) {
        authWindowController.clearPassInput();
        authStage.setMaximized(false);
        authStage.setResizable(false);
        authStage.toFront();
        authStage.showAndWait();
    }

    int WritePartData(FileOutputStream fs, ArrayList<Byte> data, GprsFileMetaInfo mdi, Integer shift) throws IOException
    {
        byte[] encBuf = new byte[data.size()];
        for(int k = 0; k < encBuf.length; k++)
            encBuf[k] = data.get(k);
        shift = GprsArchCreator.CryptData(encBuf, 0, encBuf.length, mdi.aesKey, shift);

        for(int i = 0; i < encBuf.length; i++)
            fs.write(encBuf[i]);
        return shift;
    }



    public void BtnArchGprsSaveClicked(ActionEvent actionEvent) {
        javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
        fileChooser.setTitle("Выберите файл для сохранения");
        fileChooser.getExtensionFilters().add(
                new javafx.stage.FileChooser.ExtensionFilter("Файл комплекса ГСП-01", "*.gsp")
        );

        File res = fileChooser.showSaveDialog(tabPane.getScene().getWindow());
        if (res == null) return;

        int shift = 0;
        try {
            FileOutputStream fs = new FileOutputStream(res.getAbsolutePath());
            byte loadedType = g_metaInfo.loadedByType;
            if (loadedType == GprsFileMetaInfo.LOADED_BY_GPRS) {
                loadedType = GprsFileMetaInfo.SAVED_BY_SOFTWARE_FROM_GPRS;
            } else if (loadedType == GprsFileMetaInfo.LOADED_BY_WIRE) {
                loadedType = GprsFileMetaInfo.SAVED_BY_SOFTWARE_FROM_WIRE;
            }

            ///////////////////////////////////////////
            // variant for old file formats
            if ((g_metaInfo.version >= 1) && (g_metaInfo.version < 3)) {
                byte[] miBuf = GprsArchCreator.ToByteBuffer(g_metaInfo, loadedType,
                      g_loader.stkh,
                      g_loader.enkh,
                      g_loader.stkd,
                      g_loader.enkd,
                      g_loader.stkm,
                      g_loader.enkm);
                fs.write(miBuf);

                // backup keys
                byte[] origKey = g_metaInfo.aesKey.clone();
                WritePartData(fs, g_loadedDataBuffer.get(g_loader.arch_type), g_metaInfo, shift);
                g_metaInfo.aesKey = origKey;
            } else if(g_metaInfo.version >= 3) {
                /////////////////////////////////
                // new variant of file format
                // рассчитаем тип архива

                byte dataTypes = 0;

                if (g_loadedDataBuffer.get(0).size() > 0) dataTypes++;
                if (g_loadedDataBuffer.get(1).size() > 0) dataTypes += 2;
                if (g_loadedDataBuffer.get(2).size() > 0) dataTypes += 4;

                g_metaInfo.archType = (byte)dataTypes;


                byte[] origKey = g_metaInfo.aesKey.clone();
                byte[] miBuf = GprsArchCreator.ToByteBuffer(g_metaInfo, loadedType,
                        g_loader.stkh,
                        g_loader.enkh,
                        g_loader.stkd,
                        g_loader.enkd,
                        g_loader.stkm,
                        g_loader.enkm);
                fs.write(miBuf);

                // реперная последовательность для HOUR строк
                ArrayList<Byte> data = g_loadedDataBuffer.get(0);
                if (data.size() > 0) {
                    fs.write("ARCHHOURB".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHHOURE".getBytes(StandardCharsets.US_ASCII));
                }
                data = g_loadedDataBuffer.get(1);
                if (data.size() > 0) {
                    fs.write("ARCHDAY_B".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHDAY_E".getBytes(StandardCharsets.US_ASCII));
                }
                data = g_loadedDataBuffer.get(2);
                if (data.size() > 0) {
                    fs.write("ARCHMON_B".getBytes(StandardCharsets.US_ASCII));
                    shift = WritePartData(fs, data, g_metaInfo, shift);
                    fs.write("ARCHMON_E".getBytes(StandardCharsets.US_ASCII));
                }

                fs.write("FINISH".getBytes(StandardCharsets.US_ASCII));
                g_metaInfo.aesKey = origKey;
            }

            fs.close();
            MessageBox(res.getPath(), "Файл успешно сохранен!", Alert.AlertType.INFORMATION, ButtonType.OK);
        } catch (Exception e) {
            MessageBox(res.getPath(), "Ошибка сохранения файла!", Alert.AlertType.WARNING, ButtonType.OK);
        }


    }

    public void aboutBtnClicked(ActionEvent actionEvent) {
        aboutStage.setMaximized(false);
        aboutStage.setResizable(false);
        aboutStage.toFront();
        aboutStage.showAndWait();
    }
}
