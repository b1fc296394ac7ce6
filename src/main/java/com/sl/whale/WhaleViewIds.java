package com.sl.whale;

import com.sl.wh3950ale.R;

/**
 * View ids under the names the code uses; each equals its R.id value.
 */
public final class WhaleViewIds {
    public static final class ViewIds {
        public static final int layout_content = R.id.layout_content;
        public static final int switch_ear_echo = R.id.switch_ear_echo;
        public static final int layout_ear_echo = R.id.layout_ear_echo;
    }

    public static final class id {
        public static final int image_another_sing = R.id.image_another_sing;
        public static final int image_text_another_sing = R.id.image_text_another_sing;
        public static final int lottie_another_sing_animation = R.id.lottie_another_sing_animation;
        public static final int image_myself_sing = R.id.image_myself_sing;
        public static final int image_text_myself_sing = R.id.image_text_myself_sing;
        public static final int lottie_myself_sing_animation = R.id.lottie_myself_sing_animation;
        public static final int image_together_sing = R.id.image_together_sing;
        public static final int image_text_together_sing = R.id.image_text_together_sing;
        public static final int lottie_together_sing_animation = R.id.lottie_together_sing_animation;
    }
}
