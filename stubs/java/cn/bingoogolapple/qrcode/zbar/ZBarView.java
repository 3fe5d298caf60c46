/*
 * Stand-in for BGA's ZBarView (cn.bingoogolapple:zbar, not served): the ZBar camera scanner. All
 * behaviour is QRCodeView's (see there); picture decoding uses ZXing, not ZBar.
 */
package cn.bingoogolapple.qrcode.zbar;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZBarView extends QRCodeView {
    public ZBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
