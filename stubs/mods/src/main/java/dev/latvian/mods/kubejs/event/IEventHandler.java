// Stand-in for KubeJS's IEventHandler: a script's listener; what it returns is the event's result.
package dev.latvian.mods.kubejs.event;

@FunctionalInterface
public interface IEventHandler {
    Object onEvent(KubeEvent event);
}
