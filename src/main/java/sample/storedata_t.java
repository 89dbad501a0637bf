/*
 * Decodes one little-endian record from a byte buffer into typed fields. FromBuffer reads every
 * field at a fixed offset from start index i, using absolute gets so the buffer position is left
 * unchanged. Floats and doubles are rebuilt by ReverseFloat and ReverseDouble, which copy the
 * bytes in reverse order into a fresh big-endian buffer.
 */
package sample;

import java.nio.ByteBuffer;

public class storedata_t {
    int key;
    float biostime;
    long events;
    long totalTime;
    float p;
    float t;
    float ksgf;
    float v;

    float vst;
    float vsterr;

    double vall;          //накопленный объем
    double vstall;        //накопленный объем приведенный к СУ
    double vsterrall;     //накопленный объем возмущений приведенный к СУ
    short crc;

    /**
     * Fields read by FromBuffer span offsets 0 to 65 of this 72-byte record; the buffer must hold
     * at least i+66 bytes.
     */
    public static final int SIZE=72;
    ByteBuffer bb= ByteBuffer.allocate(SIZE);
    public static final int SIZE_OLD=80;

    public static storedata_t FromBuffer(ByteBuffer abb, int i){
        storedata_t sd = new storedata_t();
        //values are stored little-endian, so reverse bytes
        sd.key = Integer.reverseBytes(abb.getInt(i+0));
        sd.biostime = ReverseFloat(abb, i+4);
        // Read as int and sign-extended into long, so the four bytes FF FF FF FF give -1 rather
        // than 4294967295.
        sd.events = Integer.reverseBytes(abb.getInt(i+8));
        sd.totalTime = Integer.reverseBytes(abb.getInt(i+12));

        sd.p = ReverseFloat(abb, i+16);
        sd.t = ReverseFloat(abb, i+20);
        sd.ksgf = ReverseFloat(abb, i+24);
        sd.v = ReverseFloat(abb, i+28);
        sd.vst = ReverseFloat(abb, i+32);
        sd.vsterr = ReverseFloat(abb, i+36);
        sd.vall = ReverseDouble(abb, i+40);
        sd.vstall = ReverseDouble(abb, i+48);
        sd.vsterrall = ReverseDouble(abb, i+56);
        sd.crc = Short.reverseBytes(abb.getShort(i+64));
        return sd;
    }
    /**
     * For example, bytes 00 00 80 3F at idx become 3F 80 00 00, which reads as 1.0f.
     */
    private static float ReverseFloat(ByteBuffer bb, int idx){
        ByteBuffer bb1= ByteBuffer.allocate(4);
        bb1.put(bb.get(idx+3));
        bb1.put(bb.get(idx+2));
        bb1.put(bb.get(idx+1));
        bb1.put(bb.get(idx+0));
        bb1.position(0);
        return bb1.getFloat();
    }
    private static double ReverseDouble(ByteBuffer bb, int idx){
        ByteBuffer bb1= ByteBuffer.allocate(8);
        bb1.put(bb.get(idx+7));
        bb1.put(bb.get(idx+6));
        bb1.put(bb.get(idx+5));
        bb1.put(bb.get(idx+4));
        bb1.put(bb.get(idx+3));
        bb1.put(bb.get(idx+2));
        bb1.put(bb.get(idx+1));
        bb1.put(bb.get(idx+0));
        bb1.position(0);
        return bb1.getDouble();
    }


}
