/*
 * Stand-in for the ad library's banner view: no ad service is reachable here. It is a plain view
 * that logs each ad request it is asked to load; nothing goes over a network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "ad request loaded: " + request);
    }
}
