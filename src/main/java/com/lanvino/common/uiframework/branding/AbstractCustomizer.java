package com.lanvino.common.uiframework.branding;

import android.view.View;

import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;

/**
 * Colours one view from the brand settings. The target and, where the view declares them, the
 * colour keys, inverse flag and tag are set before applyChanges.
 */
public abstract class AbstractCustomizer
{
    protected View mTarget;
    @Nullable
    protected ESetting mForegroundColor;
    @Nullable
    protected ESetting mBackgroundColor;
    protected boolean mIsInverse;
    protected int mTag;

    public abstract void applyChanges();

    public void setTarget(View target)
    {
        mTarget = target;
    }

    public void setForegroundColor(@Nullable ESetting foregroundColor)
    {
        mForegroundColor = foregroundColor;
    }

    public void setBackgroundColor(@Nullable ESetting backgroundColor)
    {
        mBackgroundColor = backgroundColor;
    }

    public void setInverse(boolean inverse)
    {
        mIsInverse = inverse;
    }

    public void setTag(int tag)
    {
        mTag = tag;
    }
}
