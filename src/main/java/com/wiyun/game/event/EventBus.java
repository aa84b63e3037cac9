/*
 * One process-wide list of listeners, each called in the order it was added.
 */
package com.wiyun.game.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every listener, on the thread that posts it.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * Copy-on-write lets a listener add or remove listeners while post is looping without breaking
     * the loop; such changes take effect from the next post.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public static EventBus getInstance() {
        return instance;
    }

    public void addListener(EventListener l) {
        listeners.add(l);
    }

    public void removeListener(EventListener l) {
        listeners.remove(l);
    }

    public void post(Event e) {
        for (EventListener l : listeners) {
            l.onEvent(e);
        }
    }
}
