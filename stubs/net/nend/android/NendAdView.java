// Stand-in for the nend SDK's NendAdView, not the real SDK: a plain view that loads no ad.
package net.nend.android;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class NendAdView extends View {
    private static final String TAG = "NendAdView";

    private final int spotId;

    public NendAdView(Context context, int spotId, String apiKey) {
        super(context);
        this.spotId = spotId;
    }

    public void loadAd() {
        Log.d(TAG, "loadAd " + spotId);
    }
}
