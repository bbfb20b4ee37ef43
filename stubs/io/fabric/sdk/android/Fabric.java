// Stand-in for Fabric (not served), which starts crash reporting: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
