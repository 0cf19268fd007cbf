/*
 * Stand-in for the mobile ads SDK's AdListener. No ad service is rebuilt here: no ad ever
 * loads or closes, so onAdClosed() is never called by the stand-ins.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
