package com.lanvino.common.controller.settings.branding;

/**
 * How an incoming call is disposed of. The code names no mode yet, so none is declared.
 */
public enum ECallDispositionMode {
}
