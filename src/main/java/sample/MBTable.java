/*
 * Four lists of TableEntry, one per Modbus register space, each empty after construction.
 */
package sample;

import java.util.ArrayList;

public class MBTable {

	ArrayList<TableEntry> Holdings;
	ArrayList<TableEntry> Inputs;
	ArrayList<TableEntry> Coils;
	ArrayList<TableEntry> Discretes;

	MBTable() {

		Holdings = new ArrayList<>();
		Inputs = new ArrayList<>();
		Coils = new ArrayList<>();
		Discretes = new ArrayList<>();
	}

}
