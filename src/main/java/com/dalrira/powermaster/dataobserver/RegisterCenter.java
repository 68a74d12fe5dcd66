package com.dalrira.powermaster.dataobserver;

/**
 * Holds the one observer of each kind that the showing lock screen registers; null while none
 * is registered.
 */
public class RegisterCenter {
    private static volatile IntentActionObserver sIntentActionObserver;
    private static volatile AdvDataObserver sAdvDataObserver;

    public static IntentActionObserver getIntentActionObserver() {
        return sIntentActionObserver;
    }

    public static void setIntentActionObserver(IntentActionObserver observer) {
        sIntentActionObserver = observer;
    }

    public static AdvDataObserver getAdvDataObserver() {
        return sAdvDataObserver;
    }

    public static void setAdvDataObserver(AdvDataObserver observer) {
        sAdvDataObserver = observer;
    }
}
