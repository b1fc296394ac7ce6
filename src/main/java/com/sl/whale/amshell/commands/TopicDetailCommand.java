/*
 * Opens the topic detail screen, handing the command bundle straight to
 * ActivityStarter.launchActivity with no key checks, defaults or renaming.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.sl.whale.topic.ui.WhaleTopicDetailActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

/**
 * 话题详情页面
 */

@BindCommand(alias = "expectopatronum://topicDetailPage")
public class TopicDetailCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        ActivityStarter.launchActivity(WhaleTopicDetailActivity.class, params.getBundle());
    }
}
