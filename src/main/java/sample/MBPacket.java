/*
 * Holds one Modbus frame as slave address, function number and payload bytes, with value equality
 * so packets can be compared and used as hash keys.
 */
package sample;

import java.util.ArrayList;

public class MBPacket implements Cloneable {

	public byte Addr;
	public byte CommandNo;
	public ArrayList<Byte> data;

	MBPacket()
	{
		Addr = 0;
		CommandNo = 0;
		data = new ArrayList<Byte>();
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		MBPacket obj = new MBPacket();

		obj.Addr = this.Addr;
		obj.CommandNo = this.CommandNo;
		// Copies the list so the clone's payload can change without touching this one.
		for (int i = 0; i < this.data.size(); i++)
			obj.data.add(this.data.get(i));
		return obj;
	}

	public Boolean HasError()
	{
		// Modbus marks an exception reply by setting the high bit of the function code, e.g. 0x83
		// gives true.
		return ((this.CommandNo & 0x80) == 0x80);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		MBPacket n = (MBPacket) obj;

		boolean eq = data.size() == n.data.size();
		if (eq) for(int i = 0;i<data.size();i++)
			eq = eq && (data.get(i) == n.data.get(i));
		return Addr == n.Addr &&
				CommandNo == n.CommandNo &&
				eq;
	}

	@Override
	public int hashCode() {
		int result = 31 * Addr + 41 * CommandNo;
		for (Byte v: data)
			result ^= v;
		return result;
	}

}
