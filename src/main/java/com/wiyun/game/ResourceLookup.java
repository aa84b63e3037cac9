package com.wiyun.game;

import android.content.Context;

/**
 * Finds the account screens' resources by name in the resources of the app that hosts them.
 */
public class ResourceLookup {
    private static int find(String name, String type) {
        Context c = WiGame.getContext();
        // Looks in the host app's package; a name missing there gives 0.
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public static int getId(String name) {
        return find(name, "id");
    }

    public static int getLayout(String name) {
        return find(name, "layout");
    }

    public static String getString(String name) {
        // A missing string gives id 0, which getString rejects with Resources.NotFoundException.
        return WiGame.getContext().getString(find(name, "string"));
    }
}
