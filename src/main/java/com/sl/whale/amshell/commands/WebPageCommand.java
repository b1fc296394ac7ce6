/*
 * Opens WVFragmentUCWebViewActivity with the command bundle unchanged; it differs from WebCommand
 * only in alias and target activity, and reads no key itself.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.sl.whale.windvane.WVFragmentUCWebViewActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

@BindCommand(alias = "expectopatronum://webPage")
public class WebPageCommand extends AMShellCommand {

    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        ActivityStarter.launchActivity(WVFragmentUCWebViewActivity.class, params.getBundle());
    }
}
