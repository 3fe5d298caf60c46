/*
 * Holds one face box as four integer edges plus a float array; width and height are computed on
 * each call as right minus left and bottom minus top.
 */
package cn.ixvito.android.facedetector;

public class Face {
    private int left;
    private int top;
    private int right;
    private int bottom;
    /**
     * Stored and returned as the same array reference passed to the constructor, so changes by
     * either side are shared.
     */
    private float[] data;

    public Face(int left, int top, int right, int bottom, float[] data) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.data = data;
    }

    public int bottom() {
        return bottom;
    }

    public float[] getData() {
        return data;
    }


    public int height() {
        return bottom - top;
    }

    public int left() {
        return left;
    }

    public int right() {
        return right;
    }

    public int top() {
        return top;
    }

    public int width() {
        return right - left;
    }
}
