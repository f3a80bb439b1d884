// Stand-in for the i-mobile SDK's ImobileSdkAd, not the real SDK: it fetches no ad. A started
// spot reports ready on the main thread a moment later, as a load over the network would.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ImobileSdkAd {
    private static final String TAG = "ImobileSdkAd";

    private static final long READY_DELAY_MS = 1000L;

    private static final Map<String, ImobileSdkAdListener> listeners =
            new HashMap<String, ImobileSdkAdListener>();

    private ImobileSdkAd() {
    }

    public static void registerSpot(Activity activity, String publisherId, String mediaId, String spotId) {
        Log.d(TAG, "registerSpot " + spotId);
    }

    public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        listeners.put(spotId, listener);
    }

    public static void start(final String spotId) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ImobileSdkAdListener listener = listeners.get(spotId);
                if (listener != null) {
                    listener.onAdReadyCompleted();
                }
            }
        }, READY_DELAY_MS);
    }

    public static void showAd(Activity activity, String spotId) {
        Log.i(TAG, "showAd " + spotId);
    }

    public static void activityDestory() {
        Log.d(TAG, "activityDestory");
    }

    public static void stopAll() {
        Log.d(TAG, "stopAll");
    }

    public static void startAll() {
        Log.d(TAG, "startAll");
    }
}
