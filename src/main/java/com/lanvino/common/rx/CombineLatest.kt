/*
 * Bundles four, five or six sources into one stream of tuples, with overloads for Observable and
 * Flowable. Each overload hands the sources to the RxKotlin combineLatest helper, which emits
 * nothing until every source has produced a value. After that, it emits a new tuple holding the
 * latest value of each source whenever any one of them emits. The non-null bounds on the type
 * parameters keep null out of the tuples, since RxJava 2 streams do not carry null items.
 */
package com.lanvino.common.rx

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Flowables
import io.reactivex.rxkotlin.Observables

/**
 * Tuple fields follow argument order, so o1 comes from sourceObservable1 and so on.
 */
fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any> combineLatest(
        sourceObservable1: Observable<T1>,
        sourceObservable2: Observable<T2>,
        sourceObservable3: Observable<T3>,
        sourceObservable4: Observable<T4>
): Observable<Tuple4<T1, T2, T3, T4>> = Observables.combineLatest(
        sourceObservable1,
        sourceObservable2,
        sourceObservable3,
        sourceObservable4
) { o1: T1, o2: T2, o3: T3, o4: T4 ->
    Tuple4(o1, o2, o3, o4)
}

/**
 * Flowable variant with the same behavior, keeping the Flowable type and its backpressure handling
 * for callers that already work with Flowables.
 */
fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any> combineLatest(
        sourceObservable1: Flowable<T1>,
        sourceObservable2: Flowable<T2>,
        sourceObservable3: Flowable<T3>,
        sourceObservable4: Flowable<T4>
): Flowable<Tuple4<T1, T2, T3, T4>> = Flowables.combineLatest(
        sourceObservable1,
        sourceObservable2,
        sourceObservable3,
        sourceObservable4
) { o1: T1, o2: T2, o3: T3, o4: T4 ->
    Tuple4(o1, o2, o3, o4)
}

/**
 * Five-source Observable form; the result stays silent until all five sources have emitted once.
 */
fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any> combineLatest(
        sourceObservable1: Observable<T1>,
        sourceObservable2: Observable<T2>,
        sourceObservable3: Observable<T3>,
        sourceObservable4: Observable<T4>,
        sourceObservable5: Observable<T5>
): Observable<Tuple5<T1, T2, T3, T4, T5>> = Observables.combineLatest(
        sourceObservable1,
        sourceObservable2,
        sourceObservable3,
        sourceObservable4,
        sourceObservable5
) { o1: T1, o2: T2, o3: T3, o4: T4, o5: T5 ->
    Tuple5(o1, o2, o3, o4, o5)
}

/**
 * Five-source Flowable form, mirroring the Observable version above.
 */
fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any> combineLatest(
        sourceObservable1: Flowable<T1>,
        sourceObservable2: Flowable<T2>,
        sourceObservable3: Flowable<T3>,
        sourceObservable4: Flowable<T4>,
        sourceObservable5: Flowable<T5>
): Flowable<Tuple5<T1, T2, T3, T4, T5>> = Flowables.combineLatest(
        sourceObservable1,
        sourceObservable2,
        sourceObservable3,
        sourceObservable4,
        sourceObservable5
) { o1: T1, o2: T2, o3: T3, o4: T4, o5: T5 ->
    Tuple5(o1, o2, o3, o4, o5)
}

/**
 * Six-source form exists only for Observable; there is no Flowable overload at this arity.
 */
fun <T1 : Any, T2 : Any, T3 : Any, T4 : Any, T5 : Any, T6 : Any> combineLatest(
        sourceObservable1: Observable<T1>,
        sourceObservable2: Observable<T2>,
        sourceObservable3: Observable<T3>,
        sourceObservable4: Observable<T4>,
        sourceObservable5: Observable<T5>,
        sourceObservable6: Observable<T6>
): Observable<Tuple6<T1, T2, T3, T4, T5, T6>> = Observables.combineLatest(
        sourceObservable1,
        sourceObservable2,
        sourceObservable3,
        sourceObservable4,
        sourceObservable5,
        sourceObservable6
) { o1: T1, o2: T2, o3: T3, o4: T4, o5: T5, o6: T6 ->
    Tuple6(o1, o2, o3, o4, o5, o6)
}
