package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.product.WhaleProductActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

/**
 * A work of a profile's list (id, userId) opens the work detail screen on that work, as
 * the profile's works page.
 */
@BindCommand(alias = "expectopatronum://production_play")
public class ProductionPlayCommand extends AMShellCommand {
    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Bundle bundle = new Bundle();
        bundle.putString(WhaleProductActivity.Extras.productKey(), String.valueOf(params.getLong("id", 0)));
        bundle.putString(WhaleProductActivity.Extras.typeKey(), WhaleProductActivity.Extras.worksPageType());
        ActivityStarter.launchActivity(WhaleProductActivity.class, bundle);
    }
}
