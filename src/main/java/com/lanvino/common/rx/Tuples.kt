/*
 * Data classes holding four, five or six values of unrelated types; covariant, so a tuple of
 * subtypes fits where supertypes are expected.
 */
package com.lanvino.common.rx

data class Tuple4<out T1, out T2, out T3, out T4>(val first: T1, val second: T2, val third: T3, val fourth: T4)

data class Tuple5<out T1, out T2, out T3, out T4, out T5>(
        val first: T1, val second: T2, val third: T3, val fourth: T4, val fifth: T5)

data class Tuple6<out T1, out T2, out T3, out T4, out T5, out T6>(
        val first: T1, val second: T2, val third: T3, val fourth: T4, val fifth: T5, val sixth: T6)
