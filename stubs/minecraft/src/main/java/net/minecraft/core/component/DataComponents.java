// Stand-in for Minecraft's DataComponents: the vanilla component types the mod names.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.equine.Variant;
import net.minecraft.world.entity.animal.feline.CatVariant;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.frog.FrogVariant;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.wolf.WolfVariant;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.LodestoneTracker;

public final class DataComponents {
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(ExtraCodecs.POSITIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /**
     * In this stub rarity, food, potion contents and lodestone tracker get no network codec,
     * unlike the game, so the patch stream codec drops them when encoding.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b.persistent(StringRepresentable.fromEnum(Rarity::values)));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(ExtraCodecs.NON_NEGATIVE_INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", b -> b.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    public static final DataComponentType<FoodProperties> FOOD = register("food", b -> b.persistent(FoodProperties.DIRECT_CODEC));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", b -> b.persistent(PotionContents.CODEC));
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker", b -> b.persistent(LodestoneTracker.CODEC));
    // Entity variants are set on living mobs only here, so they carry no codec.
    public static final DataComponentType<Holder<WolfVariant>> WOLF_VARIANT = register("wolf/variant", b -> b);
    public static final DataComponentType<Holder<CatVariant>> CAT_VARIANT = register("cat/variant", b -> b);
    public static final DataComponentType<Holder<FrogVariant>> FROG_VARIANT = register("frog/variant", b -> b);
    public static final DataComponentType<Rabbit.Variant> RABBIT_VARIANT = register("rabbit/variant", b -> b);
    public static final DataComponentType<Fox.Variant> FOX_VARIANT = register("fox/variant", b -> b);
    public static final DataComponentType<Variant> HORSE_VARIANT = register("horse/variant", b -> b);
    public static final DataComponentType<Llama.Variant> LLAMA_VARIANT = register("llama/variant", b -> b);
    public static final DataComponentType<MushroomCow.Variant> MOOSHROOM_VARIANT = register("mooshroom/variant", b -> b);
    public static final DataComponentType<Parrot.Variant> PARROT_VARIANT = register("parrot/variant", b -> b);
    public static final DataComponentType<Axolotl.Variant> AXOLOTL_VARIANT = register("axolotl/variant", b -> b);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), builder.apply(DataComponentType.builder()).build());
    }
}
