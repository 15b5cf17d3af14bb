package com.lanvino.common.rx

import io.reactivex.plugins.RxJavaPlugins

/**
 * Installs [DefaultExceptionConsumer] as Rx's handler of errors that no subscriber received.
 */
fun set() {
    RxJavaPlugins.setErrorHandler(DefaultExceptionConsumer)
}
