package com.sl.whale.view.imageview

import android.content.Context
import android.util.AttributeSet
import com.selvanix.music.image.view.RemoteImageView

/**
 * The app's remote image view.
 */
class WhaleRemoteImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RemoteImageView(context, attrs)
