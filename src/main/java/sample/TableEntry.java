/*
 * Links a register number to an MBReg and a word offset; instances sort by regNum alone, ignoring
 * data and offset.
 */
package sample;

public class TableEntry implements Comparable<TableEntry> {
	int regNum;
	MBReg data;
	int offset;		// номер слова внутри регистра

	TableEntry() {
	}

	TableEntry(int regNum, MBReg data, int offset) {
		this.regNum = regNum;
		this.data = data;
		this.offset = offset;
	}

	@Override
	public int compareTo(TableEntry o) {
		return Integer.compare(regNum, o.regNum);
	}
}
