package com.sl.whale.usertrack;

import android.util.Pair;

/**
 * A page that names itself for tracking: its page name and its node.
 */
public interface IWhalePageNameHolder {
    Pair<String, String> getPageName();
}
