/*
 * Wraps a Kotlin two-argument function as a JavaFunction2 whose apply just calls that function.
 */
package com.lanvino.common.controller.im.adapter

import com.lanvino.common.javashims.JavaFunction2

class JavaFunction2Adapter<T, U, R>(
    private val function: (T, U) -> R
) : JavaFunction2<T, U, R>
{
    override fun apply(
        t: T, u: U
    ): R =
        function(t, u)
}
