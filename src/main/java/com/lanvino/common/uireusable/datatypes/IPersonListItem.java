package com.lanvino.common.uireusable.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.controller.presence.BuddyPresence;

/**
 * A person shown in a contact or buddy list: the names, the avatar (a URI, else a bitmap the item
 * already holds) and the presence when the person has one.
 */
public interface IPersonListItem extends IdentifiableChipEntry {

    String getFirstName();

    String getLastName();

    String getDisplayName();

    /**
     * The avatar the item already holds, or null.
     */
    Bitmap getPreloadedBitmap(Context c);

    /**
     * The presence last known for the person, or null when the person has none.
     */
    BuddyPresence getPresence();

    /**
     * Where the avatar is loaded from, or null to use {@link #getPreloadedBitmap(Context)}.
     */
    Uri getAvatarUri();
}
