package sample;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class GprsMogLog {

	public static final int mogNotSent= 0;			// не было отправки
	public static final int mogSentSuccess= 1;		// отправка успешно завершена
	public static final int mogSentFailedRetry= 2;	// отправка завершилась неудачей
	public static final int mogSendScheduled= 3;	// отправка запланирована
	public static final int mogSendScheduleStart= 4;
	public static final int mogSendingNow= 5;

	public static final int GPRS_STAT_NONE = 0;
	public static final int GPRS_STAT_READ_BUFFER = 1;        //считывание данных
	public static final int GPRS_STAT_SEND_BUFFER = 2;        //отправка данных
	public static final int GPRS_STAT_SEND_RESPONSE = 3;
	public static final int GPRS_STAT_CON_INIT = 4;           //подключение к серверу
	public static final int GPRS_STAT_CTX_INIT = 5;           //инициализация GPRS, подключение к интернету
	public static final int GPRS_STAT_CTX_CLOSE = 6;          //закрытие соединения
	public static final int GPRS_STAT_CTX_INIT_2 = 7;         //инициализация GPRS, подключение к интернету
	public static final int GPRS_STAT_CON_INIT_2 = 8;         //подключение к серверу
	public static final int GPRS_STAT_GET_SERVER_RESP_EX = 9; // получение ответа от сервера
	public static final int GPRS_STAT_SEND_ARCH = 10;         //отправка архивов на сервер
	public static final int GPRS_STAT_START_2 = 11;           //старт задачи отправки данных
	public static final int GPRS_STAT_DISABLED = 12;          // GPRS отключен (отправка не включена)
	public static final int GPRS_STAT_SIM_CHECK_2 = 13;       // проверка наличия сим-карты
	public static final int GPRS_STAT_INIT_2 = 14;            //включение модуля связи
	public static final int GPRS_STAT_PIN_CHECK = 15;         //проверка пин-кода сим-карты
	public static final int GPRS_STAT_NETWORK_REG_2 = 16;     //регистрация в сети мобильной связи
	public static final int GPRS_STAT_IDLE_2 = 17;            // работа модуля связи завершена
	public static final int GPRS_STAT_GET_SERVER_RESP = 18;   //получение ответа от сервера
	public static final int GPRS_STAT_SEND_SERVER_RESP = 19;  //отправка идентификационных данных на сервер
	public static final int GPRS_STAT_LIC_INVALID = 20;


	public static final byte gssNone=		0;
	public static final byte gssWorking=	1;
	public static final byte gssFinished=	2;
	public static final byte gssError= 	3;

	public byte stage = 0;
	public byte code = 0 ;			// see GetCodeDescription
	public byte state = gssNone;
	public int pos= -1;
	public int total= -1;


	public static String GetMogSchedState(int sched_state)
	{
		switch (sched_state) {
			case mogNotSent: return "не было отправки";
			case mogSentSuccess: return "отправка успешно завершена";
			case mogSentFailedRetry: return "отправка завершилась неудачей";
			case mogSendScheduled: return "отправка запланирована";
			case mogSendScheduleStart: return "старт отправки";
			case mogSendingNow: return "идет отправка";
			default: return "<" + sched_state + ">";
		}
	}

	public static String GetMogNextDateTime(Long mog_nextts, DateTimeFormatter dtf) {

		Timestamp ts= new Timestamp(mog_nextts * 1000);

		ZonedDateTime zdt = ZonedDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);

		return zdt.format(dtf);
	}

	public static String GetCodeDescription(byte code)
	{
		switch (code) {
			case 0: return "не определено";

			case 1: return "считывание данных";
			case 2: return "отправка данных";
			case 3: return "---";
			case 4: return "подключение к серверу";
			case 5: return "инициализация GPRS, подключение к интернету";
			case 6: return "закрытие соединения";
			case 7: return "инициализация GPRS, подключение к интернету";
			case 8: return "подключение к серверу";
			case 9: return "получение ответа от сервера";
			case 10: return "отправка архивов на сервер";
			case 11: return "старт задачи отправки данных";
			case 12: return "GPRS отключен (отправка не включена)";
			case 13: return "проверка наличия сим-карты";
			case 14: return "включение модуля связи";
			case 15: return "проверка пин-кода сим-карты";
			case 16: return "регистрация в сети мобильной связи";
			case 17: return "работа модуля связи завершена";
			case 18: return "получение ответа от сервера";
			case 19: return "отправка идентификационных данных на сервер";
			case 20: return "лицензия не зарегистрирована";

			default: return "<" + code + ">";
		}
	}

	public static String GetMogCurrentStage(GprsMogLog gprs_mog_log)
	{
		return GetCodeDescription(gprs_mog_log.stage);
	}

	public static String GetMogCurrentStatus(GprsMogLog gprs_mog_log)
	{
		String ret = "";

		if (gprs_mog_log.stage != gprs_mog_log.code)
			ret = GetCodeDescription(gprs_mog_log.code);

		switch (gprs_mog_log.state) {
			case GprsMogLog.gssNone: ret += " ---"; break;
			case GprsMogLog.gssWorking: ret += " выполняется"; break;
			case GprsMogLog.gssFinished: ret += " завершено"; break;
			case GprsMogLog.gssError: ret += " ошибка"; break;
			default: ret += " ###";
		}

		if ((gprs_mog_log.code == 1 || gprs_mog_log.code == 2) &&
				gprs_mog_log.pos >= 0 && gprs_mog_log.total >= 0) {

			ret += " (" + gprs_mog_log.pos + ", " + gprs_mog_log.total + ")";
		}

		return ret;
	}

}
