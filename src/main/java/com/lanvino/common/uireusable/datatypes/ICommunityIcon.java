package com.lanvino.common.uireusable.datatypes;

/**
 * A list item that may carry a community (team) badge.
 */
public interface ICommunityIcon {

    boolean hasCommunityIcon();
}
