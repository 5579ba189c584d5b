/*
 * Stand-in for the safe-card device behind the maker's card libraries (no registry serves them):
 * the virtual cards described by /stubs/cards.json, with a small control for tests
 * (insert, remove, reset, setPin, setKeptPin).
 */
package com.ralvalor.multichip.jniapi;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class VirtualCards {

    static final class Container {
        int no;
        int certType;
        String cert;
        String privateKey;
    }

    static final class Card {
        String cardId;
        int type;
        String pin;
        int retries;
        String keptPin;
        List<Container> containers;
        transient int maxRetries;
        transient boolean present = true;
    }

    private static final class CardsFile {
        List<Card> cards;
    }

    private static List<Card> cards;

    private VirtualCards() {}

    private static List<Card> load() {
        try (InputStreamReader in = new InputStreamReader(
                VirtualCards.class.getResourceAsStream("/stubs/cards.json"), StandardCharsets.UTF_8)) {
            List<Card> loaded = new Gson().fromJson(in, CardsFile.class).cards;
            for (Card card : loaded) {
                card.maxRetries = card.retries;
            }
            return loaded;
        } catch (Exception e) {
            throw new IllegalStateException("/stubs/cards.json", e);
        }
    }

    static synchronized List<Card> all() {
        if (cards == null) {
            cards = load();
        }
        return cards;
    }

    /** The card with this id, inserted or not; null when the file has none. */
    static synchronized Card byId(String cardId) {
        for (Card card : all()) {
            if (card.cardId.equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    /** The PIN the unified-PIN service keeps for the card; null when the card is unknown. */
    public static String getKeptPin(String cardId) {
        Card card = byId(cardId);
        return card == null ? null : card.keptPin;
    }

    /** Inserts the card and tells the registered listeners. */
    public static void insert(String cardId) {
        Card card = byId(cardId);
        synchronized (VirtualCards.class) {
            card.present = true;
        }
        JarMultiChipStatusManager.getInstance().chipAdd(cardId, card.type);
    }

    /** Removes the card and tells the registered listeners. */
    public static void remove(String cardId) {
        Card card = byId(cardId);
        synchronized (VirtualCards.class) {
            card.present = false;
        }
        JarMultiChipStatusManager.getInstance().chipRemove(card.type);
    }

    /** Back to the file's values: every card inserted, PINs, tries left and kept PINs. */
    public static void reset() {
        List<Card> absent = new ArrayList<>();
        synchronized (VirtualCards.class) {
            for (Card fresh : load()) {
                Card card = byId(fresh.cardId);
                card.pin = fresh.pin;
                card.retries = fresh.retries;
                card.keptPin = fresh.keptPin;
                if (!card.present) {
                    absent.add(card);
                }
            }
        }
        for (Card card : absent) {
            insert(card.cardId);
        }
    }

    /** Changes the card's PIN (as if changed on the device). */
    public static synchronized void setPin(String cardId, String pin) {
        byId(cardId).pin = pin;
    }

    /** Changes the PIN the unified-PIN service keeps for the card ("" keeps none). */
    public static synchronized void setKeptPin(String cardId, String pin) {
        byId(cardId).keptPin = pin;
    }
}
