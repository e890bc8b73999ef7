// Plain stand-in for the Fabric SDK (io.fabric.sdk.android), which is not served here; it only
// keeps the kits it was handed.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    /**
     * The context is ignored and no kit starts, unlike Fabric.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}
