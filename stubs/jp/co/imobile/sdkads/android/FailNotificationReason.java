// Stand-in for the i-mobile SDK's FailNotificationReason, not the real SDK.
package jp.co.imobile.sdkads.android;

public class FailNotificationReason {
}
