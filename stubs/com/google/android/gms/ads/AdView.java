/*
 * Stand-in for the mobile ads SDK's banner view: an empty view that keeps the banner's place.
 * No ad service is rebuilt, so nothing ever loads into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String id) {
    }

    public void loadAd(AdRequest request) {
    }
}
