package com.selvanix.amshell;

import android.os.Bundle;

import java.util.Map;

public class AliasUtils {
    /** The URL a command is to return to, given as KEY_ALIAS in its map or as "alias" in its URL. */
    public static String getAlias(Map map) {
        Object alias = map.get(CommandDispatcher.KEY_ALIAS);
        if (alias == null && map.get(CommandDispatcher.KEY_BUNDLE) instanceof Bundle) {
            alias = ((Bundle) map.get(CommandDispatcher.KEY_BUNDLE)).getString(CommandDispatcher.KEY_ALIAS);
        }
        return alias != null ? alias.toString() : null;
    }
}
