/*
 * Opens the message center on the system notice tab by navigating to the message route with tab=2,
 * ignoring the command's Uri and parameters.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.selvanix.amshell.BindCommand;
import com.selvanix.music.navigator.NavigatorBuilder;
import com.selvanix.music.uibase.framework.param.BundleParams;

/**
 * 系统通知
 */
@BindCommand(alias = "expectopatronum://messageNoticePage")
public class MessageNoticeCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        // Same route as MessageCommand; only the tab index differs.
        NavigatorBuilder.create("expectopatronum://message?tab=" + 2).navigate();
    }
}
