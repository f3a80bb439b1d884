/*
 * Shows a footer banner and manages a wall ad, with each public method returning early when noAds
 * is set. The constructor picks the banner type from the OS level alone: a nend banner on API
 * level 8, a Google Mobile Ads banner otherwise. initWallAds registers the wall spot and must run
 * before showWallAds. Its listener sets isReadyWall and asks MainActivity to refresh its menu, so
 * the context passed in must be that activity. Pause, resume and destroy forward to the wall SDK
 * and discard any exception.
 */
package com.velrarel.android.kodama.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velrarel.android.kodama.MainActivity;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import net.nend.android.NendAdView;

/**
 * 広告管理クラス
 *
 */
public class AppAds {

    private static final String TAG = "AppAds";

    // ヘッダーフッター広告.
    private static final String FOOTER_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * imobile ストア Wall
     */
    private static final String IM_WALL_PUBLISHER_ID = "YOUR_IMOBILE_PUBLISHER_ID";
    private static final String IM_WALL_MEDIA_ID = "YOUR_IMOBILE_MEDIA_ID";
    private static final String IM_WALL_SPOT_ID = "YOUR_IMOBILE_SPOT_ID";

    // 広告非表示モードフラグ
    private boolean noAds = false;

    // Google Play Service非対応OSバージョンフラグ
    private boolean noGoogle = false;

    // i-mobile ウォール広告の準備完了フラグ
    private boolean isReadyWall = false;

    /**
     * FROYO is API level 8; any other level uses the Google banner.
     */
    public AppAds(){
        // Android 2.2の場合はGoogle系対応不可のためフッターにはnend広告を表示させる
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
            noGoogle = true;
        }
    }

    public void showFooterAds(Context context , ViewGroup layout) {

        // 広告非表示時はなにもしない
       if(noAds){ return; }

       // Google Play Service未対応端末 = Android OSバージョン2.2の場合
        if(noGoogle){
            NendAdView nendHdAd = new NendAdView(context, 0, "YOUR_NEND_API_KEY");
            layout.addView(nendHdAd);
            nendHdAd.loadAd();
        }
        else {

            // Unit id and size are set before loadAd, and the view is attached to the layout
            // before the request is sent.
            AdView adView = new AdView(context);
            adView.setAdUnitId(FOOTER_UNIT_ID);
            adView.setAdSize(AdSize.BANNER);
            layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

        }

    }

    public void initWallAds(Context context) {

        // 広告非表示時はなにもしない
        if(noAds){ return; }

        // The context is cast to Activity here, so passing a non-Activity context throws
        // ClassCastException.
        ImobileSdkAd.registerSpot(
                (Activity)context, IM_WALL_PUBLISHER_ID, IM_WALL_MEDIA_ID, IM_WALL_SPOT_ID);

        ImobileSdkAd.setImobileSdkAdListener(IM_WALL_SPOT_ID, new ImobileSdkAdListener() {
            @Override
            public void onAdReadyCompleted() {
                // The flag is set before the menu refresh so updateAdsStatus sees the ad as ready.
                isReadyWall = true;
                ((MainActivity)context).updateAdsStatus();
            }

            @Override
            public void onFailed(FailNotificationReason arg0) {
                // A failure leaves isReadyWall false, which keeps the menu item disabled.
                super.onFailed(arg0);
            }

        });

        // 広告ロード開始
        ImobileSdkAd.start(IM_WALL_SPOT_ID);
    }

    public void showWallAds(Context context) {

        // 広告非表示時はなにもしない
        if(noAds){ return; }

        try{
            // If the ad is not ready the call does nothing, and any exception from showing it is
            // discarded.
            if(isReadyWall){
                ImobileSdkAd.showAd((Activity)context, IM_WALL_SPOT_ID);
            }
        }catch(Exception e) {
            ;
        }
    }

    public void destroyAds() {
        // 広告非表示時はなにもしない
        if(noAds){ return; }

        try {
            ImobileSdkAd.activityDestory();

        } catch (Exception ignored) {
        }
    }

    public void pauseAds() {
        // 広告非表示時はなにもしない
        if(noAds){ return; }

        try {
            // Paired with resumeAds through the activity's onPause and onResume.
            ImobileSdkAd.stopAll();

        } catch (Exception ignored) {
        }
    }

    public void resumeAds() {
        // 広告非表示時はなにもしない
        if(noAds){ return; }

        try {
            ImobileSdkAd.startAll();

        } catch (Exception ignored) {
        }
    }

    /**
     * Read by MainActivity to enable or disable the wall-ad menu item.
     */
    public boolean isReadyWall() {
        return isReadyWall;
    }
}
