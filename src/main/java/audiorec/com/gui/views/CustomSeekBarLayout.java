/*
 * A compound view that reads two optional tint colors from XML attributes and applies them to its
 * child seek bar once inflation ends. setup runs in the constructors that take attributes, and
 * bindViews runs later in onFinishInflate, so both colors are known by the time the children are
 * found. A view built with only a Context keeps both colors at 0 and gets no tint. setProgress and
 * setTotal write to the two labels, so they need bindViews to have run first.
 */
package audiorec.com.gui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION_CODES;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import audiorec.com.audioreccommons.util.AppUtils;

import com.audioRec.pro.R;

public class CustomSeekBarLayout extends RelativeLayout {

    private int progressColor;
    private int thumbColor;

    protected SeekBar seekBar;
    protected TextView totalView;
    protected TextView recordingNameView;

    public CustomSeekBarLayout(Context context) {
        super(context);
    }

    public CustomSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public CustomSeekBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    private void setup(AttributeSet attrs) {
        if (attrs != null) {
            // 0 is the default for each color, so 0 also means "not set". A fully transparent
            // color given in XML equals 0 and is ignored.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CustomSeekBarLayout, 0, 0);
            try {
                progressColor = a.getColor(R.styleable.CustomSeekBarLayout_progressColor, 0);
                thumbColor = a.getColor(R.styleable.CustomSeekBarLayout_thumbColor, 0);
            } finally {
                // The TypedArray is recycled even if one of the reads throws.
                a.recycle();
            }
        }
    }
    
    protected void bindViews(){
        // In the layout editor the children are neither looked up nor tinted.
        if(!isInEditMode()){
            seekBar = (SeekBar)findViewById(R.id.seekBar1);
            recordingNameView = (TextView)findViewById(R.id.recording_name_textView);
            totalView = (TextView)findViewById(R.id.fakeView2);

            if (progressColor != 0) {
                // Below Lollipop the progress drawable is wrapped with DrawableCompat so that
                // setTint works, then unwrapped and set back on the bar. From Lollipop on, a
                // SRC_IN color filter paints the drawable in the chosen color instead.
                if(!AppUtils.isApiAtLeast(VERSION_CODES.LOLLIPOP)){
                    Drawable progressDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
                    DrawableCompat.setTint(progressDrawable, progressColor);
                    seekBar.setProgressDrawable(DrawableCompat.unwrap(progressDrawable));
                }
                else{
                    seekBar.getProgressDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
                }
            }
            if (thumbColor != 0) {
                // The thumb is tinted only from Jelly Bean on, where SeekBar.getThumb exists. On
                // older releases the thumb keeps its own color.
                if(!AppUtils.isApiAtLeast(VERSION_CODES.LOLLIPOP) && AppUtils.isApiAtLeast(VERSION_CODES.JELLY_BEAN)){
                    Drawable progressDrawable = DrawableCompat.wrap(seekBar.getThumb());
                    DrawableCompat.setTint(progressDrawable, thumbColor);
                    seekBar.setThumb(DrawableCompat.unwrap(progressDrawable));
                }
                else if(AppUtils.isApiAtLeast(VERSION_CODES.JELLY_BEAN)){
                    seekBar.getThumb().setColorFilter(thumbColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * This writes to recordingNameView. PlayerSeekBarLayout passes the formatted elapsed time
     * here.
     */
    protected void setProgress(String text){
        recordingNameView.setText(text);
    }

    protected void setTotal(String text){
        totalView.setText(text);
    }
}
