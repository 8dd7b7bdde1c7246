/*
 * Turns a celebration payload into firework bursts queued with tick offsets, then plays them as
 * tick() advances a shared counter past each one. accept() fills the pending list and plays one
 * sound at once; tick() must run every client tick to play the bursts and drop ones that are
 * stale.
 */
package dev.pellatec.embersquesting.client;

import dev.pellatec.embersquesting.net.S2CCelebratePayload;
import dev.pellatec.embersquesting.quest.Celebration;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.component.FireworkExplosion;

/** Plays server celebration requests as staggered local firework bursts. */
public final class Fireworks {
    /**
     * The at field is the value of ticks at which the burst fires; level is kept so bursts queued
     * in an earlier level can be dropped.
     */
    private record Burst(ClientLevel level, long at, double x, double y, double z, FireworkExplosion explosion) {}

    private static final List<Burst> pending = new ArrayList<>();
    /**
     * Advances only while bursts are pending, so offsets stay relative to the moment they were
     * queued.
     */
    private static long ticks;

    private Fireworks() {}

    public static void accept(final S2CCelebratePayload payload) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !ClientSettings.get().alerts().celebrations()) return;
        final Celebration c = payload.celebration().safe();
        final FireworkExplosion explosion = new FireworkExplosion(
                FireworkExplosion.Shape.valueOf(c.shape().toUpperCase(Locale.ROOT)),
                new IntArrayList(c.colors()),
                IntList.of(),
                c.trail(), c.twinkle());
        final RandomSource random = level.getRandom();
        // Bursts fire 8 ticks apart; with count 3 and ticks at 100 they fire at 100, 108 and 116,
        // each jittered around x and z and 3 to 5 blocks above y.
        for (int i = 0; i < c.count(); i++) {
            pending.add(new Burst(level, ticks + i * 8L, payload.x() + random.nextGaussian(),
                    payload.y() + 3.0D + random.nextDouble() * 2.0D, payload.z() + random.nextGaussian(), explosion));
        }
        // No custom sound means firework launch rather than silence.
        final SoundEvent sound = c.sound().isEmpty() ? SoundEvents.FIREWORK_ROCKET_LAUNCH
                : SoundEvent.createVariableRangeEvent(Identifier.parse(c.sound()));
        // One sound for the whole celebration, played at the payload position rather than at each
        // burst.
        level.playLocalSound(payload.x(), payload.y(), payload.z(), sound, SoundSource.AMBIENT, 3.0F, 1.0F, false);
    }

    public static void tick() {
        if (pending.isEmpty()) return;
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            pending.clear();
            return;
        }
        // Incrementing before checking means a burst queued at the current count fires on the very
        // next tick.
        ticks++;
        pending.removeIf(burst -> {
            // A level change removes the burst without playing it.
            if (burst.level != level) return true;
            if (burst.at > ticks) return false;
            level.createFireworks(burst.x, burst.y, burst.z, 0.0D, 0.0D, 0.0D, List.of(burst.explosion));
            return true;
        });
    }
}
