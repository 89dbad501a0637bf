/*
 * Holds one archive record with measured pressure, temperature, coefficient, interval and
 * cumulative volumes, and an event bitmask. Records sort by date-time, then cumulative standard
 * volume, then crc, and equals follows exactly that ordering. The report creators format the
 * values with the static format strings.
 */
package sample;

import java.time.LocalDateTime;

public class archdata_t implements Comparable<archdata_t> {
    LocalDateTime dt;
    boolean isInited=false;

    Float k = 0.f;
    Float p = 0.f;
    Float t = 0.f;
    Float bt = 0.f;
    Float v = 0.f;
    Float vst = 0.f;
    Float vsterr = 0.f;
    Double vall = 0.0;
    Double vstall = 0.0;
    Double vsterrall = 0.0;
    Long events = 0L;
    Long error = 0L;
    Long totalTime = 0L;
    Short crc = 0;
    Boolean summaryObj = false;     //строка итого
    int archType = 0;

    /**
     * These patterns set the decimal places for both reports: for example, pressure 101.3254
     * prints as 101.325 and k as 0.9987.
     */
    public static String pFormat = "%.3f";
    public static String tFormat = "%.2f";
    public static String kFormat = "%.4f";
    public static String vFormat = "%.2f";
    public static String vstFormat = "%.2f";

    public archdata_t(){

    }
    /**
     * dt arrives as an integer and is turned into a date-time by DateISOHelper. bt is fixed at
     * 3600, and crc and archType keep their defaults of 0.
     */
    public archdata_t(int dt
            ,float p
            ,float t
            ,float k
            ,float v
            ,double vall
            ,float vst
            ,double vstall
            ,float vsterr
            ,double vsterrall
            ,long events){
        this.isInited=true;
        this.dt=DateISOHelper.iso_to_date(dt);
        this.p=p;
        this.t=t;
        this.k=k;
        this.bt=3600.f;
        this.v=v;
        this.vst=vst;
        this.vall=vall;
        this.vstall=vstall;
        this.vsterr=vsterr;
        this.vsterrall=vsterrall;
        this.events=events;
    }

    @Override
    public int compareTo(archdata_t o) {
        // A null argument ranks after this record, and a record without dt ranks before any dated
        // one.
        if (o==null)
            return -1;
        if ((this.dt==null) && (o.dt==null))
            return 0;
        if ((this.dt==null) && (o.dt!=null))
            return -1;
        if ((this.dt!=null) && (o.dt==null))
            return 1;
        int res = this.dt.compareTo(o.dt);
        if (res!=0)
            return res;
        // vstall and crc are boxed and unboxed by compareTo, so they must be non-null when dates
        // match.
        res = this.vstall.compareTo(o.vstall);
        if (res!=0)
            return res;
        return this.crc.compareTo(o.crc);
    }

    /**
     * Uses only dt and crc; records equal under compareTo share both, so their hashes agree.
     */
    @Override
    public int hashCode() {
        int result = (dt == null) ? 0 : dt.hashCode();
        result = 31 * result + 23 * crc.hashCode();
        return result;
    }
    @Override
    public boolean equals(Object o) {
        if (o == this){
            return true;
        }

        if (!(o instanceof archdata_t)) {
            return false;
        }
        archdata_t ad = (archdata_t)o;
        return this.compareTo(ad)==0;
    }

}
