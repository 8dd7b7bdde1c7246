/*
 * Defines the kinds of condition that can fail a quest, each a record whose type() string is the
 * key FailTriggers uses to pick its codec through the type field. Most records only carry data;
 * Timer and LeaveArea also check a start tick or a position. Any and All nest further triggers,
 * which FailTriggers walks to decide whether a list fires.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.Conditions;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.Level;

public interface FailTrigger {

    String type();

    record Death() implements FailTrigger {

        /**
         * Has no fields, so a death trigger is written as its type alone.
         */
        public static final MapCodec<Death> CODEC = MapCodec.unit(Death::new);

        @Override
        public String type() {
            return "death";
        }
    }

    record Timer(int seconds) implements FailTrigger {

        /**
         * Zero or negative seconds fail decoding.
         */
        public static final MapCodec<Timer> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("seconds").forGetter(Timer::seconds))
                .apply(instance, Timer::new));

        @Override
        public String type() {
            return "timer";
        }

        public boolean expired(long startedAt, long now) {
            // Counts in ticks at 20 per second, and 20L keeps the product in long so a large
            // seconds value cannot overflow int; a negative startedAt never expires. Example:
            // seconds 30, startedAt 100, now 700 gives 600 >= 600, so it is expired.
            return startedAt >= 0 && now - startedAt >= seconds * 20L;
        }
    }

    record LeaveDimension(ResourceKey<Level> dimension) implements FailTrigger {

        public static final MapCodec<LeaveDimension> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(LeaveDimension::dimension))
                .apply(instance, LeaveDimension::new));

        @Override
        public String type() {
            return "leave_dimension";
        }
    }

    record LeaveArea(Optional<ResourceKey<Level>> dimension, BlockPos from, BlockPos to) implements FailTrigger {

        /**
         * Without a dimension key, the area applies in any dimension.
         */
        public static final MapCodec<LeaveArea> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                ResourceKey.codec(Registries.DIMENSION).optionalFieldOf("dimension").forGetter(LeaveArea::dimension),
                BlockPos.CODEC.fieldOf("from").forGetter(LeaveArea::from),
                BlockPos.CODEC.fieldOf("to").forGetter(LeaveArea::to))
                .apply(instance, LeaveArea::new));

        @Override
        public String type() {
            return "leave_area";
        }

        public boolean inside(ResourceKey<Level> level, BlockPos pos) {
            // Corners may come in any order because each axis is bounded by its min and max, and
            // both bounds are inclusive. Example: from (10,0,10) to (0,5,0) gives x and z 0..10
            // and y 0..5, so (5,5,0) is inside.
            return dimension.map(level::equals).orElse(true)
                    && pos.getX() >= Math.min(from.getX(), to.getX()) && pos.getX() <= Math.max(from.getX(), to.getX())
                    && pos.getY() >= Math.min(from.getY(), to.getY()) && pos.getY() <= Math.max(from.getY(), to.getY())
                    && pos.getZ() >= Math.min(from.getZ(), to.getZ()) && pos.getZ() <= Math.max(from.getZ(), to.getZ());
        }
    }

    record Leave(Condition condition) implements FailTrigger {

        /**
         * The condition object sits under the condition key and is not inlined.
         */
        public static final MapCodec<Leave> CODEC = Conditions.CODEC.fieldOf("condition")
                .xmap(Leave::new, Leave::condition);

        @Override
        public String type() {
            return "leave";
        }
    }

    record Damage(float min) implements FailTrigger {

        public static final MapCodec<Damage> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("min", 0f).forGetter(Damage::min))
                .apply(instance, Damage::new));

        @Override
        public String type() {
            return "damage";
        }
    }

    record KubeJs(String id) implements FailTrigger {

        public static final MapCodec<KubeJs> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(KubeJs::id))
                .apply(instance, KubeJs::new));

        @Override
        public String type() {
            return "kubejs";
        }
    }

    record Any(List<FailTrigger> on) implements FailTrigger {

        /**
         * lazyInitialized defers reading FailTriggers.CODEC, which is built from a TYPES map
         * holding this very codec, so static initialisation does not pick up a null codec through
         * the cycle; an empty on list fails decoding.
         */
        public static final MapCodec<Any> CODEC = ExtraCodecs.nonEmptyList(
                Codec.lazyInitialized(() -> FailTriggers.CODEC).listOf())
                .fieldOf("on").xmap(Any::new, Any::on);

        @Override
        public String type() {
            return "any";
        }
    }

    record All(List<FailTrigger> on) implements FailTrigger {

        /**
         * Same lazy lookup and non-empty rule as Any.
         */
        public static final MapCodec<All> CODEC = ExtraCodecs.nonEmptyList(
                Codec.lazyInitialized(() -> FailTriggers.CODEC).listOf())
                .fieldOf("on").xmap(All::new, All::on);

        @Override
        public String type() {
            return "all";
        }
    }
}
