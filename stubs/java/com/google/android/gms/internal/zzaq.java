package com.google.android.gms.internal;

/**
 * Stand-in for an internal class of the Google Mobile Ads SDK (not the real SDK): empty.
 * GoogleAdFactory.onDestroy clears one of its static fields by reflection when it has one.
 */
public class zzaq {
}
