package com.selvanix.music.component.viewbinder;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view of one cell of a grid row.
 */
public abstract class BaseViewItem extends FrameLayout {
    public BaseViewItem(Context context) {
        super(context);
    }

    public BaseViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void bindData(Object data, int position);
}
