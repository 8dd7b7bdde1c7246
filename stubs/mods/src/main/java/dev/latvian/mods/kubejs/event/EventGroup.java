// Stand-in for KubeJS's EventGroup: a named group of event handlers, as scripts see it.
package dev.latvian.mods.kubejs.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import dev.latvian.mods.kubejs.script.ScriptType;

public final class EventGroup {
    final String name;
    private final Map<String, EventHandler> handlers = new LinkedHashMap<>();

    private EventGroup(String name) {
        this.name = name;
    }

    public static EventGroup of(String name) {
        return new EventGroup(name);
    }

    /** The group's events by name, as scripts reach them. */
    public Map<String, EventHandler> getHandlers() {
        return handlers;
    }

    public EventHandler server(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return add(name, ScriptType.SERVER);
    }

    public EventHandler client(String name, Supplier<Class<? extends KubeEvent>> eventType) {
        return add(name, ScriptType.CLIENT);
    }

    private EventHandler add(String name, ScriptType type) {
        EventHandler handler = new EventHandler(type, targeted -> handlers.put(name, targeted));
        handlers.put(name, handler);
        return handler;
    }
}
