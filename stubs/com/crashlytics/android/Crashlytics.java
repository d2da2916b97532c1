// Stand-in for the old Fabric Crashlytics kit (com.crashlytics.android, never on Maven Central): the kit that
// CrashlyticsProvider and HandleAnalyticsEvents hand to Fabric; it reports nothing anywhere.
package com.crashlytics.android;

public class Crashlytics {
}
