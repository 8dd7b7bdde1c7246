// Stand-in for Create's AllSoundEvents: only the sounds this mod plays.
package com.simibubi.create;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public final class AllSoundEvents {
    public static final SoundEntry MECHANICAL_PRESS_ACTIVATION = new SoundEntry("mechanical_press_activation");
    public static final SoundEntry MIXING = new SoundEntry("mixing");
    public static final SoundEntry CRUSHING_1 = new SoundEntry("crushing_1");
    public static final SoundEntry DEPOT_PLOP = new SoundEntry("depot_plop");
    public static final SoundEntry BLAZE_MUNCH = new SoundEntry("blaze_munch");

    private AllSoundEvents() {
    }

    /** One of Create's sounds. */
    public static final class SoundEntry {
        private final SoundEvent event;

        SoundEntry(String name) {
            // The event is made but not registered, unlike Create's sounds, which are.
            event = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("create", name));
        }

        public SoundEvent getMainEvent() {
            return event;
        }
    }
}
