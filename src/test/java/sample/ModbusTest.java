package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import jssc.SerialPort;

class ModbusTest {

    private static ArrayList<Byte> bytes(int... v) {
        ArrayList<Byte> l = new ArrayList<>();
        for (int b : v) l.add((byte) b);
        return l;
    }

    @Test
    void simpleSendAppendsModbusCrcLowByteFirst() {
        // порт не открыт: кадр собирается, но не уходит
        ModbusRTU rtu = new ModbusRTU(new SerialPort("/dev/ttyNONE"), (byte) 1);
        MBState st = rtu.simpleSend((byte) 1, (byte) 3, bytes(0, 0, 0, 0x0A), 4);
        assertEquals(MBState.mbPortClosed, st);
        // эталонный кадр Modbus RTU "01 03 00 00 00 0A C5 CD"
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 0x0A, (byte) 0xC5, (byte) 0xCD}, rtu.buf);
    }

    @Test
    void inputRegistersAnswerLandsInRegisterTable() {
        MBRegManager m = new MBRegManager();
        m.Init();
        m.InitModbusTables();
        ModbusController mc = new ModbusController(m.GetTable(), new MBCallback());

        // запрос func 4: 30006 (mbr_setP, float) .. 30021 (mbr_setMBAddr1, int16)
        MBPacket req = new MBPacket();
        req.Addr = 1;
        req.CommandNo = 4;
        req.data = bytes(30006 >> 8, 30006 & 0xFF, 0, 16);

        ByteBuffer words = ByteBuffer.allocate(32);
        int p = Float.floatToIntBits(101.325f);
        words.putShort(0, (short) p);               // младшее слово первым
        words.putShort(2, (short) (p >>> 16));
        words.putShort(28, (short) 23);             // 30020 mbr_setContractHour
        words.putShort(30, (short) 7);              // 30021 mbr_setMBAddr1
        MBPacket ans = new MBPacket();
        ans.Addr = 1;
        ans.CommandNo = 4;
        ans.data.add((byte) 32);
        for (byte b : words.array()) ans.data.add(b);

        mc.ProcessModbusRequest(req, ans);

        assertEquals(101.325f, m.GetReg("mbr_setP").AsFloat());
        assertEquals(23, m.GetReg("mbr_setContractHour").AsInt());
        assertEquals(7, m.GetReg("mbr_setMBAddr1").AsInt());
        assertEquals(0, m.GetReg("ro_auth_user_group").AsInt());
    }
}
