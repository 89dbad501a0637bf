/*
 * Computes the checksum bit by bit over a byte range; the caller supplies the starting value, so
 * one checksum can run across several buffers. The shorter overloads delegate to the ranged one.
 */
package sample;

// CRC-16 Modbus (полином 0xA001, младший байт передаётся первым)
public class CRC16 {

	public static int calc(int crc, byte[] buf) {
		return calc(crc, buf, 0, buf.length);
	}

	public static int calc(int crc, byte[] buf, int len) {
		return calc(crc, buf, 0, len);
	}

	public static int calc(int crc, byte[] buf, int start, int len) {
		for (int i = start; i < start + len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int j = 0; j < 8; j++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		return crc & 0xFFFF;
	}
}
