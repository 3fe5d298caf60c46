/*
 * Repacks separate Y, U and V arrays into one NV21 buffer: Y first, then V and U bytes interleaved
 * from offset stride*imageHeight.
 */
package cn.ixvito.android.facedetector;

public class ImageUtil {
    public static void yuv420ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int imageHeight) {
        System.arraycopy(y, 0, nv21, 0, y.length);
        // 将U V数据交错写入Y数据之后，得到NV21
        for (int i = 0, j = 0, k = stride * imageHeight; k < y.length + u.length + v.length; k += 2, i++, j++) {
            // With stride*imageHeight and Y both 100 bytes and 25-byte U and V, k runs from 100 to
            // 148, writing 25 VU pairs.
            nv21[k] = v[i]; //V
            nv21[k + 1] = u[j];//U, NV21: YYYYYYYY VUVU
        }
    }

    //将yuv422数据间隔读取，转化成NV21
    public static void yuv422ToYuv420sp(byte[] y, byte[] u, byte[] v, byte[] nv21, int stride, int imageHeight) {
        System.arraycopy(y, 0, nv21, 0, y.length);
        // uv的数据索引从stride * imageHeight开始
        for (int i = 0, j = 0, k = stride * imageHeight; k < y.length + u.length / 2 + v.length / 2; k += 2, i += 2, j += 2) {
            // Takes every second U and V byte; with a 100-byte Y and 50-byte U and V, 25 pairs are
            // written before k reaches 150.
            nv21[k] = v[i]; //V
            nv21[k + 1] = u[j];//U, NV21: YYYYYYYY VUVU
        }
    }
}
