package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Feeds a picker's chips field: the entries suggested for the text typed into it, and the text of
 * the chip an entry becomes.
 */
public interface IChipsViewDataProvider<DataType> {

    /**
     * The entries matching the text; may block, so call it off the main thread.
     */
    @WorkerThread
    @NonNull
    List<DataType> getSuggestions(@NonNull CharSequence text);

    @NonNull
    CharSequence getChipLabel(@NonNull DataType entry);
}
