// Stand-in for the i-mobile SDK's ImobileSdkAdListener, not the real SDK.
package jp.co.imobile.sdkads.android;

public class ImobileSdkAdListener {
    public void onAdReadyCompleted() {
    }

    public void onFailed(FailNotificationReason reason) {
    }
}
