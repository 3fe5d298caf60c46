/*
 * Copies y to the start of nv21, then fills nv21 from index stride * height, alternating one
 * byte of v with one byte of u.
 */
package xin.lance.android.utils;

public class ByteInterleaver {

    public static void interleave(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        System.arraycopy(y, 0, nv21, 0, y.length);

        int vIndex = 0;
        int uIndex = 0;

        int loop = y.length + u.length + v.length;

        for (int i = stride * height; i < loop; vIndex++, uIndex++) {
            nv21[i] = v[vIndex];
            i++;
            nv21[i] = u[uIndex];
            i++;
        }
    }

    public static void interleavePairs(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int height) {
        System.arraycopy(y, 0, nv21, 0, y.length);

        int vIndex = 0;
        int uIndex = 0;

        int loop = y.length + u.length / 2 + v.length / 2;

        // Takes only the even-indexed bytes of v and u, writing two output bytes per step.
        for (int i = stride * height; i < loop; i += 2) {
            nv21[i] = v[vIndex];
            nv21[i + 1] = u[uIndex];
            vIndex += 2;
            uIndex += 2;
        }
    }
}
