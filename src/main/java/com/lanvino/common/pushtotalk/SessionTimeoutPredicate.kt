/*
 * RxJava predicate that is true only for tentative sessions; ongoing and absent sessions fail it.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.pushtotalk.PttConversations.PttSession

import io.reactivex.functions.Predicate

object SessionTimeoutPredicate : Predicate<PttSession> {
    override fun test(it: PttSession) = it is PttSession.Some.Tentative
}
