package com.lanvino.common.uireusable.datatypes;

/**
 * An item that a picker can show as a chip; chips are told apart by the item's unique identifier.
 */
public interface IdentifiableChipEntry extends IdentifiableDataItem {
}
