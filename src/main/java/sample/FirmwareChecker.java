/*
 * Answers whether a packed firmware version number is known and which features it offers. The
 * number holds one byte each for major, minor, patch and build, highest first, as VersionToString
 * unpacks it. Every lookup method first calls init, which lazily builds a fixed table of
 * FirmwareVersion entries. A lookup looks for an exact table match with indexOf and returns that
 * entry's flag. A version missing from the table falls back to a plain numeric threshold.
 */
package sample;

import java.util.LinkedList;
import java.util.List;

public class FirmwareChecker {
    /**
     * Null until the first lookup; once filled it is never rebuilt, so new entries must be added
     * inside init's block.
     */
    static List<FirmwareVersion> versions;

    private static void init() {
        if (versions==null) {
            versions = new LinkedList<>();
            // Insertion order only matters to indexOf, which returns the first match; equality is
            // decided by FirmwareVersion's equals.
            versions.add(new FirmwareVersion(2, 3, 1, 1, false));
            versions.add(new FirmwareVersion(2, 3, 1, 2, false));

            versions.add(new FirmwareVersion(2, 4, 1, 2, true));
            versions.add(new FirmwareVersion(2, 4, 1, 3, true));
            versions.add(new FirmwareVersion(2, 4, 1, 4, true));
            versions.add(new FirmwareVersion(2, 4, 1, 5, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 0, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 1, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 2, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 3, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 4, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 5, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 6, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 7, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 8, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 9, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 10, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 11, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 0, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 12, true, true));
            versions.add(new FirmwareVersion(2, 4, 2, 13, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 13, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 14, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 15, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 16, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 17, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 18, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 19, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 20, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 21, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 22, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 23, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 24, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 25, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 26, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 26, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 27, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 28, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 29, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 30, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 31, true, true, true));
            versions.add(new FirmwareVersion(2, 4, 3, 32, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 27, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 28, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 29, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 30, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 31, true, true, true));
            versions.add(new FirmwareVersion(4, 0, 3, 32, true, true, true, false));
        }
    }

    /**
     * A version of 0 means no device is reported; a null argument throws NullPointerException at
     * equals.
     */
    static boolean IsConnected(Integer fullVersion) {
        return !fullVersion.equals(0);
    }

    /**
     * True only for an exact table entry; unlike the feature checks there is no threshold
     * fallback, so any unlisted build is reported unsupported.
     */
    static boolean IsSupportedVersion(Integer fullVersion) {
        init();
        FirmwareVersion fwVersion = new FirmwareVersion(fullVersion);
        return versions.indexOf(fwVersion) != -1;
    }

    static boolean IsUpdateSupported(Integer fullVersion) {
        init();
        FirmwareVersion fwVersion = new FirmwareVersion(fullVersion);
        int idx = versions.indexOf(fwVersion);
        if (idx == -1)
            return fullVersion >= 0x02040102; // старые версии ПО не поддерживают режим обновления
        return versions.get(idx).isUpdateSupported;
    }

    static boolean IsServerSupported(Integer fullVersion) {
        init();
        FirmwareVersion fwVersion = new FirmwareVersion(fullVersion);
        int idx = versions.indexOf(fwVersion);
        if (idx == -1)
            return fullVersion >= 0x02040105; // старые версии ПО не поддерживают настройку сервера
        return versions.get(idx).isServerSupported;
    }

    /**
     * The fallback threshold 0x04000320 unpacks as 4.0.3.32.
     */
    static boolean IsMqttSupported(Integer fullVersion) {
        init();
        FirmwareVersion fwVersion = new FirmwareVersion(fullVersion);
        int idx = versions.indexOf(fwVersion);
        if (idx == -1)
            return fullVersion >= 0x04000320;
        return versions.get(idx).isMqttSupported;
    }

    /**
     * The fallback threshold 0x02040318 unpacks as 2.4.3.24.
     */
    static boolean IsRemoteSetupSupported(Integer fullVersion) {
        init();
        FirmwareVersion fwVersion = new FirmwareVersion(fullVersion);
        int idx = versions.indexOf(fwVersion);
        if (idx == -1)
            return fullVersion >= 0x02040318;
        return versions.get(idx).isRemoteSetupSupported;
    }

    // преобразование текущей версии ПО в нормальный вид
    public static String VersionToString(Integer version) {
        // Each shift and mask pulls out one byte. The first three bytes are folded by weights 100,
        // 10 and 1, so 0x02040102 gives 2*100 + 4*10 + 1 = 241 and the string "241.2". A patch of
        // 10 carries into the tens, so 2.4.10 gives 250.
        Integer major = (version >> 24) & 0xff;
        Integer minor = (version >> 16) & 0xff;
        Integer patch = (version >>  8) & 0xff;
        Integer build = version & 0xff;
        Integer mainPart = major * 100 + minor * 10 + patch;
        return mainPart.toString() + "." + build.toString();
    }

    // Определение версий, начиная с 4.0
    public static boolean IsL433Version(Integer version) {
        // Any version whose top byte is 4 or more counts, such as 0x04000320; a top byte of 0x80
        // or above makes the int negative and returns false.
        return (version >= 0x04000000);
    }
}
