/*
 * Button whose background turns into a rounded progress bar. setProgress swaps the idle drawable
 * for a track drawable, and onDraw paints a fill whose width follows progress between min and max,
 * under the button's own text. When a frame is drawn with progress equal to max, finished is set
 * and later setProgress calls are ignored until reset restores the idle drawable and sets progress
 * back to min. Colors, corner radius, border width and the range come from XML attributes.
 */
package cn.ixvito.android.yyk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import cn.ixvito.android.yyk.R;

public class ProgressButton extends AppCompatButton {
    private float cornerRadius = 0f;
    private float borderWidth = 0f;

    private int maxProgress = 100;
    private int minProgress = 0;
    private int progress;
    private boolean finished;
    /**
     * progressDrawable is the fill, backgroundDrawable the track shown during progress, and
     * defaultDrawable the idle look before setProgress and after reset.
     */
    private GradientDrawable progressDrawable;
    private GradientDrawable backgroundDrawable;
    private GradientDrawable defaultDrawable;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        backgroundDrawable = new GradientDrawable();
        progressDrawable = new GradientDrawable();
        defaultDrawable = new GradientDrawable();

        int defaultDefaultColor = getResources().getColor(R.color.colorPrimaryDark);
        int defaultProgressColor = getResources().getColor(R.color.colorPrimary);
        int defaultBackgroundColor = getResources().getColor(R.color.colorGrey);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ProgressButton);

        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {
            borderWidth = attributes.getDimension(R.styleable.ProgressButton_buttonBorderWidth, borderWidth);
            cornerRadius = attributes.getDimension(R.styleable.ProgressButton_buttonCornerRadius, cornerRadius);
            int defaultColor = attributes.getColor(R.styleable.ProgressButton_buttonColor, defaultDefaultColor);
            defaultDrawable.setColor(defaultColor);

            int backgroundColor = attributes.getColor(R.styleable.ProgressButton_progressBackgroundColor, defaultBackgroundColor);
            backgroundDrawable.setColor(backgroundColor);

            int progressColor = attributes.getColor(R.styleable.ProgressButton_progressColor, defaultProgressColor);
            progressDrawable.setColor(progressColor);

            progress = attributes.getInteger(R.styleable.ProgressButton_progress, progress);
            minProgress = attributes.getInteger(R.styleable.ProgressButton_minProgress, minProgress);
            maxProgress = attributes.getInteger(R.styleable.ProgressButton_maxProgress, maxProgress);

        } finally {
            attributes.recycle();
        }
        defaultDrawable.setCornerRadius(cornerRadius);
        backgroundDrawable.setCornerRadius(cornerRadius);
        // The fill sits inside the border, so its radius shrinks by borderWidth to follow the
        // inner edge; a radius of 20 with a border of 4 gives 16.
        progressDrawable.setCornerRadius(cornerRadius - borderWidth);
        finished = false;
        setBackgroundDrawable(defaultDrawable);
    }

    public void reset(){
        finished = false;
        progress = minProgress;
        setBackgroundDrawable(defaultDrawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The range check also ensures max is greater than min whenever the division runs, so it
        // never divides by zero; progress at or below min draws no fill.
        if (progress > minProgress && progress <= maxProgress && !finished) {
            // For example, a width of 400 with min 0, max 100 and progress 25 gives a fill 100 px
            // wide.
            float width = getMeasuredWidth() * ((float) (progress - minProgress)/(maxProgress - minProgress));
            // Keeps the fill at least as wide as its two rounded ends; with a radius of 30, a 10
            // px fill grows to 60 px.
            if(width < cornerRadius *2){
                width = cornerRadius*2;
            }
            progressDrawable.setBounds((int) borderWidth, (int) borderWidth, (int)(width-borderWidth), getMeasuredHeight() - (int)borderWidth);
            progressDrawable.draw(canvas);
            // finished flips while drawing, so it takes effect only after a frame at max has been
            // painted, not at setProgress.
            if(this.progress == maxProgress){
                finished = true;
            }
        }
        // Called after the fill, so the text is drawn over the bar.
        super.onDraw(canvas);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setMinProgress(int minProgress){
        this.minProgress = minProgress;
    }

    /**
     * Ignored once finished; otherwise shows the track drawable and requests a redraw.
     */
    public void setProgress(int progress) {
        if(!finished) {
            this.progress = progress;

            setBackgroundDrawable(backgroundDrawable);
            invalidate();
        }
    }
}
