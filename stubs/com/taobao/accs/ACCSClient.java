// Stand-in for the closed ACCS push SDK (com.taobao.accs), whose servers can't be had: clients are
// set up per tag and bind the app; there is no connection, so no data ever arrives.
package com.taobao.accs;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ACCSClient {
    private static final String TAG = "ACCSClient";
    private static final Map<String, ACCSClient> sClients = new HashMap<>();

    private final AccsClientConfig mConfig;

    private ACCSClient(AccsClientConfig config) {
        mConfig = config;
    }

    public static synchronized void init(Context context, AccsClientConfig config) throws AccsException {
        if (context == null) {
            throw new AccsException("no context");
        }
        sClients.put(config.tag, new ACCSClient(config));
        Log.i(TAG, "init " + config.tag + " env " + config.configEnv + " host " + config.inappHost);
    }

    public static synchronized ACCSClient getAccsClient(String tag) throws AccsException {
        ACCSClient client = sClients.get(tag);
        if (client == null) {
            throw new AccsException("no client for tag " + tag);
        }
        return client;
    }

    public void bindApp(String ttid, IAppReceiver receiver) {
        Log.i(TAG, "bindApp " + mConfig.appKey + " ttid " + ttid + " services " + receiver.getAllServices());
        receiver.onBindApp(200);
    }
}
