package com.selvanix.music.component.biz;

import android.util.DisplayMetrics;
import android.util.Size;

import com.selvanix.music.util.ContextUtil;

/**
 * The size that work covers are loaded at: a third of the screen width, in portrait 3:4.
 */
public class CoverSizeProvider {
    public static Size getCoverSize() {
        DisplayMetrics metrics = ContextUtil.getContext().getResources().getDisplayMetrics();
        int width = metrics.widthPixels / 3;
        return new Size(width, width * 4 / 3);
    }
}
