/*
 * Stand-in for the maker's unified-PIN service library (com.ralvalor.multi.unitepin, no registry
 * serves it): the PIN the service keeps for a virtual card (VirtualCards, "keptPin" in
 * /stubs/cards.json), one for every role. 0 and the PIN; -1 when none is kept.
 */
package com.ralvalor.multi.unitepin.jar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.ralvalor.multichip.jniapi.VirtualCards;

public class MultiChipUnitePinManager {

    private static final MultiChipUnitePinManager INSTANCE = new MultiChipUnitePinManager();

    public static MultiChipUnitePinManager getInstance() {
        return INSTANCE;
    }

    public Pair<Integer, String> getPin(Context context, String cardId, int role) {
        String pin = VirtualCards.getKeptPin(cardId);
        return TextUtils.isEmpty(pin) ? new Pair<>(-1, "") : new Pair<>(0, pin);
    }
}
