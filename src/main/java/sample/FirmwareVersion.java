/*
 * Holds a firmware version made of four byte-sized parts (hardware high and low, software high and
 * low) plus four feature flags. Every constructor with parts and flags funnels into the four-part
 * one, which packs the parts into fullver. The single-int constructor unpacks such a packed value
 * first. Ordering and equality rest on fullver alone, so the flags never affect comparison.
 */
package sample;

public class FirmwareVersion implements Comparable<FirmwareVersion> {

    public int hwLow;
    public int hwHi;
    public int swLow;
    public int swHi;
    
    public boolean isUpdateSupported;
    public boolean isServerSupported;
    public boolean isRemoteSetupSupported;
    public boolean isMqttSupported;
    
    /**
     * Packed form: hwHi in the top byte, then hwLow, then swHi, with swLow in the lowest byte; it
     * is set only during construction.
     */
    public int fullver;
    
    /**
     * Splits the int into bytes, top byte first: 0x01020304 gives hwHi 1, hwLow 2, swHi 3 and
     * swLow 4.
     */
    public FirmwareVersion(int fullVersion) {
        this(fullVersion >> 24 & 0xff, fullVersion >> 16 & 0xff, fullVersion >> 8 & 0xff, fullVersion & 0xff);
    }
    
    public FirmwareVersion(int hwhi, int hwlo, int swhi, int swlo) {
        this.hwHi = hwhi;
        this.hwLow = hwlo;
        this.swHi = swhi;
        this.swLow = swlo;
        this.isUpdateSupported = false;
        this.isServerSupported = false;
        this.isMqttSupported = false;
        // Each part is masked to eight bits here, while the fields keep the raw arguments, so 256
        // passed as hwlo adds 0 to fullver.
        this.fullver = (hwhi << 24 & 0xFF000000) | (hwlo << 16 & 0xFF0000) | (swhi << 8 & 0xFF00) | (swlo & 0xFF);
    }
    
    public FirmwareVersion(int hwhi, int hwlo, int swhi, int swlo, boolean isUpdateSupported) {
        this(hwhi, hwlo, swhi, swlo);
        this.isUpdateSupported = isUpdateSupported;
        this.isServerSupported = false;
        this.isRemoteSetupSupported = false;
        this.isMqttSupported = false;
    }
    
    /**
     * Gives the same packed value the constructor stores in fullver, without creating an object.
     */
    public static int GetFullVerRaw(int hwhi, int hwlo, int swhi, int swlo)
    {
        return (hwhi << 24 & 0xFF000000) | (hwlo << 16 & 0xFF0000) | (swhi << 8 & 0xFF00) | (swlo & 0xFF);
    }
    
    public FirmwareVersion(int hwhi, int hwlo, int swhi, int swlo, boolean isUpdateSupported, boolean isServerSupported) {
        this(hwhi, hwlo, swhi, swlo);
        this.isUpdateSupported = isUpdateSupported;
        this.isServerSupported = isServerSupported;
        this.isRemoteSetupSupported = false;
        this.isMqttSupported = false;
    }
    
    public FirmwareVersion(int hwhi, int hwlo, int swhi, int swlo, boolean isUpdateSupported, boolean isServerSupported, boolean isRemoteSetupSupported) {
        this(hwhi, hwlo, swhi, swlo);
        this.isUpdateSupported = isUpdateSupported;
        this.isServerSupported = isServerSupported;
        this.isRemoteSetupSupported = isRemoteSetupSupported;
        this.isMqttSupported = false;
    }
    
    public FirmwareVersion(int hwhi, int hwlo, int swhi, int swlo, boolean isUpdateSupported, boolean isServerSupported, boolean isRemoteSetupSupported, boolean isMqttSupported) {
        this(hwhi, hwlo, swhi, swlo);
        this.isUpdateSupported = isUpdateSupported;
        this.isServerSupported = isServerSupported;
        this.isRemoteSetupSupported = isRemoteSetupSupported;
        this.isMqttSupported = isMqttSupported;
    }
    
    /**
     * Compares fullver as unsigned, so hwHi 0x80 ranks above 0x7F even though that packed int is
     * negative; a null argument yields -1.
     */
    @Override
    public int compareTo(FirmwareVersion o) {
        if (o == null) {
            return -1;
        }
        return Integer.compareUnsigned(this.fullver, o.fullver);
    }
    
    @Override
    public int hashCode() {
        int result = 31 * hwHi + 23 * hwLow + 13 * swLow + 7 * swHi;
        return result;
    }

    /**
     * Two versions are equal when their packed values match, whatever their flags.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FirmwareVersion)) {
            return false;
        }
        FirmwareVersion other = (FirmwareVersion) o;
        if (other == null) {
            return false;
        }
        return this.compareTo(other) == 0;
    }
}
