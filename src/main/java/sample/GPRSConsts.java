/*
 * Defines GPRS error codes as single-bit flags, each a distinct power of two from 0x01 to 0x8000,
 * so several can be ORed into one 16-bit mask and tested with AND; for example 0x02 | 0x40 = 0x42
 * carries both GPRS_ERROR_NOSIM and GPRS_ERROR_NO_NETWORK_REG.
 */
package sample;

public class GPRSConsts {

    public static final int GPRS_ERROR_PINCODE_REQ = 0x01;
    public static final int GPRS_ERROR_NOSIM = 0x02;
    public static final int GPRS_ERROR_LOWBAT = 0x04;
    public static final int GPRS_ERROR_PINCODE_INVALID = 0x08;
    public static final int GPRS_ERROR_EMAIL_INVALID = 0x10;
    public static final int GPRS_ERROR_DISABLED = 0x20;
    public static final int GPRS_ERROR_NO_NETWORK_REG = 0x40;
    public static final int GPRS_ERROR_LOW_SIGNAL = 0x80;
    public static final int GPRS_ERROR_CON_SETUP = 0x100;
    public static final int GPRS_ERROR_SEND_MD = 0x200;
    public static final int GPRS_ERROR_MAX_RET = 0x400;
    public static final int GPRS_ERROR_SEND_PREP = 0x800;
    public static final int GPRS_ERROR_SEND_DATA = 0x1000;
    public static final int GPRS_ERROR_SEND_FINISH = 0x2000;
    public static final int GPRS_ERROR_START_FAIL = 0x4000;
    public static final int GPRS_ERROR_BOOST_FAIL = 0x8000;
    
}
