package com.sl.whale;

import com.sl.wh3950ale.R;

/**
 * View ids under the names the code uses; each equals its R.id value.
 */
public final class WhaleViewIds {
    public static final class ViewIds {
    }

    public static final class id {
    }
}
