package com.wiyun.game.event;

/**
 * A result of the game-account service: its type, whether it failed, and its data (the message of
 * a failure).
 */
public class Event {
    /**
     * The fields are final, so one event can be handed to every listener unchanged.
     */
    public final int type;
    public final boolean failed;
    public final Object data;

    public Event(int type, boolean failed, Object data) {
        this.type = type;
        this.failed = failed;
        this.data = data;
    }
}
