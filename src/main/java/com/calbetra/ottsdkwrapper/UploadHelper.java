package com.calbetra.ottsdkwrapper;

import com.calbetra.m3u8Proxy.UpsLoadCallback;

import java.util.List;

public class UploadHelper {

    /**
     * Does nothing, and the callback is never called.
     */
    public void uploadFiles(List<String> filesList, UpsLoadCallback callback) {
    }
}
