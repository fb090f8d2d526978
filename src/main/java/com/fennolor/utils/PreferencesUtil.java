/*
 * Static getters and setters that keep a few app values in one private SharedPreferences file, one
 * key per value. Every setter writes with commit(), which writes synchronously on the calling
 * thread. Every getter returns the stored value, or a fixed default when the key was never
 * written: 0 for most ints, 0xff for the online-device value, false for the lyrics flag and a
 * fixed city name for the city. There is no shared state in memory; each call opens the
 * preferences again through getSharePreferences.
 */
package com.fennolor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolor.cloudcrafter.SmartBT;

/**
 * 保存一些关键值
 */
public class PreferencesUtil {
    /**
     * Every key below lives in this one file, so key names must stay unique across the class.
     */
    private static final String sharedPreferentcesName = "sharedPreferentces";

    private static final String KEY_LAST_VERSION_CODE = "KEY_LAST_VERSION_CODE";

    public static SharedPreferences getSharePreferences() {
        // The context comes from SmartBT; MODE_PRIVATE keeps the file readable only by this app.
        return SmartBT.getContext().getSharedPreferences(sharedPreferentcesName, Context.MODE_PRIVATE);
    }


    private static final String KEY_CHECK_VERSION_UPDATE_TIME = "KEY_CHECK_VERSION_UPDATE_TIME";


    //保存检查app 版本跟新的时间
    public static void setCheckVersionUpdateTime(long time) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // commit() blocks until the write has finished, so a get right after this returns the
            // new time.
            preferences.edit().putLong(KEY_CHECK_VERSION_UPDATE_TIME, time).commit();
        }
    }

    public static long getCheckVersionUpdateTime() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // Returns 0 when no check time was ever saved, so a caller comparing times sees the
            // first check as long overdue.
            return preferences.getLong(KEY_CHECK_VERSION_UPDATE_TIME, 0);
        } else {
            return 0;
        }
    }

    private static final String KEY_AI_DECIVE_TYPE = "KEY_AI_DECIVE_TYPE";

    //AI设备的type
    public static void setAiDeciveType(int type) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_AI_DECIVE_TYPE, type).commit();
        }
    }

    public static int getAiDeciveType() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            return preferences.getInt(KEY_AI_DECIVE_TYPE, 0);
        } else {
            return 0;
        }
    }

    private static final String KEY_AI_RESOURCE_TYPE = "KEY_AI_RESOURCE_TYPE";

    public static void setAiResourceType(int type) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_AI_RESOURCE_TYPE, type).commit();
        }
    }

    public static int getAiResourceType() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            return preferences.getInt(KEY_AI_RESOURCE_TYPE, 0);
        } else {
            return 0;
        }
    }

    private static final String KEY_ON_LINE_DECIVE = "KEY_ON_LINE_DECIVE";

    public static void setOnLineDecive(int type) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_ON_LINE_DECIVE, type).commit();
        }
    }

    public static int getOnLineDecive() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // The default is 0xff, not 0, so "never saved" can be told apart from a stored 0.
            return preferences.getInt(KEY_ON_LINE_DECIVE, 0xff);
        } else {
            return 0xff;
        }
    }


    private static final String KEY_LOCATION_CITY = "KEY_LOCATION_CITY";

    //保存设备的城市信息
    public static void setCity(String city) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putString(KEY_LOCATION_CITY, city).commit();
        }
    }

    public static String getCity() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // Returns the fixed default city name when no city was saved; only the
            // null-preferences branch below returns an empty string.
            return preferences.getString(KEY_LOCATION_CITY, "深圳");
        } else {
            return "";
        }
    }


    private static final String KEY_LRC = "KEY_LRC";

    public static void setLrcUnzip(boolean flag) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_LRC, flag).commit();
        }
    }

    public static boolean getLrcUnzip() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // Returns false until setLrcUnzip(true) has been committed.
            return preferences.getBoolean(KEY_LRC, false);
        } else {
            return false;
        }
    }

    public static void setLastVersionCode(int versionCode) {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            preferences.edit().putInt(KEY_LAST_VERSION_CODE, versionCode).commit();
        }
    }

    public static int getLastVersionCode() {
        SharedPreferences preferences = getSharePreferences();
        if (preferences != null) {
            // Returns 0 when no version code was ever saved.
            return preferences.getInt(KEY_LAST_VERSION_CODE, 0);
        } else {
            return 0;
        }
    }


}
