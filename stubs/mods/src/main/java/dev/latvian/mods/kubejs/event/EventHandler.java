// Stand-in for KubeJS's EventHandler: one event of a group, before its target kind is set.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.script.ScriptType;

public class EventHandler {
    final ScriptType scriptType;

    EventHandler(ScriptType scriptType) {
        this.scriptType = scriptType;
    }

    public <T> TargetedEventHandler<T> supportsTarget(EventTargetType<T> target) {
        return new TargetedEventHandler<>(scriptType, false);
    }

    public <T> TargetedEventHandler<T> requiredTarget(EventTargetType<T> target) {
        return new TargetedEventHandler<>(scriptType, true);
    }
}
