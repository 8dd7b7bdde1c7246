/*
 * Passes when any equipment slot chosen by the "slot" field holds an item accepted by the item
 * match; the field defaults to ANY when omitted. Each Slot constant carries the vanilla equipment
 * slots it covers. test scans them in declaration order and stops at the first match.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ItemMatch;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EquipmentSlot;

public record EquippedCondition(ItemMatch match, Slot slot) implements Condition {

    public static final MapCodec<EquippedCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ItemMatch.MAP.forGetter(EquippedCondition::match),
            Slot.CODEC.optionalFieldOf("slot", Slot.ANY).forGetter(EquippedCondition::slot)
    ).apply(i, EquippedCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.EQUIPPED;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // For ANY this walks six slots from head to offhand. An empty slot is still passed to
        // match.matches, so the match decides how an empty stack is treated.
        for (var slot : slot.slots) {
            if (match.matches(player.getItemBySlot(slot), player)) return true;
        }
        return false;
    }

    /**
     * Serialized as the lower-cased constant name, such as "mainhand" or "any", through fromEnum.
     */
    public enum Slot implements StringRepresentable {
        HEAD(EquipmentSlot.HEAD),
        CHEST(EquipmentSlot.CHEST),
        LEGS(EquipmentSlot.LEGS),
        FEET(EquipmentSlot.FEET),
        MAINHAND(EquipmentSlot.MAINHAND),
        OFFHAND(EquipmentSlot.OFFHAND),
        /**
         * Lists all six slots, so the one loop in test serves both single-slot and any-slot
         * checks.
         */
        ANY(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

        public static final Codec<Slot> CODEC = StringRepresentable.fromEnum(Slot::values);

        /**
         * The varargs array is stored as given and is not changed after construction.
         */
        private final EquipmentSlot[] slots;

        Slot(EquipmentSlot... slots) {
            this.slots = slots;
        }

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
