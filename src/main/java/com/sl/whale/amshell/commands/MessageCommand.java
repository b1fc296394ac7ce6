/*
 * Opens the message center on its first tab by navigating to the message route with tab=0,
 * ignoring the command's Uri and parameters.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.selvanix.amshell.BindCommand;
import com.selvanix.music.navigator.NavigatorBuilder;
import com.selvanix.music.uibase.framework.param.BundleParams;

/**
 * 消息中心
 */


@BindCommand(alias = "expectopatronum://messagePage")
public class MessageCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        // String concatenation yields a route ending in tab=0.
        NavigatorBuilder.create("expectopatronum://message?tab=" + 0).navigate();
    }
}
