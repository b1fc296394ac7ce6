package com.selvanix.music.skin;

/**
 * The app's skin state. The app ships its default look only, so no skin is enabled.
 */
public class SkinManager {
    private static final SkinManager INSTANCE = new SkinManager();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public boolean isSkinEnabled() {
        return false;
    }
}
