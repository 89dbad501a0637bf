package sample;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import jssc.SerialPortList;

public class Controller implements Initializable {
    public ModbusController mbController;

    public ProgressIndicator DataProgressInd;
    public Label DataStatus;

    //Tab data status timer
    Timeline dataStatusTimer = new Timeline (new KeyFrame (Duration.seconds(2), new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            DataStatus.setText("");
            DataProgressInd.setVisible(false);
            dataStatusTimer.stop();
        }
    } ));


    public TextArea traceBox;
    public ComboBox<String> comportList;


	InstantViewItem[] ivData = new InstantViewItem[8];
	ErrorsViewItem[] errorsViewData = new ErrorsViewItem[6];
    private static final String emptyDataStr = "---";

    //Instant Data tab timer - update data every 5 seconds
    Timeline monitoringTabTimer = new Timeline ( new KeyFrame ( Duration.seconds(5), new EventHandler<ActionEvent> () {
        @Override
        public void handle(ActionEvent event) {
            System.out.println("monitoringTab");
            if (!mbController.getConnected()) {
                monitoringTabTimer.stop();
                return;
            }
            ReadAllInstantValues();
        }
    } ) );

    public void comportSelected(ActionEvent actionEvent) {
    }

    MBCallback CreateJsonCallback()
    {
        MBCallback cb = new MBCallback();
        cb.addListener((request,answer,user_data) ->
        {
            switch (request.data.get(0).intValue()) {
                case 62:
                    String txt = ConvertAnswerToString2(answer.data);
                    if (!txt.isEmpty())
                        traceBox.appendText(txt);
                    break;
                default:
                    break;
            }
        });
        return cb;
    }

	private String GetEmailByServerProgressTxt(Integer httpState)
	{
		if (httpState == 0) {
			return httpState.toString() + " Простой - нет задач";
		} else if (httpState == 1) {
			return httpState.toString() + " Проверка сим-карты";
		} else if (httpState == 2) {
			return httpState.toString() + " Регистрация сети";
		} else if (httpState == 3) {
			return httpState.toString() + " Сеть зарегистрирована";
		} else if (httpState == 5) {
			return httpState.toString() + " Подготовка http контекста";
		} else if (httpState == 6) {
			return httpState.toString() + " Инициализация http";
		} else if (httpState == 7) {
			return httpState.toString() + " Инициализация http завершена";
		} else if (httpState == 8) {
			return httpState.toString() + " Подготовка http параметров";
		} else if (httpState == 9) {
			return httpState.toString() + " Загрузка данных на модем";
		} else if (httpState == 10) {
			return httpState.toString() + " Загрузка данных на модем завершена. Отправка на email";
		} else if (httpState == 11 || httpState == 12) {
			return httpState.toString() + " Ожидание подтверждения от сервера";
		} else if (httpState == 13) {
			return httpState.toString() + " Ответ от сервера получен. Проверка результата";
		} else if (httpState == 14) {
			return httpState.toString() + " Отправка успешно завершена";
		} else
			return httpState.toString();
	}
	private String GetEmailByServerStat (Integer gprsState)
	{
		if (gprsState == 0) {
			return "GPRS_IDLE: отключено";
		} else if (gprsState == 1) {
			return "GPRS_STAT_START: запуск задачи отправки";
		} else if (gprsState == 2) {
			return "GPRS_STAT_SIM_CHECK: Проверка сим-карты";
		} else if (gprsState == 3) {
			return "GPRS_STAT_INIT: Инициализация GPRS";
		} else if (gprsState == 12) {
			return "GPRS_RESTART: Рестарт GPRS из-за ошибки";
		} else if (gprsState == 4) {
			return "GPRS_STAT_NETWORK_REG: Поиск сети GSM и GPRS";
		} else if (gprsState == 8) {
			return "GPRS_EMAIL_FILE_UPLOAD_CHUNK: Загрузка данных на модем";
		} else if (gprsState == 9) {
			return "GPRS_EMAIL_SENDING_FILE_CONTENT: Отправка данных на почту";
		} else if (gprsState == 10) {
			return "GPRS_EMAIL_MARK_SENT_DATA: Завершение отправки";
		} else if (gprsState == 20) {
			return "GPRS_STAT_EMAIL_SEND_DONE: Отправка завершена";
		} else if (gprsState == 21) {
			return "GPRS_STAT_MQTT_START: Задача MQTT";
		} else
			return gprsState.toString();
	}

	private String GetGprsErrorText(Integer error)
	{
		switch (error)
		{
			case 1<<0: return "GPRS_ERROR_PINCODE_REQ";
			case 1<<1: return "GPRS_ERROR_NOSIM";
			case 1<<2: return "GPRS_ERROR_LOWBAT";
			case 1<<3: return "GPRS_ERROR_PINCODE_INVALID";
			case 1<<4: return "GPRS_ERROR_EMAIL_INVALID";
			case 1<<5: return "GPRS_ERROR_DISABLED";
			case 1<<6: return "GPRS_ERROR_NO_NETWORK_REG";
			case 1<<7: return "GPRS_ERROR_LOW_SIGNAL";
			case 1<<8: return "GPRS_ERROR_CON_SETUP";
			case 1<<9: return "GPRS_ERROR_SEND_MD";
			case 1<<10: return "GPRS_ERROR_MAX_RET";
			case 1<<11: return "GPRS_ERROR_SEND_PREP";
			case 1<<12: return "GPRS_ERROR_SEND_DATA";
			case 1<<13: return "GPRS_ERROR_SEND_FINISH";
			case 1<<14: return "GPRS_ERROR_START_FAIL";
			case 1<<15: return "GPRS_ERROR_BOOST_FAIL";
			default: return error.toString();
		}
	}
	private String GprsErrorsToStr(Integer errors, String delim, int maxCount)
	{
		if (errors == 0) return "Нет";
		StringBuilder res = new StringBuilder();
		for (int i=0; i<maxCount; ++i) {
			if ((errors & (1 << i)) != 0) {
				int err = (errors & (1 << i));
				res.append(GetGprsErrorText(err));
				res.append(delim);
			}
		}
		//Удаляем последний разделитель
		res.setLength(res.length() - delim.length());
		return res.toString();
	}

    private void updatePortList() {
        String[] portNames = SerialPortList.getPortNames();
        List<String> list = new ArrayList<>();
        for (String it : portNames) {
            list.add(it);
        }
        if (list.isEmpty()) {
            list.add("Нет портов");
        }
        ObservableList<String> obList = FXCollections.observableList(list);
        comportList.getItems().clear();
        comportList.setItems(obList);
        comportList.setValue(list.get(0));
    }


    public static ChangeListener<Number> NumberLimitsChangeListener(final TextField f, final Integer imin, final Integer imax ) {
        return (observable, oldValue, newValue) -> _lambda$NumberLimitsChangeListener$1(f, imin, imax, observable, oldValue, newValue);
    }
    private ChangeListener<Number> NumberLimitsChangeListener(final TextField f, final Float fmin, final Float fmax ) {
        return (observable, oldValue, newValue) -> _lambda$NumberLimitsChangeListener$2(f, fmin, fmax, observable, oldValue, newValue);
    }

    private ChangeListener<Number> LengthLimitChangeListener(final TextField f, final Integer limit)
	{
		return (observable, oldValue, newValue) -> _lambda$LengthLimitChangeListener$3(f, limit, observable, oldValue, newValue);
    }

    private ChangeListener<Number> RTCCalibListener() {
        return (observable, oldValue, newValue) -> _lambda$RTCCalibListener$4(observable, oldValue, newValue);
    }

    //Эти переменные хранят сохранённые настройки GPRS
    String savedGprsApn = "";
    String savedGprsUser = "";
    String savedGprsPwd = "";
    String savedGprsUssd = "";
    int gprsLastOperatorIndex = -1;
    Integer fwpos = 0;
    private boolean isCrtLoading = false;
    private Integer crpos = 0;

    // Regex accepting a partially typed IPv4 address
    private String makePartialIPRegex() {
        String partialBlock = "(([01]?[0-9]{0,2})|(2[0-4][0-9])|(25[0-5]))";
        String subsequentPartialBlock = "(\\." + partialBlock + ")";
        String ipAddress = partialBlock + "?" + subsequentPartialBlock + "{0,3}";
        return "^" + ipAddress;
    }

    private static void updateTooltipBehavior(double openDelay, double visibleDuration,
                                              double closeDelay, boolean hideOnExit) {
        try {
            // Get the non public field "BEHAVIOR"
            Field fieldBehavior = Tooltip.class.getDeclaredField("BEHAVIOR");
            // Make the field accessible to be able to get and set its value
            fieldBehavior.setAccessible(true);
            // Get the value of the static field
            Object objBehavior = fieldBehavior.get(null);

            // Get the constructor of the private static inner class Tooltip.TooltipBehavior
            Constructor<?> constructor = objBehavior.getClass().getDeclaredConstructor(
                    new Class[] { Duration.class, Duration.class,
                            Duration.class, boolean.class });
            // Make the constructor accessible to be able to invoke it
            constructor.setAccessible(true);
            // Create a new instance of the private static inner class
            // Tooltip.TooltipBehavior
            Object tooltipBehavior = constructor.newInstance(
                    new Object[] { new Duration(openDelay),
                            new Duration(visibleDuration),
                            new Duration(closeDelay), hideOnExit });
            // Set the new instance of Tooltip.TooltipBehavior
            fieldBehavior.set(null, tooltipBehavior);
        } catch (Exception e) {
            System.out.println("updateTooltipBehavior failed");
        }
    }
}
