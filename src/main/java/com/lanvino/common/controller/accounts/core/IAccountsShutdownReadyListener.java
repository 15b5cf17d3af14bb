package com.lanvino.common.controller.accounts.core;

/** Told once every account has unregistered for shutdown (or the wait has timed out). */
public interface IAccountsShutdownReadyListener {
    void onReadyToShutdown();
}
