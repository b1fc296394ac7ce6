/*
 * Answers the test alias by showing a fixed toast, ignoring Uri and parameters; the toast
 * appearing shows that dispatch reached this command.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.util.ToastUtil;

@BindCommand(alias = "expectopatronum://test")
public class TestCommand extends AMShellCommand {

    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        ToastUtil.show("test test ");

    }
}
