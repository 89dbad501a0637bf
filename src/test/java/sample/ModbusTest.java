/*
 * Tests the Modbus layer in four areas: frame building with CRC, refusal of duplicate queued
 * requests, the order in which queued requests reach a serial port, and decoding of an
 * input-register answer into the register table. The first two tests use a port that is never
 * opened, so the built frame can be read back from rtu.buf without any device. The two thread
 * tests use a socat pair of pseudo-terminals, so the polling thread writes to a real device node
 * while the test reads or ignores the other end. These tests need socat installed and able to
 * create the link /dev/ttyUSB99.
 */
package sample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jssc.SerialPort;

class ModbusTest {

    /**
     * Lets frames be written as int literals such as 0xFF without casts; the byte cast keeps only
     * the low 8 bits, so 0xFF is stored as -1.
     */
    private static ArrayList<Byte> bytes(int... v) {
        ArrayList<Byte> l = new ArrayList<>();
        for (int b : v) l.add((byte) b);
        return l;
    }

    @Test
    void simpleSendAppendsModbusCrcLowByteFirst() {
        // порт не открыт: кадр собирается, но не уходит
        ModbusRTU rtu = new ModbusRTU(new SerialPort("/dev/ttyNONE"), (byte) 1);
        // Data 00 00 00 0A under function 3 means start register 0 and ten registers.
        MBState st = rtu.simpleSend((byte) 1, (byte) 3, bytes(0, 0, 0, 0x0A), 4);
        assertEquals(MBState.mbPortClosed, st);
        // эталонный кадр Modbus RTU "01 03 00 00 00 0A C5 CD"
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 0x0A, (byte) 0xC5, (byte) 0xCD}, rtu.buf);
    }

    @Test
    void pingRequestIsFramedAndQueuedOnce() {
        ModbusRTU rtu = new ModbusRTU(new SerialPort("/dev/ttyNONE"), (byte) 1);
        // 0x41 is the ping function code.
        assertEquals(MBState.mbPortClosed, rtu.Send(MBRequest.PingRequest((byte) 1, priority_t.LOW_PRIORITY, null).packet));
        // Four bytes are address, function and the two CRC bytes, so the ping frame carries no
        // data.
        assertEquals(4, rtu.buf.length);
        assertEquals(0x41, rtu.buf[1]);

        ModbusController mc = new ModbusController(new MBTable(), new MBCallback());
        // Adding an identical ping while the first is still queued is refused, so the queue keeps
        // a single copy.
        assertTrue(mc.AddMBRequest(MBRequest.PingRequest((byte) 1, priority_t.LOW_PRIORITY, null)));
        assertFalse(mc.AddMBRequest(MBRequest.PingRequest((byte) 1, priority_t.LOW_PRIORITY, null)));
    }

    // пара псевдотерминалов: порт программы /dev/ttyUSB99, на другой стороне (/tmp/gsp-nobody99) никто не отвечает;
    // поток опроса - задача JavaFX, поэтому JavaFX запущен, как в программе
    static Process ptyPair() throws Exception {
        Fx.startApp();
        // raw and echo=0 keep the line discipline from changing or echoing bytes, so the test
        // reads exactly what the program wrote.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB99",
                "pty,raw,echo=0,link=/tmp/gsp-nobody99").start();
        // Waits at most 100 × 100 ms = 10 s for socat to create the link, then returns either way.
        for (int i = 0; i < 100 && !new File("/dev/ttyUSB99").exists(); i++)
            Thread.sleep(100);
        return socat;
    }

    @Test
    void equalPriorityRequestsLeaveInQueueOrder() throws Exception {
        ModbusController mc = new ModbusController(new MBTable(), new MBCallback());
        Process socat = ptyPair();
        // The far end is opened before the thread starts, so nothing the program writes is missed.
        try (InputStream other = new FileInputStream("/tmp/gsp-nobody99")) {
            // как ForceSingleCoilAsync: «Калибровать -30» (4017), затем «Калибровать +60» (4018), затем 4020
            for (int coil : new int[]{4017, 4018, 4020}) {
                MBRequest req = new MBRequest();
                req.packet.Addr = 1;
                req.packet.CommandNo = 5;
                // Coil address high byte then low byte, then FF 00, the Modbus value for switching
                // a coil on; 4017 gives 0F B1 FF 00.
                req.packet.data = bytes(coil >> 8, coil & 0xFF, 0xFF, 0);
                req.priority = priority_t.DEFAULT_PRIORITY_CB;
                mc.AddMBRequest(req);
            }
            // The thread starts only after all three requests are queued, so the order on the wire
            // depends on the queue alone.
            assertTrue(mc.StartModbusThread("/dev/ttyUSB99", (byte) 1, 9600));
            // Three function 5 frames of 8 bytes each: address, function, four data bytes and two
            // CRC bytes.
            byte[] sent = new byte[24];
            // read may return fewer bytes than asked, so the loop continues until all 24 have
            // arrived.
            for (int n = 0; n < sent.length; )
                n += other.read(sent, n, sent.length - n);
            for (int i = 0; i < 3; i++)
                assertEquals(new int[]{4017, 4018, 4020}[i], ((sent[i * 8 + 2] & 0xFF) << 8) | (sent[i * 8 + 3] & 0xFF));
            mc.StopModbusThread();
            mc.mbThread.join(5000);
        } finally {
            socat.destroy();
            assertTrue(socat.waitFor(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void restartStopsPreviousPollingThread() throws Exception {
        ModbusController mc = new ModbusController(new MBTable(), new MBCallback());
        Process socat = ptyPair();
        try {
            assertTrue(mc.StartModbusThread("/dev/ttyUSB99", (byte) 1, 9600));
            Thread first = mc.mbThread;
            // «Отключиться» и сразу «Подключиться»: прежний поток завершен, а не оживлен
            mc.StopModbusThread();
            assertTrue(mc.StartModbusThread("/dev/ttyUSB99", (byte) 1, 9600));
            // The first thread must already have ended when the second start returns, not merely
            // end at some later point.
            assertFalse(first.isAlive());
            mc.StopModbusThread();
            mc.mbThread.join(5000);
        } finally {
            socat.destroy();
            assertTrue(socat.waitFor(10, TimeUnit.SECONDS));
        }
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
        // Start 30006 and count 16 cover 30006 to 30021, so the answer carries 32 data bytes.
        req.data = bytes(30006 >> 8, 30006 & 0xFF, 0, 16);

        ByteBuffer words = ByteBuffer.allocate(32);
        // The raw float bits are stored unchanged, which is why the exact float comparison below
        // can pass.
        int p = Float.floatToIntBits(101.325f);
        words.putShort(0, (short) p);               // младшее слово первым
        words.putShort(2, (short) (p >>> 16));
        // Register n sits at byte offset 2 × (n − 30006): 30020 at 28 and 30021 at 30.
        words.putShort(28, (short) 23);             // 30020 mbr_setContractHour
        words.putShort(30, (short) 7);              // 30021 mbr_setMBAddr1
        MBPacket ans = new MBPacket();
        ans.Addr = 1;
        ans.CommandNo = 4;
        // The first data byte is the byte count; the register bytes that follow are big-endian,
        // ByteBuffer's default order.
        ans.data.add((byte) 32);
        for (byte b : words.array()) ans.data.add(b);

        // The answer carries no start address, so the request is passed as well to place the words
        // from register 30006 on.
        mc.ProcessModbusRequest(req, ans);

        assertEquals(101.325f, m.GetReg("mbr_setP").AsFloat());
        assertEquals(23, m.GetReg("mbr_setContractHour").AsInt());
        assertEquals(7, m.GetReg("mbr_setMBAddr1").AsInt());
        assertEquals(0, m.GetReg("ro_auth_user_group").AsInt());
    }
}
