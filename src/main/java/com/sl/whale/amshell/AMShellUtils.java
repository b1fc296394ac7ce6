package com.sl.whale.amshell;

import android.net.Uri;
import android.os.Bundle;

import com.selvanix.amshell.CommandDispatcher;

import java.util.Map;

/**
 * Reads a command's map: its URL and its params.
 */
public class AMShellUtils {
    public static Uri parseUri(Map map) {
        Object url = map.get(CommandDispatcher.KEY_URL);
        return Uri.parse(url != null ? url.toString() : "");
    }

    public static Bundle parseBundle(Map map) {
        Object bundle = map.get(CommandDispatcher.KEY_BUNDLE);
        return bundle instanceof Bundle ? (Bundle) bundle : new Bundle();
    }
}
