/*
 * Drives a Modbus RTU master over a serial port: callers queue requests, and one background worker
 * sends them one at a time and writes decoded read answers into the shared register table.
 * StartModbusThread and Connect run under a lock and first stop and join any earlier worker. They
 * then open the port and build the RTU link; only StartModbusThread also launches a new worker.
 * The worker re-queues requests whose exchange fails or whose answer carries an error, unless the
 * port reports closed, and passes good answers through ProcessModbusRequest, which takes the range
 * from the request and dispatches by function code into coil, discrete, input or holding lists.
 * Per-request callbacks and connection status (1, 0 or -1) are posted to the JavaFX application
 * thread.
 */
package sample;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.concurrent.Task;

import jssc.SerialPort;
import jssc.SerialPortException;

public class ModbusController {
    private Byte address;
    private String portName;
    Integer baudRate; 
    private  Boolean connected;
    /**
     * Set to end the worker loop; cleared only by StartModbusThread and Connect, after the
     * previous worker has been joined.
     */
    private AtomicBoolean isStopped = new AtomicBoolean(false);
    /**
     * Set by a caller through getClearMBQueueEvent; the worker discards every pending request
     * before its next poll and then resets the flag.
     */
    private AtomicBoolean clearMBQueueEvent = new AtomicBoolean(false);

    /**
     * Replaced on every successful StartModbusThread or Connect; the worker uses it for each
     * exchange.
     */
    private ModbusRTU rtu;

    private SerialPort cp;

    /**
     * Receives decoded read answers; its lists are searched with Collections.binarySearch, so each
     * must stay sorted in the TableEntry natural ordering.
     */
    private MBTable mbTable;

    /**
     * Gets only connection status codes, with null request and answer: 1 after a good exchange, 0
     * after repeated failures, -1 when the worker exits.
     */
    private MBCallback connectCB;
    /**
     * Lock shared by the connected flag and by start, connect and stop, so one restart cannot
     * interleave with another.
     */
    private Object startStopSync = new Object();

    public Boolean getConnected(){
        Boolean v = false;
        synchronized (startStopSync){
            v = connected;
        }
        return v;
    }

    public void setConnected(Boolean v){
        synchronized (startStopSync){
            this.connected = v;
        }
    }

    public ModbusController(MBTable table, MBCallback cb)
    {
        this.connectCB = cb;
        this.mbTable = table;
        this.connected = false;
    }

    public ModbusRTU getRtu() {
        return rtu;
    }

    public AtomicBoolean getClearMBQueueEvent() {
        return clearMBQueueEvent;
    }

    /**
     * Pending requests; the worker takes whichever the queue's ordering puts first.
     */
    private PriorityBlockingQueue <MBRequest> requests = new PriorityBlockingQueue<>();
    private AtomicLong requestOrder = new AtomicLong();

    Thread mbThread;

    /**
     * Returns false and leaves the request untouched when an equal request is already queued;
     * otherwise it stamps the request with the next counter value and queues it. The worker
     * re-queues failed requests through here, so a retry gets a new, higher number, and a retry is
     * dropped if an equal request was queued in the meantime.
     */
    public boolean AddMBRequest(MBRequest req){
        if (requests.contains(req))
            return false;
        req.order = requestOrder.getAndIncrement();
        requests.add(req);
        return true;
    }

    /**
     * Worker body, run on the plain thread created by StartModbusThread; it loops until isStopped
     * is set and then releases the port.
     */
    class MBTask extends Task<Integer> {
        @Override
        protected Integer call() throws Exception {
            try {
                MBRequest cit;
                int iterations = 0;
                int conRetryCnt = 0;
                while (!isStopped.get()) {
                    cit = null;
                    try {
                        // Checked once per pass, so a flush takes effect only between exchanges,
                        // never during one.
                        if (clearMBQueueEvent.get()){
                            requests.clear();
                            clearMBQueueEvent.set(false);
                        }
                        // The short poll timeout plus the sleep below keep an idle loop rechecking
                        // isStopped about every 0.6 s.
                        MBRequest it = requests.poll(100, TimeUnit.MILLISECONDS);
                        cit = it;
                        if (it == null) {
                            Thread.sleep(500);
                            continue;
                        }
                        MBPacket p = new MBPacket();
                        MBState status = rtu.SendAndReadSync(it.packet, p);
                        if (status == MBState.mbOk) {
                            // Any good exchange resets the failure count and reports the link as
                            // up, even when the answer carries a Modbus error.
                            conRetryCnt = 0;
                            Integer constatus = 1;
                            Platform.runLater(() -> connectCB.handleAnswer(null, null, constatus));

                            MBPacket req =(MBPacket) it.packet.clone();
                            MBCallback cb = it.callback;

                            // An error answer is neither decoded nor passed to the callback; the
                            // request goes back on the queue to be sent again.
                            if (p.HasError()){
                                it.answered = false;
                                AddMBRequest(it);
                                continue;
                            }

                            // The table update runs on this worker thread, while the callback runs
                            // later on the FX thread.
                            ProcessModbusRequest(req, p);
                            it.answered = true;
                            if (cb != null)
                                Platform.runLater(() -> cb.handleAnswer(req, p, it.user_data));
                        } else {
                            // Post-increment: the first three consecutive failures compare 0, 1
                            // and 2 against 2 and stay silent; the fourth and every later one
                            // report status 0.
                            if (conRetryCnt++ > 2) {
                                Integer constatus = 0;
                                Platform.runLater(() -> connectCB.handleAnswer(null, null, constatus));
                            }
                            // A closed port ends the loop without re-queuing, so this request is
                            // lost and the queue is cleared below.
                            if (status == MBState.mbPortClosed) {
                                isStopped.set(true);
                            } else {
                                it.answered = false;
                                AddMBRequest(it);
                                continue;
                            }
                        }

                    } catch (Exception e) {
                        // Any exception, including one thrown while decoding the answer, puts the
                        // current request back on the queue.
                        if (cit != null) {
                            cit.answered = false;
                            AddMBRequest(cit);
                        }
                        e.printStackTrace();
                    }
                }
                // Shutdown path: pending requests are discarded, the current port is closed, and
                // -1 tells the status callback that the worker has ended.
                requests.clear();
                if (cp.isOpened())
                    cp.closePort();
                Integer constatus = -1;
                Platform.runLater(() -> connectCB.handleAnswer(null, null, constatus));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
        /**
         * Called when {@link #call()} returned normally.
         */
        @Override
        protected void succeeded() {
            super.succeeded();
            updateMessage("Done!");
        }

        /**
         * Called when the {@link #cancel()} method is invoked and the next
         * time {@link #isCancelled()} returns true, the cancelled method is invoked
         * on the FX Application Thread. The JavaDoc for the {@link #isCancelled()}
         * method contains a comprehensive description of the threading requirements
         * of this method, and of the task in general.
         */
        @Override
        protected void cancelled() {
            super.cancelled();
            updateMessage("Cancelled!");
        }

        /**
         * Called when the {@link #call()} method throws an exception.
         */
        @Override
        protected void failed() {
            super.failed();
            updateMessage("Failed!");
        }
    }

    /**
     * Derives the register range from the request, not the answer. The first two request data
     * bytes form the big-endian start register, and the next two form the count for read and
     * multi-write functions or the value for single writes. Example: request data 00 10 00 04 with
     * function 3 gives StartReg 16 and Count 4. With three or fewer data bytes the buffer stays
     * zero, so both come out as 0.
     */
    public void ProcessModbusRequest(MBPacket req, MBPacket ans){

        Integer StartReg = 0;
        short Count = 0, Value = 0;

        // An exception answer has bit 7 set on the function code; clearing it maps, for example,
        // 0x83 back to 3, so the switch below still matches.
        boolean hasError = (ans.CommandNo & 0x80) == 0x80;
        int command = ans.CommandNo;
        if (hasError) { //Ошибка
            command = command & ~(0x80) &0xFF;
        }

        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        if (req.data.size() > 3) {
            buffer.put(req.data.get(0));
            buffer.put(req.data.get(1));
            buffer.put(req.data.get(2));
            buffer.put(req.data.get(3));
            // Masking with 0xFFFF keeps start registers above 32767 positive; bytes 80 00 give
            // 32768 instead of -32768.
            StartReg = buffer.getShort(0) & 0xFFFF;
        }

        switch (command) {
            case ModbusConsts.C_READ_COIL_N:
            case ModbusConsts.C_READ_DISCRETE:
            case ModbusConsts.C_READ_HOLD_REG:
            case ModbusConsts.C_READ_INPUT_REG:
            case ModbusConsts.C_WRITE_HOLD_REG_N: //0x10
                Count = buffer.getShort(2);
                break;
            case ModbusConsts.C_FORCE_COIL_REG:
            case ModbusConsts.C_WRITE_HOLD_REG://Единственный регистр для записи
                Value = buffer.getShort(2);
                break;
        }

        VichExecuteSlaveAnswer(command, ans.data, StartReg, Count, Value, this.mbTable);
    }

    /**
     * Any function code not listed here leaves the table unchanged.
     */
    private void VichExecuteSlaveAnswer(int command, ArrayList<Byte> inparams, Integer StartReg,
                                         short Count, short Value, MBTable table){
        switch (command) //Обработка ответа
        { //Ответ в несколько пакетов невозможен, поэтому не делаем
            case ModbusConsts.C_READ_COIL_N:      //Счетчики, данные в коды
                VichGetCoilRegisterSlaveAnswer(inparams, StartReg, Count, table.Coils);
                break;
            case ModbusConsts.C_READ_DISCRETE:      //Счетчики, данные в коды
                VichReadDiscreteRegisterSlaveAnswer(inparams, StartReg, Count, table.Discretes);
                break;
            case ModbusConsts.C_READ_INPUT_REG:
                VichReadInputRegistersSlaveAnswer(inparams, StartReg, Count, table.Inputs);
                break;
            case ModbusConsts.C_READ_HOLD_REG:
                VichReadHoldingRegistersSlaveAnswer(inparams, StartReg, Count, table.Holdings);
                break;
            case ModbusConsts.C_WRITE_HOLD_REG:
                VichPresetSingleRegisterSlaveAnswer(inparams, StartReg, Value);
                break;
            case ModbusConsts.C_FORCE_COIL_REG:
                VichForceCoilRegisterSlaveAnswer(inparams, StartReg, Value);
                break;
            case ModbusConsts.C_WRITE_HOLD_REG_N:
                VichPresetHoldRegistersSlaveAnswer(inparams, StartReg, Count);
                break;
        }
    }

    /**
     * Answer layout: byte 0 is the data byte count, followed by packed bits, lowest bit first.
     * Each full byte yields 8 registers, and the last byte yields Count % 8 when that is non-zero.
     * Example: Count 10 with count byte 2 takes 8 bits from the first data byte and 2 from the
     * second, for StartReg through StartReg+9. The stored value is the masked bit, e.g. 4 for bit
     * 2, not 1.
     */
    private void VichGetCoilRegisterSlaveAnswer(ArrayList<Byte> inparams, Integer StartReg, short Count, ArrayList<TableEntry> Coils) {
        int cnt = inparams.get(0) & 0xFF;
        int ost = Count % 8;

        for (int i = 0; i < cnt; i++) {
            int last = 8;
            if ((i == cnt - 1) && (ost != 0))
                last = ost;

            for (int j = 0; j < last; j++)
                SetFlagFromData(StartReg++, inparams.get(i + 1) & (1 << j) & 0xFF, Coils, Coils.size());

        }
    }

    /**
     * Finds the register by regNum with a binary search and skips any register absent from the
     * list; the value is narrowed to short before storing.
     */
    private void SetFlagFromData(Integer Reg, int Value, ArrayList<TableEntry> coils, int size) {
        TableEntry key = new TableEntry();
        key.regNum = Reg;
        int idx = Collections.binarySearch(coils, key);
        if (idx >= 0) {
            SetRegFromData(coils.get(idx), (short) Value);
        }
    }

    private void VichForceCoilRegisterSlaveAnswer(ArrayList<Byte> inparams, Integer startReg, short value){
        int sh0 = (inparams.get(0) & 0xFF) | (inparams.get(1) << 8 & 0xFF00);
        int sh1 = (inparams.get(2) & 0xFF) | (inparams.get(3) << 8 & 0xFF00);
        if (sh0 == startReg && sh1 != value)
            ;
    }

    private void VichPresetHoldRegistersSlaveAnswer(ArrayList<Byte> inparams, Integer startReg, short count){
        int sh0 = (inparams.get(0) & 0xFF) | (inparams.get(1) << 8 & 0xFF00);
        int sh1 = (inparams.get(2) & 0xFF) | (inparams.get(3) << 8 & 0xFF00);
        if (sh0 == startReg && sh1 != count)
            ;
    }

    private void VichPresetSingleRegisterSlaveAnswer(ArrayList<Byte> inparams, Integer startReg, short value){
        int sh0 = (inparams.get(0) & 0xFF) | (inparams.get(1) << 8 & 0xFF00);
        int sh1 = (inparams.get(2) & 0xFF) | (inparams.get(3) << 8 & 0xFF00);
        if (sh0 == startReg && sh1 != value)
            ;
    }

    /**
     * Same bit unpacking as the coil answer, written into the discrete list.
     */
    private void VichReadDiscreteRegisterSlaveAnswer(ArrayList<Byte> inparams, Integer StartReg, short Count, ArrayList<TableEntry> discretes){
        int cnt = inparams.get(0) & 0xFF;
        int ost = Count % 8;
        for (int i = 0; i < cnt; i++) {
            int last = 8;
            if ((i == cnt - 1) && (ost != 0))
                last = ost;
            for (int j = 0; j < last; j++)
                SetFlagFromData(StartReg++, inparams.get(i + 1) & (1 << j) & 0xFF, discretes, discretes.size());//TODO: проверить
        }
    }

    /**
     * Skips byte 0, the byte count, and views the rest as big-endian 16-bit words. The buffer is
     * one byte longer than the copied data, so its last byte stays zero. Example: answer 04 01 02
     * 00 05 gives words 258 and 5.
     */
    private void VichReadInputRegistersSlaveAnswer(ArrayList<Byte> inparams, Integer StartReg, short Count, ArrayList<TableEntry> inputs){
        ByteBuffer bb = ByteBuffer.allocate(inparams.size());
        for (int i = 1; i < inparams.size(); i++)
            bb.put(inparams.get(i));
        bb.position(0);
        SetRegisterValues(StartReg, Count, bb.asShortBuffer(), inputs);
    }

    private void VichReadHoldingRegistersSlaveAnswer(ArrayList<Byte> inparams, Integer StartReg, short Count, ArrayList<TableEntry> holdings){
        ByteBuffer bb = ByteBuffer.allocate(inparams.size());
        for (int i = 1; i < inparams.size(); i++)
            bb.put(inparams.get(i));
        bb.position(0);
        SetRegisterValues(StartReg, Count, bb.asShortBuffer(), holdings);
    }

    /**
     * Walks registers BaseReg to BaseReg+Count-1 in step with word index ptr. ptr advances even
     * for registers the table lacks, so each stored value stays matched to its own answer word. If
     * a register in the table falls past the last word, ShortBuffer.get throws and the worker
     * re-queues the request.
     */
    private void SetRegisterValues(Integer BaseReg, short Count, ShortBuffer shortBuffer, ArrayList<TableEntry> registers) {
        int total = BaseReg + Count;
        int ptr = 0;
        for (int reg = BaseReg; reg < total; reg++) {
            TableEntry key = new TableEntry();
            key.regNum = reg;
            int idx = Collections.binarySearch(registers, key);
            if (idx >= 0) {
                SetRegFromData(registers.get(idx), shortBuffer.get(ptr));
            }
            ptr++;
        }
    }

    /**
     * offset counts 16-bit words inside the entry's buffer, so it is doubled into a byte index:
     * offset 3 writes at byte index 6.
     */
    private void SetRegFromData(TableEntry tableEntry, short v) {
        tableEntry.data.val.putShort(tableEntry.offset * 2, v);
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public Byte getAddress() {
        return address;
    }

    public void setAddress(Byte address) {
        this.address = address;
    }

    /**
     * Opens the port at the given speed with 8 data bits, 1 stop bit, no parity and no flow
     * control. Returns false if opening or configuring fails; then no worker is started and the
     * old one stays stopped.
     */
    public Boolean StartModbusThread(String portName, byte Addr, int speed){
        synchronized (startStopSync){
            // The join must come before cp is reassigned, because the exiting worker closes
            // whatever cp holds; done later, it would close the new port.
            JoinModbusThread();
            this.portName = portName; this.address = Addr; this.baudRate = speed;
            if (cp != null && cp.isOpened()){
                try {
                    cp.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
            cp = new SerialPort(portName);
            try {
                if (!cp.isOpened()){
                    cp.openPort();
                    cp.setParams(speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, false, false);
                    cp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                }
            } catch (SerialPortException e) {
                e.printStackTrace();
                return false;
            }
            isStopped.set(false);

            rtu = new ModbusRTU(cp, Addr);

            mbThread = new Thread(new MBTask());
            mbThread.start();
        }
        return true;
    }

    // останавливает прежний поток опроса и ждет его конца: иначе новый запуск снимет с него флаг остановки
    private void JoinModbusThread(){
        isStopped.set(true);
        try {
            if (mbThread != null)
                mbThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only raises the flag and returns at once; the worker notices it after its current poll or
     * exchange, then clears the queue and closes the port.
     */
    public Boolean StopModbusThread(){
        synchronized (startStopSync){
            this.isStopped.set(true);
        }
        return true;
    }

    /**
     * Same port and link setup as StartModbusThread, but no worker is started, so nothing here
     * sends queued requests.
     */
    public Boolean Connect(String portName, byte Addr, int speed){
        synchronized (startStopSync){
            JoinModbusThread();
            this.portName = portName; this.address = Addr; this.baudRate = speed;
            if (cp != null && cp.isOpened()){
                try {
                    cp.closePort();
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
            cp = new SerialPort(portName);
            try {
                if (!cp.isOpened()){
                    cp.openPort();
                    cp.setParams(speed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE, false, false);
                    cp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
                }
            } catch (SerialPortException e) {
                e.printStackTrace();
                return false;
            }
            isStopped.set(false);

            rtu = new ModbusRTU(cp, Addr);
        }
        return true;
    }

    /**
     * Closes the port without taking the lock or stopping a running worker.
     */
    public void Disconnect(){
        try {
            if (cp != null && cp.isOpened())
                cp.closePort();
        } catch (SerialPortException e) {
            e.printStackTrace();
        }
    }
}
