// Stand-in for Minecraft's ItemStack: an item, a count and a patch of data components over the item's defaults.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

public final class ItemStack {
    /** The empty stack: air, count 0. */
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    /**
     * Count is not range-checked and air is not refused here; Minecraft's codec keeps count within
     * 1 to 99 and rejects air.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(i, (item, count, patch) -> {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(patch);
        return stack;
    }));

    /** Count first (0 for empty), then the item id and the component patch. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                buf.writeVarInt(stack.getCount());
                if (stack.isEmpty()) return;
                // Writes the item id as text, where Minecraft writes the registry's numeric id.
                buf.writeUtf(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                DataComponentPatch.STREAM_CODEC.encode(buf, stack.getComponentsPatch());
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(buf.readUtf())), count);
                stack.applyComponents(DataComponentPatch.STREAM_CODEC.decode(buf));
                return stack;
            });

    private final Item item;
    private int count;
    /** Set or removed (empty) components over the item's defaults. */
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }
    public ItemStack(Holder<Item> item) { this(item.value(), 1); }
    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || isSameItem(a, b) && a.patch.equals(b.patch);
    }
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.patch.hashCode();
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> typeHolder() { return getItem().builtInRegistryHolder(); }
    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return typeHolder().is(tag); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void grow(int by) { count += by; }
    public void shrink(int by) { count -= by; }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = new ItemStack(item, n);
        out.patch.putAll(patch);
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> set = patch.get(type);
        if (set != null) return (T) set.orElse(null);
        return isEmpty() ? null : item.components().get(type);
    }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
    public boolean has(DataComponentType<?> type) { return get(type) != null; }
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) return remove(type);
        patch.put(type, Objects.equals(value, item.components().get(type)) ? null : Optional.of(value));
        patch.values().removeIf(Objects::isNull);
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (item.components().has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public boolean isComponentsPatchEmpty() {
        return patch.isEmpty();
    }

    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> put(builder, type, value));
        return builder.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentPatch.Builder builder, DataComponentType<T> type, Optional<?> value) {
        if (value.isPresent()) builder.set(type, (T) value.get());
        else builder.remove(type);
    }
    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : changes.entrySet()) {
            if (e.getValue().isPresent()) set((DataComponentType<Object>) e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }
    /** The item's defaults with this stack's patch applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        DataComponentMap defaults = getItem().components();
        for (DataComponentType<?> type : defaults.keySet()) set(builder, type, defaults.get(type));
        patch.forEach((type, value) -> set(builder, type, value.orElse(null)));
        return builder.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    /**
     * Ignores the unbreakable component, which Minecraft also checks.
     */
    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    /**
     * Clamped only below; Minecraft also caps damage at the maximum damage.
     */
    public int getDamageValue() { return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0)); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    /**
     * Minecraft raises rarity for enchanted stacks; here it is the component alone.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }
    /**
     * Always false, while Minecraft checks for enchantments, so foil by default comes only from
     * the glint override.
     */
    public boolean isEnchanted() { return false; }
    public boolean hasFoil() {
        Boolean glint = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glint != null ? glint : getItem().isFoil(this);
    }
    /**
     * Always empty; Minecraft asks the item for its tooltip image.
     */
    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return Optional.empty(); }
    public String getDescriptionId() { return getItem().getDescriptionId(); }
    public MutableComponent getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return (custom != null ? custom : getItem().getName(this)).copy();
    }
    /** The hover name in brackets, as chat shows a stack. */
    public Component getDisplayName() {
        // Lacks Minecraft's item hover event and its italics for custom names.
        return Component.literal("[").append(getHoverName()).append("]").withStyle(getRarity().color());
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
