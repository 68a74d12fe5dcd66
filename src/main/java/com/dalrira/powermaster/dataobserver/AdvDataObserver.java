package com.dalrira.powermaster.dataobserver;

import com.dalrira.powermaster.advsource.BackupData;

/**
 * Receives the result of an ad load; both the success and the failure callbacks get the
 * BackupData.
 */
public interface AdvDataObserver{
    /**
     * Call this method when load data successfully.
     * @param data
     */
    public void onAdDataLoaded(BackupData data);

    /**
     * Call this method when load data failure.
     * @param data
     */
    public void onAdFailLoaded(BackupData data);
 }
