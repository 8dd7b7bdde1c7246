// Stand-in for FTB Teams' FTBTeamsEvent: a team event posted on NeoForge's event bus.
package dev.ftb.mods.ftbteams.api.neoforge;

import net.neoforged.bus.api.Event;

public class FTBTeamsEvent<T> extends Event {
    private final T data;

    public FTBTeamsEvent(T data) {
        this.data = data;
    }

    public T getEventData() {
        return data;
    }
}
