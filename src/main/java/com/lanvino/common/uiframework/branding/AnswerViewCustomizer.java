/*
 * Colors an AnswerView from the setting keys held in the inherited background and foreground
 * fields: the view background takes the decoded background setting, the ripple line takes its
 * contrast color, and the circle line takes the decoded foreground setting.
 */
package com.lanvino.common.uiframework.branding;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class AnswerViewCustomizer extends AbstractCustomizer
{
    private static final String TAG = ViewGroupCustomizer.class.getSimpleName();

    private ISettingsReader<ESetting> mSettings;

    public AnswerViewCustomizer(@NonNull final ISettingsReader<ESetting> settings)
    {
        this.mSettings = settings;
    }

    @Override
    public void applyChanges()
    {
        // setTarget must run before applyChanges; without a target this logs and leaves everything
        // unchanged.
        if(null == mTarget) {
            Log.e(TAG, "Target should be set prior to this call");
            return;
        }

        final int bgColor = Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
        final int contrastBgColor = Coloring.getContrastColor(bgColor);
        final int fgColor = Coloring.decodeColor(mSettings.getStr(mForegroundColor));
        // The cast throws ClassCastException if the target is not an AnswerView.
        final AnswerView view = (AnswerView)mTarget;

        view.setBackgroundColor(bgColor);
        view.setRippleLineColor(contrastBgColor);
        view.setCircleLineColor(fgColor);
    }
}
