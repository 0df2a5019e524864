/*
 * The three keys of the ZIP traditional encryption (PKWARE), and their update by each plain byte:
 * a CRC-32 step on keys[0], the linear step on keys[1], a CRC-32 step on keys[2] with the top
 * byte of keys[1].
 */
package cipher;

public final class CipherState {
    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    public final int[] keys = new int[3];

    public final void update(byte b) {
        keys[0] = crc32(keys[0], b);
        keys[1] += keys[0] & 0xFF;
        keys[1] = keys[1] * 134775813 + 1;
        keys[2] = crc32(keys[2], (byte) (keys[1] >>> 24));
    }

    private static int crc32(int crc, byte b) {
        return (crc >>> 8) ^ CRC_TABLE[(crc ^ b) & 0xFF];
    }
}
