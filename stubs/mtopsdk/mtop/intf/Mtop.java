// Stand-in for the closed MTOP gateway SDK. The gateway is the stand-in server's /mtop/ path;
// setBaseUrl points it at the server (tests and the start command do).
package mtopsdk.mtop.intf;

import android.content.Context;

import mtopsdk.mtop.domain.IMTOPDataObject;

public class Mtop {
    private static volatile String baseUrl;
    private static final Mtop instance = new Mtop();
    private static volatile Context appContext;

    public static void setBaseUrl(String url) {
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    static String getBaseUrl() {
        return baseUrl;
    }

    public static Mtop instance(String instanceId, Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    /** The device id the gateway sends, once an instance was asked for with a context; else null. */
    public String getUtdid() {
        return appContext == null ? null : com.ut.device.UTDevice.getUtdid(appContext);
    }

    public MtopBuilder build(IMTOPDataObject request, String ttid) {
        return new MtopBuilder(request);
    }
}
