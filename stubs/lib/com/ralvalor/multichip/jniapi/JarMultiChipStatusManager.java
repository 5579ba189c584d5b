/*
 * Stand-in for the maker's card library (com.ralvalor.multichip, no registry serves it): tells
 * registered listeners when a virtual card of VirtualCards is inserted or removed.
 */
package com.ralvalor.multichip.jniapi;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class JarMultiChipStatusManager {

    public interface MultiChipStatusListener {
        void chipAdd(String cardId, int cardType);

        void chipRemove(int cardType);

        void serviceDeath();

        void serviceStart();
    }

    private static final JarMultiChipStatusManager INSTANCE = new JarMultiChipStatusManager();

    private final CopyOnWriteArrayList<MultiChipStatusListener> listeners = new CopyOnWriteArrayList<>();

    public static JarMultiChipStatusManager getInstance() {
        return INSTANCE;
    }

    public void registerListener(Context context, MultiChipStatusListener listener) {
        listeners.addIfAbsent(listener);
    }

    void chipAdd(String cardId, int cardType) {
        for (MultiChipStatusListener listener : listeners) {
            listener.chipAdd(cardId, cardType);
        }
    }

    void chipRemove(int cardType) {
        for (MultiChipStatusListener listener : listeners) {
            listener.chipRemove(cardType);
        }
    }
}
