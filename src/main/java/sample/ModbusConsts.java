package sample;

/**
 * Byte codes shared by requests and answers. Every value must fit a signed byte, -128 to 127.
 */
public class ModbusConsts {
    
    /**
     * Device command codes 65 to 115 and result codes 0 to 16 share one declaration. The result
     * codes reuse the numbers of Modbus function codes, so a value only has meaning next to the
     * field it came from.
     */
    public static final byte
    C_HELLO                         = 65	,//Запрос информации о модуле
    C_ARCHDATA                      = 66	,//чтение архива
    C_EVENTHASH                     = 67	,//чтение событий получить HASH
    C_EVENTDATA                     = 68	,//чтение событий получить данные
    C_DATETIME                      = 69	,//установить дату/время
    C_ADC_RESISTER                  = 70	,
    C_EVENTDATA_RAW                 = 71	,
    C_AUTH_LOGIN                    = 72	,
    C_AUTH_VENDOR_RESET             = 99	,
    C_AUTH_CHANGE_PWD               = 100	,
    C_AUTH_LOGOUT                   = 101	,
    C_AUTH_USER_CHECK               = 102	,
    C_AUTH_USER_CHANGE_PWD          = 103	,
    C_ARCHDATA_MULTI                = 104	,
    C_INFO_BLOCK_FUNC               = 105	,
    C_ARCHDATA_PROGN                = 106	,
    C_ARCHDATA_MULTI_PROGN          = 107	,
    C_ARCHDATA_PROGN_DUMP           = 108	,
    C_CHANNEL_CALIBR                = 109	,
    C_ARCHDATA_MULTI_FAST           = 111	,
    C_READ_STRING                   = 112	,
    C_WRITE_STRING                  = 113	,
    C_WRITE_FWDATA                  = 114	,
    C_WRITE_CERTDATA                = 115	,

    // Коды результатов выполнения запроса
    C_AD_ERR_OK                         = 0		,//Команда выполнена без ошибок
    C_AD_ERR_INVALID_INPUT_CMD_SIZE 	= 1		,//Неверный размер блока команды (не совпадает с заданной структурой)
    C_AD_ERR_INVALID_YEAR           	= 2		,//Запрос к несуществующему году в Flash
    C_AD_ERR_INVALID_MONTH          	= 3		,//Запрос к несуществующему месяцу в Flash
    C_AD_ERR_INVALID_DAY            	= 4		,//Запрос к несуществующему номеру суток в Flash
    C_AD_ERR_INVALID_HOUR           	= 5		,//Запрос к несуществующему часу в Flash
    C_AD_ERR_DATA_NOT_FOUND         	= 6		,//Запрашиваемые данные не обнаружены
    C_AD_ERR_INVALID_SHIFT          	= 7		,//Запрос к несуществующему номеру смены в Flash
    C_AD_ERR_INVALID_EVENT_CODE     	= 8		,//Запрос события с неизвестным кодом события
    C_AD_ERR_INVALID_MINUTE         	= 9		,
    C_AD_ERR_INVALID_SECOND         	= 10	,
    C_AD_ERR_INVALID_DT_PARAM       	= 11	,
    C_INVALID_CHANNEL                   = 12	,//Неверные данные в канале (например, неверный тип входа).    
    C_RESISTERS_INVALID_CMD_TYPE        = 13	,//Неверный тип параметра при работе с регистрами
    C_AD_ERR_SD_CARD_UNEXPECTED         = 14	,
    C_INVALID_CMD_PARAM                 = 15	,//Неверные параметры команды (посылаемые в блоке запроса данные),
    C_AD_ERR_DATA_CRC                   = 16	;//Ошибка контрольной суммы данных
	
    /**
     * Java bytes are signed, so -128 is the bit pattern 0x80.
     */
    public static final byte
    C_AUTH_LOGIN_OK                         = -128 ,
    C_AUTH_LOGIN_FAIL                       = 1 ,
    C_AUTH_LOGIN_ADMIN                      = 1 ,
    C_AUTH_LOGIN_USER                       = 2 ;
    
    /**
     * Standard Modbus function codes. ModbusController uses these as switch labels, so they must
     * stay compile-time constants.
     */
    public static final byte
    C_READ_COIL_N                           = 1  ,
    C_READ_DISCRETE                         = 2  ,
    C_READ_INPUT_REG                        = 4  ,
    C_READ_HOLD_REG                         = 3  ,
    C_WRITE_HOLD_REG                        = 6  ,
    C_WRITE_HOLD_REG_N                      = 16 ,
    C_FORCE_COIL_REG                        = 5  ;    
    
    /**
     * The cast makes 0xFF the byte -1.
     */
    public static final byte
    C_INFO_BLOCK_CMD_ERROR                  = ((byte)0xFF) ,
    C_INFO_BLOCK_GET_SIZE                   = 0 ,
    C_INFO_BLOCK_READ                       = 1 ,
    C_INFO_BLOCK_WRITE                      = 2 ,
    C_INFO_BLOCK_LOCK                       = 3 ,
    C_INFO_BLOCK_LIC_REGISTER               = 4 ;    
    
    public static final byte
    C_ERR_CMD_UNSUPPORTED               = 1 ,
    MB_MAX_REGS                         = 120       ;         
    
};
