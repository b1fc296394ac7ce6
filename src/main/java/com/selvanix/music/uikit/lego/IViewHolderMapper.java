package com.selvanix.music.uikit.lego;

import java.util.Map;

/**
 * The view holder registry: ids of {@link LegoItem}s to view holder classes, and bean class names
 * to view holder classes.
 */
public interface IViewHolderMapper {
    Map<String, Class> idToVHMap();

    Map<String, Class> classToVHMap();
}
