/*
 * A publish/subscribe hub that queues events until dispatchQueuedEvents is called, then hands each
 * published event to the handlers subscribed for its exact type. Each handler runs on the executor
 * chosen when it subscribed, or the bus default when none is given. Subscription and the switch
 * from queueing to delivery are guarded by the bus's monitor, while delivery itself runs outside
 * it over the per-type concurrent map.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class EventBus implements Subscriber, Publisher {
    private final Executor executor;
    /**
     * Per event type, handler to executor; subscribing the same handler again replaces its
     * executor instead of adding a second delivery.
     */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> subscribersByType = new HashMap<>();
    // events published before dispatchQueuedEvents() are held here
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    EventBus(Executor executor) {
        this.executor = executor;
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        Map<EventHandler<Object>, Executor> subscribers =
                this.subscribersByType.get(event.getType());
        // Returns the concurrent map's live entry view, so iterating it outside the lock tolerates
        // later subscribes.
        return subscribers == null ? Collections.emptySet() : subscribers.entrySet();
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        subscribe(type, this.executor, handler);
    }

    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        if (!this.subscribersByType.containsKey(type)) {
            this.subscribersByType.put(type, new ConcurrentHashMap<>());
        }

        subscribersByType.get(type).put((EventHandler<Object>) handler, executor);
    }

    void dispatchQueuedEvents() {
        Queue<Event<?>> events = null;
        synchronized (this) {
            if (this.pendingEvents != null) {
                events = this.pendingEvents;
                // Setting the queue to null makes publish deliver directly; a second call finds
                // null and does nothing.
                this.pendingEvents = null;
            }
        }
        if (events != null) {
            for (Event<?> event : events) {
                // Queued events are replayed in publish order, outside the lock, and now go
                // straight to subscribers.
                this.publish(event);
            }
        }
    }

    @Override
    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // Before the first dispatch every event is only queued, even if handlers already
            // exist.
            if (this.pendingEvents != null) {
                this.pendingEvents.add(event);
                return;
            }
        }
        for (final Map.Entry<EventHandler<Object>, Executor> entry :
                this.getSubscribers(event)) {
            // Each handler is scheduled on its own executor, so delivery order across handlers
            // depends on those executors.
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }
}
