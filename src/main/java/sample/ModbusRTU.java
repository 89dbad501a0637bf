/*
 * Builds and sends framed requests over a jssc serial port and collects replies. simpleSend writes
 * address, command number, data and a two-byte CRC. A received-character listener appends incoming
 * bytes to a shared buffer and, once the trailing CRC matches, sets command_received and wakes
 * Read. Read waits on the readReady monitor and restarts its timeout whenever the listener records
 * new bytes, then checks the CRC of receivedBuf again and copies address, command and parameters
 * into the caller's packet. Send clears the receive buffer before writing, and SendAndReadSync
 * holds mb_lock across the send and the read.
 */
package sample;

import java.io.FileOutputStream;
import java.util.ArrayList;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class ModbusRTU extends ModbusBase{

    /**
     * Last frame built by simpleSend, with its CRC.
     */
    byte[] buf;
    /**
     * Bytes received since the last Send; the listener appends to it and Send clears it.
     */
    ArrayList<Byte> buffer = new ArrayList<Byte>();
    /**
     * Copy of buffer made by the listener whenever more than 4 bytes are held; Read parses this
     * copy, not buffer.
     */
    byte[] receivedBuf;
    final int combufsize = 4100;
    /**
     * Set by the listener when a frame with a matching CRC arrives, and cleared only by
     * ResetReceivedStatus.
     */
    Boolean command_received = false;
    int command_end_pos;
    int error_state;
    /**
     * Reply timeout in milliseconds, counted from the most recent received byte.
     */
    int m_ReadTimeOut = 1500;
    Double systime = 0d;
    /**
     * Time of the last received byte, used by Read's wait loop; the listener sets it to 0 after a
     * valid frame so the elapsed time jumps past the timeout.
     */
    Long lastSysTime=0L;
    Object readReady = new Object();
    FileOutputStream fs ;


    /**
     * Copies buf[startIdx] up to but not including buf[params_size] and returns the count, so
     * params_size is an end index, not a length; an end not above startIdx copies nothing.
     */
    int GetParamsFromCommand(ArrayList<Byte> Params,byte[] buf,int startIdx,int params_size){
        int size = 0;
        for (int i = startIdx; i < params_size; i++) {
            size++;
            Params.add(buf[i]);
        }
        return size;
    }

    MBState simpleSend(byte Addr, byte CommandNo, ArrayList<Byte> data, int datasize) {
        // The frame holds 2 header bytes, datasize data bytes and 2 CRC bytes, so datasize 4 gives
        // an 8-byte frame; datasize must not exceed data.size().
        buf = new byte[datasize + 4];
        int pos = 0;
        buf[pos++] = Addr;
        buf[pos++] = CommandNo;
        for (int i = 0; i < datasize; i++)
            buf[pos++] = data.get(i);
        int crc16 = CRC16.calc(0xFFFF, buf, 0, pos);
        // The CRC is stored low byte first, so 0x1234 is written as 0x34 then 0x12.
        buf[pos] = (byte) (crc16 & 0xFF);
        buf[pos + 1] = (byte) ((crc16 >> 8) & 0xFF);
        try {
                System.out.println("TX: " + ToHex(buf));
                cp.writeBytes(buf);
        } catch (SerialPortException ex) {
            // Write failures whose exception type text contains "not opened" map to mbPortClosed,
            // and all others map to mbSendFailed.
            if (ex.getExceptionType().indexOf("not opened") >= 0)
                return MBState.mbPortClosed;
            else
                return MBState.mbSendFailed;
        }
        return MBState.mbOk;
    }

    /**
     * Takes the bytes between the two header bytes and the two trailing CRC bytes: with
     * command_size 8 it copies indices 2 to 5 and returns 4.
     */
    int ParseCommand(byte[] buf,ArrayList<Byte> Params,Short crc16,int command_size){
        int param_size = GetParamsFromCommand(Params,buf,2,command_size-2);
        crc16 = (short)(((buf[command_size-2]&0xFF) << 8) | (buf[command_size-1]&0xFF));
        return param_size;
    }


    /**
     * Sets 57600 baud, 8 data bits, 1 stop bit and no parity, but only when it opens the port, so
     * an already open port keeps its settings.
     */
    void InitSend() throws SerialPortException {
        if (!cp.isOpened()) {
            cp.openPort();
            cp.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        }
    }

    @Override
    public MBState Send(MBPacket packet) {
        // Clearing first means the listener accumulates only the reply to this request.
        buffer.clear();
        return simpleSend(packet.Addr, packet.CommandNo, packet.data, packet.data.size());
    }

    @Override
    public MBState Read(MBPacket packet) {
        try {
            synchronized (readReady) {
                Long ct = 0L;
                lastSysTime = System.currentTimeMillis();
                do {
                    // Waits in slices of a fifth of the timeout (300 ms at 1500). A notify only
                    // ends the current slice. The loop exits once the time since lastSysTime
                    // reaches the timeout, which happens immediately after the listener sets
                    // lastSysTime to 0.
                    readReady.wait(m_ReadTimeOut / 5);
                    ct = System.currentTimeMillis() - lastSysTime;
                } while (((ct < m_ReadTimeOut) ));
                if (!command_received) {
                    return MBState.mbReadFailed;
                }
            }
            // A frame needs at least an address byte, a command byte and two CRC bytes.
            if ((buffer.isEmpty()) || (buffer.size() < 4)) {
                return MBState.mbReadFailed;
            }
            command_end_pos = buffer.size() - 1;
            command_received = true;
            Byte Addr = receivedBuf[0];
            Byte CommandNo = receivedBuf[1];
            ArrayList<Byte> Params = new ArrayList<Byte>();
            Short crc16 = 0;
            int params_size = ParseCommand(receivedBuf, Params, crc16, command_end_pos + 1);
            int crc16_calc = CRC16.calc(0xFFFF, receivedBuf, (receivedBuf.length-2));
            // The received CRC is read low byte first, the same order simpleSend writes it in.
            int incrc16 = 0xFFFF & (receivedBuf[receivedBuf.length-2] & 0xFF | receivedBuf[receivedBuf.length-1]<<8 & 0xFF00);
            // The packet is filled only on a CRC match and is left unchanged otherwise.
            if (crc16_calc == incrc16) {
                packet.Addr = Addr;
                packet.CommandNo = CommandNo;
                packet.data.clear();
                for (int i = 0; i < params_size; i++) {
                    packet.data.add(Params.get(i));
                }
            } else {
                return MBState.mbReadFailed;
            }
            return MBState.mbOk;
        }catch(InterruptedException e){
            return MBState.mbReadFailed;
        }
    }

    @Override
    public MBState SendAndReadSync(MBPacket request, MBPacket answer) {
        // Holding the lock across both steps keeps another caller from sending before this reply
        // is read.
        mb_lock.lock();
        MBState status=MBState.mbSendFailed;
        try {
            status = Send(request);
            if (status == MBState.mbOk)
                status = Read(answer);
         } finally {
            mb_lock.unlock();
        }
        return status;
    }

    @Override
    public Boolean isCommandReceived() {
        return command_received;
    }

    @Override
    public void ResetReceivedStatus() {
        command_received = false;
    }

    /**
     * Runs on the port's event callback and shares buffer, receivedBuf, command_received and
     * lastSysTime with Read.
     */
    class ModbusEventListener implements SerialPortEventListener {
        SerialPort cp;
        public ModbusEventListener(SerialPort cp){
            this.cp=cp;
        }
        public void serialEvent(SerialPortEvent event) {
            if(event.isRXCHAR()){
                try {
                    // Each arrival moves lastSysTime forward, so Read's timeout counts from the
                    // newest byte.
                    lastSysTime = System.currentTimeMillis();
                    byte[] data = cp.readBytes();
                    if (data!=null){
                        for (int i=0; i<data.length; i++) {
                            buffer.add(data[i]);
                            lastSysTime = System.currentTimeMillis();
                        }
                        lastSysTime = System.currentTimeMillis();
                        //Если буфер содержит больше 4 байт, возможно ответ получен
                        if ((buffer.isEmpty()) || (buffer.size() <= 4)) {
                            return;
                        }
                        // temp and receivedBuf hold identical copies; the CRC is checked on temp,
                        // and Read later parses receivedBuf.
                        byte[] temp = new byte[buffer.size()];
                        receivedBuf = new byte[buffer.size()];
                        for (int i=0; i<buffer.size(); i++) {
                            temp[i]=buffer.get(i);
                            receivedBuf[i]=temp[i];
                        }
                        //Если считан блок архивной записи, считаем кол-во записей
                        //(данные+разделитель) в нем и проверяем, что таки все загрузилось
                        boolean checkCRC = true;
                        // For these archive commands with byte 2 equal to 0, bytes 3 (low) and 4
                        // (high) give a record count. The CRC is tried only once the frame is at
                        // least count times the record size plus 3 bytes long: 2 records of a
                        // 10-byte size need 23 bytes.
                        if ((receivedBuf[1] == ModbusConsts.C_ARCHDATA_MULTI_FAST) && (receivedBuf[2] == 0x00)) {
                            int read_cnt = (receivedBuf[4] << 8) | receivedBuf[3];
                            read_cnt *= storedata_t.SIZE;
                            checkCRC = receivedBuf.length >= read_cnt + 3;
                        }
                        else
                        if ((receivedBuf[1] == ModbusConsts.C_ARCHDATA_MULTI) && (receivedBuf[2] == 0x00)) {
                            int read_cnt = (receivedBuf[4] << 8) | receivedBuf[3];
                            read_cnt *= storedata_t.SIZE_OLD;
                            checkCRC = receivedBuf.length >= read_cnt + 3;
                        }
                        if (checkCRC) {
                            int crc16 = CRC16.calc(0xFFFF, temp, temp.length - 2);
                            int incrc16 = 0xFFFF & (temp[temp.length - 2] & 0xFF | ((temp[temp.length - 1] << 8) & 0xFF00));
                            if (crc16 == incrc16) {
                                // Setting the flag and notifying under readReady lets a waiting
                                // Read see command_received.
                                synchronized (readReady) {
                                    System.out.println("RX: " + ToHex(receivedBuf));
                                    command_received = true;
                                    lastSysTime = 0L;
                                    readReady.notify();
                                }
                            }
                        }
                    }
                }catch(SerialPortException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Registers the listener for received-character events; a registration failure is only
     * printed.
     */
    ModbusRTU(SerialPort cp,byte addr){
        super(cp,addr);
        command_received = false;
            try {
                cp.setEventsMask(SerialPort.MASK_RXCHAR);
                cp.addEventListener(new ModbusEventListener(cp));
            } catch (SerialPortException e) {
                e.printStackTrace();
            }

    }



}
