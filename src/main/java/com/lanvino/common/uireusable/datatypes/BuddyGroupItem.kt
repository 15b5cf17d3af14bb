/*
 * Wraps a unique identifier string in a Serializable object with no other state.
 */
package com.lanvino.common.uireusable.datatypes

import java.io.Serializable

class BuddyGroupItem(val uniqueIdentifier: String): Serializable {

}
