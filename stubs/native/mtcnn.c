/*
 * Stand-in for libmtcnn, the native MTCNN face detector that cn.ixvito.android.facedetector.MTCNN
 * loads (no served package replaces it). There is NO neural network and NO model here: the
 * model directory given to FaceDetectionModelInit is not read. MaxFaceDetect reports at most one
 * "face": the bounding box of the pixels whose colour differs from the frame's mean colour by
 * more than a threshold, if that box is at least min-face-size on each side; a uniform frame has
 * none. The five landmarks (eyes, nose, mouth corners) are placed at fixed proportions inside
 * the box. Built for the build machine by build/native.sh.
 */
#include <jni.h>
#include <stdlib.h>

/* sum of |dR|+|dG|+|dB| above which a pixel counts as foreground */
#define DIFF_THRESHOLD 60

static int min_face_size = 40;
static int threads_number = 1;
static int time_count = 1;

JNIEXPORT jboolean JNICALL
Java_cn_ixvito_android_facedetector_MTCNN_SetMinFaceSize(JNIEnv *env, jobject obj, jint size) {
    if (size < 1) return JNI_FALSE;
    min_face_size = size;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_cn_ixvito_android_facedetector_MTCNN_SetThreadsNumber(JNIEnv *env, jobject obj, jint n) {
    threads_number = n; /* kept for the API only: the work here is one pass on the caller's thread */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_cn_ixvito_android_facedetector_MTCNN_SetTimeCount(JNIEnv *env, jobject obj, jint n) {
    time_count = n; /* kept for the API only */
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_cn_ixvito_android_facedetector_MTCNN_FaceDetectionModelInit(JNIEnv *env, jobject obj, jstring dir) {
    return JNI_TRUE; /* no model to load */
}

/* Returns [count, then per face: left, top, right, bottom, 5 landmark x, 5 landmark y]. */
JNIEXPORT jintArray JNICALL
Java_cn_ixvito_android_facedetector_MTCNN_MaxFaceDetect(JNIEnv *env, jobject obj, jbyteArray image,
                                                        jint width, jint height, jint channels) {
    jint out[15] = {0};
    int count = 0;
    long n = (long) width * height;
    if (image != NULL && width > 0 && height > 0 && channels >= 3
            && (*env)->GetArrayLength(env, image) >= n * channels) {
        unsigned char *px = (unsigned char *) (*env)->GetByteArrayElements(env, image, NULL);
        double sum[3] = {0, 0, 0};
        long i;
        int c, x, y;
        for (i = 0; i < n; i++)
            for (c = 0; c < 3; c++) sum[c] += px[i * channels + c];
        int mean[3] = {(int) (sum[0] / n), (int) (sum[1] / n), (int) (sum[2] / n)};
        int left = width, top = height, right = -1, bottom = -1;
        for (y = 0; y < height; y++) {
            for (x = 0; x < width; x++) {
                unsigned char *p = px + ((long) y * width + x) * channels;
                int d = abs(p[0] - mean[0]) + abs(p[1] - mean[1]) + abs(p[2] - mean[2]);
                if (d > DIFF_THRESHOLD) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        (*env)->ReleaseByteArrayElements(env, image, (jbyte *) px, JNI_ABORT);
        int w = right - left + 1, h = bottom - top + 1;
        if (right >= 0 && w >= min_face_size && h >= min_face_size) {
            /* eyes, nose, left and right mouth corners, as fractions of the box */
            static const int fx[5] = {30, 70, 50, 35, 65}, fy[5] = {38, 38, 55, 75, 75};
            count = 1;
            out[1] = left; out[2] = top; out[3] = right; out[4] = bottom;
            for (c = 0; c < 5; c++) {
                out[5 + c] = left + w * fx[c] / 100;
                out[10 + c] = top + h * fy[c] / 100;
            }
        }
    }
    out[0] = count;
    jsize len = count ? 15 : 1;
    jintArray result = (*env)->NewIntArray(env, len);
    (*env)->SetIntArrayRegion(env, result, 0, len, out);
    return result;
}
