// Stand-in for the closed UT device-id SDK: the device's Android id.
package com.ut.device;

import android.content.Context;

public class UTDevice {
    public static String getUtdid(Context context) {
        return anet.channel.util.m.a(context);
    }
}
