/*
 * Turns camera frames into small, rotated bitmaps and runs face detection on them through an MTCNN
 * held by a singleton. processImage copies the three Image planes into a Request, and
 * internalProcess repacks them into one NV21 buffer, JPEG-encodes it, decodes it at quarter scale
 * and applies rotation and optional mirroring. The NV21 buffer and the dimensions it was sized for
 * are static, so every call shares and reuses them. init must run before findFace is called on
 * getInstance().
 */
package cn.ixvito.android.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class FaceDetector {
    private static final String TAG = FaceDetector.class.getName();

    private static final FaceDetector instance;

    /**
     * Set only by init, and only on the singleton; on any other instance it stays null, so
     * findFace fails inside its try and reports not found.
     */
    private MTCNN faceUtils;
    private static byte[] nv21;
    /**
     * Both start at -1 so the first internalProcess call allocates; together with nv21 they record
     * the stride and height the buffer was last sized for.
     */
    private static int preImageHeight = -1;
    private static int preStride = -1;

    static {
        instance = new FaceDetector();
    }

    public FaceDetector() {
    }

    /**
     * Same encode, downscale and transform steps as internalProcess, but for a caller-supplied
     * NV21 array of the sensor size; offsetCamera is a rotation in degrees and offsetView 1
     * mirrors horizontally after rotating.
     */
    public static Bitmap createBitmapFromNV(Size sensorSize, int offsetCamera, int offsetView, byte[] data) {
        YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, sensorSize.getWidth(), sensorSize.getHeight(), null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        yuvimage.compressToJpeg(new Rect(0, 0, sensorSize.getWidth(), sensorSize.getHeight()), 100, baos);
        byte[] rawImage = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
        android.graphics.Matrix mtx = new android.graphics.Matrix();
        mtx.postRotate(offsetCamera);
        if (offsetView == 1) {
            mtx.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
    }

    public static final FaceDetector getInstance() {
        return instance;
    }

    /**
     * Builds the detector once; later calls keep the existing MTCNN and ignore the new context.
     */
    public static void init(Context context) {
        FaceDetector faceDetector = FaceDetector.getInstance();
        if (faceDetector.faceUtils == null) {
            faceDetector.faceUtils = new MTCNN(context);
        }
    }

    private static Bitmap internalProcess(Request request) {
        try {
            // Reallocates only when stride or height changes; width is left out because rows are
            // sized by stride. For stride 640 and height 480 the buffer is 640*480*3/2 = 460800
            // bytes.
            if (nv21 == null || preImageHeight != request.imageHeight || preStride != request.stride) {
                preImageHeight = request.imageHeight;
                preStride = request.stride;
                nv21 = new byte[request.stride * request.imageHeight * 3 / 2];
                Log.i(TAG, "create nv21 " + request.imageHeight + " " + request.imageWidth);
            }

            // The integer ratio of Y to U length picks the repacking: 2 takes the 4:2:2 path and 4
            // the 4:2:0 path, so a 307200-byte Y with a 153599-byte U still divides to 2. Any
            // other ratio skips repacking and the buffer keeps its earlier bytes.
            if (request.y.length / request.u.length == 2) {
                ImageUtil.yuv422ToYuv420sp(request.y, request.u, request.v, nv21, request.stride, request.imageHeight);
            } else if (request.y.length / request.u.length == 4) {
                ImageUtil.yuv420ToYuv420sp(request.y, request.u, request.v, nv21, request.stride, request.imageHeight);
            }

            // The image is declared stride wide, but the JPEG rectangle uses imageWidth, so
            // columns past the real width are cropped out.
            YuvImage yuvimage = new YuvImage(nv21, ImageFormat.NV21, request.stride, request.imageHeight, null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            yuvimage.compressToJpeg(new Rect(0, 0, request.imageWidth, request.imageHeight), 100, baos);
            byte[] rawImage = baos.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each side shrinks to a quarter, so a 640x480 frame decodes to 160x120 before
            // rotation.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
            android.graphics.Matrix mtx = new android.graphics.Matrix();
            mtx.postRotate(request.rotationToView);
            if (request.face == 1) {
                mtx.postScale(-1, 1);
            }
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap processImage(Image image, int rotationToView, int rotationToUser, int face, int previewHeight, int previewWidth) {
        Image.Plane[] planes = image.getPlanes();
        // Each array is sized from the buffer's current position to its limit, and get then
        // consumes exactly that many bytes and advances the position.
        byte[] y = new byte[planes[0].getBuffer().limit() - planes[0].getBuffer().position()];
        byte[] u = new byte[planes[1].getBuffer().limit() - planes[1].getBuffer().position()];
        byte[] v = new byte[planes[2].getBuffer().limit() - planes[2].getBuffer().position()];
        int stride = planes[0].getRowStride();
        int imageHeight = image.getHeight();
        int imageWidth = image.getWidth();
        if (image.getPlanes()[0].getBuffer().remaining() == y.length
                && image.getPlanes()[1].getBuffer().remaining() == u.length
                && image.getPlanes()[2].getBuffer().remaining() == v.length) {
            // 获取Y U V的数据
            planes[0].getBuffer().get(y);
            planes[1].getBuffer().get(u);
            planes[2].getBuffer().get(v);
        }
        Request request = new Request(y, u, v, stride, imageHeight, imageWidth, rotationToView, rotationToUser, face, previewHeight, previewWidth);
        return internalProcess(request);
    }

    /**
     * Only the first box from detectFaces becomes the rectangle; count holds how many were found,
     * and rotationToView is 0 in every result built here. A runtime failure also yields not found.
     */
    public Result findFace(Bitmap bitmap) {
        try {
            Vector<FaceBox> vector = faceUtils.detectFaces(bitmap);
            if (vector.size() == 0) {
                return new Result(false, 0, 0, null);
            } else {
                FaceBox f = vector.get(0);
                RectF re = new RectF(f.getLeft(), f.getTop(), f.getRight(), f.getBottom());
                return new Result(true, 0, vector.size(), re);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return new Result(false, 0, 0, null);
    }

    private static class Request {
        byte[] y;
        byte[] u;
        byte[] v;
        int stride;
        int imageHeight;
        int imageWidth;
        int rotationToView;
        int rotationToUser;
        int face;
        int previewHeight;
        int previewWidth;

        public Request(byte[] y,
                       byte[] u,
                       byte[] v,
                       int stride,
                       int imageHeight,
                       int imageWidth,
                       int rotationToView,
                       int rotationToUser,
                       int face,
                       int previewHeight,
                       int previewWidth) {
            this.y = y;
            this.u = u;
            this.v = v;
            this.stride = stride;
            this.imageHeight = imageHeight;
            this.imageWidth = imageWidth;
            this.rotationToView = rotationToView;
            this.rotationToUser = rotationToUser;
            this.face = face;
            this.previewHeight = previewHeight;
            this.previewWidth = previewWidth;
        }
    }

    public static class Result {
        public boolean find;
        public RectF rect;
        public int rotationToView;
        public int count;

        public Result(boolean find, int rotationToView, int count, RectF rect) {
            this.find = find;
            this.rotationToView = rotationToView;
            this.count = count;
            this.rect = rect;
        }
    }
}
