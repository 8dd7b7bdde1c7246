// Stand-in for KubeJS's EventTargetType: the kind of target scripts name an event by.
package dev.latvian.mods.kubejs.event;

import net.minecraft.resources.Identifier;

public final class EventTargetType<T> {
    public static final EventTargetType<String> STRING = new EventTargetType<>();
    public static final EventTargetType<Identifier> ID = new EventTargetType<>();

    private EventTargetType() {
    }
}
