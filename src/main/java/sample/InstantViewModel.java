/*
 * Holds seven InstantViewItem references, all null until assigned, with no behaviour of its own.
 */
package sample;

public class InstantViewModel {

	InstantViewItem ivInstant;
	InstantViewItem curHour;
	InstantViewItem lastHour;
	InstantViewItem curDay;
	InstantViewItem lastDay;
	InstantViewItem curMonth;
	InstantViewItem lastMonth;
}
