package com.sl.whale;

import com.sl.whale.R;

/**
 * View ids under the names the code uses; each equals its R.id value.
 */
public final class WhaleViewIds {
    public static final class ViewIds {
        public static final int layout_content = R.id.layout_content;
        public static final int viewPager = R.id.viewPager;
        public static final int tabIndicator = R.id.tabIndicator;
        public static final int recycleView = R.id.recycleView;
        public static final int stateLayout = R.id.stateLayout;
        public static final int text_title = R.id.text_title;
        public static final int cancel = R.id.cancel;
        public static final int switch_ear_echo = R.id.switch_ear_echo;
        public static final int layout_ear_echo = R.id.layout_ear_echo;
        public static final int agree = R.id.agree;
        public static final int agreeLayout = R.id.agreeLayout;
        public static final int areaCodeSpinner = R.id.areaCodeSpinner;
        public static final int back = R.id.back;
        public static final int checkBoxParent = R.id.checkBoxParent;
        public static final int clearPhoneInput = R.id.clearPhoneInput;
        public static final int confirm = R.id.confirm;
        public static final int getMessageCode = R.id.getMessageCode;
        public static final int messageCodeInput = R.id.messageCodeInput;
        public static final int messageCodeInputLayout = R.id.messageCodeInputLayout;
        public static final int phoneEdit = R.id.phoneEdit;
        public static final int phoneLayout = R.id.phoneLayout;
        public static final int refresh = R.id.refresh;
        public static final int time = R.id.time;
        public static final int tip = R.id.tip;
        public static final int setting = R.id.setting;
        public static final int dataList = R.id.dataList;
        public static final int rootView = R.id.rootView;
        public static final int arcProgress = R.id.arcProgress;
        public static final int close_guide = R.id.close_guide;
        public static final int finish = R.id.finish;
        public static final int loadingLayout = R.id.loadingLayout;
        public static final int ok = R.id.ok;
        public static final int progress = R.id.progress;
        public static final int quit = R.id.quit;
        public static final int xiuYinSuccessTip = R.id.xiuYinSuccessTip;
        public static final int xiuyinDialog = R.id.xiuyinDialog;
        public static final int xiuyinMessageIcon = R.id.xiuyinMessageIcon;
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
