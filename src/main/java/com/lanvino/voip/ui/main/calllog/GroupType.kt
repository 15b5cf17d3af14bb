/*
 * Names three group kinds: DEFAULT, PTT_ONE_TO_ONE and PTT_ONE_TO_MANY.
 */
package com.lanvino.voip.ui.main.calllog

enum class GroupType {
    DEFAULT,
    PTT_ONE_TO_ONE,
    PTT_ONE_TO_MANY
}
