package com.lanvino.common.controller;

/**
 * Common base of the controllers' observer interfaces.
 */
public interface IRealCtrlObserver {
}
