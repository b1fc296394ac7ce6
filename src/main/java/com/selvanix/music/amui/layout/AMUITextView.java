package com.selvanix.music.amui.layout;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The UI kit's text view.
 */
public class AMUITextView extends AppCompatTextView {
    public AMUITextView(Context context) {
        super(context);
    }

    public AMUITextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
