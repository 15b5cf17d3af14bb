package com.lanvino.common.uiframework.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.popups.ScreenHolder;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

/**
 * A dialog that shows one screen, made through {@link #builder(Activity)}. The screen is created
 * by the activity's ScreenManager when the dialog is shown and ends when it is dismissed.
 * Style -1 fills the window; a bottom sheet sits at the bottom, full width.
 */
public class ScreenHolderDialog extends AppCompatDialog implements ScreenHolder {

    private final ScreenManager mManager;
    private final IScreenEnum mScreen;
    private final Bundle mBundle;
    private final int mStyle;
    private final boolean mShowTitle;
    private final boolean mBottomSheet;
    @Nullable
    private final Integer mBackgroundColor;
    @Nullable
    private final android.view.View mAnchor;
    private final int mGravity;
    private FrameLayout mFrame;
    @Nullable
    private AbstractScreen<?> mShownScreen;

    private ScreenHolderDialog(@NonNull Builder builder) {
        super(builder.mActivity);
        mManager = ((AbstractActivity) builder.mActivity).getNewScreenManager();
        mScreen = mManager.getScreenBranding().brand(builder.mScreen);
        mBundle = builder.mBundle == null ? new Bundle() : builder.mBundle;
        mStyle = builder.mStyle;
        mShowTitle = builder.mShowTitle;
        mBottomSheet = builder.mBottomSheet;
        mBackgroundColor = builder.mBackgroundColor;
        mAnchor = builder.mAnchor;
        mGravity = builder.mGravity;
        if (!mShowTitle) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @NonNull
    public static Builder builder(@NonNull Activity activity) {
        return new Builder(activity);
    }

    @NonNull
    public IScreenEnum getScreen() {
        return mScreen;
    }

    public int getStyle() {
        return mStyle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrame = new FrameLayout(getContext());
        if (mBackgroundColor != null) {
            mFrame.setBackgroundColor(mBackgroundColor);
        }
        setContentView(mFrame);
        Window window = getWindow();
        if (window != null) {
            if (mStyle == -1) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else if (mBottomSheet) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else if (mAnchor != null) {
                // A popup at the anchor view's left edge: just below it, or just above it with
                // gravity TOP.
                int[] location = new int[2];
                mAnchor.getLocationOnScreen(location);
                boolean above = (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
                window.setGravity((above ? Gravity.BOTTOM : Gravity.TOP) | Gravity.START);
                WindowManager.LayoutParams params = window.getAttributes();
                params.x = location[0];
                params.y = above ? mAnchor.getRootView().getHeight() - location[1]
                        : location[1] + mAnchor.getHeight();
                window.setAttributes(params);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mShownScreen == null) {
            mManager.synchronousShow(mScreen, mFrame,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                    this, mBundle);
            mShownScreen = mManager.getScreen(mScreen);
            if (mShowTitle && mShownScreen != null) {
                setTitle(mShownScreen.getTitle());
            }
        }
    }

    @Override
    public void dismiss() {
        AbstractScreen<?> screen = mShownScreen;
        mShownScreen = null;
        if (screen != null && screen.getState() != AbstractScreen.EScreenState.DESTROYED) {
            mManager.synchronousHide(screen, mFrame);
        }
        super.dismiss();
    }

    public static final class Builder {
        private final Activity mActivity;
        private IScreenEnum mScreen;
        private Bundle mBundle;
        private int mStyle;
        private boolean mShowTitle = true;
        private boolean mBottomSheet;
        private Integer mBackgroundColor;
        private android.view.View mAnchor;
        private int mGravity = Gravity.BOTTOM;

        private Builder(@NonNull Activity activity) {
            mActivity = activity;
        }

        @NonNull
        public Builder screen(@NonNull IScreenEnum screen) {
            mScreen = screen;
            return this;
        }

        @NonNull
        public Builder style(int style) {
            mStyle = style;
            return this;
        }

        @NonNull
        public Builder bundle(@Nullable Bundle bundle) {
            mBundle = bundle;
            return this;
        }

        @NonNull
        public Builder showTitle(boolean showTitle) {
            mShowTitle = showTitle;
            return this;
        }

        @NonNull
        public Builder bottomSheet() {
            mBottomSheet = true;
            mShowTitle = false;
            return this;
        }

        @NonNull
        public Builder backgroundColor(@ColorInt int color) {
            mBackgroundColor = color;
            return this;
        }

        /** Shows the dialog as a popup below this view. */
        @NonNull
        public Builder anchorView(@Nullable android.view.View anchor) {
            mAnchor = anchor;
            return this;
        }

        /** The side of the anchor view the popup shows on: Gravity.BOTTOM (the default) or TOP. */
        @NonNull
        public Builder gravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** The popup draws no arrow; the colour is taken for the callers' sake only. */
        @NonNull
        public Builder arrowColor(@ColorInt int color) {
            return this;
        }

        @NonNull
        public ScreenHolderDialog build() {
            if (mScreen == null) {
                throw new IllegalStateException("ScreenHolderDialog needs a screen");
            }
            return new ScreenHolderDialog(this);
        }
    }
}
