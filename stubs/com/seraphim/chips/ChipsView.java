package com.seraphim.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Stand-in for the chips library's ChipsView (the library is not served): the text field in which
 * a picker's query is typed. Chosen entries are shown by the picker's list, not as chips here.
 */
public class ChipsView extends FrameLayout {

    private final EditText mEditText;

    public ChipsView(@NonNull Context context) {
        this(context, null);
    }

    public ChipsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mEditText = new EditText(context);
        mEditText.setSingleLine();
        addView(mEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHint(@StringRes int resId) {
        mEditText.setHint(resId);
    }

    @NonNull
    public String getText() {
        return mEditText.getText().toString();
    }

    @NonNull
    public EditText getEditText() {
        return mEditText;
    }
}
