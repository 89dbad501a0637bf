/*
 * Reads and writes device archive files. Each file starts with a fixed-offset, little-endian
 * metadata block bounded by the ASCII markers MTS and MTE, followed by archive records
 * XOR-encrypted with a 16-byte key from that block. LoadArch drives the read path: ExtractMetaInfo
 * parses the header, CryptData decrypts a region in place, and LoadPartData splits that region
 * into CRC-checked records in hour, day and month lists (indexes 0, 1, 2). ToByteBuffer builds a
 * header in the layout ExtractMetaInfo reads, and saveDay folds hourly records into one day
 * record.
 */
package sample;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class GprsArchCreator {
    /**
     * Read by LoadArch in list order; the first file supplies the base metadata that every later
     * file is compared with.
     */
    List<File> files;
    /**
     * Metadata of the first file from the last LoadArch that finished; null before that, and also
     * after a LoadArch over an empty list.
     */
    GprsFileMetaInfo loadedMetaInfo;

    GprsArchCreator(List<File> files) {
        this.files = files;
        loadedMetaInfo = null;
    }

    GprsFileMetaInfo GetLoadedMetaInfo() {
        return loadedMetaInfo;
    }

    boolean ValidateFiles() {
        return true;
    }

    List<String> GetDiffs() {
        return new ArrayList<>();
    }

    /**
     * Returns null unless the data starts with MTS and contains MTE; otherwise fields are read at
     * fixed offsets, and the set of fields grows with the version read at offset 3.
     */
    public static GprsFileMetaInfo ExtractMetaInfo(byte[] data) {
        GprsFileMetaInfo mi = new GprsFileMetaInfo();

        String mdata = new String(data, StandardCharsets.US_ASCII);
        mi.mts = mdata.indexOf("MTS");
        mi.mte = mdata.indexOf("MTE");
        if (mi.mts != 0 || mi.mte < 3) {
            return null;
        }
        // Spans offset 0 through the three MTE bytes, e.g. MTE at 375 gives 378; a block shorter
        // than any offset read below makes that read throw IndexOutOfBoundsException.
        int allocSize = mi.mte - mi.mts + 3;
        ByteBuffer metabuf = ByteBuffer.allocate(allocSize);
        metabuf.put(data, 0, allocSize);
        metabuf.position(0);
        // numeric fields are stored little-endian
        mi.version = Integer.reverseBytes(metabuf.getInt(3));
        // Ten id bytes decoded with the platform default charset; zero padding written by
        // ToByteBuffer stays in the string as NUL characters.
        mi.id = new String(data, 7, 10);

        mi.corrNum = Integer.reverseBytes(metabuf.getInt(17));
        mi.cpxNum = Integer.reverseBytes(metabuf.getInt(21));
        mi.potreb = new String(data, 25, 129, StandardCharsets.UTF_8);
        mi.potrebAddr = new String(data, 154, 129, StandardCharsets.UTF_8);
        // Bytes 283-284 are skipped (ToByteBuffer writes zeros there); day is at 285, month at 286
        // and a little-endian year at 287, and an impossible date makes LocalDate.of throw
        // DateTimeException.
        mi.loadDate = LocalDate.of(Short.reverseBytes(metabuf.getShort(287)), data[286], data[285]);
        mi.contractHour = data[289];
        mi.archType = data[290];
        mi.schedType = data[291];
        mi.loadedByType = data[292];

        // Before version 3 the single start/end pair at 293/297 belongs to the archive type read
        // at 290; from version 3 it is the hourly pair, and the day and month pairs follow at
        // 359-374.
        long stk = Integer.reverseBytes(metabuf.getInt(293));
        long enk = Integer.reverseBytes(metabuf.getInt(297));
        if (mi.version >= 1 && mi.version < 3) {
            if (mi.archType == 0) {
                mi.stkh = stk;
                mi.enkh = enk;
            } else if (mi.archType == 1) {
                mi.stkd = stk;
                mi.enkd = enk;
            } else if (mi.archType == 2) {
                mi.stkm = stk;
                mi.enkm = enk;
            }
        } else if (mi.version >= 3) {
            mi.stkh = stk;
            mi.enkh = enk;
        }

        // Key bytes are 301-316; byte 317 is the zero separator ToByteBuffer writes before the
        // IMEI.
        mi.aesKey = new byte[16];
        metabuf.position(301);
        metabuf.get(mi.aesKey);
        // Defaults for versions that lack these fields; from version 3 LoadPartData uses nodeSize
        // as the record length.
        mi.nodeSize = 0;
        mi.forceSend = 0;
        if (mi.version >= 2) {
            metabuf.position(317);
            mi.imei = new String(data, 318, 32, StandardCharsets.US_ASCII);
            mi.ctrType = Short.reverseBytes(metabuf.getShort(350));
            mi.hwVersion = Integer.reverseBytes(metabuf.getInt(352));
        }
        if (mi.version >= 3) {
            mi.nodeSize = Short.reverseBytes(metabuf.getShort(356));
            mi.forceSend = data[358];

            mi.stkh = stk;
            mi.enkh = enk;

            mi.stkd = Integer.reverseBytes(metabuf.getInt(359));
            mi.enkd = Integer.reverseBytes(metabuf.getInt(363));
            mi.stkm = Integer.reverseBytes(metabuf.getInt(367));
            mi.enkm = Integer.reverseBytes(metabuf.getInt(371));
        }
        if (mi.version >= 4) {

            // Bytes 375-378 hold the four zeros ToByteBuffer writes ahead of the 32-byte ICCID.
            metabuf.position(379);
            mi.iccid = new String(data, 379, 32, StandardCharsets.US_ASCII);
        }
        return mi;
    }

    /**
     * Appends the low 32 bits of val little-endian, e.g. 1 becomes 01 00 00 00, matching the
     * reverseBytes reads in ExtractMetaInfo.
     */
    private static void addData(ArrayList<Byte> buf, Long val) {
        byte[] bs = ByteBuffer.allocate(4).putInt(Integer.reverseBytes(val.intValue())).array();
        for (int i = 0; i < bs.length; i++) {
            buf.add(bs[i]);
        }
    }

    /**
     * Appends val as two little-endian bytes.
     */
    private static void addData(ArrayList<Byte> buf, Short val) {
        byte[] bs = ByteBuffer.allocate(2).putShort(Short.reverseBytes(val)).array();
        for (int i = 0; i < bs.length; i++) {
            buf.add(bs[i]);
        }
    }

    /**
     * Builds the header in the layout ExtractMetaInfo reads; the start/end pairs come from the
     * arguments rather than from mi, and loadedType is written in place of mi.loadedByType.
     */
    public static byte[] ToByteBuffer(GprsFileMetaInfo mi, byte loadedType, long stkh, long enkh, long stkd, long enkd, long stkm, long enkm) throws Exception {
        ArrayList<Byte> buf = new ArrayList<>();

        byte[] bs = "MTS".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bs.length; i++) {
            buf.add(bs[i]);
        }
        addData(buf, mi.version);
        bs = mi.id.getBytes(StandardCharsets.US_ASCII);

        boolean versionSupported = false;
        if (mi.version >= 1) {
            int len = 10;
            // Fixed-width text fields are cut or zero-padded to their width, so a longer UTF-8
            // value loses its tail, possibly in the middle of a character.
            for (int i = 0; i < len; i++) {
                buf.add(i < bs.length ? bs[i] : (byte) 0);
            }

            addData(buf, mi.corrNum);
            addData(buf, mi.cpxNum);

            bs = mi.potreb.getBytes(StandardCharsets.UTF_8);
            len = 129;
            for (int i = 0; i < len; i++) {
                buf.add(i < bs.length ? bs[i] : (byte) 0);
            }

            bs = mi.potrebAddr.getBytes(StandardCharsets.UTF_8);
            len = 129;
            for (int i = 0; i < len; i++) {
                buf.add(i < bs.length ? bs[i] : (byte) 0);
            }

            buf.add((byte) 0);
            buf.add((byte) 0);

            buf.add((byte) mi.loadDate.getDayOfMonth());
            buf.add((byte) mi.loadDate.getMonthValue());
            addData(buf, (short) mi.loadDate.getYear());

            buf.add(mi.contractHour);
            buf.add(mi.archType);
            buf.add(mi.schedType);
            buf.add(loadedType);

            // For versions 1-2, an archType outside 0-2 writes no pair at all.
            if (mi.version >= 1 && mi.version < 3) {
                if (mi.archType == 0) {
                    addData(buf, stkh);
                    addData(buf, enkh);
                } else if (mi.archType == 1) {
                    addData(buf, stkd);
                    addData(buf, enkd);
                } else if (mi.archType == 2) {
                    addData(buf, stkm);
                    addData(buf, enkm);
                }
            } else if (mi.version >= 3) {
                addData(buf, stkh);
                addData(buf, enkh);
            }

            // A missing key is filled with 16 random bytes and stored back in mi, so the caller
            // sees the new key afterwards.
            if (mi.aesKey == null) {
                mi.aesKey = new byte[16];
                new SecureRandom().nextBytes(mi.aesKey);
            }
            for (int i = 0; i < mi.aesKey.length; i++) {
                buf.add(mi.aesKey[i]);
            }
            // Zero at offset 317, the byte ExtractMetaInfo skips before the IMEI.
            buf.add((byte) 0);
            versionSupported = true;
        }
        if (mi.version >= 2) {
            bs = mi.imei.getBytes(StandardCharsets.US_ASCII);
            int len = 32;
            for (int i = 0; i < len; i++) {
                buf.add(i < bs.length ? bs[i] : (byte) 0);
            }

            addData(buf, mi.ctrType);
            addData(buf, mi.hwVersion);
            versionSupported = true;
        }
        if (mi.version >= 3) {
            addData(buf, mi.nodeSize);
            buf.add(mi.forceSend);

            addData(buf, stkd);
            addData(buf, enkd);
            addData(buf, stkm);
            addData(buf, enkm);
            versionSupported = true;
        }

        if (mi.version >= 4) {
            // Four zero bytes at 375-378, so the ICCID starts at offset 379.
            addData(buf, 0L);
            bs = mi.iccid.getBytes(StandardCharsets.US_ASCII);
            int len = 32;
            for (int i = 0; i < len; i++) {
                buf.add(i < bs.length ? bs[i] : (byte) 0);
            }
            versionSupported = true;
        }

        // pad the metadata block to a multiple of 3 bytes
        if (mi.version >= 3) {
            // With a 16-byte key, a version 3 block reaches 375 bytes and a version 4 block
            // reaches 411; both are multiples of 3, so neither gets padding here.
            int written = buf.size();
            int ost;
            ost = written % 3;
            for (int i = 0; ost != 0 && i < 3 - ost; i++) {
                buf.add((byte) 0);
            }
        }
        // versionSupported stays false only when version is below 1.
        if (!versionSupported) {
            throw new Exception("Неизвестная версия метаинформации " + Long.toString(mi.version));
        }
        bs = "MTE".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bs.length; i++) {
            buf.add(bs[i]);
        }

        bs = new byte[buf.size()];
        for (int i = 0; i < buf.size(); i++) {
            bs[i] = buf.get(i);
        }
        return bs;
    }

    /**
     * Turns datasize bytes from startPos into records and appends the valid ones to
     * results.get(archType); the bytes must already be decrypted.
     */
    public void LoadPartData(int datasize, int startPos, byte[] data, GprsFileMetaInfo mi, byte archType, ArrayList<ArrayList<archdata_t>> results) {
        HashSet<archdata_t> result = new HashSet<>();
        ByteBuffer abb = ByteBuffer.allocate(datasize);
        for (int p = 0; p < datasize; p++) {
            abb.put(data[startPos + p]);
        }
        abb.position(0);

        // First guess is SIZE_OLD if datasize is a whole number of such records, else SIZE; from
        // version 3 the header's nodeSize wins, and a nodeSize of 0 makes the division below throw
        // ArithmeticException.
        int recordSize = datasize % storedata_t.SIZE_OLD == 0 ? storedata_t.SIZE_OLD : storedata_t.SIZE;
        if (mi.version >= 3) {
            recordSize = mi.nodeSize;
        }
        int read_cnt = datasize / recordSize;
        // With two or more records, the second record's CRC picks the size; a single record keeps
        // the guess.
        if (read_cnt > 1) {
            recordSize = DetermineRecordSize(abb, recordSize, datasize);
            read_cnt = datasize / recordSize;
        }
        // Record limits per type are 2400 hourly, 180 daily and 6 monthly; results has only
        // indexes 0-2, so any other archType fails at results.get below.
        int maxReadSize = 0;
        switch (archType) {
            case 0:
                maxReadSize = 2400;
                break;
            case 1:
                maxReadSize = 180;
                break;
            case 2:
                maxReadSize = 6;
                break;
        }
        // Past the limit, reading falls back to SIZE_OLD records and stops at the limit, e.g. 3000
        // hourly records become 2400.
        if (read_cnt > maxReadSize) {
            recordSize = storedata_t.SIZE_OLD;
            read_cnt = maxReadSize;
        }

        storedata_t sdata = null;

        ArrayList<archdata_t> resPart = results.get(archType);


        // Each record's CRC16 (seed 0xFFFF) covers its first 64 bytes and must equal the stored
        // crc as a short; records that fail the CRC or hit a DateTimeException are built but never
        // added to resPart.
        for (int k = 0; k < read_cnt; k++) {
            sdata = storedata_t.FromBuffer(abb, k * recordSize);
            byte[] arr = new byte[64];
            abb.position(k * recordSize);
            abb.get(arr);
            abb.position(0);
            Integer crc16c = CRC16.calc(0xFFFF, arr);
            archdata_t sd = new archdata_t();
            try {
                sd.dt = DateISOHelper.iso_to_date(sdata.key);
                if (sdata.crc == crc16c.shortValue()) {
                    sd.isInited = true;

                    sd.p = sdata.p;
                    sd.t = sdata.t;
                    sd.k = sdata.ksgf;
                    sd.v = sdata.v;
                    sd.vst = sdata.vst;
                    sd.vsterr = sdata.vsterr;
                    sd.events = sdata.events;
                    sd.totalTime = sdata.totalTime;
                    sd.vall = sdata.vall;
                    sd.vstall = sdata.vstall;
                    sd.vsterrall = sdata.vsterrall;
                    sd.crc = sdata.crc;
                    sd.archType = archType;
                    long stk = 0, enk = 0;
                    if (archType == 0) {
                        stk = mi.stkh;
                        enk = mi.enkh;
                    } else if (archType == 1) {
                        stk = mi.stkd;
                        enk = mi.enkd;
                    } else if (archType == 2) {
                        stk = mi.stkm;
                        enk = mi.enkm;
                    }
                    // Before version 3, a record outside the header's start/end range is logged
                    // and dropped; a zero bound turns the check off.
                    if (mi.version < 3 && stk != 0 && enk != 0 && (sdata.key < stk || sdata.key > enk)) {
                        System.out.println("LoadArch: sdata: " + sdata.key + " not matched to loading range: " +
                                stk + " .. " + enk);
                    } else {

                        // result is new on each call, so duplicates (by archdata_t equality) are
                        // dropped only within this part, not across files or sections.
                        if (!result.contains(sd)) {
                            result.add(sd);
                            resPart.add(sd);
                        }
                    }


                } else {
                    sd.isInited = false;
                }
            } catch (DateTimeException ex) {
                sd.dt = LocalDateTime.of(2000, 1, 1, 12, 0, 0);
                sd.isInited = false;
                sd.crc = 0x0040;
            }
        }
    }

    // Picks 80 or 72 byte records by checking the CRC of the second record
    private int DetermineRecordSize(ByteBuffer abb, int recordSize, int abblen) {
        storedata_t sdata1;
        storedata_t sdata2;
        byte[] arr = new byte[64];
        abb.position(storedata_t.SIZE_OLD);
        abb.get(arr);
        abb.position(storedata_t.SIZE_OLD);

        sdata1 = null;
        Integer crc16c = 0;

        boolean useCalcedCrc = false;
        // The SIZE_OLD test runs only if the buffer holds two such records; if it cannot run or
        // its CRC fails, the record at offset SIZE is tested instead.
        if (storedata_t.SIZE_OLD + storedata_t.SIZE_OLD <= abblen) {
            sdata1 = storedata_t.FromBuffer(abb, storedata_t.SIZE_OLD);
            crc16c = CRC16.calc(0xFFFF, arr);
            useCalcedCrc = true;
        }
        if (!useCalcedCrc || sdata1.crc != crc16c.shortValue()) {
            abb.position(storedata_t.SIZE);
            abb.get(arr);
            abb.position(storedata_t.SIZE);
            sdata2 = storedata_t.FromBuffer(abb, storedata_t.SIZE);

            Integer crc16c2 = CRC16.calc(0xFFFF, arr);

            // If neither CRC matches, the caller's recordSize is returned unchanged.
            if (sdata2.crc == crc16c2.shortValue()) {
                recordSize = storedata_t.SIZE;
            }
        } else {
            recordSize = storedata_t.SIZE_OLD;
        }

        return recordSize;
    }

    /**
     * Loads every file, checks that they come from one device and returns hour, day and month
     * lists sorted by archdata_t's natural order; a bad header or a device mismatch throws and
     * leaves loadedMetaInfo unchanged.
     */
    public ArrayList<ArrayList<archdata_t>> LoadArch() throws Exception {
        HashMap<String, GprsFileMetaInfo> metaInfoList = new HashMap<>();
        GprsFileMetaInfo baseMetaInfo = null;
        String baseFileName = "";
        ArrayList<ArrayList<archdata_t>> resArr = new ArrayList<>();
        resArr.add(new ArrayList<archdata_t>());
        resArr.add(new ArrayList<archdata_t>());
        resArr.add(new ArrayList<archdata_t>());
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            byte[] data = Files.readAllBytes(Paths.get(file.getAbsolutePath()));
            GprsFileMetaInfo mi = GprsArchCreator.ExtractMetaInfo(data);
            if (mi == null)
                throw new Exception("Неверный формат файла " + file.getAbsolutePath());

            metaInfoList.put(file.getAbsolutePath(), mi);
            if (baseMetaInfo == null) {
                baseMetaInfo = mi;
                baseFileName = file.getAbsolutePath();
            } else {
                // Files match when compareTo gives 0, that is equal corrNum, cpxNum, potreb and
                // potrebAddr.
                if (mi.compareTo(baseMetaInfo) != 0) {
                    String message = "Файлы с разных устройств не могут быть помещены в один отчет.\r\n" +
                            "Файл 1: " + baseFileName + "\r\n" +
                            "Файл 2: " + file.getAbsolutePath();
                    throw new Exception(message);
                }
            }
            // Versions 1-2 treat everything after MTE as one encrypted part of the base file's
            // archive type, e.g. a 1000-byte file with MTE at 300 gives 697 bytes from offset 303.
            if (mi.version >= 1 && mi.version < 3) {
                int datasize = data.length - ((mi.mte + 3) - mi.mts);
                // CryptData advances mi.aesKey in place, so after loading, the key held in the
                // metadata no longer equals the header bytes.
                CryptData(data, mi.mte + 3, datasize, mi.aesKey, 0);
                LoadPartData(datasize, (mi.mte + 3), data, mi, baseMetaInfo.archType, resArr);
            } else if (mi.version >= 3) {
                // From version 3, parts lie between 9-character begin/end markers found at their
                // first occurrence; a part is skipped if either marker is missing or it is empty,
                // e.g. ARCHHOURB at 411 and ARCHHOURE at 900 give 480 bytes from 420.
                String mdata = new String(data, StandardCharsets.US_ASCII);
                int st = mdata.indexOf("ARCHHOURB");
                int en = mdata.indexOf("ARCHHOURE");
                int shift = 0;
                if (st >= 0 && en >= 0) {
                    int datasize = en - (st + 9);
                    if (datasize > 0) {
                        // shift is carried from part to part, so the key stream goes on where the
                        // previous section stopped instead of restarting.
                        shift = CryptData(data, st + 9, datasize, mi.aesKey, shift);
                        LoadPartData(datasize, st + 9, data, mi, (byte) 0, resArr);
                    }

                }
                st = mdata.indexOf("ARCHDAY_B");
                en = mdata.indexOf("ARCHDAY_E");
                if (st >= 0 && en >= 0) {
                    int datasize = en - (st + 9);
                    if (datasize > 0) {
                        shift = CryptData(data, st + 9, datasize, mi.aesKey, shift);
                        LoadPartData(datasize, st + 9, data, mi, (byte) 1, resArr);
                    }
                }
                st = mdata.indexOf("ARCHMON_B");
                en = mdata.indexOf("ARCHMON_E");
                if (st >= 0 && en >= 0) {
                    int datasize = en - (st + 9);
                    if (datasize > 0) {
                        shift = CryptData(data, st + 9, datasize, mi.aesKey, shift);
                        LoadPartData(datasize, st + 9, data, mi, (byte) 2, resArr);
                    }
                }
            }
        }
        loadedMetaInfo = baseMetaInfo;
        Collections.sort(resArr.get(0));
        Collections.sort(resArr.get(1));
        Collections.sort(resArr.get(2));

        return resArr;
    }

    /**
     * Folds 24 hourly records into one daily record dated hour 0 of the first item's day: running
     * totals take the last item's value, v, vst, vsterr and bt are summed, events are OR-ed, and
     * p, t and k are averaged, e.g. t of 10 for 12 hours and 14 for 12 hours gives 12; the assert
     * acts only with -ea, and an empty list fails at day.get(0).
     */
    public static archdata_t saveDay(ArrayList<archdata_t> day) {
        assert day.size() == 24;
        archdata_t dayArch = new archdata_t(
                DateISOHelper.date_to_iso(
                        day.get(0).dt.getYear(),
                        day.get(0).dt.getMonthValue(),
                        day.get(0).dt.getDayOfMonth(),
                        0
                ).intValue(), 0f, 0f, 0f, 0f, 0.0, 0f, 0.0, 0f, 0.0, 0L
        );
        dayArch.isInited = true;
        dayArch.archType = 1;
        for (int i = 0; i < day.size(); i++) {
            archdata_t item = day.get(i);
            dayArch.vstall = item.vstall;
            dayArch.vall = item.vall;
            dayArch.vsterrall = item.vsterrall;
            dayArch.totalTime = item.totalTime;
            dayArch.v += item.v;
            dayArch.vst += item.vst;
            dayArch.vsterr += item.vsterr;
            dayArch.bt += item.bt;
            dayArch.t += item.t;
            dayArch.events |= item.events;
            dayArch.k += item.k;
            dayArch.p += item.p;
        }
        dayArch.p = dayArch.p / day.size();
        dayArch.t = dayArch.t / day.size();
        dayArch.k = dayArch.k / day.size();
        return dayArch;
    }

    // XORs the data in place with a 16-byte key; every key byte is incremented after each full pass
    public static int CryptData(byte[] data, int st, int len, byte[] aesKey, int shift) {

        // XOR is its own inverse, so the same call with the same starting key and shift both
        // encrypts and decrypts; because the key array changes in place, a second pass needs a
        // fresh copy of the original key.
        for (int i = 0; i < len; i++) {

            data[st + i] ^= aesKey[shift];
            shift++;
            // E.g. len 20 from shift 0: bytes 0-15 use the key, all 16 key bytes are then
            // incremented, bytes 16-19 use key[0..3]+1, and 4 is returned for the next call.
            if (shift >= 16) {
                shift = 0;
                for (int j = 0; j < 16; j++) {
                    if (aesKey[j] == (byte) 0xFF) {
                        aesKey[j] = 0;
                    } else {
                        aesKey[j] = (byte) (aesKey[j] + 1);
                    }
                }
            }
        }
        return shift;
    }
}
