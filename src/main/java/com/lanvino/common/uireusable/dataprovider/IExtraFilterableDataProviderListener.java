package com.lanvino.common.uireusable.dataprovider;

/**
 * A data provider listener that is also told about single items. Positions are a parent (group)
 * position and a child position in it; flat lists use parent 0.
 */
public interface IExtraFilterableDataProviderListener extends IFilterableDataProvider.DataProviderListener {

    void addedItem();

    void removedItem(Integer parentPosition, Integer childPosition);

    void updatedItem(int parentPosition, Integer childPosition);
}
