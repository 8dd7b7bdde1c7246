// Stand-in for KubeJS's KubeEvent: the type of every event scripts receive.
package dev.latvian.mods.kubejs.event;

public interface KubeEvent {
}
