/*
 * Checks the GPRS archive metadata block, the handling of a file without one, and the
 * compressibility calculation, with no device or window. meta builds one fixed sample record; the
 * round trip writes it with six bound values and reads it back field by field. Text fields come
 * back padded with NUL characters, so they are stripped before comparing.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class GprsArchCreatorTest {

    static GprsFileMetaInfo meta(long cpxNum) {
        GprsFileMetaInfo mi = new GprsFileMetaInfo();
        mi.version = 4;
        mi.id = "GSP01";
        mi.corrNum = 1234567;
        mi.cpxNum = cpxNum;
        mi.potreb = "ООО Газ";
        mi.potrebAddr = "г. Москва, ул. Ленина, 1";
        mi.loadDate = LocalDate.of(2026, 12, 10);
        mi.contractHour = 10;
        mi.archType = 0;
        mi.imei = "861234567890123";
        mi.ctrType = 2;
        mi.hwVersion = 0x04000320;
        mi.nodeSize = 72;
        mi.iccid = "8970101234567890123";
        return mi;
    }

    @Test
    void metaBlockRoundTrip() throws Exception {
        // The six ints are bounds; the test checks the first, second, third and sixth as stkh,
        // enkh, stkd and enkm.
        byte[] buf = GprsArchCreator.ToByteBuffer(meta(7654321), GprsFileMetaInfo.SAVED_BY_SOFTWARE,
                2026120100, 2026121023, 2026110100, 2026121000, 2026010100, 2026120100);
        // The encoded block length is expected to be a multiple of 3.
        assertEquals(0, buf.length % 3);
        GprsFileMetaInfo mi = GprsArchCreator.ExtractMetaInfo(buf);
        assertEquals(4, mi.version);
        assertEquals(1234567, mi.corrNum);
        assertEquals(7654321, mi.cpxNum);
        assertEquals("ООО Газ", BaseReportCreator.BuildPotrStr(mi.potreb.replace("\0", "")));
        assertEquals("г. Москва, ул. Ленина, 1", mi.potrebAddr.replace("\0", ""));
        assertEquals(LocalDate.of(2026, 12, 10), mi.loadDate);
        assertEquals(10, mi.contractHour);
        assertEquals(GprsFileMetaInfo.SAVED_BY_SOFTWARE, mi.loadedByType);
        assertEquals(2026120100, mi.stkh);
        assertEquals(2026121023, mi.enkh);
        assertEquals(2026110100, mi.stkd);
        assertEquals(2026120100, mi.enkm);
        // IMEI is both trimmed and stripped of NULs, since padding may use either.
        assertEquals("861234567890123", mi.imei.trim().replace("\0", ""));
        assertEquals(2, mi.ctrType);
        assertEquals(0x04000320, mi.hwVersion);
        assertEquals(72, mi.nodeSize);
        assertEquals("8970101234567890123", mi.iccid.replace("\0", ""));
    }

    @Test
    void blockWithoutMarkersIsRejected() throws Exception {
        // Bytes without the expected markers give null from the parser rather than an exception.
        assertNull(GprsArchCreator.ExtractMetaInfo("XXX0000MTE".getBytes()));
        // файл без метаблока: понятное сообщение вместо падения
        File f = File.createTempFile("gsp-bad", ".gsp");
        f.deleteOnExit();
        Files.write(f.toPath(), "XXX0000MTE".getBytes());
        // LoadArch must turn that null into an exception naming the file.
        Exception e = assertThrows(Exception.class, () -> new GprsArchCreator(List.of(f)).LoadArch());
        assertEquals("Неверный формат файла " + f.getAbsolutePath(), e.getMessage());
    }

    @Test
    void compressibilityFactor() {
        // стандартные условия: 293.15 K, 0.101325 МПа, природный газ 0.68 кг/м³
        double k0 = Gost30319_2.CalcKsgf(293.15, 0.101325, 0.68, 0.01, 0.005);
        // At atmospheric pressure gas is nearly ideal, so K must be within 0.005 of 1.
        assertEquals(1.0, k0, 0.005);
        double k3 = Gost30319_2.CalcKsgf(293.15, 3.0, 0.68, 0.01, 0.005);
        // At 3 MPa K must fall to between 0.8 and 0.95.
        assertEquals(true, k3 < 0.95 && k3 > 0.8, "K = " + k3);
    }
}
