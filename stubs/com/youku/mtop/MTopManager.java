package com.youku.mtop;

import mtopsdk.mtop.intf.Mtop;

/**
 * Stand-in for the player SDK's gateway wrapper: the app's gateway instance, the one the proxy's
 * requests use.
 */
public class MTopManager {
    public static Mtop getMtopInstance() {
        return Mtop.instance("INNER", null);
    }
}
