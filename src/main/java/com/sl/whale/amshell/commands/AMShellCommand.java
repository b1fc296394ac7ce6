/*
 * Base for shell commands that act on the foreground screen: execute turns the raw argument map
 * into a Uri and a Bundle, finds the top Activity, and passes all three to the subclass's handle,
 * which receives that Activity as its Context.
 */
package com.sl.whale.amshell.commands;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.amshell.AMShellLogger;
import com.sl.whale.amshell.AMShellUtils;
import com.selvanix.amshell.command.BaseCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.AppManager;

import java.util.Map;

public abstract class AMShellCommand extends BaseCommand {

    @Override
    public final void execute(Map map) {
        Uri uri = AMShellUtils.parseUri(map);
        Bundle bundle = AMShellUtils.parseBundle(map);
        Activity activity = AppManager.getInstance().getTopActivity();
        // With no top Activity the command is dropped silently: handle is not called and nothing
        // is logged.
        if (activity != null) {
            handle(activity, uri, BundleParams.fromBundle(bundle));
            // Logged only after handle returns, so an exception thrown by handle skips this line.
            AMShellLogger.log("command");
        }
    }

    protected abstract void handle(Context context, Uri uri, BundleParams params);
}
