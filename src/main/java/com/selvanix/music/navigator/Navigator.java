package com.selvanix.music.navigator;

/**
 * The navigator under its short name: from(url) gives the NavigatorBuilder.
 */
public class Navigator {
    public static NavigatorBuilder from(String url) {
        return NavigatorBuilder.from(url);
    }
}
