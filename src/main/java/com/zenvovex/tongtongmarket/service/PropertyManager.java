/*
 * Lazily created singleton that reads and writes the badge count in the "badge_info" preferences,
 * defaulting to 0; it fetches them through MyApplication.m_appContext on every call, so that
 * context must be set first.
 */
package com.zenvovex.tongtongmarket.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvovex.tongtongmarket.myapp.MyApplication;

public class PropertyManager {
    private static PropertyManager instance;

    public static PropertyManager getInstance() {
        if (instance == null)
            instance = new PropertyManager();

        return instance;
    }

    private SharedPreferences getPref() {
        return MyApplication.m_appContext.getSharedPreferences("badge_info", Context.MODE_PRIVATE);
    }

    public int get_badge_number() {
        return getPref().getInt("badge_number", 0);
    }

    public void setBadge_number(int badge_number) {
        getPref().edit().putInt("badge_number", badge_number).apply();
    }
}
