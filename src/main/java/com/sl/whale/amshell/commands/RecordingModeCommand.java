/*
 * Shows a single-choice dialog listing every RecordingImplType by name and saves the picked
 * position under the preference key recording_mode_force; the dialog closes as soon as an item is
 * picked.
 */
package com.sl.whale.amshell.commands;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;

import com.sl.whale.audioengine.recording.RecordingImplType;
import com.sl.whale.user.util.WhaleSharePreference;
import com.selvanix.amshell.BindCommand;
import com.selvanix.music.uibase.framework.param.BundleParams;

@BindCommand(alias = "expectopatronum://recording_mode")
public class RecordingModeCommand extends AMShellCommand {

    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        showModeDialog(context);
    }

    private void showModeDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Each name is placed at its type's ordinal, so list position i and a stored value i both
        // mean the i-th enum constant.
        String[] items = new String[RecordingImplType.values().length];
        for (RecordingImplType type : RecordingImplType.values()) {
            items[type.ordinal()] = type.getName();
        }

        CharSequence title = "选择采集模式";

        builder.setTitle(title);
        // The checked row is the stored value, or AUTO's getValue() when nothing is stored yet.
        builder.setSingleChoiceItems(items, WhaleSharePreference.Companion.getInstance().getIntForWhale("recording_mode_force", RecordingImplType.AUTO.getValue()),
                (dialog, which) -> {
                    // which is the row index; tapping the third row stores 2.
                    WhaleSharePreference.Companion.getInstance().putIntForWhale("recording_mode_force", which);
                    dialog.dismiss();
                });

        builder.create().show();
    }
}
