/*
 * Scans a QR code from a live ZBarView camera preview or from a picked gallery image and returns
 * the decoded text to the caller as the "result" extra with result code 200. The camera runs
 * between onStart and onStop. Decodes from both sources arrive in onScanQRCodeSuccess, where the
 * awaitingImagePick flag set by chooseImageClick marks a failed image decode as distinct from an
 * empty camera frame. Several handlers first build an AspectJ JoinPoint from a static part
 * prepared once in the static initializer and pass it to the QrCodeScanAspect singleton.
 */
package cn.ixvito.android.yyk.ui.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;

import androidx.annotation.Nullable;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;
import cn.ixvito.android.yyk.R;
import cn.ixvito.android.yyk.ui.BaseActivity;
import cn.ixvito.android.yyk.ui.aspect.QrCodeScanAspect;

import java.io.IOException;
import java.io.InputStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import xin.lance.android.utils.Logger;
import xin.lance.android.utils.ToastUtil;

public class QrCodeScanActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {

    private static final String TAG = QrCodeScanActivity.class.getName();
    /**
     * Each static part describes one method execution; Factory.makeJP later combines it with this
     * instance and the call's arguments.
     */
    private static JoinPoint.StaticPart openCameraErrorJoinPoint;
    private static JoinPoint.StaticPart chooseImageJoinPoint;
    private static JoinPoint.StaticPart decodeImageJoinPoint;
    private static JoinPoint.StaticPart imageFailedJoinPoint;
    private static JoinPoint.StaticPart scanResultJoinPoint;

    static {
        initJoinPoints();
    }

    /**
     * The modifier strings match java.lang.reflect.Modifier's values for public (1) and private
     * (2), in line with each method's own declaration, and the parameter type and name strings
     * match its signature.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("QrCodeScanActivity.java", QrCodeScanActivity.class);
        String type = "cn.ixvito.android.yyk.ui.login.QrCodeScanActivity";
        openCameraErrorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onScanQRCodeOpenCameraError", type, "", "", "", "void"), 190);
        chooseImageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "chooseImageClick", type, "", "", "", "void"), 240);
        decodeImageJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "startDecodeImage", type,
                "android.graphics.Bitmap", "bit", "", "void"), 279);
        imageFailedJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("2", "onScanImageFailed", type, "", "", "", "void"), 272);
        scanResultJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onScanQRCodeSuccess", type,
                "java.lang.String", "result", "", "void"), 148);
    }

    /**
     * Set when the image picker opens; the next null decode result clears it and shows the
     * failed-image toast, so ordinary empty camera frames stay silent.
     */
    private boolean awaitingImagePick = false;

    /**
     * From the "scan_from_pic" extra; only when true does the pick-image button stay visible.
     */
    private boolean scanFromPic = false;

    /**
     * From the "check_battery" extra; enables the base-class checks in onResume.
     */
    private boolean checkBattery = false;

    Handler handler;

    private ZBarView scanView;

    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The title extra is optional; without it the default activity title stays.
        title = getIntent().getStringExtra("title");

        if (title != null) {
            setTitle(title);
        }

        scanFromPic = getIntent().getBooleanExtra("scan_from_pic", false);

        checkBattery = getIntent().getBooleanExtra("check_battery", false);

        setContentView(R.layout.activity_qr_code);

        scanView = findViewById(R.id.capture_crop_layout);

        // The delegate receives decode results, camera errors and ambient brightness changes.
        scanView.setDelegate(this);

        View manualButton = findViewById(R.id.text_goto_manual_bind);

        manualButton.setOnClickListener(this);

        // The text_goto_manual_bind view opens the gallery picker and is hidden unless
        // scan_from_pic is true.
        if (scanFromPic) {
            manualButton.setOnClickListener(this);
        } else {
            manualButton.setVisibility(View.GONE);
        }

        // A Handler built with no Looper binds to the current thread, here the main thread, so
        // delayed runnables run on the UI thread.
        handler = new Handler();

    }


    @Override
    protected void onDestroy() {
        // The scanner is released before the base class tears the activity down.
        scanView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The storage check runs only when checkBatteryLevel returns false.
        if (checkBattery) {
            boolean batteryOk = checkBatteryLevel(true);

            if (batteryOk) {
                return;
            }

            checkStorageSpace(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because the camera closes in onStop, coming back from the image picker reopens it here.
        scanView.startCamera();
        scanView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        scanView.stopCamera();
        super.onStop();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // The aspect is told before any handling, so it also sees null results.
        JoinPoint joinPoint = Factory.makeJP(scanResultJoinPoint, this, this, result);
        QrCodeScanAspect.getInstance().onQrScanResult(joinPoint);

        if (result != null) {
            Logger.debugWithTag(TAG, "result:" + result);

            // Stopping the camera first keeps further results from arriving during the 500 ms
            // delay below.
            scanView.stopCamera();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The user may have left during the delay; in that case nothing is returned.
                    if (QrCodeScanActivity.this.isDestroyed() || QrCodeScanActivity.this.isFinishing()) {
                        return;
                    }
                    vibrate();

                    Intent data = new Intent();
                    data.putExtra("result", result);
                    // Callers must test for 200, not RESULT_OK.
                    setResult(200, data);
                    finish();
                }
            }, 500);

        } else {
            // a null result means nothing could be decoded
            vibrate();
            // Recognition restarts so live scanning continues after a failed decode.
            scanView.startSpot();

            if (awaitingImagePick) {
                awaitingImagePick = false;

                onScanImageFailed();
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        JoinPoint joinPoint = Factory.makeJP(openCameraErrorJoinPoint, this, this);
        QrCodeScanAspect.getInstance().onQrScanOpenCameraError(joinPoint);
        // Only a toast is shown; the activity stays open without a camera.
        ToastUtil.showShort(this, "开启摄像机失败");
    }

    @Override
    public boolean hasBackButton() {
        return false;
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // The low-light hint is appended at most once and stripped again. For example, "Align
        // code" becomes "Align code" plus the hint on a dark event, and the substring up to
        // indexOf restores "Align code" on the next bright event.
        String tip = scanView.getScanBoxView().getTipText();
        if (isDark) {

            if (!tip.contains("\n环境过暗，请打开闪光灯")) {
                scanView.getScanBoxView().setTipText(tip + "\n环境过暗，请打开闪光灯");
            }
        } else {
            if (tip.contains("\n环境过暗，请打开闪光灯")) {
                tip = tip.substring(0, tip.indexOf("\n环境过暗，请打开闪光灯"));
                scanView.getScanBoxView().setTipText(tip);
            }
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds to confirm a decode attempt.
        v.vibrate(200);

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.text_goto_manual_bind) {
            chooseImageClick();
        }
    }

    private void chooseImageClick() {
        JoinPoint joinPoint = Factory.makeJP(chooseImageJoinPoint, this, this);
        QrCodeScanAspect.getInstance().onQrScanChooseImageClick(joinPoint);
        // Set before the picker launches so the decode that follows can be recognised as an image
        // scan.
        awaitingImagePick = true;

        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, null);
        choosePictureIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 2 is the only one onActivityResult acts on.
        startActivityForResult(choosePictureIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing Intent decodes nothing.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {

            Uri uri = data.getData();

            // try-with-resources closes the stream; an IOException is only printed, with no
            // message to the user.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Bitmap bit = BitmapFactory.decodeStream(in);

                startDecodeImage(bit);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onScanImageFailed() {
        JoinPoint joinPoint = Factory.makeJP(imageFailedJoinPoint, this, this);
        QrCodeScanAspect.getInstance().onQrScanImageFailed(joinPoint);
        ToastUtil.showShort(this, "未识别到二维码");
    }


    private void startDecodeImage(Bitmap bit) {
        JoinPoint joinPoint = Factory.makeJP(decodeImageJoinPoint, this, this, bit);
        QrCodeScanAspect.getInstance().onQrScanDecodeImage(joinPoint);
        // The outcome comes back through onScanQRCodeSuccess, where a null result with
        // awaitingImagePick set leads to onScanImageFailed.
        scanView.decodeQRCode(bit);
    }

}
