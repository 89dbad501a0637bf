/*
 * Receives a request, its answer and the caller's data from MBCallback.
 */
package sample;

public interface MBPacketListener {

	public abstract void handleAnswer(MBPacket request, MBPacket answer, Object user_data);
}
