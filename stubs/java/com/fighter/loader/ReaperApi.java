package com.fighter.loader;

/**
 * Stand-in for the Reaper ad SDK's api (not the real SDK): it hands out requesters.
 */
public class ReaperApi {
    public AdRequester getAdRequester(String posId, AdRequester.AdRequestCallback callback, boolean preload) {
        return new AdRequester(posId, callback);
    }
}
