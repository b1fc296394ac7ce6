// Stand-in for the closed Xiaomi push channel of Agoo: no such phone here, so nothing registers.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {
        Log.i("MiPushRegistar", "no Xiaomi push on this device");
    }
}
