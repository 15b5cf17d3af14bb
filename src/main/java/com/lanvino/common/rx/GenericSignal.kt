package com.lanvino.common.rx

/**
 * An Rx item that only says that something happened.
 */
object GenericSignal
