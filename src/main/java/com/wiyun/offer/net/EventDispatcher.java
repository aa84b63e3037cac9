/*
 * Delivers queued API results on one daemon thread. enqueue wakes that thread, which passes each
 * result through the filters in the order they were added and then to the listeners, newest first.
 * A filter or listener that sets result.active to false stops the rest of the chain. The filter
 * and listener lists are copied into snapshots only when flagged as changed, so callbacks run
 * without holding those locks. Queued results are delivered only after start is called.
 */
package com.wiyun.offer.net;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EventDispatcher implements Runnable {
	private static EventDispatcher instance;
	private List<EventListener> listeners, activeListeners;
	private Queue<ApiResult> pendingEvents;
	private Queue<EventFilter> filters;
	private List<EventFilter> activeFilters;
	private boolean stopped, listenersChanged, filtersChanged;
	
	private EventDispatcher() {
		listeners = new LinkedList<EventListener>();
		activeListeners = new LinkedList<EventListener>();
		filters = new LinkedList<EventFilter>();
		activeFilters = new LinkedList<EventFilter>();
		pendingEvents = new LinkedList<ApiResult>();
	}
	
	public static EventDispatcher getInstance() {
		if (instance == null) {
			instance = new EventDispatcher();
		}
		return instance;
	}
	
	public void enqueue(ApiResult result) {
		synchronized (pendingEvents) {
			pendingEvents.offer(result);
			pendingEvents.notify();
		}
	}
	
	public void addFilter(EventFilter filter) {
		synchronized (filters) {
			filters.offer(filter);
			filtersChanged = true;
		}
	}
	
	public void addListener(EventListener listener) {
		synchronized (listeners) {
			// Inserting at index 0 means the most recently added listener receives events first.
			listeners.add(0, listener);
			listenersChanged = true;
		}
	}
	
	public void start() {
		stopped = false;
		Thread t = new Thread(this);
		t.setName("WiOffer Event Dispatcher");
		t.setDaemon(true);
		t.start();
	}
	
	public void removeListener(EventListener listener) {
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				listeners.remove(listener);
				listenersChanged = true;
			}
		}
	}
	
	public void run() {
		ApiResult result = null;
		while (!stopped) {
			result = null;
			
			synchronized (pendingEvents) {
				// The thread waits only when the queue is empty; after waking, poll may still
				// return null, which simply restarts the loop.
				if (pendingEvents.isEmpty()) {
					try {
						pendingEvents.wait();
					} catch (InterruptedException e) {
					}
				}
				if (!stopped) {
					result = pendingEvents.poll();
				}
			}
			
			if (result != null) {
				if (filtersChanged) {
					synchronized(filters) {
						activeFilters.clear();
						activeFilters.addAll(filters);
						filtersChanged = false;
					}
				}
				int n = activeFilters.size();
				for (int i = 0; i < n && result.active; ++i) {
					EventFilter f = activeFilters.get(i);
					f.process(result);
				}
				if (result.active) {
					if (listenersChanged) {
						synchronized (listeners) {
							activeListeners.clear();
							activeListeners.addAll(listeners);
							listenersChanged = false;
						}
					}
					n = activeListeners.size();
					for (int i = 0; i < n && result.active; ++i) {
						EventListener l = activeListeners.get(i);
						l.onWYEvent(result);
					}
				}
			}
		}
	}

}
