package com.dalrira.powermaster.dataobserver;

/**
 * Receives the system events that BusinessManagerService hands on to the lock screen.
 */
public interface IntentActionObserver {
    void onUserCloseKeyguard();

    void onPowerConnect();

    void onPowerDisconnect();

    void onScreenOff();

    void onScreenOn();

    void onUserPresent();
}
