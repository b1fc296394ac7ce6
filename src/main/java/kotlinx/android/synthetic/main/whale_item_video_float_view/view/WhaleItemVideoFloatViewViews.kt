package kotlinx.android.synthetic.main.whale_item_video_float_view.view

import android.view.View
import com.sl.whale.R
import com.sl.whale.feeds.ui.uikit.YoukuVideoView

/** The views of whale_item_video_float_view under a view, as the Kotlin Android Extensions named them. */
val View.youkuvideoview: YoukuVideoView
    get() = findViewById(R.id.youkuvideoview)
