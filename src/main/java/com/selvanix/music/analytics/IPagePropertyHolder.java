package com.selvanix.music.analytics;

import java.util.Map;

/**
 * A page that adds its own properties to the page events.
 */
public interface IPagePropertyHolder {
    Map<String, String> getPageProperties();
}
