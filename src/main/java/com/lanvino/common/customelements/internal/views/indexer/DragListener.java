package com.lanvino.common.customelements.internal.views.indexer;

/**
 * A finger dragged along an index bar; posY runs from 0 at its top to 1 at its bottom.
 */
public interface DragListener {
    void onFingerDrag(float posY);
}
