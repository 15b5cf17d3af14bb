package com.lanvino.voip.ui.main.contacts;

import android.graphics.Bitmap;

/**
 * Told by {@link ContactEditAvatarHelper} when the picked (and cropped) contact photo is ready.
 */
public interface IContactEditAvatarHelperObserver {
    void onContactImageSelected(Bitmap avatar);
}
