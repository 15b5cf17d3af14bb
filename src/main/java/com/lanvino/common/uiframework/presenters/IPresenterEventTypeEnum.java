package com.lanvino.common.uiframework.presenters;

/**
 * Marks the enums of event types a presenter fires to its screen.
 */
public interface IPresenterEventTypeEnum {
}
