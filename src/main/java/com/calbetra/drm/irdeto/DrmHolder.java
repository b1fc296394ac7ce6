/*
 * Lazy double-checked singleton wrapping a private Data object whose one string field starts
 * empty; ChinaDrm fetches it in its constructor.
 */
package com.calbetra.drm.irdeto;

public class DrmHolder {
    private static DrmHolder instance;

    private Data data;

    private DrmHolder() {
        data = new Data();
    }

    /**
     * 获取Lazy单例
     *
     * @return DrmHolder 对象
     */
    public static final DrmHolder getInstance() {
        if (instance == null) {
            synchronized (DrmHolder.class) {
                if (instance == null) {
                    instance = new DrmHolder();
                }
            }
        }
        return instance;
    }

    private class Data {
        public String value = "";
    }
}
