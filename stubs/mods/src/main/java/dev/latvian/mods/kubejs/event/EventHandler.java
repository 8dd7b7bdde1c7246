// Stand-in for KubeJS's EventHandler: one event of a group, before its target kind is set.
package dev.latvian.mods.kubejs.event;

import java.util.function.Consumer;

import dev.latvian.mods.kubejs.script.ScriptType;

public class EventHandler {
    final ScriptType scriptType;
    // Where the group keeps this event; the targeted form takes its place there, so scripts reach the one posted to.
    final Consumer<EventHandler> slot;

    EventHandler(ScriptType scriptType, Consumer<EventHandler> slot) {
        this.scriptType = scriptType;
        this.slot = slot;
    }

    public <T> TargetedEventHandler<T> supportsTarget(EventTargetType<T> target) {
        return in(new TargetedEventHandler<>(scriptType, slot, false));
    }

    public <T> TargetedEventHandler<T> requiredTarget(EventTargetType<T> target) {
        return in(new TargetedEventHandler<>(scriptType, slot, true));
    }

    private <H extends EventHandler> H in(H handler) {
        slot.accept(handler);
        return handler;
    }
}
