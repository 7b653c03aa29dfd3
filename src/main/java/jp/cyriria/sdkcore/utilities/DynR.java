package jp.cyriria.sdkcore.utilities;

import android.content.Context;

/**
 * Looks up resources of the calling app by name, since the library has no R of the app.
 */
public class DynR {
    /**
     * Returns the id of the app's drawable with this name, or 0 when it has none.
     */
    public static int drawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
