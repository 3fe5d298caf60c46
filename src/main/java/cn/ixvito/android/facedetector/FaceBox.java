/*
 * Holds the integer edges of one detected face; only the four coordinates are stored, not the
 * landmark array passed to the constructor.
 */
package cn.ixvito.android.facedetector;

public class FaceBox {
	
	private int left;
	private int top;
	private int right;
	private int bottom;

	public FaceBox(int left , int top , int right , int bottom , float[] landmarks){
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * 脸区域的左边坐标
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * 脸区域上边坐标
	 */
	public int getTop() {
		return top;
	}

	/**
	 * 脸区域右边坐标
	 */
	public int getRight() {
		return right;
	}

	/**
	 * 脸区域下边坐标
	 */
	public int getBottom() {
		return bottom;
	}

}
