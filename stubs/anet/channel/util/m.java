// Stand-in for the closed networking SDK's device-id helper: the device's Android id.
package anet.channel.util;

import android.content.Context;
import android.provider.Settings;

public class m {
    public static String a(Context context) {
        String id = context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
