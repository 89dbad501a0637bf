/*
 * Holds the header fields that ExtractMetaInfo parses and ToByteBuffer writes. Its ordering
 * compares corrNum, then cpxNum, potreb and potrebAddr, and LoadArch treats a result of 0 as the
 * same device.
 */
package sample;

import java.time.LocalDate;

public class GprsFileMetaInfo implements Comparable<GprsFileMetaInfo> {
    /**
     * Byte codes named for how a file was obtained; the header byte at offset 292 is read into
     * loadedByType.
     */
    public static byte LOADED_BY_GPRS = 1;
    public static byte LOADED_BY_WIRE = 2;
    public static byte SAVED_BY_SOFTWARE = 3;
    public static byte SAVED_BY_SOFTWARE_FROM_GPRS = 4;
    public static byte SAVED_BY_SOFTWARE_FROM_WIRE = 5;
    String id;
    long version;
    long cpxNum;
    long corrNum;
    String potreb;
    String potrebAddr;
    LocalDate loadDate;
    byte contractHour;
    byte archType;
    byte schedType;
    byte loadedByType;
    /**
     * Marker offsets found by ExtractMetaInfo; mts is 0 in any accepted file.
     */
    int mts;
    int mte;
    long stkh;
    long enkh;
    long stkd;
    long enkd;
    long stkm;
    long enkm;
    byte[] aesKey;
    String imei;
    short ctrType;
    long hwVersion;
    short nodeSize;
    byte forceSend;
    String iccid;

    @Override
    public int compareTo(GprsFileMetaInfo o) {
        int res = (int) (this.corrNum - o.corrNum);
        if (res != 0) {
            return res;
        }
        res = (int) (this.cpxNum - o.cpxNum);
        if (res != 0) {
            return res;
        }
        res = this.potreb.compareTo(o.potreb);
        if (res != 0) {
            return res;
        }
        res = this.potrebAddr.compareTo(o.potrebAddr);
        return res;
    }

}
