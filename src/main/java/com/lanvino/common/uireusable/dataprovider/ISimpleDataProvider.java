package com.lanvino.common.uireusable.dataprovider;

/**
 * A list of items that an adapter reads by position.
 */
public interface ISimpleDataProvider<DataType> {

    int getItemsCount();

    DataType getItemAt(int position);

    /**
     * Drops the items held.
     */
    void clean();
}
