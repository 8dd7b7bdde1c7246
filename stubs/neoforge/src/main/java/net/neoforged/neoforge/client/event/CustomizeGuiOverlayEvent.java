// Stand-in for NeoForge's CustomizeGuiOverlayEvent: BossEventProgress as each boss bar is drawn.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class CustomizeGuiOverlayEvent extends Event {
    public static class BossEventProgress extends CustomizeGuiOverlayEvent {
        private final int y;
        /**
         * Final here with no setter, unlike NeoForge's event, where a listener can change the
         * increment with setIncrement.
         */
        private final int increment;

        public BossEventProgress(int y, int increment) {
            this.y = y;
            this.increment = increment;
        }

        public int getY() {
            return y;
        }

        public int getIncrement() {
            return increment;
        }
    }
}
