/*
 * Result of a Modbus send or read: success, or which step failed.
 */
package sample;

public enum MBState {
	mbOk, mbSendFailed, mbReadFailed, mbPortClosed
}
