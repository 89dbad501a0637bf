/*
 * Holds one register value as raw bytes in a buffer sized by its data type and converts it to and
 * from Java numbers. Registers sort and compare by address, then by register type, ignoring data
 * type and tag. 32-bit and 64-bit values are stored with their 16-bit words in reverse order, so
 * AsInt, AsFloat, AsDouble and SetInt32 swap words while keeping the bytes within each word.
 */
package sample;

import java.nio.ByteBuffer;

public class MBReg implements Comparable<MBReg> {
	ByteBuffer val;
	int addr;
	RegType regType;
	DataType dataType;
	String tag;

	MBReg(int addr, RegType regType, DataType dataType, String tag)
	{
		this.addr = addr;
		this.regType = regType;
		this.dataType = dataType;
		this.tag = tag;

		switch (dataType) {
			case dtInt16: val = ByteBuffer.allocate(2); break;
			case dtFloat: val = ByteBuffer.allocate(4); break;
			case dtDouble: val = ByteBuffer.allocate(8); break;
			case dtLong: val = ByteBuffer.allocate(4); break;
		}
	}

	@Override
	public int compareTo(MBReg o) {
		if (this.addr == o.addr)
			return this.regType.compareTo(o.regType);
		else
			return Integer.compare(this.addr, o.addr);
	}

	@Override
	public boolean equals(Object obj) {
		MBReg r = (MBReg) obj;
		return this.addr == r.addr && this.regType.compareTo(r.regType) == 0;
	}

	/**
	 * Returns the size in 16-bit registers, not bytes, e.g. dtDouble needs 4 registers for its 8
	 * bytes; any other type gives 0.
	 */
	static int GetBufSize(DataType dt)
	{
		switch (dt) {
			case dtInt16: return 1;
			case dtFloat: return 2;
			case dtDouble: return 4;
			case dtLong: return 2;
			case dtChar: return 1;
		}
		return 0;
	}

	int GetBufSize()
	{
		return GetBufSize(dataType);
	}

	Integer AsInt() {

		val.position(0);
		if (dataType == DataType.dtInt16) {

			return (int) val.getShort();

		} else {

			// registers hold the 32-bit value low word first
			val.position(0);
			// Example: stored bytes 00 01 00 00 become 00 00 00 01, so the value is 1.
			ByteBuffer bb = ByteBuffer.allocate(4);
			bb.put(val.get(2));
			bb.put(val.get(3));
			bb.put(val.get(0));
			bb.put(val.get(1));
			bb.position(0);

			return bb.getInt();

		}

	}

	Double AsDouble() {

		val.position(0);
		// Words are taken last to first, e.g. stored words w0 w1 w2 w3 become w3 w2 w1 w0 before
		// the big-endian read.
		ByteBuffer bb = ByteBuffer.allocate(8);
		bb.put(val.get(6));
		bb.put(val.get(7));
		bb.put(val.get(4));
		bb.put(val.get(5));
		bb.put(val.get(2));
		bb.put(val.get(3));
		bb.put(val.get(0));
		bb.put(val.get(1));
		bb.position(0);

		return bb.getDouble();
	}

	Float AsFloat() {

		val.position(0);

		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.put(val.get(2));
		bb.put(val.get(3));
		bb.put(val.get(0));
		bb.put(val.get(1));
		bb.position(0);

		return bb.getFloat();
	}

	MBReg SetFloat(Float f)
	{
		val.position(0);
		val.putFloat(f);
		val.position(0);

		return this;
	}

	void SetDouble(Double d)
	{
		val.position(0);
		val.putDouble(d);
		val.position(0);
	}

	MBReg SetInt16(Short i16)
	{
		val.position(0);
		val.putShort(i16);
		val.position(0);
		return this;
	}

	MBReg SetInt16(Integer i16)
	{
		val.position(0);
		val.putShort(i16.shortValue());
		val.position(0);
		return this;
	}

	MBReg SetInt32(Integer i32)
	{
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.putInt(i32);
		bb.position(0);

		val.position(0);
		val.put(bb.get(2));
		val.put(bb.get(3));
		val.put(bb.get(0));
		val.put(bb.get(1));
		val.position(0);

		return this;
	}

	public Long AsLong() {

		// Reads the 32 bits as unsigned, e.g. an AsInt of -1 gives 4294967295.
		return Integer.toUnsignedLong(this.AsInt());
	}
}
