/*
 * Stand-in for the maker's card library (com.ralvalor.multichip, no registry serves it): lists the
 * inserted virtual cards of VirtualCards and makes a proxy for one of them.
 * Return codes: 0 success, -1 no such card inserted.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;
import android.util.Pair;

import com.ralvalor.multichip.param.JniApiParam;

import java.util.ArrayList;
import java.util.List;

public class JarMultiJniApiManager {

    private static final JarMultiJniApiManager INSTANCE = new JarMultiJniApiManager();

    public static JarMultiJniApiManager getInstance() {
        return INSTANCE;
    }

    public Pair<Integer, JarJniApiProxy> make(Context context, String cardId) {
        synchronized (VirtualCards.class) {
            for (VirtualCards.Card card : VirtualCards.all()) {
                if (card.present && card.cardId.equals(cardId)) {
                    return new Pair<>(0, new JarJniApiProxy(card));
                }
            }
        }
        return new Pair<>(-1, null);
    }

    public Pair<Integer, JarJniApiProxy> make(Context context, int cardType) {
        synchronized (VirtualCards.class) {
            for (VirtualCards.Card card : VirtualCards.all()) {
                if (card.present && card.type == cardType) {
                    return new Pair<>(0, new JarJniApiProxy(card));
                }
            }
        }
        return new Pair<>(-1, null);
    }

    public Pair<Integer, List<JniApiParam>> getAll(Context context) {
        List<JniApiParam> params = new ArrayList<>();
        synchronized (VirtualCards.class) {
            for (VirtualCards.Card card : VirtualCards.all()) {
                if (card.present) {
                    JniApiParam param = new JniApiParam();
                    param.chipType = card.type;
                    param.cardId = card.cardId;
                    params.add(param);
                }
            }
        }
        return new Pair<>(0, params);
    }
}
