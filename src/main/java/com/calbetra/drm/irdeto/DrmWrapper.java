/*
 * Process-wide singleton that maps a DRM type code to the matching singleton implementation, and
 * keeps a small map of type/value pairs keyed by string. initDrm creates and remembers the
 * implementation for a type. getDrm later returns the remembered one, or null if initDrm has not
 * run for that type. Only the Irdeto and Ali codes are handled; any other code, including
 * TYPE_DEFAULT, gives null.
 */
package com.calbetra.drm.irdeto;

import android.content.Context;
import android.text.TextUtils;

import com.calbetra.drm.base.DrmBase;
import com.calbetra.drm.ali.AliDrm;
import com.calbetra.m3u8Proxy.DebugFlags;
import com.calbetra.ottsdkwrapper.OttLog;

import java.util.HashMap;

public class DrmWrapper {
    // drm TYPE
    public final static String TYPE_DEFAULT = String.valueOf(1);
    /**
     * Codes are strings compared with equals; for example, "4" selects ChinaDrm and "2" selects
     * AliDrm.
     */
    public final static String TYPE_ALI = String.valueOf(2);
    public final static String TYPE_IRDETO = String.valueOf(4);

    private HashMap<String, TypeValue> typeKeyMap = new HashMap<>(); // 保存serveTs之前的国德type ecmData

    private static volatile DrmWrapper instance = null;

    public static DrmWrapper getInstance() {
        if (instance == null) {
            synchronized (DrmHolder.class) {
                if (instance == null) {
                    instance = new DrmWrapper();
                }
            }
        }
        return instance;
    }

    private DrmBase aliDrm;
    private DrmBase chinaDrm;

    /**
     * 初始化DRM对象
     *
     * @param context 上下文
     * @param type    类型
     * @return DrmBase 对象
     */
    public DrmBase initDrm(Context context, String type) {
        if (TYPE_IRDETO.equals(type)) {
            OttLog.debug("DrmWrapper", "initDrm Type DRM_IRDETOD");
            // ChinaDrm.getInstance does not run initDrm, so the caller must still call init on the
            // returned object before requesting startup.
            chinaDrm = ChinaDrm.getInstance(context);
            return chinaDrm;
        } else if (TYPE_ALI.equals(type)) {
            OttLog.debug("DrmWrapper", "initDrm Type DRM_ALI");
            aliDrm = AliDrm.getInstance(context);
            return aliDrm;
        } else {
            OttLog.debug("DrmWrapper", "initDrm Type NULL");
            return null;
        }
    }

    /**
     * 获取DrmBase对象
     *
     * @param type 类型
     * @return DrmBase 对象
     */
    public DrmBase getDrm(String type) {
        if (TYPE_IRDETO.equals(type)) {
            return chinaDrm;
        } else if (TYPE_ALI.equals(type)) {
            return aliDrm;
        } else {
            return null;
        }
    }

    /**
     * 添加type和value
     *
     * @param key       key
     * @param typeValue 类型对象
     */
    public void putTypeValue(String key, TypeValue typeValue) {
        if (TextUtils.isEmpty(key) || typeValue == null)
            return;
        // The map holds at most six entries: with six keys present, the next put first empties the
        // map and leaves only the new entry. A put that replaces an existing key also clears the
        // map when six are held.
        if (typeKeyMap.size() > 5) { // 保存6个,防止过多
            typeKeyMap.clear();
            if (DebugFlags.debug)
                OttLog.debug("DrmWrapper", "serveTs clear : " + key + " type : " + typeValue.type + " value : " + typeValue.value);
        }
        typeKeyMap.put(key, typeValue);
        // A new exception is built only to capture the caller's stack trace for the debug log.
        if (DebugFlags.debug)
            OttLog.debug("DrmWrapper", "serveTs putTypeKey : " + key + " type : " + typeValue.type + " value : " + typeValue.value + " path : " + OttLog.getStackTrace(new NullPointerException()));
    }

    /**
     * 获取TypeValue对象
     *
     * @param key key
     * @return TypeValue 对象
     */
    public TypeValue getTypeValue(String key) {
        // Returns null for an unknown key or after the map has been cleared.
        return typeKeyMap.get(key);
    }

    /**
     * 是否包含key的TypeValue对象
     *
     * @param key key
     * @return boolean
     */
    public boolean containsTypeKey(String key) {
        return typeKeyMap.containsKey(key);
    }

    public static class TypeValue {
        public String type;
        public String value;

        public TypeValue(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
