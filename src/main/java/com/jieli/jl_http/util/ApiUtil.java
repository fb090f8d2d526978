/*
 * Reads values from the app's manifest meta-data and tests strings for emptiness. getMetaMsg looks
 * up the package's own ApplicationInfo with its meta-data and returns the string stored under the
 * given key. It returns null when the context is null or any step of the lookup fails.
 */
package com.jieli.jl_http.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * api 相关工具类
 *
 */
public class ApiUtil {

    public static final String JL_API_KEY  = "com.jieli.api_key";
    public static final String JL_API_SECRET_KEY  = "com.jieli.api_secret_key";



    /**
     * 从在AndroidManifest.xml文件中获取指定字段的值
     * @param context Context
     * @param metaKey value对应的key
     * @return 返回由metaKey字段指定的value
     */
    public static  String getMetaMsg(Context context , String metaKey) {
        String result = null;
        if(context != null){
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (JL_API_KEY.equals(metaKey) || JL_API_SECRET_KEY.equals(metaKey)) {
                    //Key和SecretKey有特殊处理，从Key和SecretKey中取出的值由 | 连接 ，需要将 | 去除掉
                    result = appInfo.metaData.getString(metaKey);
                    if (result != null) {
                        // The pipe is escaped because replaceAll takes a regex. Every pipe is
                        // removed, so "ab|cd|ef" becomes "abcdef".
                        result = result.replaceAll("\\|", "");
                    }
                } else {
                    result = appInfo.metaData.getString(metaKey);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // This also catches the case where the app declares no meta-data and metaData is
                // null, so the method returns null instead of throwing.
                e.printStackTrace();
            }
        }

        return result;
    }

    public static boolean checkIsEmpty(String str) {
        if (str == null || str.length() == 0) {
            return true;
        }
        return false;
    }

}
