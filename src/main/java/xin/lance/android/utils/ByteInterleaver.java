/*
 * Copies a to the start of bytes3G, then fills bytes3G from index offset * flag, alternating one
 * byte of c with one byte of b.
 */
package xin.lance.android.utils;

public class ByteInterleaver {

    public static void interleave(byte[] a, byte[] b, byte[] c, byte[] bytes3G, int offset, int flag) {
        System.arraycopy(a, 0, bytes3G, 0, a.length);

        int temp1 = 0;
        int temp2 = 0;

        int loop = a.length + b.length + c.length;

        for (int i = offset * flag; i < loop; temp1++, temp2++) {
            bytes3G[i] = c[temp1];
            i++;
            bytes3G[i] = b[temp2];
            i++;
        }
    }

    public static void interleavePairs(byte[] a, byte[] b, byte[] c, byte[] bytes3G, int offset, int flag) {
        System.arraycopy(a, 0, bytes3G, 0, a.length);

        int temp1 = 0;
        int temp2 = 0;

        int loop = a.length + b.length / 2 + c.length / 2;

        // Takes only the even-indexed bytes of c and b, writing two output bytes per step.
        for (int i = offset * flag; i < loop; i += 2) {
            bytes3G[i] = c[temp1];
            bytes3G[i + 1] = b[temp2];
            temp1 += 2;
            temp2 += 2;
        }
    }
}
