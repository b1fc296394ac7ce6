package com.selvanix.music.util;

import android.text.TextUtils;

public class TsFile {
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }
}
