/*
 * Callbacks for template list changes and provider template loading results.
 */
package com.lanvino.common.controller.settings.acctemplates;

public interface IAccountTemplatesObserver {
    void onAccTemplatesListChanged();

    void onItspResult(EItspParserResult result);
}
