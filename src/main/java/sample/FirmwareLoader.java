/*
 * Loads a firmware image file whole into memory and checks its header. The constructor reads the
 * bytes and marks the file valid when both BTHDRS and BTHDRE occur in its ASCII text. It then
 * calls getInfo, which reads header fields from fixed offsets, tightens the validity rule per
 * processor id and caches the result.
 */
package sample;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class FirmwareLoader {
    String path;
    byte[] data;
    String sdata;
    int gsbProcId;
    FirmwareLoaderInfo fwInfo;

    public boolean isWorking;
    boolean isValid = false;

    public FirmwareLoader(String path, int gsbProcId) throws IOException {
        this.path = path;
        this.gsbProcId = gsbProcId;
        data = Files.readAllBytes(Paths.get(path));
        sdata = new String(data, StandardCharsets.US_ASCII);
        isWorking = false;

        isValid = (sdata.indexOf("BTHDRS") != -1) &&
                  (sdata.indexOf("BTHDRE") != -1);

        fwInfo = getInfo();
    }

    public boolean isValid() {
        return isValid;
    }

    public FirmwareLoaderInfo getInfo() {
        if (fwInfo != null)
            return fwInfo;

        int startPos = sdata.indexOf("BTHDRS");
        int endPos   = sdata.indexOf("BTHDRE");

        // файл короче заголовка (18 байт) читается как дополненный нулями
        ByteBuffer buffer =ByteBuffer.wrap(Arrays.copyOf(data, Math.max(data.length, 18)));
        // Версия заголовка
        buffer.position(6);
        // The fields are little-endian while ByteBuffer reads big-endian, so each int is
        // byte-reversed; offsets count from the file start, not from the BTHDRS marker.
        int hdrver = Integer.reverseBytes(buffer.getInt());
        // Версия ПО
        buffer.position(10);
        int fwver = Integer.reverseBytes(buffer.getInt());
        // Дата прошивки
        buffer.position(14);
        int date = Integer.reverseBytes(buffer.getInt());

        // Processor id 0 needs header version exactly 1 and id 1 needs at least 0x28; any other id
        // keeps the marker-only result from the constructor.
        if (gsbProcId == 0)
            isValid = (startPos != -1) && (endPos != -1) && (hdrver == 1);
        else if (gsbProcId == 1)
            isValid = (startPos != -1) && (endPos != -1) && (hdrver >= 0x28);

        fwInfo = new FirmwareLoaderInfo();
        fwInfo.date = date;
        fwInfo.fwversion = FirmwareChecker.VersionToString(fwver);

        return fwInfo;
    }

    public byte[] getData() {
        return data;
    }

    public static String getUpdateStatus(Integer code){
        // Only code 100 counts as success; a null code throws on unboxing.
        if (code == 100)
            return "успешно";
        else
            return "произошла ошибка. код " + code.toString();
    }
}
