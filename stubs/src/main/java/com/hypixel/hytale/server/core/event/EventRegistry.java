// Stand-in of the Hytale server API (not the real server): a plugin's event handlers.
package com.hypixel.hytale.server.core.event;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventRegistry {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private record Handler(Class<?> type, Consumer<Object> consumer) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(Class<E> eventClass, Consumer<E> handler) {
        handlers.add(new Handler(eventClass, (Consumer<Object>) handler));
    }

    /** Stand-in: the host hands an event to every handler of its class; a failing handler is logged. */
    public void dispatch(Object event) {
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)) continue;
            try {
                handler.consumer().accept(event);
            } catch (RuntimeException e) {
                LOGGER.atSevere().withCause(e).log("Handler of " + event.getClass().getSimpleName() + " failed");
            }
        }
    }
}
