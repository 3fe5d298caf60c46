/*
 * LinearLayout that, when its parent offers an AT_MOST width, widens itself to the screen width
 * times a weight if its measured width is smaller, keeping the height from the first pass. The
 * weight is picked by comparing the display's width with its height, and both weights stay at 1
 * because nothing changes them.
 */
package cn.ixvito.android.yyk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

public class WeightedLinearLayout extends LinearLayout{
    private float landscapeWeight = 1;
    private float portraitWeight = 1;

    public WeightedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        boolean isPortrait = screenWidth < screenHeight;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // The first pass gives the natural size, which is then pinned as EXACTLY specs so a second
        // pass keeps the same height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = getMeasuredWidth();
        int measureHeight = getMeasuredHeight();
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(measureWidth,
                MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureHeight,
                MeasureSpec.EXACTLY);
        boolean reCalcDimen = (widthMode == MeasureSpec.AT_MOST);
        if (reCalcDimen) {
            float maxWith = screenWidth;
            float weight;
            if(isPortrait){
                weight = portraitWeight;
            }else{
                weight = landscapeWeight;
            }
            // For example, in portrait at 1080 px wide with weight 1, a measured width of 600 is
            // remeasured at exactly 1080; a measured width already at least that large, or a
            // weight of 0 or less, keeps the first result.
            if(weight > 0){
                maxWith *=weight;
                if(measureWidth<maxWith){
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)maxWith,
                            MeasureSpec.EXACTLY);
                }else{
                    reCalcDimen = false;
                }
            }else{
                reCalcDimen = false;
            }
        }
        if (reCalcDimen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
