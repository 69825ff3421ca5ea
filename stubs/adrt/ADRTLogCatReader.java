/*
 * Stand-in for the log bridge of an on-device IDE, which is not here. The activities call it
 * before anything else; it does nothing.
 */
package adrt;

import android.content.Context;

public class ADRTLogCatReader {

    public static void onContext(Context context, String ide) {
    }
}
