package com.lanvino.common.uiframework.presenters;

/**
 * A presenter whose work must not be cut short, for example by leaving its screen.
 */
public interface IMayHaveUnfinishedBusiness {
    boolean getIHaveUnfinishedBusiness();
}
