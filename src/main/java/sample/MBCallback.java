/*
 * Fans one request and answer packet pair out to every registered listener, in the order they were
 * added; the two-argument handleAnswer passes null user data.
 */
package sample;

import java.util.ArrayList;
import java.util.List;

public class MBCallback {

	private List<MBPacketListener> listeners = new ArrayList<MBPacketListener>();

	public void addListener(MBPacketListener toAdd) {
		// No duplicate check: a listener added twice is called twice.
		listeners.add(toAdd);
	}

	public void handleAnswer(MBPacket request, MBPacket answer, Object user_data) {

		for (MBPacketListener it: listeners) {

			it.handleAnswer(request, answer, user_data);
		}
	}

	public void handleAnswer(MBPacket request, MBPacket answer) {

		handleAnswer(request, answer, null);
	}
}
