package com.lanvino.common.controller.settings.branding;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;

import java.util.EnumSet;
import java.util.Set;

/**
 * An account's NAT traversal preset (EAccountSetting.NatTraversalStrategy): which of STUN, TURN
 * and ICE it uses, the same on Wi-Fi and mobile. Custom is any other combination.
 */
public enum ENatTravStrategy {
    None(false, false, false),
    Stun(true, false, false),
    Ice(true, false, true),
    Turn(true, true, true),
    Custom(false, false, false);

    private final boolean mStun;
    private final boolean mTurn;
    private final boolean mIce;

    ENatTravStrategy(boolean stun, boolean turn, boolean ice) {
        mStun = stun;
        mTurn = turn;
        mIce = ice;
    }

    /** The presets (never Custom) that match the account's STUN, TURN and ICE flags. */
    @NonNull
    public static Set<ENatTravStrategy> determineStrategy(@NonNull ISettingsReader<EAccountSetting> accountData,
                                                          @NonNull ISettingsReader<ESetting> settings) {
        Set<ENatTravStrategy> result = EnumSet.noneOf(ENatTravStrategy.class);
        for (ENatTravStrategy s : values()) {
            if (s != Custom
                    && accountData.getBool(EAccountSetting.UseStunWifi) == s.mStun
                    && accountData.getBool(EAccountSetting.UseStunMobile) == s.mStun
                    && accountData.getBool(EAccountSetting.UseTurnWifi) == s.mTurn
                    && accountData.getBool(EAccountSetting.UseTurnMobile) == s.mTurn
                    && accountData.getBool(EAccountSetting.UseIceWifi) == s.mIce
                    && accountData.getBool(EAccountSetting.UseIceMobile) == s.mIce) {
                result.add(s);
            }
        }
        return result;
    }
}
