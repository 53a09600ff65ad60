/*
 * Resolves a resource id by type and name under the app's package; getIdentifier returns 0 when
 * nothing matches.
 */
package com.nordatra.eseeplugin.utils;

import android.content.Context;

/**
 * 按名字取资源 id，模块的资源合并进应用后包名为应用的包名
 */
public class MResource {
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
