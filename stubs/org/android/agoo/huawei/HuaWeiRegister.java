// Stand-in for the closed Huawei push channel of Agoo: no such phone here, so nothing registers.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    public static void register(Application application) {
        Log.i("HuaWeiRegister", "no Huawei push on this device");
    }
}
