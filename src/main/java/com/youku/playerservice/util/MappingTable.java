package com.youku.playerservice.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Error codes and what each means. Detail that arrives with an error at run time is added here.
 */
public class MappingTable {
    private static final Map<Integer, String> ERROR_DETAIL = new HashMap<Integer, String>();

    static {
        ERROR_DETAIL.put(101, "视频信息请求无结果");
        ERROR_DETAIL.put(400, "网络未连接");
        ERROR_DETAIL.put(28001, "视频信息中没有播放地址");
        ERROR_DETAIL.put(29200, "请求时网络未连接");
    }

    public static Map<Integer, String> getErrorDetailMap() {
        return ERROR_DETAIL;
    }

    public static String getErrorDetailMsg(int code) {
        return ERROR_DETAIL.get(code);
    }
}
