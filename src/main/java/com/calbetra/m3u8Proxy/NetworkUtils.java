/*
 * Two static helpers: a connectivity check against the app-wide context, and a lookup of a stack
 * frame's line number. Both swallow every Throwable and fall back to a negative answer, false or
 * -1.
 */
package com.calbetra.m3u8Proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isNetworkConnected() {
        try {
            Context context = AppContext.context;
            ConnectivityManager conManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo couNetworkInfo = conManager.getActiveNetworkInfo();
            if(couNetworkInfo!=null&&couNetworkInfo.isConnected()) {
                return true;
            }

            // Even when the active network is not connected, any network reported as CONNECTED
            // still makes the result true.
            NetworkInfo[] all = conManager.getAllNetworkInfo();
            if(null!=all) {
                for(int i=0; i<all.length; ++i) {
                    if(all[i].getState()==NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        } catch(Throwable t) {
        }
        return false;
    }

    public static int findLineNumber(Throwable t,String packageName) {
        try {
            StackTraceElement ele[] =  t.getStackTrace();
            // With no package filter the top frame's line is returned, and an empty trace gives
            // -1. Otherwise the first frame, innermost first, whose class name starts with the
            // prefix wins.
            if(packageName==null||packageName.length()==0) {
                if(ele.length>0) {
                    return ele[0].getLineNumber();
                }
            } else {
                for(StackTraceElement ele1:ele) {
                    if(ele1.getClassName().startsWith(packageName)) {
                        return ele1.getLineNumber();
                    }
                }
            }
        } catch(Throwable t1) {
        }

        return -1;
    }
}
