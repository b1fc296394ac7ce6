// Stand-in for the closed ACCS push SDK (com.taobao.accs): the app's receiver of channel events.
package com.taobao.accs;

import java.util.Map;

public interface IAppReceiver {
    /** The app's data services: service id to service class name. */
    Map<String, String> getAllServices();

    void onBindApp(int errorCode);
}
