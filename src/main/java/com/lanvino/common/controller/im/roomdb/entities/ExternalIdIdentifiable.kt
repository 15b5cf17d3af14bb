package com.lanvino.common.controller.im.roomdb.entities

/**
 * A message that carries the id the network gave it.
 */
interface ExternalIdIdentifiable {
    fun getExternalID(): String
}
