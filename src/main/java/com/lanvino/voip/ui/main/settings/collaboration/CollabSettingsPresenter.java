/*
 * fetchSettings and saveSettings differ only in the request they hand to run and in the events
 * that report its outcome. run hands any earlier request to dispose, builds the host as the active
 * SIP account's user name and domain joined by "@", and keeps the new subscription in mRequest, so
 * the field only ever refers to the latest request. Results and errors are delivered on the main
 * thread, and a missing account fails at once without sending a request.
 */
package com.lanvino.voip.ui.main.settings.collaboration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Loads and saves the settings of the conference that the user hosts (as the active SIP account's
 * user@domain) through the collaboration controller, and reports each outcome as an event.
 */
public class CollabSettingsPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        SETTINGS_LOADED,
        SETTINGS_LOAD_FAILED,
        SETTINGS_SAVED,
        SETTINGS_SAVE_FAILED
    }

    @Nullable
    private Disposable mRequest;

    /** True while a load or save is under way. */
    public boolean isWaiting() {
        // An RxJava subscription counts as disposed once it has delivered its result or error, so
        // this is false before the first request and after each outcome.
        return mRequest != null && !mRequest.isDisposed();
    }

    public void fetchSettings() {
        run(user -> BriaGraph.INSTANCE.getCollaborationController().rx().getConferenceConfig(user),
                Events.SETTINGS_LOADED, Events.SETTINGS_LOAD_FAILED);
    }

    public void saveSettings(@NonNull ConferenceConfig config) {
        run(user -> BriaGraph.INSTANCE.getCollaborationController().rx().setConferenceConfig(user, config),
                Events.SETTINGS_SAVED, Events.SETTINGS_SAVE_FAILED);
    }

    public int getBrandColor() {
        return BriaGraph.INSTANCE.brandColors().getColorBrandTint();
    }

    private interface Request {
        Single<ConferenceConfig> send(String user);
    }

    private void run(@NonNull Request request, @NonNull Events done, @NonNull Events failed) {
        dispose(mRequest);
        Account account = BriaGraph.INSTANCE.getAccounts().getAccount(AccountsFilter.ACTIVE_SIP);
        if (account == null) {
            firePresenterEvent(failed, new CollabAccountException("No SIP account hosts a conference"));
            return;
        }
        // A user name U and a domain D give "U@D".
        String user = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain);
        mRequest = request.send(user)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> firePresenterEvent(done, config), error -> firePresenterEvent(failed, error));
    }

    @Override
    public void onDestroy() {
        dispose(mRequest);
        super.onDestroy();
    }
}
