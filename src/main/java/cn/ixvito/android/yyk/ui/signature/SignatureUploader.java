/*
 * Turns a signature bitmap into a Base64 string and passes it to an UploadCallback.
 * uploadSignature hands an UploadRequest carrying the bitmap to requestQueue and registers a
 * listener that forwards getBase64 from the UploadResponse it receives. UploadRequest's h override
 * wraps BitmapUtils.bitmapToBase64 output in an UploadResponse and passes it to q.
 */
package cn.ixvito.android.yyk.ui.signature;

import android.graphics.Bitmap;

import d.a.a.a.f;

import xin.lance.android.utils.BitmapUtils;

public class SignatureUploader {

    /**
     * One static instance from c_2.b(), shared by every upload.
     */
    private static d.a.a.a.c_2 requestQueue = d.a.a.a.c_2.b();

    /**
     * Package-private; SignatureActivity supplies it when saving.
     */
    interface UploadCallback {
        void onUploadFinished(String base64);
    }

    public static void uploadSignature(Bitmap bitmap, final UploadCallback callback) {

        // the bitmap is encoded on the queue and handed back through the callback
        // The tag string is passed to the request as it stands.
        d.a.a.a.a_2<UploadResponse> request = new UploadRequest(requestQueue, "GET_LOCATION_ID", bitmap);
        requestQueue.a(request);
        // The listener is registered after the request has been added to requestQueue.
        request.r(new d.a.a.a.b_2<UploadResponse>() {
            @Override
            public void a(UploadResponse data) {
                callback.onUploadFinished(data.getBase64());
            }
        });

    }

    static class UploadRequest extends d.a.a.a.a_2<UploadResponse> {

        private Bitmap bitmap;

        public UploadRequest(d.a.a.a.c_2 queue, String tag, Bitmap bitmap) {
            super(queue, tag);

            this.bitmap = bitmap;
        }

        @Override
        public void h() {
            q(new UploadResponse(f.b, BitmapUtils.bitmapToBase64(bitmap)));
        }

        @Override
        public UploadResponse f(f netResponse) {
            return new UploadResponse(netResponse);
        }
    }

    static class UploadResponse implements d.a.a.a.d_2 {

        /**
         * Leaves base64 null, so responses built from f alone return null from getBase64.
         */
        public UploadResponse(f response) {

        }

        public UploadResponse(f response, String base64) {
            this.base64 = base64;
        }

        private String base64;

        public String getBase64() {
            return base64;
        }

    }

}
