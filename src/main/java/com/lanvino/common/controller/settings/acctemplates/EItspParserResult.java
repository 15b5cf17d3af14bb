package com.lanvino.common.controller.settings.acctemplates;

/** The outcome of loading the service providers' templates. */
public enum EItspParserResult {
    Success,
    Failure
}
