package tool;

/**
 * Byte helpers for the event log records. Numbers are stored low byte first.
 */
public class Tool {

    /**
     * Writes the low len bytes of value into buf at offset.
     */
    public static void setValue(byte[] buf, long value, int offset, int len) {
	// Low byte first; len runs from 1 to 8. Example: value 0x1234 with len 2 gives 0x34, 0x12.
	for (int i=0; i<len; i++) {
	    buf[offset+i] = (byte)(value >>> (8*i));
	}
    }

    /**
     * Reads len bytes at offset back as an unsigned number.
     */
    public static long getLong(byte[] buf, int offset, int len) {
	long rc=0;
	for (int i=0; i<len; i++) {
	    // & 0xFF stops sign extension, so byte 0xFF reads as 255; with len 8 the result can still
	    // be negative.
	    rc |= (long)(buf[offset+i] & 0xFF) << (8*i);
	}
	return rc;
    }
}
