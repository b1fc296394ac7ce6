/*
 * Opens the voice correction preview screen, passing the command's bundle through as Intent extras
 * unchanged.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sl.whale.playpage.correction.VoiceCorrectionPreviewActivity;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.uibase.manager.ActivityStarter;

@BindCommand(alias = "expectopatronum://voiceTrainer")
public class VoiceTrainerCommand extends AMShellCommand {

    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        Bundle bundle = params.getBundle();
        Intent intent = new Intent(context, VoiceCorrectionPreviewActivity.class);
        // Every parsed parameter becomes an extra on VoiceCorrectionPreviewActivity, with no
        // renaming or defaults.
        intent.putExtras(bundle);
        ActivityStarter.launchIntent(intent);
    }
}
