/*
 * Lists the numeric status codes the proxy reports for playlist (m3u8), ts segment and mp4
 * requests, each paired with a short text. lookup maps a number back to its constant, and
 * getDescription joins the number and the text for display.
 */
package com.calbetra.m3u8Proxy;

public enum ErrorCode {

    /**
     * Codes are grouped by range: 900-910 for playlist and ts cache events, 920-925 for ts
     * requests, 930-932 for running errors, 934 for notify, 940 for a sent ts stream, 950-955 for
     * mp4 requests and 999 for finish.
     */
    PROXY_M3U8_OK(900, "proxy m3u8 file status ok"),
    PROXY_M3U8_IS_EMPTY(901,"proxy m3u8 file status ok, list connect is empty"),
    PROXY_M3U8_REQUEST_EXCEPTION(902,"proxy m3u8 url request error"),
    PROXY_M3U8_REQ_WRITE_STREAM_EXCEPTION(903,"proxy m3u8 serve write stream error"),
    PROXY_M3U8_REQ_RES_NO_OK(904,"proxy m3u8 url response no 200"),
    PROXY_M3U8_PARSE_EXCEPTION(905,"proxy m3u8 input stream parser error"),
    PROXY_M3U8_NOT_M3U8M_FILE(906,"proxy m3u8 request content is not m3u8"),
    PROXY_M3U8_BACKUP_OK(907,"proxy backup m3u8 url request ok"),
    PROXY_M3U8_BACKUP_EXCEPTION(908,"proxy backup m3u8 url request exception"),
    PROXY_TS_REQ_READ_CACHE(909,"proxy ts file read from cache"),
    PROXY_TS_CACHE_DOWNLOAD(910,"proxy ts file download to cache"),


    PROXY_TS_REQ_OK(920,"proxy ts file status ok"),
    PROXY_TS_REQ_ERROR(921,"proxy ts file request error. code is not 200"),
    PROXY_TS_REQ_EXCEPTION(922,"proxy ts file request exception"),
    PROXY_TS_REQ_WRITE_EXCEPTION(923,"proxy ts file write exception"),
    PROXY_TS_REQ_READ_EXCEPTION(924,"proxy ts file read exception"),
    PROXY_TS_REQ_RES_NO_OK(925,"proxy ts response no 200"),
    PROXY_RUNNING_INNER_ERROR(930,"proxy running inner error"),
    PROXY_RUNNING_M3U8_ERROR(931,"proxy running m3u8 error"),
    PROXY_RUNNING_TS_ERROR_(932,"proxy running ts error"),

    PROXY_NOTIFY_INFO(934,"proxy notify info"),

    PROXY_TS_SEND_STEAM_OK(940,"proxy ts send stream ok"),

    PROXY_MP4_REQ_OK(950,"proxy mp4 file status ok"),
    PROXY_MP4_REQ_ERROR(951,"proxy mp4 file request error. code is not 200"),
    PROXY_MP4_REQ_EXCEPTION(952,"proxy mp4 file request exception"),
    PROXY_MP4_REQ_WRITE_EXCEPTION(953,"proxy mp4 file write exception"),
    PROXY_MP4_REQ_READ_EXCEPTION(954,"proxy mp4 file read exception"),
    PROXY_MP4_REQ_RES_NO_OK(955,"proxy mp4 response no 200"),
    PARSE_END(999,"proxy finish");

    private final int requestStatus;
    private final String description;

    ErrorCode(int requestStatus, String description) {
        this.requestStatus = requestStatus;
        this.description = description;
    }

    /**
     * Scans values() in declaration order. All codes are distinct, so at most one constant
     * matches: lookup(921) gives PROXY_TS_REQ_ERROR, while an unused number such as 926 returns
     * null, which callers must check.
     */
    public static ErrorCode lookup(int value) {
        for (ErrorCode error : ErrorCode.values()) {
            if (error.getRequestStatus() == value) {
                return error;
            }
        }
        return null;
    }

    /**
     * Prefixes the code, so PROXY_M3U8_OK gives "900 proxy m3u8 file status ok".
     */
    public String getDescription() {
        return requestStatus + " " + description;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    /**
     * The code alone as a string, e.g. "999" for PARSE_END.
     */
    public String getRequestStatusStr() {
        return String.valueOf(requestStatus);
    }
}
