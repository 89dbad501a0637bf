package sample;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.util.Callback;

public class Controller implements Initializable {

    public ModbusController mbController;

    public TableView<ErrorsViewItem> errorsTable;
    public TableColumn<ErrorsViewItem, String> CodeCol;
    public TableColumn<ErrorsViewItem, String> StatusCol;
    public TableColumn<ErrorsViewItem, String> DescrCol;

    public TableView<InstantViewItem> ivTable;
    public TableColumn<InstantViewItem, String> ivParam;
    public TableColumn<InstantViewItem, String> ivCol;

    public TableColumn<InstantViewItem, String> sd_ch;
    public TableColumn<InstantViewItem, String> sd_lh;
    public TableColumn<InstantViewItem, String> sd_cd;
    public TableColumn<InstantViewItem, String> sd_ld;
    public TableColumn<InstantViewItem, String> sd_cm;
    public TableColumn<InstantViewItem, String> sd_lm;

    InstantViewItem[] ivData = new InstantViewItem[8];
    ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];

    private void InitInstantViewTable() {
        ivCol.setStyle("-fx-alignment: CENTER;");
        sd_ch.setStyle("-fx-alignment: CENTER;");
        sd_lh.setStyle("-fx-alignment: CENTER;");
        sd_cd.setStyle("-fx-alignment: CENTER;");
        sd_ld.setStyle("-fx-alignment: CENTER;");
        sd_cm.setStyle("-fx-alignment: CENTER;");
        sd_lm.setStyle("-fx-alignment: CENTER;");
        ivParam.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$18(cellData));
        ivCol.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$19(cellData));
        sd_ch.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$20(cellData));
        sd_lh.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$21(cellData));
        sd_cd.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$22(cellData));
        sd_ld.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$23(cellData));
        sd_cm.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$24(cellData));
        sd_lm.setCellValueFactory(cellData -> _lambda$InitInstantViewTable$25(cellData));
        ivData[0] = new InstantViewItem("Температура, °C", "%.2f");
        ivData[1] = new InstantViewItem("Абс. давление, кПа", "%.3f");
        ivData[2] = new InstantViewItem("Коэф. сжимаемости", "%.4f");
        ivData[3] = new InstantViewItem("Объем при р.у., м³", "%.2f");
        ivData[4] = new InstantViewItem("Объем, прив. к с.у., м³", "%.2f");
        ivData[5] = new InstantViewItem("Возм. объем, прив. к с.у., м³", "%.2f");
        ivData[6] = new InstantViewItem("Расход в раб.услов. л/ч", "%.2f");
        ivData[7] = new InstantViewItem("Расход в ст.услов. л/ч", "%.2f");
        ivTable.getItems().addAll(ivData);
    }

    private void InitErrorsTable() {
        CodeCol.setCellValueFactory(cellData -> _lambda$InitErrorsTable$26(cellData));
        StatusCol.setCellValueFactory(cellData -> _lambda$InitErrorsTable$27(cellData));
        DescrCol.setCellValueFactory(cellData -> _lambda$InitErrorsTable$28(cellData));
        Callback<TableColumn<ErrorsViewItem, String>, TableCell<ErrorsViewItem, String>> colorCB = new Callback<TableColumn<ErrorsViewItem, String>, TableCell<ErrorsViewItem, String>>() {
            @Override
            public TableCell<ErrorsViewItem, String> call(TableColumn<ErrorsViewItem, String> param) {
                return new TableCell<ErrorsViewItem, String>(){
                    @Override
                    public void updateItem(String item, boolean empty){
                        super.updateItem(item, empty);
                        if (!empty) {
                            setText(item);
                            ErrorsViewItem v = (ErrorsViewItem) getTableRow().getItem();
                            if (v != null) {
                                if (mbController.getConnected()){
                                    if (v.isInited) {
                                        if (v.isSpecial) {
                                            if (v.fval >= 70) {
                                                getStyleClass().add("tok-cell");
                                            }
                                            else if (v.fval >= 40) {
                                                getStyleClass().add("warn-cell");
                                            }
                                            else if (v.fval >= 10) {
                                                getStyleClass().add("tissue-cell");
                                            }
                                            else getStyleClass().add("tissue-cell");
                                        }
                                        else {
                                            if ((v.isRaised) || (v.extraFlag)) {
                                                getStyleClass().add("tissue-cell");
                                            }
                                            else getStyleClass().add("tok-cell");
                                        }
                                    }
                                    else {
                                        setText("");
                                    }
                                }
                                else getStyleClass().add("simple-cell");
                            }
                            else getStyleClass().add("simple-cell");
                        }
                    }
                };
            }
        };
        CodeCol.setCellFactory(colorCB);
        StatusCol.setCellFactory(colorCB);
        DescrCol.setCellFactory(colorCB);
        errorsViewData[0] = new ErrorsViewItem(1, "Контроль расхода", "Превышена граница контроля расхода", "Была превышена граница контроля расхода");
        errorsViewData[1] = new ErrorsViewItem(2, "Контроль температуры", "Превышена граница контроля температуры", "Была превышена граница контроля температуры");
        errorsViewData[2] = new ErrorsViewItem(3, "Контроль счетного механизма", "Обнаружено воздействие магнита", "Было обнаружено воздействие магнита");
        errorsViewData[3] = new ErrorsViewItem(4, "Контроль корпуса", "Обнаружено открытие основного отсека (срабатывание электронной пломбы)", "Было обнаружено открытие основного отсека (срабатывание электронной пломбы)");
        errorsViewData[4] = new ErrorsViewItem(5, "Контроль системы", "Обнаружена ошибка калибровки", "Была обнаружена ошибка калибровки");
        errorsViewData[5] = new ErrorsViewItem(6, "Контроль остаточного заряда", "", true);
        errorsTable.getItems().addAll(errorsViewData);
    }

    public static String BuildEventsString(Long events) {
        if (events == 0) {
            return "Нет";
        }
        StringBuilder res = new StringBuilder("Есть (");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) res.append(String.valueOf(i + 1) + ", ");
        }
        res.setLength(res.length() - 2);
        res.append(")");
        return res.toString();
    }

    public static String BuildEventsStringText(Long events) {
        if (events == 0) return "";
        StringBuilder res = new StringBuilder("");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) res.append(GetEventText(1 << i)+ ";&#10;");
        }
        res.setLength(res.length() - 6);
        return res.toString();
    }

    public static String BuildEventsStringText2(Long events) {
        if (events == 0) return "";
        StringBuilder res = new StringBuilder("");
        for (int i = 0; i < 32; i++) {
            if ((events & (1 << i)) != 0) {
                res.append(String.valueOf(i + 1) + " - ");
                res.append(GetEventText(1 << i) + "\r\n");
            }
        }
        return res.toString();
    }

    private void InitArchTableView(TableView<archdata_t> table, TableColumn<archdata_t, String> [] cols) {
        InitHeaderToolTip(cols[1], "Абсолютное давление");
        InitHeaderToolTip(cols[2], "Температура");
        InitHeaderToolTip(cols[3], "Коэффициент сжимаемости");
        InitHeaderToolTip(cols[4], "Объем при рабочих условиях");
        InitHeaderToolTip(cols[5], "Объем, приведенный к стандартным условиям с учетом возмущенного объема");
        InitHeaderToolTip(cols[6], "Возмущенный объем, приведенный к стандартным условиям");
        InitHeaderToolTip(cols[7], "Накопленный объем при рабочих условиях");
        InitHeaderToolTip(cols[8], "Накопленный объем, приведенный к стандартным условиям с учетом возмущенного объема");
        InitHeaderToolTip(cols[9], "Накопленный возмущенный объем, приведенный к стандартным условиям");
        for (int i = 0; i < cols.length; i++) {
            cols[i].setStyle("-fx-alignment: CENTER;");
        }
        table.setRowFactory(tv -> _lambda$InitArchTableView$30(tv));
        cols[0].setCellValueFactory(cellData -> _lambda$InitArchTableView$31(cellData));
        cols[1].setCellValueFactory(cellData -> _lambda$InitArchTableView$32(cellData));
        cols[2].setCellValueFactory(cellData -> _lambda$InitArchTableView$33(cellData));
        cols[3].setCellValueFactory(cellData -> _lambda$InitArchTableView$34(cellData));
        cols[4].setCellValueFactory(cellData -> _lambda$InitArchTableView$35(cellData));
        cols[5].setCellValueFactory(cellData -> _lambda$InitArchTableView$36(cellData));
        cols[6].setCellValueFactory(cellData -> _lambda$InitArchTableView$37(cellData));
        cols[7].setCellValueFactory(cellData -> _lambda$InitArchTableView$38(cellData));
        cols[8].setCellValueFactory(cellData -> _lambda$InitArchTableView$39(cellData));
        cols[9].setCellValueFactory(cellData -> _lambda$InitArchTableView$40(cellData));
        cols[10].setCellValueFactory(cellData -> _lambda$InitArchTableView$41(cellData));
        table.setPlaceholder(new Label("Выберите период и загрузите данные"));
    }

    // Moves the column title into a label graphic so the header can carry a tooltip
    private void InitHeaderToolTip(TableColumn<archdata_t, String> col, String tooltipText) {
        Label nameLabel = new Label(new String(col.textProperty().getValue()));
        col.textProperty().setValue("");
        nameLabel.getStyleClass().add("column-header-label");
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        nameLabel.setTooltip(new Tooltip(new String(tooltipText)));
        col.setGraphic(nameLabel);
    }

}
