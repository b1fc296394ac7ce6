package com.alimusic.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvanix.music.common.service.business.rxapi.RxApi;
import com.selvanix.music.eventcenter.EventBusHolder;
import com.sl.whale.R;
import com.sl.whale.api.ApiClient;
import com.sl.whale.api.ApiSubscriber;
import com.sl.whale.api.BaseResp;
import com.sl.whale.feeds.event.ShareCountChangedEvent;
import com.sl.whale.feeds.repository.ApiFeedService;
import com.sl.whale.share.ShareDialog;
import com.sl.whale.share.model.ShareCommonInfo;

/**
 * Stand-in for the share SDK, whose channel SDKs (WeChat, Weibo, QQ) can't be had here. It shows
 * the app's share dialog with the channels; a channel hands the share on to the system instead
 * (the text and link to send, or the link to the clipboard), and the share is then counted by the
 * backend.
 */
public class ShareManager {
    private static final ShareManager INSTANCE = new ShareManager();
    private static final int[] CHANNELS = {R.string.whale_share_wechat, R.string.whale_share_wechat_timeline,
            R.string.whale_share_weibo, R.string.whale_share_qzone, R.string.whale_share_copy};

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    public void share(Activity activity, ShareCommonInfo info, String pageName) {
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        ShareDialog dialog = ShareDialog.Companion.newInstance();
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        dialog.show(fragmentManager, pageName);
        fragmentManager.executePendingTransactions();
        LinearLayout choices = new LinearLayout(activity);
        choices.setOrientation(LinearLayout.VERTICAL);
        for (int channel : CHANNELS) {
            choices.addView(choice(activity, channel, () -> {
                dialog.dismiss();
                send(activity, info, channel);
            }));
        }
        choices.addView(choice(activity, R.string.whale_share_cancel, dialog::dismiss));
        dialog.getCardView().addView(choices);
    }

    private static TextView choice(Context context, int text, Runnable onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xFF222222);
        view.setBackgroundColor(0xFFFFFFFF);
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> onClick.run());
        return view;
    }

    private static void send(Activity activity, ShareCommonInfo info, int channel) {
        if (channel == R.string.whale_share_copy) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(info.getTitle(), info.getLinkUrl()));
        } else {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, info.getTitle())
                    .putExtra(Intent.EXTRA_TEXT, info.getTitle() + " " + info.getContent() + " " + info.getLinkUrl());
            activity.startActivity(Intent.createChooser(send, activity.getString(channel)));
        }
        long workId = info.getWorkId();
        RxApi.execute(ApiClient.getInstance().create(ApiFeedService.class).share(workId), new ApiSubscriber<BaseResp<Object>>() {
            @Override
            public void success(BaseResp<Object> resp) {
                if ("0".equals(resp.getStatus())) {
                    EventBusHolder.getInstance().post(new ShareCountChangedEvent(workId));
                }
            }
        });
    }
}
