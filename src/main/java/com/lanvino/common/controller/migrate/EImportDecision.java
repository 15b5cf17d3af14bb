package com.lanvino.common.controller.migrate;

/** The user's answer to the offer to import from another installed app (ESetting.ImportDecision). */
public enum EImportDecision {
    UNDECIDED,
    IMPORTED,
    NOT_IMPORTED
}
