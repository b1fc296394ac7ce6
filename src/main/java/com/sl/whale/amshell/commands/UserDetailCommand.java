/*
 * Opens the user profile screen, letting src_id stand in for a missing targetId before the bundle
 * is sent as Intent extras.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.user.view.WhaleUserInfoActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

/**
 * 用户详情页面
 */

@BindCommand(alias = "expectopatronum://userDetailPage")
public class UserDetailCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Intent intent = new Intent(context, WhaleUserInfoActivity.class);
        Bundle bundle = params.getBundle();
        String target = params.getString("src_id", "");
        // src_id is used only when targetId is absent or empty and src_id itself is non-empty; for
        // example src_id=42 with no targetId puts targetId "42" into the bundle, while an existing
        // targetId is never overwritten.
        if (params.getString("targetId", "").isEmpty() && !target.isEmpty()) {
            bundle.putString("targetId", target);
        }

        intent.putExtras(bundle);
        ActivityStarter.launchIntent(intent);
    }

}
