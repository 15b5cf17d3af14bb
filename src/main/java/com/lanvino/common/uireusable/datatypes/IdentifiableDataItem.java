/*
 * Declares a single method returning a non-null string that identifies an item.
 */
package com.lanvino.common.uireusable.datatypes;

import androidx.annotation.NonNull;

public interface IdentifiableDataItem
{
    @NonNull
    String getUniqueIdentifier();
}
