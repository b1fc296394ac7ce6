/*
 * Names cache files by the MD5 of the URL and keeps a short extension taken from the URL's last
 * path segment.
 */
package com.calbetra.m3u8Proxy.file;

import android.text.TextUtils;

import com.calbetra.m3u8Proxy.PUtils.CommonUtils;

public class ExtensionFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String url) {
        String extension = getExtension(url);
        String name = CommonUtils.md5(url);
        return !TextUtils.isEmpty(extension) ? name + "." + extension : name;
    }

    private String getExtension(String url) {
        String extension;
        int dotIndex = url.lastIndexOf('.');
        int slashIndex = url.lastIndexOf('/');
        // only extensions of at most 4 characters after the last slash count
        if (dotIndex != -1 && dotIndex > slashIndex && dotIndex + 2 + 4> url.length()) {
            extension = url.substring(dotIndex + 1, url.length());
        } else {
            extension = "";
        }
        return extension;
    }
}
