/*
 * Maps a configured lowercase state name to one of the player's live movement or status flags,
 * which it reads on each test.
 */
package dev.pellatec.embersquesting.quest.conditions;

import java.util.Locale;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;

/** A current physical state of the player. */
public record StateCondition(State state) implements Condition {
    public static final MapCodec<StateCondition> CODEC = State.CODEC.fieldOf("state")
            .xmap(StateCondition::new, StateCondition::state);

    public enum State implements StringRepresentable {
        SNEAKING,
        SPRINTING,
        SWIMMING,
        GLIDING,
        FLYING,
        ON_GROUND,
        IN_WATER,
        IN_LAVA,
        ON_FIRE,
        SLEEPING;

        /**
         * Decodes and encodes by getSerializedName, so config values are lowercase constant names
         * such as on_ground or in_lava.
         */
        public static final Codec<State> CODEC = StringRepresentable.fromEnum(State::values);

        @Override
        public String getSerializedName() {
            // Lowercasing uses the root locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public ConditionType<?> type() {
        return Conditions.STATE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // An exhaustive switch expression over State with no default, so adding a constant without
        // a case stops compilation.
        return switch (state) {
            // The shift key is the sneak input.
            case SNEAKING -> player.isShiftKeyDown();
            case SPRINTING -> player.isSprinting();
            // The swimming pose, distinct from merely being in water, which is IN_WATER.
            case SWIMMING -> player.isSwimming();
            case GLIDING -> player.isFallFlying();
            // Reads the flying ability flag, as in creative flight. Elytra flight is GLIDING
            // instead.
            case FLYING -> player.getAbilities().flying;
            case ON_GROUND -> player.onGround();
            case IN_WATER -> player.isInWater();
            case IN_LAVA -> player.isInLava();
            case ON_FIRE -> player.isOnFire();
            case SLEEPING -> player.isSleeping();
        };
    }
}
