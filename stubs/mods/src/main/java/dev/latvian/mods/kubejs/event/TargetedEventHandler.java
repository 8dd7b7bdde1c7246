// Stand-in for KubeJS's TargetedEventHandler: keeps the script listeners per target and posts events to them.
package dev.latvian.mods.kubejs.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import dev.latvian.mods.kubejs.script.ScriptType;

public class TargetedEventHandler<T> extends EventHandler {
    private final boolean targetRequired;
    private boolean hasResult;
    private final Map<T, List<IEventHandler>> listeners = new HashMap<>();

    TargetedEventHandler(ScriptType scriptType, Consumer<EventHandler> slot, boolean targetRequired) {
        super(scriptType, slot);
        this.targetRequired = targetRequired;
    }

    public TargetedEventHandler<T> hasResult() {
        hasResult = true;
        return this;
    }

    /** Adds a script's listener; a null target listens to every target, unless a target is required. */
    public void listen(T target, IEventHandler handler) {
        if (target == null && targetRequired) throw new IllegalArgumentException("This event needs a target");
        listeners.computeIfAbsent(target, key -> new ArrayList<>()).add(handler);
    }

    public boolean hasListeners(T target) {
        return listeners.containsKey(target) || listeners.containsKey(null);
    }

    /** Runs the listeners for the target, then those for every target; the first result that is a boolean ends it. */
    public EventResult post(KubeEvent event, T target) {
        List<IEventHandler> all = new ArrayList<>(listeners.getOrDefault(target, List.of()));
        all.addAll(listeners.getOrDefault(null, List.of()));
        for (IEventHandler handler : all) {
            Object result = handler.onEvent(event);
            if (hasResult && result instanceof Boolean value) return value ? EventResult.TRUE : EventResult.FALSE;
        }
        return EventResult.PASS;
    }
}
