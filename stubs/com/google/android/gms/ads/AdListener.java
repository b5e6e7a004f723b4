/*
 * Stand-in for the ad service's listener, which no registry serves here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
