package com.lanvino.common.controller.accounts.core.registration.actions;

/** The steps a registration channel runs, one after another, on the registration thread. */
public enum ERegistrationAction {
    Create,
    Register,
    Unregister,
    Delete,
    Destroy,
    StateChange
}
