package com.sl.whale.playpage.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvanix.music.util.AppContextHolder;

/**
 * Where a work of the user's own lies on this device, by work id.
 */
public class WhaleProductionLocalPathSharedPreference {

    private static WhaleProductionLocalPathSharedPreference instance;

    private final SharedPreferences preferences;

    private WhaleProductionLocalPathSharedPreference() {
        preferences = AppContextHolder.getContext().getSharedPreferences("whale_production_local_path", Context.MODE_PRIVATE);
    }

    public static synchronized WhaleProductionLocalPathSharedPreference getInstance() {
        if (instance == null) {
            instance = new WhaleProductionLocalPathSharedPreference();
        }
        return instance;
    }

    public String getProductionById(String productionId) {
        return preferences.getString(productionId, null);
    }

    public void removeProductionById(String productionId) {
        preferences.edit().remove(productionId).apply();
    }
}
