/*
 * Styles dial-pad buttons and supplies a round clipping outline for views. applyChanges reads
 * fixed phone color settings rather than the inherited key fields, and the static outline factory
 * does not depend on any customizer state.
 */
package com.lanvino.common.uiframework.branding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class DialerButtonCustomizer extends AbstractCustomizer
{
    private static final String TAG = DialerButtonCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public DialerButtonCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        mSettings = settings;
    }

    @SuppressLint("NewApi")
    @Override
    public void applyChanges()
    {
        // Until setTarget has supplied the button, this only writes a log entry.
        if(null == mTarget)
        {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }
        final int fgcolor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneText));
        final int bgcolor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorPhoneSelection));

        final DialerButton btn = (DialerButton) mTarget;

        btn.setContentColor(fgcolor);
        // The background drawable gets transparent as its first color and the phone selection
        // color as its second; the phone text setting goes to the button content.
        btn.setBackground(Coloring.createBackgroundDrawable(Color.TRANSPARENT, bgcolor));

    }

    /**
     * The outline is a circle as tall as the view, centred horizontally and shrunk by the padding
     * on every side; pass -1 for no padding. Example: width 300, height 100 and padding 10 give
     * left 150-50+10=110, right 190, top 10, bottom 90 and radius 40, which is an 80-pixel circle.
     */
    public static ViewOutlineProvider createOutlineProvider(@NonNull final Context context
            , @DimenRes final int paddingDimenId)
    {
        return new ViewOutlineProvider()
        {
            @Override
            public void getOutline(View view, Outline outline)
            {
                final int padding = (paddingDimenId == -1)?
                        0 : context.getResources().getDimensionPixelSize(paddingDimenId);
                final int diameter = view.getHeight();
                final int left = Math.round(view.getWidth()/2.0f) - Math.round(diameter/2.0f) + padding;
                final int right = Math.round(view.getWidth()/2.0f) + Math.round(diameter/2.0f) - padding;
                final int top = padding;
                final int bottom = view.getHeight() - padding;
                final int radius = Math.round(view.getHeight()/2.0f) - padding;

                outline.setRoundRect(left, top, right, bottom, radius);
                // Clipping is switched on each time the outline is computed, so attaching this
                // provider is enough to crop the view's drawing.
                view.setClipToOutline(true);
            }
        };
    }
}
