/*
 * Lets Room store each Action as its enum name string and read it back.
 */
package com.lanvino.common.controller.calllog.db.synctable

import androidx.room.TypeConverter

class ActionConverter {
    @TypeConverter
    fun fromActionType(action: Action): String {
        return action.name
    }

    @TypeConverter
    fun toActionType(name: String): Action {
        // Throws if the stored string matches no Action constant.
        return Action.valueOf(name)
    }


}
