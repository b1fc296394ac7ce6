package com.selvanix.music.image.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selvanix.music.image.ImageLoader;

/**
 * An image view that shows images from URLs through the image loader.
 */
public class RemoteImageView extends SimpleDraweeView {
    public RemoteImageView(Context context) {
        super(ImageLoader.init(context));
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(ImageLoader.init(context), attrs);
    }
}
