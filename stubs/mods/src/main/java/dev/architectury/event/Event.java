// Stand-in for Architectury's Event: keeps the listeners registered on it; the invoker calls each in turn.
package dev.architectury.event;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** An event whose listeners are of the given interface, called in turn as Architectury's loop events are. */
    @SuppressWarnings("unchecked")
    public Event(Class<? super T> type) {
        // Calls all; Architectury's result events stop on interrupt.
        invoker = (T) Proxy.newProxyInstance(Event.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (T listener : listeners) method.invoke(listener, args);
            return null;
        });
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** What the mod that owns the event calls to fire it. */
    public T invoker() {
        return invoker;
    }
}
