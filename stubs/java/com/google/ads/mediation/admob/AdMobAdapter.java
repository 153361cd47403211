package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter class; the app only names it as the key of a request's
 * network extras.
 */
public final class AdMobAdapter {
}
