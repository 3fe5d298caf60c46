/*
 * Wraps a native MTCNN face detector from the "mtcnn" library. The constructor copies six model
 * files from assets into an "mtcnn" folder under the app's files directory, initializes the native
 * model from that folder, and then applies three settings. detectFaces passes a bitmap's raw pixel
 * bytes to the native detector and unpacks the returned int array into FaceBox objects: a leading
 * count followed by 14 values per face.
 */
package cn.ixvito.android.facedetector;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import xin.lance.android.utils.Logger;

public class MTCNN {
    private static final String TAG = MTCNN.class.getName();

    static {
        // Loaded once when the class initializes; the native methods below cannot be bound without
        // it.
        System.loadLibrary("mtcnn");
    }

    public MTCNN(Context context) {
        try {
            // If any copy throws, the remaining copies and the native initialization are skipped
            // and the exception is only printed.
            copyModelAsset(context, "det1.bin");
            copyModelAsset(context, "det2.bin");
            copyModelAsset(context, "det3.bin");
            copyModelAsset(context, "det1.param");
            copyModelAsset(context, "det2.param");
            copyModelAsset(context, "det3.param");
            File dataDir = context.getFilesDir();
            File modelDir = new File(dataDir.getPath() , "mtcnn");
            Logger.debugWithTag(TAG, "FaceDetectionModelInit:"+modelDir.getPath());
            this.FaceDetectionModelInit(modelDir.getPath());
            this.SetMinFaceSize(40);
            this.SetTimeCount(10);
            this.SetThreadsNumber(4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyModelAsset(Context context, String name) throws IOException {
        File dataDir = context.getFilesDir();
        File modelDir = new File(dataDir.getPath() , "mtcnn");
        // mkdir creates only the last folder level; getFilesDir() already supplies the parent.
        if (! modelDir.exists()) {
            modelDir.mkdir();
        }
        File modelFile = new File(modelDir.getPath() , name);
        // An existing file is kept unchanged, so each model is copied only once per install and a
        // changed asset is not picked up until the file is removed.
        if (modelFile.exists()) {
            return;
        }
        try (FileOutputStream output = new FileOutputStream(modelFile.getPath());
             InputStream assetInput = context.getAssets().open(name)) {
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = assetInput.read(buffer)) > 0) {
                output.write(buffer , 0 , read);
            }

            output.flush();
        } catch (IOException e) {
            // 复制失败时删除不完整的模型文件，下次重新复制
            modelFile.delete();
            throw e;
        }
    }

    public native boolean SetMinFaceSize(int minSize);
    public native boolean SetThreadsNumber(int threadsNumber);
    public native boolean SetTimeCount(int timeCount);
    public native boolean FaceDetectionModelInit(String assetPath);
    /**
     * The result starts with a face count, followed by 14 ints per face.
     */
    public native int[] MaxFaceDetect(byte[] imageDate , int width , int height , int guess);

    public Vector<FaceBox> detectFaces(Bitmap mBitmap) {
        Vector<FaceBox> boxes = new Vector<FaceBox>();

        // The native side gets only the raw buffer plus width and height; the bytes are in the
        // bitmap's own pixel format.
        int[] faceInfo = MaxFaceDetect(toPixelBytes(mBitmap) , mBitmap.getWidth() , mBitmap.getHeight() , 4);
        // Face i occupies indices 14*i+1 through 14*i+14: four box edges, then five x values, then
        // five y values. For example, face 1 has its box at 15..18, x values at 19..23 and y
        // values at 24..28.
        if (faceInfo != null && faceInfo.length > 1) {
            for (int index = 0 ; index < faceInfo[0] ; index ++) {
                int startIndex = index * 14;
                // 矩形（left  top  right  bottom）
                int left = faceInfo [startIndex + 1];
                int top = faceInfo [startIndex + 2];
                int right = faceInfo [startIndex + 3];
                int bottom = faceInfo [startIndex + 4];
                // x（左眼  右眼  鼻子  左嘴角  右嘴角）
                int point_left_x = faceInfo [startIndex + 5];
                int point_right_x = faceInfo [startIndex + 6];
                int point_nose_x = faceInfo [startIndex + 7];
                int point_left_mouth_x = faceInfo [startIndex + 8];
                int point_right_mouth_x = faceInfo [startIndex + 9];

                // y（左眼  右眼  鼻子  左嘴角  右嘴角）
                int point_left_y = faceInfo [startIndex + 10];
                int point_right_y = faceInfo [startIndex + 11];
                int point_nose_y = faceInfo [startIndex + 12];
                int point_left_mouth_y = faceInfo [startIndex + 13];
                int point_right_mouth_y = faceInfo [startIndex + 14];
                // The landmark array passed here interleaves each point as an x, y pair.
                FaceBox faceBox = new FaceBox(left , top , right , bottom ,
                    new float[]{
                        point_left_x , point_left_y , // 左眼 x y
                        point_right_x , point_right_y , // 右眼 x y
                        point_nose_x , point_nose_y , // 鼻子  x y
                        point_left_mouth_x , point_left_mouth_y , // 左嘴角
                        point_right_mouth_x , point_right_mouth_y // 右嘴角
                    });
                boxes.add(faceBox);
            }
        }
        return boxes;
    }

    private byte[] toPixelBytes(Bitmap bitmap) {
        // The buffer is sized by getByteCount, and copyPixelsToBuffer fills it without converting
        // the pixel format.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
