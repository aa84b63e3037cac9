/*
 * Stand-in for the game-account (sign-in) service's client, which can't be had here. It keeps one
 * signed-in player in memory; it is not the real service.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.wiyun.game.model.entity.UserProfile;

public class WiGame {
    /** Orientation the account screens ask for. */
    public static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /** Whether the account screens hide the status bar. */
    public static boolean fullScreen;

    private static Context context;
    private static String myId;
    private static UserProfile profile = new UserProfile();

    /**
     * Sets the stand-in up for the app: the context whose resources the screens use and the
     * signed-in player's id.
     */
    public static void init(Context c, String userId) {
        context = c.getApplicationContext();
        myId = userId;
        profile = new UserProfile();
    }

    public static Context getContext() {
        return context;
    }

    public static UserProfile getMyProfile() {
        return profile;
    }

    public static String getMyId() {
        return myId;
    }

    public static boolean isLoggedIn() {
        return myId != null;
    }

    /** The stand-in queues no tasks behind the account screens. */
    public static void runPendingTasks() {
    }

    public static void destroy(Context c) {
    }

    /** Opens the account screen, where the player signs in by binding an account. */
    public static void showSwitchAccountDialog() {
        Intent intent = new Intent(context, AccountRetrieval.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
