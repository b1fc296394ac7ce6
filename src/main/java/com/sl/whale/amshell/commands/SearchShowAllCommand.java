/*
 * Opens the search show-all screen, copying the command bundle into the Intent only when one is
 * present.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.search.view.WhaleSearchShowAllBaseActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

@BindCommand(alias = "expectopatronum://searchshowall")
public class SearchShowAllCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Intent intent = new Intent(context, WhaleSearchShowAllBaseActivity.class);
        Bundle extra = params.getBundle();
        // putExtras is skipped when params hold no bundle, so the screen then starts with no
        // extras.
        if (extra != null) {
            intent.putExtras(extra);
        }
        ActivityStarter.launchIntent(intent);
    }
}
