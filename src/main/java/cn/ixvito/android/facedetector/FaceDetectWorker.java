/*
 * Runs face detection on camera preview frames, on one background handler thread owned by a
 * process-wide singleton. postFrame copies a frame's YUV planes into a FrameData and posts it as
 * message 1, dropping frames while another is queued or being processed. On the worker thread the
 * planes are packed into NV21, compressed to JPEG, decoded at reduced size, rotated, mirrored for
 * the front camera and passed to the MTCNN detector. The first face box is mapped into view
 * coordinates and reported with the bitmap through the static callback. initialize must run first
 * so that the handler and detector exist.
 */
package cn.ixvito.android.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.Image;
import android.os.Message;

import com.otaliastudios.cameraview.frame.Frame;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import xin.lance.android.utils.BaseHandlerThread;
import xin.lance.android.utils.ByteInterleaver;
import xin.lance.android.utils.Logger;

public class FaceDetectWorker extends BaseHandlerThread {

    private static final String TAG = "cn.ixvito.android.facedetector.b";
    private static final FaceDetectWorker instance = new FaceDetectWorker();
    private MTCNN detector;
    private byte[] nv21Buffer;
    /**
     * Set only while onMessage is processing a frame, and read from the posting thread so that new
     * frames are dropped.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * The frame size nv21Buffer was allocated for; the starting value of -1 forces an allocation
     * on the first frame.
     */
    private int lastHeight = -1;
    private int lastWidth = -1;
    private FaceCallback callback;
    /**
     * Incremented on the posting thread for each accepted frame; the value is returned in the
     * callback as frameId.
     */
    private int frameCount = 0;

    private static final FaceDetectWorker getInstance() {
        return instance;
    }

    public static void initialize(Context context) {
        getInstance().start(context);
    }

    /**
     * 人脸是否位于视图中央
     *
     * @param face 人脸区域
     * @param rotation 旋转角度，仅用于日志
     * @param height 视图高度
     * @param width 视图宽度
     * @return 是否位于中央
     */
    public static boolean isFaceCenter(RectF face, int rotation, int height, int width) {
        if (face == null)
            return false;
        // Worked case: width 1000 and height 1600 give accuracy 125. The face is centred only if
        // its centre x is within 375..625, its centre y is within 0..1600, left > 200, right <
        // 800, and top > 320 (height/5 because height > width; it is height/6 otherwise).
        int faceCenterX = (int) (face.left + face.right) / 2;
        int faceCenterY = (int) (face.top + face.bottom) / 2;
        final int accuracy = width / 8;

        int widthHalf = width / 2;
        int heightHalf = height / 2;
        int widthLeftLine = width / 5;
        int widthRightLine = width * 4 / 5;
        int heightTopLine = height / 6;
        if (height > width) {
            heightTopLine = height / 5;
            Logger.debugWithTag(TAG, "isFaceCenter:rotationToView:"+rotation);
        }
        if (Math.abs(faceCenterX - widthHalf) > accuracy ||
                Math.abs(faceCenterY - heightHalf) > heightHalf ||
                (int) face.left <= widthLeftLine ||
                (int) face.right >= widthRightLine ||
                (int) face.top <= heightTopLine) {
            return false;
        }
        return true;
    }

    public static void setCallback(FaceCallback callback) {
        getInstance().callback = callback;
    }

    /**
     * Hands one CameraView preview frame to the worker thread (message 1). The planes are copied
     * here because the frame is reused once the processor returns; a frame arriving while one is
     * queued or being detected is dropped. Camera1 frames are NV21 byte[], Camera2 frames an Image.
     */
    public static void postFrame(Frame frame, int viewWidth, int viewHeight, boolean front) {
        FaceDetectWorker worker = getInstance();
        // Before initialize the handler is null, so no frame is posted.
        if (worker.getHandler() == null || worker.busy.get() || worker.getHandler().hasMessages(1)) {
            return;
        }
        FrameData data = new FrameData();
        data.cropWidth = frame.getSize().getWidth();
        data.height = frame.getSize().getHeight();
        if (frame.getDataClass() == byte[].class) {
            byte[] nv21 = frame.getData();
            // The Y plane fills the first width*height bytes of the frame, and the vBuffer and
            // uBuffer copies both cover the rest, uBuffer starting one byte later. For example,
            // 640x480 gives ySize 307200, vBuffer 153600 bytes and uBuffer 153599 bytes. The
            // Y-to-U ratio is then 2, so decoding takes the interleavePairs path.
            int ySize = data.cropWidth * data.height;
            data.width = data.cropWidth;
            data.yBuffer = Arrays.copyOfRange(nv21, 0, ySize);
            data.vBuffer = Arrays.copyOfRange(nv21, ySize, nv21.length);
            data.uBuffer = Arrays.copyOfRange(nv21, ySize + 1, nv21.length);
        } else {
            Image.Plane[] planes = ((Image) frame.getData()).getPlanes();
            // Row stride is used as the width so that padded rows stay aligned, while cropWidth
            // keeps the visible width for the JPEG crop.
            data.width = planes[0].getRowStride();
            data.yBuffer = copyPlane(planes[0].getBuffer());
            data.uBuffer = copyPlane(planes[1].getBuffer());
            data.vBuffer = copyPlane(planes[2].getBuffer());
        }
        data.frameId = worker.frameCount++;
        data.rotation = frame.getRotationToUser();
        data.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        data.viewWidth = viewWidth;
        data.viewHeight = viewHeight;
        worker.getHandler().obtainMessage(1, data).sendToTarget();
    }

    private static byte[] copyPlane(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Override
    protected String getThreadName() {
        return TAG;
    }

    @Override
    public void start(Context context) {
        super.start(context);
        detector = new MTCNN(getContext());
    }

    private void decodeAndDetect(FrameData frameData) {
        try {
            // A new buffer is allocated only when the size changes; width*height*3/2 is the NV21
            // size, for example 460800 bytes for 640x480.
            if (nv21Buffer == null || lastHeight != frameData.height || lastWidth != frameData.width) {
                lastHeight = frameData.height;
                lastWidth = frameData.width;
                nv21Buffer = new byte[frameData.width * frameData.height * 3 / 2];
                Logger.info(TAG, "create nv21 "+frameData.height+" "+frameData.cropWidth);
            }

            // The chroma layout is chosen by the Y-to-U length ratio. A ratio of 2 means each
            // chroma copy holds interleaved pairs; a ratio of 4 means separate quarter-size U and
            // V planes.
            if (frameData.yBuffer.length / frameData.uBuffer.length == 2) {
                ByteInterleaver.interleavePairs(frameData.yBuffer , frameData.uBuffer , frameData.vBuffer , nv21Buffer , frameData.width , frameData.height);
            } else if (frameData.yBuffer.length / frameData.uBuffer.length == 4)  {
                ByteInterleaver.interleave(frameData.yBuffer , frameData.uBuffer , frameData.vBuffer , nv21Buffer , frameData.width , frameData.height);
            }
            YuvImage yuvImage = new YuvImage(nv21Buffer, ImageFormat.NV21, frameData.width, frameData.height, null);

            // 将Nv21格式图片，以质量100压缩成Jpeg，并得到JPEG数据流
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // The crop uses cropWidth, so stride padding beyond the visible width is left out of
            // the JPEG.
            yuvImage.compressToJpeg(
                new Rect(
                    0,
                    0,
                    frameData.cropWidth,
                    frameData.height
                ),
                100,
                outputStream
            );

            // 再通过BitmapFactory工厂，从数据流中创建Bitmap对象
            byte[] data = outputStream.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of the width and height, for example 640x480 becomes 160x120,
            // so the detector gets a much smaller image.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length , options);
            Matrix matrix = new Matrix();
            // 按帧的角度旋转，前置摄像头再水平镜像
            matrix.postRotate(frameData.rotation);
            if (frameData.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // createBitmap moves the transformed result back to the origin, so the negative x
                // scale mirrors the image without pushing it out of bounds.
                matrix.postScale(-1 , 1);

            }
            Bitmap rotated = Bitmap.createBitmap(bitmap , 0 , 0 , bitmap.getWidth() , bitmap.getHeight() , matrix , false);

            Vector<FaceBox> boxes = detector.detectFaces(rotated);
            if (boxes.size() == 0) {
                if (callback != null) {
                    callback.onFaceResult(rotated , false, frameData.frameId,  null);
                }
                return;
            }
            // Only the first box is used; boxes are in the pixel coordinates of the rotated
            // bitmap.
            FaceBox box = boxes.get(0);
            RectF rectF = new RectF(
                box.getLeft() , box.getTop() , box.getRight() , box.getBottom()
            );

            // 将人脸区域映射到视图坐标
            float scaleX = frameData.viewWidth / new Float(rotated.getWidth());
            float scaleY = frameData.viewHeight / new Float(rotated.getHeight());
            float scale = scaleX < scaleY ? scaleX : scaleY;

            int scaleWidth = (int) (rotated.getWidth() * scale);
            int scaleHeight = (int) (rotated.getHeight() * scale);

            int vSpan = (frameData.viewHeight - scaleHeight) / 2;
            int hSpan = (frameData.viewWidth - scaleWidth) / 2;

            matrix.reset();
            matrix.setScale(scale , scale);
            matrix.postTranslate(hSpan , vSpan);
            matrix.mapRect(rectF);
            // The decoded bitmap is recycled only if createBitmap returned a new object. The
            // rotated bitmap is kept for the callback, which takes it over.
            if (bitmap != rotated) bitmap.recycle();
            if (callback == null) rotated.recycle();
            // Drops the plane copies before the callback runs.
            frameData.clear();
            if (callback != null) {
                callback.onFaceResult(rotated , true, frameData.frameId,  rectF);
            }
        } catch (RuntimeException e) {
            // The exception is printed and the frame dropped; it does not escape, so onMessage
            // still clears busy.
            e.printStackTrace();
        }
    }

    @Override
    protected void onMessage(Message message) {
        switch (message.what) {
            case 1:
                FrameData frameData = (FrameData) message.obj;
                // busy brackets the whole decode and detect step, so postFrame skips frames for as
                // long as this thread is working.
                busy.set(true);
                decodeAndDetect(frameData);
                busy.set(false);
                break;
        }
    }

    public interface FaceCallback {
        /**
         * bitmap is the rotated, downsampled frame; rectF is in view coordinates and is null when
         * hasFace is false.
         */
        public void onFaceResult(Bitmap bitmap, boolean hasFace, int frameId, RectF rectF);
    }

    /**
     * Holds the copied planes and metadata of one frame. width is the row stride for Image frames
     * and the frame width for byte[] frames; cropWidth is always the visible width.
     */
    private static class FrameData {
        byte[] yBuffer;
        byte[] uBuffer;
        byte[] vBuffer;
        int frameId;
        int width;
        int height;
        int cropWidth;
        int facing;
        int rotation;
        int viewWidth;
        int viewHeight;

        public void clear() {
            yBuffer = null;
            uBuffer = null;
            vBuffer = null;
        }
    }

}
