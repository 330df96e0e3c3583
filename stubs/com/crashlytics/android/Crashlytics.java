/*
 * Stand-in for com.crashlytics.android.Crashlytics, the crash-report kit that Fabric starts: it
 * reports nothing.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
