/*
 * Prepares and starts a native DRM library. At construction the single instance copies DRM config
 * files from the app's assets into the app data directory. Then init or loadSoWithLocal pass that
 * directory, a JSON description of the device and the application context to the native init call.
 * getInstance must run before either, and the first Context passed decides the paths, since later
 * calls return the same object.
 */
package com.youku.uplayer;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChinaDrm {
    private static String TAG = "ChinaDrm";
    private Context mContext;
    private DeviceInfo mDeviceInfo;
    private String mSecurePath;

    /**
     * Creates the instance lazily on the first call; the context passed on later calls is ignored.
     */
    public static ChinaDrm getInstance(Context context) {
        if (ourInstance == null)
            ourInstance = new ChinaDrm(context);
        return ourInstance;
    }

    /**
     * Only assets under "data" whose names start with "acv.dat" or "cdrm_config.dat" are copied. A
     * failed asset listing leaves fileNames null and copies nothing, and one failed copy does not
     * stop the rest.
     */
    private void copyConfigFiles(Context context, String destDir) {
        String fileNames[] = null;
        try {
            fileNames = context.getAssets().list("data");
        } catch (Exception e) {
            // do nothing, ignore
        }
        if (fileNames != null) {
            int count = fileNames.length;
            for (int i = 0; i < count; i++) {
                String fileName = fileNames[i];
                if ((!fileName.startsWith("acv.dat")) && (!fileName.startsWith("cdrm_config.dat")))
                    continue;
                try {
                    copyFile(context, "data/" + fileName, destDir + "/" + fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Streams the asset in 4096-byte chunks until read returns -1, overwriting any existing file
     * at destPath. Read and write errors are printed, not thrown; only a failure while closing
     * reaches the caller.
     */
    private void copyFile(Context context, String assetPath, String destPath) throws IOException {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;
        try {
            Log.d(TAG, "copy file " + assetPath + " to " + destPath);
            inputStream = context.getAssets().open(assetPath);
            fileOutputStream = new FileOutputStream(destPath);
            byte data[] = new byte[4096];
            while (true) {
                int count = inputStream.read(data);
                if (count == -1) {
                    break;
                }
                fileOutputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * The path ends in "/", and the config files are copied into it before init can hand it to
     * native code.
     */
    private ChinaDrm(Context context) {
        mContext = context;
        mSecurePath = (context.getApplicationInfo().dataDir + "/");
        mDeviceInfo = new DeviceInfo();
        copyConfigFiles(mContext, mSecurePath);
    }

    /**
     * Returns the native call's result code unchanged.
     */
    public int init(String drmLibName, String wrapperLibName) {
        return native_init(mSecurePath, mDeviceInfo.toJsonString(), mContext.getApplicationContext(), drmLibName, wrapperLibName);
    }

    /**
     * Loads "stlport" before the native init with fixed library names, and returns true only when
     * init returns 0. Any Throwable, such as a missing library, is printed and gives false.
     */
    public boolean loadSoWithLocal() {
        boolean flag = false;
        try {
            System.loadLibrary("stlport");
            flag = native_init(mSecurePath, mDeviceInfo.toJsonString(), mContext.getApplicationContext(), "libirdetodrm.so", "libadoplayer_external_irdetodrm_wrapper.so") == 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return flag;
    }

    private native int native_init(String securePath, String deviceInfo, Context context, String drmLibName, String wrapperLibName);

    private native int native_shutdown();

    private native int native_startup(String first, String second);

    private static ChinaDrm ourInstance = null;

    private class DeviceInfo {
        private String DMDeviceModel = "";
        private String DMOS = "";
        private String DMOSVersion = "";

        DeviceInfo() {
            DMDeviceModel = Build.MODEL;
            DMOS = "Android Phone";
            DMOSVersion = Build.VERSION.RELEASE;
        }

        public String getDMOs() {
            return new StringBuilder().append("Android ").toString();
        }

        /**
         * Built by concatenation, giving for example {"DMDeviceModel":"<model>","DMOS":"Android
         * Phone","DMOSVersion":"<release>"}.
         */
        public String toJsonString() {
            return "{" + "\"DMDeviceModel\":\"" + DMDeviceModel + "\"," + "\"DMOS\":\"" + DMOS + "\"," + "\"DMOSVersion\":\"" + DMOSVersion + "\"" + "}";
        }
    }
}
