// Stand-in for the colour picker library (com.rarepebble.colorpicker), which no registry here
// serves: only the members the app calls, written from those calls, drawn with Android's own views.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with four sliders (alpha, red, green, blue) under a swatch that shows the
 * original colour beside the current one.
 */
public class ColorPickerView extends LinearLayout {

    private final View mOriginalSwatch;
    private final View mCurrentSwatch;
    private final SeekBar[] mChannels = new SeekBar[4];
    private boolean mUpdating;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    /**
     * The library's picker has a hue and saturation area, value and alpha sliders and a hex field,
     * which its own XML attributes can show or hide. This stub ignores those attributes and builds
     * only two swatches above four plain ARGB sliders.
     */
    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        LinearLayout swatches = new LinearLayout(context);
        mOriginalSwatch = new View(context);
        mCurrentSwatch = new View(context);
        swatches.addView(mOriginalSwatch, new LayoutParams(0, height, 1f));
        swatches.addView(mCurrentSwatch, new LayoutParams(0, height, 1f));
        addView(swatches, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < mChannels.length; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!mUpdating) {
                        mCurrentSwatch.setBackgroundColor(getColor());
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            mChannels[i] = bar;
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setCurrentColor(Color.WHITE);
    }

    public int getColor() {
        return Color.argb(mChannels[0].getProgress(), mChannels[1].getProgress(),
                mChannels[2].getProgress(), mChannels[3].getProgress());
    }

    public void setCurrentColor(int color) {
        mUpdating = true;
        mChannels[0].setProgress(Color.alpha(color));
        mChannels[1].setProgress(Color.red(color));
        mChannels[2].setProgress(Color.green(color));
        mChannels[3].setProgress(Color.blue(color));
        mUpdating = false;
        mCurrentSwatch.setBackgroundColor(color);
    }

    public void setOriginalColor(int color) {
        mOriginalSwatch.setBackgroundColor(color);
    }
}
