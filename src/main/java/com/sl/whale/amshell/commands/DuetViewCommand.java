/*
 * Opens the duet recording screen, forwarding the command's bundle unchanged as Intent extras and
 * starting it through ActivityLauncher.startActivitySafely rather than ActivityStarter.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.common.manager.ActivityLauncher;
import com.sl.whale.ktv.record.RecordDuetActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;

/**
 * 二重唱
 */

@BindCommand(alias = "expectopatronum://duetViewPage")
public class DuetViewCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Bundle bundle = params.getBundle();
        Intent intent = new Intent(context, RecordDuetActivity.class);
        // Every key from the command bundle becomes an extra on the duet screen.
        intent.putExtras(bundle);
        ActivityLauncher.INSTANCE.startActivitySafely(intent);
    }
}
