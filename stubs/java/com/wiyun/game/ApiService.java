/*
 * Stand-in for the game-account service's API, which can't be had here. It keeps the account's
 * password and portrait in memory and answers on the EventBus from its own thread, as the service
 * does.
 */
package com.wiyun.game;

import com.wiyun.game.event.Event;
import com.wiyun.game.event.EventBus;

public class ApiService {
    private static String password;
    private static byte[] portrait;

    public static void bindAccount(String email, String username, final String oldPassword, final String newPassword) {
        answer(new Runnable() {
            public void run() {
                if (WiGame.getMyProfile().isBound() && !oldPassword.equals(password)) {
                    EventBus.getInstance().post(new Event(20, true, "The old password is wrong"));
                } else {
                    password = newPassword;
                    EventBus.getInstance().post(new Event(20, false, null));
                }
            }
        });
    }

    public static void uploadPortrait(final byte[] jpeg) {
        answer(new Runnable() {
            public void run() {
                portrait = jpeg;
                EventBus.getInstance().post(new Event(18, false, null));
            }
        });
    }

    /** The stand-in's profile is WiGame's own, so there is nothing to fetch. */
    public static void getUserInfo(String userId) {
    }

    /** The portrait last uploaded, or null. */
    public static byte[] getPortrait() {
        return portrait;
    }

    private static void answer(Runnable r) {
        new Thread(r, "ApiService").start();
    }
}
