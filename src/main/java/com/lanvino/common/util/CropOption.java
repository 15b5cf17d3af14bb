package com.lanvino.common.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/** An app that can crop a picture, as offered to the user. */
public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
