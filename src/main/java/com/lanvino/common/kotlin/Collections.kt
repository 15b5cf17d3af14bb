/*
 * Toggles set membership: adds an absent element, removes a present one.
 */
package com.lanvino.common.kotlin

fun <E> MutableSet<E>.toggle(e: E) = invertMembership(e)
fun <E> MutableSet<E>.invertMembership(e: E) {
    if (contains(e)) remove(e)
    else add(e)
}
