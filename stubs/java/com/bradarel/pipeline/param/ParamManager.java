/*
 * Stand-in for the online-parameter service, which can't be had here: it answers each switch from
 * the app's own table, online_params.properties, in place of asking the server.
 */
package com.bradarel.pipeline.param;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class ParamManager {
    public static boolean getGoldStatus(String key, Context c, String channel) {
        return get("gold." + channel);
    }

    public static boolean getAdsStatus(String key, Context c, String channel) {
        return get("ads." + channel);
    }

    private static boolean get(String name) {
        Properties table = new Properties();
        try (InputStream in = ParamManager.class.getResourceAsStream("/online_params.properties")) {
            table.load(in);
        } catch (Exception e) {
            return false;
        }
        return Boolean.parseBoolean(table.getProperty(name));
    }
}
