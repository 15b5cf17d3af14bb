/*
 * Sets a ListView's selector to a ripple loaded from the list_selector resource and tinted with
 * the color from the inherited background key.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Log;

public class ListViewCustomizer extends AbstractCustomizer
{
    private final String LOG_TAG = ListViewCustomizer.class.getSimpleName();

    private Context mContext;
    private ISettingsReader<ESetting> mSettings;

    public ListViewCustomizer(@NonNull final Context context, final ISettingsReader<ESetting> settings)
    {
        this.mContext = context;
        this.mSettings = settings;
    }

    @Override
    public void applyChanges()
    {
        if(null == mTarget) {
            Log.e(LOG_TAG, "Target should be set prior to this call");
            return;
        }

        // With no background key the color is 0, so the ripple is fully transparent.
        final int bgColor = mBackgroundColor == null ?
                0 : Coloring.decodeColor(mSettings.getStr(mBackgroundColor));
        final Drawable drawable = createListViewRipple(bgColor);

        ((ListView)mTarget).setSelector(drawable);
    }

    /**
     * Resources.getDrawable returns a new drawable instance on each call; the cast requires the
     * resource to be a ripple and throws ClassCastException otherwise.
     */
    private Drawable createListViewRipple(int color)
    {
        final RippleDrawable drawable = (RippleDrawable)mContext.getResources()
                .getDrawable(R.drawable.list_selector, null);
        if(drawable != null){
            // valueOf gives one color for all states, replacing the ripple color defined in the
            // resource.
            drawable.setColor(ColorStateList.valueOf(color));
        }
        return drawable;
    }
}
