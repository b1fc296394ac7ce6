package com.selvanix.music.uibase.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selvanix.music.util.AppContextHolder;

/**
 * Starts activities from the top activity, or from the application context in a new task when
 * no activity is shown.
 */
public class ActivityStarter {
    public static void launchIntent(Intent intent) {
        Context context = AppManager.getInstance().getTopActivity();
        if (context == null) {
            context = AppContextHolder.getContext();
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launchActivity(Class<? extends Activity> activityClass, Bundle extras) {
        Intent intent = new Intent(AppContextHolder.getContext(), activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        launchIntent(intent);
    }
}
