/*
 * Assigns integer identifiers, one per kind of string parameter, as public static final int
 * constants in a final class that holds nothing else. The values run without a gap from 1 to 31,
 * and P_STRING_TRACE_RESP jumps to 62. A loop or array sized by the 1 to 31 run would therefore
 * not reach that last identifier. These constants are compile-time constants, so other classes
 * carry their values inline, and a changed value only takes effect in classes compiled again.
 */
package sample;

public final class ParamStringType {
    /**
     * Numbering starts at 1, so no constant here uses 0.
     */
    public static final int P_STRING_GPRS_APN = 1;
    public static final int P_STRING_GPRS_USER = 2;
    public static final int P_STRING_GPRS_PASSWORD = 3;
    public static final int P_STRING_SMTP_SERVER = 4;
    public static final int P_STRING_SMTP_USER = 5;
    public static final int P_STRING_SMTP_PASSWORD = 6;
    public static final int P_STRING_SMTP_FROM_EMAIL = 7;
    public static final int P_STRING_SMTP_FROM_NAME = 8;
    public static final int P_STRING_SMTP_TO_EMAIL = 9;
    public static final int P_STRING_SMTP_TO_NAME = 10;
    public static final int P_STRING_SMTP_SUBJECT = 11;
    public static final int P_STRING_POTREB = 12;
    public static final int P_STRING_METAINFO = 13;
    /**
     * The GPRS-prefixed identifiers are not contiguous: they use 1 to 3, 14 to 16 and 25.
     */
    public static final int P_STRING_GPRS_TELNUM = 14;
    public static final int P_STRING_GPRS_PIN = 15;
    public static final int P_STRING_GPRS_DEBUG = 16;
    public static final int P_STRING_POTREB_ADDR = 17;
    public static final int P_STRING_IMEI = 18;
    public static final int P_STRING_HTTP_HOST = 19;
    public static final int P_STRING_HTTP_EMAILS = 20;
    public static final int P_STRING_SOFTWARE_ID = 21;
    public static final int P_STRING_ICCID = 22;
    public static final int P_STRING_MOSOBLGAS_HOST = 23;
    public static final int P_STRING_MOSOBLGAS_PWD = 24;
    public static final int P_STRING_GPRS_MOG_LOG = 25;
    public static final int P_STRING_USSDBAL = 26;    //запрос баланса
    public static final int P_STRING_BALANCE = 27;    //значение баланса
    public static final int P_STRING_MQTT_HOST = 28;    //MQTT host
    public static final int P_STRING_MQTT_CLIENTID = 29;    //MQTT clientId
    public static final int P_STRING_MQTT_USER = 30;    //MQTT user
    public static final int P_STRING_MQTT_PWD = 31;    //MQTT pwd
    /**
     * The only value outside the contiguous run of 1 to 31.
     */
    public static final int P_STRING_TRACE_RESP = 62;
}
