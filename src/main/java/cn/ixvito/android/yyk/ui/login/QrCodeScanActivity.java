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

import java.io.FileNotFoundException;

import xin.lance.android.utils.Logger;
import xin.lance.android.utils.ToastUtil;

/**
 * Screen that scans a QR code. It hands the decoded text back to the caller under the "result"
 * extra, with result code 200.
 */
public class QrCodeScanActivity extends BaseActivity implements View.OnClickListener, QRCodeView.Delegate {

    private static final String TAG = QrCodeScanActivity.class.getName();

    /**
     * Set when a gallery pick starts. It is cleared on the first failed decode, so the "no QR
     * code" toast shows at most once per pick.
     */
    private boolean awaitingImagePick = false;

    private boolean scanFromPic = false;

    private boolean checkBattery = false;

    Handler handler;

    private ZBarView scanView;

    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("title");

        if (title != null) {
            setTitle(title);
        }

        // Both flags default to false when the caller does not pass them.
        scanFromPic = getIntent().getBooleanExtra("scan_from_pic", false);

        checkBattery = getIntent().getBooleanExtra("check_battery", false);

        setContentView(R.layout.activity_qr_code);

        scanView = findViewById(R.id.capture_crop_layout);

        scanView.setDelegate(this);

        View manualButton = findViewById(R.id.text_goto_manual_bind);

        manualButton.setOnClickListener(this);

        // The picture-pick button is shown only when scan_from_pic is set. Otherwise it is hidden.
        if (scanFromPic) {
            manualButton.setOnClickListener(this);
        } else {
            manualButton.setVisibility(View.GONE);
        }

        handler = new Handler();

    }


    @Override
    protected void onDestroy() {
        scanView.k();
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
        scanView.u();
        scanView.y();
    }

    @Override
    protected void onStop() {
        scanView.z();
        super.onStop();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {

        if (result != null) {
            Logger.log(TAG, "result:" + result);

            scanView.z();
            // Delivery is delayed 500 ms. By then the activity may be finishing or destroyed, so
            // that is checked before setResult and finish.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (QrCodeScanActivity.this.isDestroyed() || QrCodeScanActivity.this.isFinishing()) {
                        return;
                    }
                    vibrate();

                    Intent data = new Intent();
                    data.putExtra("result", result);
                    // The result code is 200, not RESULT_OK. Callers must compare against 200.
                    setResult(200, data);
                    finish();
                }
            }, 500);

        } else {
            // a null result means nothing could be decoded
            vibrate();
            // A null result means nothing was decoded, so scanning continues here instead of
            // finishing.
            scanView.x();

            if (awaitingImagePick) {
                awaitingImagePick = false;

                onScanImageFailed();
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        ToastUtil.show(this, "开启摄像机失败");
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
    public void onCameraAmbientBrightnessChanged(boolean b) {
        String tip = scanView.getScanBoxView().getTipText();
        if (b) {

            // The dark-environment hint is appended only once. Removing it cuts the tip at its
            // first occurrence, which also drops any text after it.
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
        awaitingImagePick = true;

        Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, null);
        choosePictureIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 2 must match the check in onActivityResult.
        startActivityForResult(choosePictureIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or empty picks are ignored, and awaitingImagePick stays true.
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {

            Uri uri = data.getData();

            try {
                Bitmap bit = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));

                startDecodeImage(bit);

            } catch (FileNotFoundException e) {
                // If the stream cannot be opened, no decode runs and no toast is shown.
                e.printStackTrace();
            }
        }
    }

    private void onScanImageFailed() {
        ToastUtil.show(this, "未识别到二维码");
    }


    private void startDecodeImage(Bitmap bit) {
        scanView.c(bit);
    }

}
