/*
 * Turns the numeric status that a device reports about its GPRS data sending into Russian display
 * text. Static tables map the schedule state, the step codes and the step state to phrases. An
 * instance holds one reported snapshot (stage, code, state and progress), which GetMogCurrentStage
 * and GetMogCurrentStatus read and combine into text. GetMogNextDateTime formats a time given in
 * whole seconds.
 */
package sample;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class GprsMogLog {

	/**
	 * Schedule states, decoded by GetMogSchedState; any other value is shown as its number in
	 * angle brackets.
	 */
	public static final int mogNotSent= 0;			// не было отправки
	public static final int mogSentSuccess= 1;		// отправка успешно завершена
	public static final int mogSentFailedRetry= 2;	// отправка завершилась неудачей
	public static final int mogSendScheduled= 3;	// отправка запланирована
	public static final int mogSendScheduleStart= 4;
	public static final int mogSendingNow= 5;

	/**
	 * Step codes used for both stage and code; GetCodeDescription maps each one, and several pairs
	 * share the same text.
	 */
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


	/**
	 * States of the current step, kept in state and turned into a suffix by GetMogCurrentStatus.
	 */
	public static final byte gssNone=		0;
	public static final byte gssWorking=	1;
	public static final byte gssFinished=	2;
	public static final byte gssError= 	3;

	/**
	 * stage is the overall phase and code the step within it; GetMogCurrentStatus only names code
	 * when it differs from stage.
	 */
	public byte stage = 0;
	public byte code = 0 ;			// see GetCodeDescription
	public byte state = gssNone;
	/**
	 * Progress counters; -1 means not reported, and they are shown only when both are zero or
	 * more.
	 */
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

		// The input is whole seconds, so it is scaled to milliseconds; a null argument throws
		// NullPointerException on unboxing.
		Timestamp ts= new Timestamp(mog_nextts * 1000);

		// Shown in UTC regardless of the local zone, e.g. 86400 formats as midnight of 1970-01-02.
		ZonedDateTime zdt = ZonedDateTime.ofInstant(ts.toInstant(), ZoneOffset.UTC);

		return zdt.format(dtf);
	}

	public static String GetCodeDescription(byte code)
	{
		// The byte is widened to int for the switch; negative bytes and values above 20 reach
		// default, e.g. 25 gives "<25>".
		switch (code) {
			case GPRS_STAT_NONE: return "не определено";

			case GPRS_STAT_READ_BUFFER: return "считывание данных";
			case GPRS_STAT_SEND_BUFFER: return "отправка данных";
			case GPRS_STAT_SEND_RESPONSE: return "---";
			case GPRS_STAT_CON_INIT: return "подключение к серверу";
			case GPRS_STAT_CTX_INIT: return "инициализация GPRS, подключение к интернету";
			case GPRS_STAT_CTX_CLOSE: return "закрытие соединения";
			case GPRS_STAT_CTX_INIT_2: return "инициализация GPRS, подключение к интернету";
			case GPRS_STAT_CON_INIT_2: return "подключение к серверу";
			case GPRS_STAT_GET_SERVER_RESP_EX: return "получение ответа от сервера";
			case GPRS_STAT_SEND_ARCH: return "отправка архивов на сервер";
			case GPRS_STAT_START_2: return "старт задачи отправки данных";
			case GPRS_STAT_DISABLED: return "GPRS отключен (отправка не включена)";
			case GPRS_STAT_SIM_CHECK_2: return "проверка наличия сим-карты";
			case GPRS_STAT_INIT_2: return "включение модуля связи";
			case GPRS_STAT_PIN_CHECK: return "проверка пин-кода сим-карты";
			case GPRS_STAT_NETWORK_REG_2: return "регистрация в сети мобильной связи";
			case GPRS_STAT_IDLE_2: return "работа модуля связи завершена";
			case GPRS_STAT_GET_SERVER_RESP: return "получение ответа от сервера";
			case GPRS_STAT_SEND_SERVER_RESP: return "отправка идентификационных данных на сервер";
			case GPRS_STAT_LIC_INVALID: return "лицензия не зарегистрирована";

			default: return "<" + code + ">";
		}
	}

	public static String GetMogCurrentStage(GprsMogLog gprs_mog_log)
	{
		// stage is decoded with the same table as code.
		return GetCodeDescription(gprs_mog_log.stage);
	}

	public static String GetMogCurrentStatus(GprsMogLog gprs_mog_log)
	{
		String ret = "";

		// When code equals stage its description is skipped, so the result starts with a space,
		// e.g. stage 2, code 2, state gssWorking gives " выполняется".
		if (gprs_mog_log.stage != gprs_mog_log.code)
			ret = GetCodeDescription(gprs_mog_log.code);

		switch (gprs_mog_log.state) {
			case GprsMogLog.gssNone: ret += " ---"; break;
			case GprsMogLog.gssWorking: ret += " выполняется"; break;
			case GprsMogLog.gssFinished: ret += " завершено"; break;
			case GprsMogLog.gssError: ret += " ошибка"; break;
			default: ret += " ###";
		}

		// Progress is appended only for the read and send buffer steps, e.g. stage 0, code 1,
		// state 1, pos 10, total 50 gives "считывание данных выполняется (10, 50)".
		if ((gprs_mog_log.code == GPRS_STAT_READ_BUFFER || gprs_mog_log.code == GPRS_STAT_SEND_BUFFER) &&
				gprs_mog_log.pos >= 0 && gprs_mog_log.total >= 0) {

			ret += " (" + gprs_mog_log.pos + ", " + gprs_mog_log.total + ")";
		}

		return ret;
	}

}
