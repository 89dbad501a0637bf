package sample;

// Максимальная длина строковых настроек, вводимых пользователем
public class SettingsStringLimits {
	/**
	 * The limits count characters, not bytes.
	 */
	public static final int APN_LEN = 32;
	public static final int HOST_LEN = 64;
	public static final int TELNUM_LEN = 16;
	public static final int RCPT_LEN = 128;
	public static final int SUBJ_LEN = 64;
	// потребитель и адрес хранятся в полях по 129 байт (UTF-8, кириллица - 2 байта на символ)
	public static final int LOCATION_LEN = 64;
	public static final int PIN_LEN = 4;
}
