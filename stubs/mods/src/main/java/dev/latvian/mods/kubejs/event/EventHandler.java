// Stand-in for KubeJS's EventHandler: one event of a group, before its target kind is set.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

public class EventHandler {
    final ScriptType scriptType;
    private final EventGroup group;
    private final String name;

    EventHandler(ScriptType scriptType, EventGroup group, String name) {
        this.scriptType = scriptType;
        this.group = group;
        this.name = name;
    }

    // The targeted form takes the event's place in its group, where scripts find it.
    public <T> TargetedEventHandler<T> supportsTarget(EventTargetType<T> target) {
        return targeted(false);
    }

    public <T> TargetedEventHandler<T> requiredTarget(EventTargetType<T> target) {
        return targeted(true);
    }

    private <T> TargetedEventHandler<T> targeted(boolean required) {
        TargetedEventHandler<T> handler = new TargetedEventHandler<>(scriptType, required, group, name);
        group.put(name, handler);
        return handler;
    }
}
