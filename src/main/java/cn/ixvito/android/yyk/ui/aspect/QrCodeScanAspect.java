/*
 * Reports QR code scanning events to CollectorService under "VIEW_QR_SCAN": scan-to-login, camera
 * open errors, choosing and decoding an image, image failures and scan results. Every event is
 * sent with a null payload, so none records the decoded content or an error cause. The singleton
 * is created at class load and served through getInstance.
 */
package cn.ixvito.android.yyk.ui.aspect;

import app.collector.CollectorService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;

public class QrCodeScanAspect {
    public void onScanToLogin(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "SCAN_TO_LOGIN", null);
    }

    public void onQrScanOpenCameraError(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "QR_SCAN_OPEN_CAMERA_ERROR", null);
    }

    public void onQrScanChooseImageClick(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "QR_SCAN_CHOOSE_IMAGE_CLICK", null);
    }

    public void onQrScanDecodeImage(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "QR_SCAN_DECODE_IMAGE", null);
    }

    public void onQrScanImageFailed(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "QR_SCAN_IMSGE_FAILED", null);
    }

    public void onQrScanResult(final JoinPoint joinPoint) {
        CollectorService.sendLog("VIEW_QR_SCAN", "QR_SCAN_RESULT", null);
    }

    /**
     * If the static initializer failed, the stored Throwable becomes the cause of the thrown
     * NoAspectBoundException.
     */
    public static QrCodeScanAspect getInstance() {
        if (instance == null) {
            throw new NoAspectBoundException("cn.ixvito.android.yyk.ui.aspect.AspectQrCodeScanActivity", initError);
        } else {
            return instance;
        }
    }

    private static Throwable initError = null;
    public static QrCodeScanAspect instance = null;

    static {
        try {
            // Any failure is kept in initError rather than rethrown, so the class still loads.
            init();
        } catch (Throwable t) {
            initError = t;
        }
    }

    private static void init() {
        instance = new QrCodeScanAspect();
    }
}
