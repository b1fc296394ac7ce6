/*
 * Opens the solo singing record screen, passing the command's bundle through as Intent extras
 * unchanged.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.ktv.record.RecordSoloActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

/**
 * 唱歌页面
 */

@BindCommand(alias = "expectopatronum://singViewPage")
public class SingViewCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Bundle bundle = params.getBundle();
        Intent intent = new Intent(context, RecordSoloActivity.class);
        // Every parameter parsed into the bundle reaches RecordSoloActivity as an extra.
        intent.putExtras(bundle);
        ActivityStarter.launchIntent(intent);
    }
}
