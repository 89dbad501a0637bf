package sample;

import jssc.SerialPort;

import sun.awt.Mutex;

public abstract class ModbusBase {

	protected static final int databuf = 4096;

	protected SerialPort cp;		// Com
	protected byte addr;			// Address of slave
	protected Mutex mb_lock = new Mutex();

	ModbusBase(SerialPort cp, byte addr) {

		this.cp = cp;
		this.addr = addr;
	}

	public byte GetAddr(){ return addr; };
	public SerialPort GetComPort() { return cp; };

	/**
	 * Swaps the two bytes, so 0x1234 becomes 0x3412. The masks matter because >> sign-extends:
	 * 0xFF00 >> 8 gives -1, and the mask keeps only 0xFF.
	 */
	public static short ReverseWord(short word) {

		int ss = (word << 8) & 0xFF00 | (word >> 8) & 0x00FF;
		return (short)ss;
	}

	/**
	 * Two uppercase hex digits and a space per byte, including the last: {0x0A, (byte)0xFF} gives
	 * "0A FF ". An empty array gives "".
	 */
	public static String ToHex(byte[] arr)
	{
		StringBuilder sb = new StringBuilder();

		for (byte b : arr){

			sb.append(String.format("%02X ", b));
		}

		return sb.toString();
	}

	//
	// send packet to slave without waiting for answer
	//
	public abstract MBState Send(MBPacket packet);

	//
	// read answer from slave
	//
	public abstract MBState Read(MBPacket ansv) throws InterruptedException;

	//
	// send packet to Modbus slave and read it's answer
	//
	public abstract MBState SendAndReadSync(MBPacket request, MBPacket answer);

	public abstract Boolean isCommandReceived();
	public abstract void ResetReceivedStatus();
}
