// Stand-in for Crashlytics crash reporting (not served): it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
