/*
 * Steps one account's STUN, TURN and ICE settings for one network type through a fixed cycle, one
 * step per tryFixAudio call. The first call reads the account's flags into initialState through
 * determineCurrentState. Each call then asks setNextState for the next state and writes it with
 * applyState, which commits a settings transaction and realigns the NAT traversal strategy. When
 * the cycle returns to its start, or revertToOriginal is called, initialState is written back and
 * started is cleared, so the next tryFixAudio reads the flags afresh.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Log;

import java.util.Set;

public class PhoneAudioAutoFixAdapter implements IPhoneAudioAutoFixAdapter {
    enum EPhoneAudioAutoFixAudioState {
        eAutoFixNone,
        eAutoFixStun,
        eAutoFixTurn,
        eAutoFixIce
    };

    private final String LOG_TAG = "PhoneAudioAutoFixAdapter";

    private IAccounts accountsCtrl;
    private ISettingsReader<ESetting> settingsCtrl;
    private Account account;
    //network type should be set by caller.
    private INetworkObserver.ENetworkType ntkType;
    /**
     * True from the first tryFixAudio until the next revert. While it is false, revertToOriginal
     * does nothing and tryFixAudio re-reads the account.
     */
    private boolean started = false;

    /**
     * initialState is what the account had when the cycle began; currentState is what applyState
     * last wrote or is about to write.
     */
    private EPhoneAudioAutoFixAudioState initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
    private EPhoneAudioAutoFixAudioState currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;


    public PhoneAudioAutoFixAdapter (Account acc, INetworkObserver.ENetworkType type, IAccounts accs, ISettingsReader<ESetting> settings) {
        ntkType = type;
        account = acc;
        accountsCtrl = accs;
        settingsCtrl = settings;
    }

    /**
     * On fix audio issue invoked this method.
     * Method changes STUN/TURN/ICE settings for the account.
     * On first call the initial state is read from the account for the network type,
     * then the next state is applied on each call until the initial state is reached again,
     * at which point the original settings are restored and false is returned.
     */
    @Override
    public boolean tryFixAudio() {
        if (!started) {
            // A NONE network type is refused before anything is read or written, and started stays
            // false.
            if (ntkType == INetworkObserver.ENetworkType.NONE)
                return false;
            determineCurrentState();
            started = true;
        }

        // false means the cycle has come back to its start, so the original flags are written back
        // and the caller gets false, ending this round.
        if (!setNextState()) {
            revertToOriginal();
            return false;
        }

        applyState();

        return true;
    }

    /**
     * On revert to original account settings invoked this method.
     * Method changes STUN/Turn/Ice settings for created account.
     * If original transport/stun settings set fix previously iterated settings to original.
     */
    @Override
    public void revertToOriginal() {
        Log.d(LOG_TAG, "Revert to original account settings");
        // Writing initialState back sets only the flag that state maps to. An account that started
        // with STUN and ICE both on therefore ends with ICE only.
        if (started) {
            started = false;
            currentState = initialState;
            applyState();
        }
    }

    /**
     * Several flags can be on at once. ICE wins over TURN, and TURN over STUN. stun=true with
     * ice=true gives eAutoFixIce, and the log then shows STUN=NO, ICE=YES because it prints the
     * derived state.
     */
    private void determineCurrentState() {
        boolean stun, turn, ice;

        // Check account
        if (ntkType == INetworkObserver.ENetworkType.WIFI) {
            stun = account.getBool(EAccountSetting.UseStunWifi);
            ice = account.getBool(EAccountSetting.UseIceWifi);
            turn = account.getBool(EAccountSetting.UseTurnWifi);
        } else {
            stun = account.getBool(EAccountSetting.UseStunMobile);
            ice = account.getBool(EAccountSetting.UseIceMobile);
            turn = account.getBool(EAccountSetting.UseTurnMobile);
        }

        // Define initial state
        if (ice) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
        } else if (turn) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixTurn;
        } else if (stun) {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
        } else {
            initialState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
        }

        currentState = initialState;

        Log.d(LOG_TAG, "Account = " + account.getIdentifier() +
                " Network type = " + ((ntkType == INetworkObserver.ENetworkType.WIFI) ? "Wifi" : "Cell") +
                " STUN=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixStun) ? "YES" : "NO") +
                ", TURN=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixTurn) ? "YES" : "NO") +
                ", ICE=" + ((currentState == EPhoneAudioAutoFixAudioState.eAutoFixIce) ? "YES" : "NO"));
    }

    /**
     * Transitions are None to Stun, Stun to Ice, Turn to Stun and Ice to None. Traced from each
     * start, the states tried before reverting are Stun then Ice from None, Ice then None from
     * Stun, and None then Stun from Ice.
     */
    private boolean setNextState() {
        // TURN is never the next state of anything, so a cycle started at TURN would loop None,
        // Stun, Ice forever without this check. With it, that cycle tries Stun, Ice and None, then
        // reverts.
        if ((initialState == EPhoneAudioAutoFixAudioState.eAutoFixTurn) &&
                (currentState == EPhoneAudioAutoFixAudioState.eAutoFixNone))
            return false; // we started with TURN and have disabled it
        // switch to next state
        switch (currentState) {
            case eAutoFixNone:
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
                break;
            case eAutoFixStun:
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixIce;
                break;
            case eAutoFixTurn:
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixStun;
                break;
            default:
                currentState = EPhoneAudioAutoFixAudioState.eAutoFixNone;
                break;
        }

        // The new state is already stored in currentState, so a false result leaves currentState
        // equal to initialState.
        return (currentState != initialState);
    }

    /**
     * Each state turns on at most one of the three flags and turns the others off; eAutoFixNone
     * turns all three off. Wifi keys are used on WIFI and Mobile keys on other networks. For NONE,
     * no flag is set, but the empty transaction is still committed and the strategy check still
     * runs.
     */
    private void applyState() {
        AccountData.Transaction transaction = account.getData().getTransaction();

        // settings
        if (ntkType == INetworkObserver.ENetworkType.WIFI) {
            switch(currentState) {
                case eAutoFixStun:
                    transaction.set(EAccountSetting.UseStunWifi, true);
                    transaction.set(EAccountSetting.UseIceWifi, false);
                    transaction.set(EAccountSetting.UseTurnWifi, false);
                    break;
                case eAutoFixTurn:
                    transaction.set(EAccountSetting.UseStunWifi, false);
                    transaction.set(EAccountSetting.UseIceWifi, false);
                    transaction.set(EAccountSetting.UseTurnWifi, true);
                    break;
                case eAutoFixIce:
                    transaction.set(EAccountSetting.UseStunWifi, false);
                    transaction.set(EAccountSetting.UseIceWifi, true);
                    transaction.set(EAccountSetting.UseTurnWifi, false);
                    break;
                default:
                    transaction.set(EAccountSetting.UseStunWifi, false);
                    transaction.set(EAccountSetting.UseIceWifi, false);
                    transaction.set(EAccountSetting.UseTurnWifi, false);
                    break;
            }

            Log.d(LOG_TAG, "Account = " + account.getIdentifier() + " Network type = Wifi" +
                    " STUN=" + ((account.getBool(EAccountSetting.UseStunWifi)) ? "YES" : "NO") +
                    ", TURN=" + ((account.getBool(EAccountSetting.UseTurnWifi)) ? "YES" : "NO") +
                    ", ICE=" + ((account.getBool(EAccountSetting.UseIceWifi)) ? "YES" : "NO"));
        } else if (ntkType != INetworkObserver.ENetworkType.NONE) {
            switch(currentState) {
                case eAutoFixStun:
                    transaction.set(EAccountSetting.UseStunMobile, true);
                    transaction.set(EAccountSetting.UseIceMobile, false);
                    transaction.set(EAccountSetting.UseTurnMobile, false);
                    break;
                case eAutoFixTurn:
                    transaction.set(EAccountSetting.UseStunMobile, false);
                    transaction.set(EAccountSetting.UseIceMobile, false);
                    transaction.set(EAccountSetting.UseTurnMobile, true);
                    break;
                case eAutoFixIce:
                    transaction.set(EAccountSetting.UseStunMobile, false);
                    transaction.set(EAccountSetting.UseIceMobile, true);
                    transaction.set(EAccountSetting.UseTurnMobile, false);
                    break;
                default:
                    transaction.set(EAccountSetting.UseStunMobile, false);
                    transaction.set(EAccountSetting.UseIceMobile, false);
                    transaction.set(EAccountSetting.UseTurnMobile, false);
                    break;
            }

            Log.d(LOG_TAG, "Account = " + account.getIdentifier() + " Network type = Cell" +
                    " STUN=" + ((account.getBool(EAccountSetting.UseStunMobile)) ? "YES" : "NO") +
                    ", TURN=" + ((account.getBool(EAccountSetting.UseTurnMobile)) ? "YES" : "NO") +
                    ", ICE=" + ((account.getBool(EAccountSetting.UseIceMobile)) ? "YES" : "NO"));
        }

        // apply settings
        BriaGraph.INSTANCE.getAccounts().updateAccount(account, transaction);

        // check strategy once more
        ENatTravStrategy ntStrategy = (ENatTravStrategy) account.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
        // determineStrategy returns the strategies that fit the new flags. If the stored strategy
        // is not among them, it is replaced by whichever entry the set's iterator yields first. If
        // the set is empty or the stored strategy is Custom, Custom is stored instead. This write
        // goes straight to the account data, not through a transaction.
        Set<ENatTravStrategy> mNatStrategies = ENatTravStrategy.determineStrategy(account.getData(), settingsCtrl);

        if (!mNatStrategies.contains(ntStrategy)) {
            if (!mNatStrategies.isEmpty() && ntStrategy != ENatTravStrategy.Custom) {
                account.getData().set(EAccountSetting.NatTraversalStrategy, mNatStrategies.iterator().next());
            } else {
                account.getData().set(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.Custom);
            }
        }
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public INetworkObserver.ENetworkType getNetworkType() {
        return ntkType;
    }
}
