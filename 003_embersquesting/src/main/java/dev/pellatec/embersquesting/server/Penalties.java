/*
 * Keeps timed attribute penalties as a list of entries in the player's persistent-data tag and
 * mirrors each one as a transient attribute modifier. add records an entry and applies it at once.
 * sweep drops entries whose expiry tick has passed and removes their modifiers. reapply sweeps
 * first and then re-adds what remains, since transient modifiers are not saved with the
 * attributes.
 */
package dev.pellatec.embersquesting.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.jetbrains.annotations.Nullable;

/**
 * Timed attribute modifiers stored and swept on the player's persistent-data tag, so they can be
 * reapplied as transient modifiers and removed once they expire.
 */
public final class Penalties {
    static final String KEY = "embersquesting:penalties";

    /**
     * One penalty: a modifier id unique to each call to add, the target attribute's registry id,
     * and the absolute game tick at which it lapses.
     */
    record Entry(Identifier id, Identifier attribute, double amount, AttributeModifier.Operation operation,
                 long expiresAt) {
        static final Codec<List<Entry>> LIST = RecordCodecBuilder.<Entry>create(instance -> instance.group(
                        Identifier.CODEC.fieldOf("id").forGetter(Entry::id),
                        Identifier.CODEC.fieldOf("attribute").forGetter(Entry::attribute),
                        Codec.DOUBLE.fieldOf("amount").forGetter(Entry::amount),
                        AttributeModifier.Operation.CODEC.fieldOf("operation").forGetter(Entry::operation),
                        Codec.LONG.fieldOf("expires_at").forGetter(Entry::expiresAt))
                .apply(instance, Entry::new)).listOf();
    }

    private Penalties() {}

    public static void add(ServerPlayer player, Identifier attribute, double amount,
                           AttributeModifier.Operation operation, int seconds) {
        // Seconds become ticks at 20 per second, in long arithmetic, so 30 seconds at game time
        // 1000 expires at tick 1600.
        Entry entry = new Entry(Identifier.fromNamespaceAndPath("embersquesting", "penalty/" + UUID.randomUUID()),
                attribute, amount, operation, player.level().getGameTime() + seconds * 20L);
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        // Copied into a mutable list because read can return an immutable one.
        List<Entry> entries = new ArrayList<>(read(data));
        entries.add(entry);
        write(data, entries);
        apply(player, entry);
    }

    /** Sweeps expired penalties, then re-adds the persisted modifiers. */
    public static void reapply(ServerPlayer player) {
        sweep(player);
        // Sweeping first keeps lapsed entries from being added back.
        read(PlatformHelper.getInstance().persistentData(player)).forEach(entry -> apply(player, entry));
    }

    /** Lapses expired penalties and removes their modifiers. */
    public static void sweep(ServerPlayer player) {
        CompoundTag data = PlatformHelper.getInstance().persistentData(player);
        if (!data.contains(KEY)) return;
        List<Entry> entries = read(data);
        List<Entry> live = live(entries, player.level().getGameTime());
        // Equal sizes mean nothing lapsed, so no modifier is removed and the tag is not rewritten.
        if (live.size() == entries.size()) return;
        for (Entry entry : entries) {
            if (!live.contains(entry)) {
                AttributeInstance instance = instance(player, entry);
                if (instance != null) instance.removeModifier(entry.id);
            }
        }
        write(data, live);
    }

    static List<Entry> live(List<Entry> entries, long now) {
        // The comparison is strictly greater, so an entry expiring at tick 1600 is already dropped
        // when now is 1600.
        return entries.stream().filter(entry -> entry.expiresAt > now).toList();
    }

    static List<Entry> read(CompoundTag data) {
        // A damaged tag is logged, and the partly decoded list is kept if there is one; otherwise
        // the player has no penalties.
        return data.contains(KEY)
                ? Entry.LIST.parse(NbtOps.INSTANCE, data.get(KEY)).resultOrPartial(Constants.LOGGER::warn).orElse(List.of())
                : List.of();
    }

    static void write(CompoundTag data, List<Entry> entries) {
        // An empty list removes the key, so sweep returns early for players with no penalties.
        if (entries.isEmpty()) data.remove(KEY);
        else data.put(KEY, Entry.LIST.encodeStart(NbtOps.INSTANCE, entries).getOrThrow());
    }

    private static void apply(ServerPlayer player, Entry entry) {
        AttributeInstance instance = instance(player, entry);
        if (instance != null) {
            // The modifier is added or updated by id, so repeated reapply calls don't stack the
            // same penalty.
            instance.addOrUpdateTransientModifier(new AttributeModifier(entry.id, entry.amount, entry.operation));
        }
    }

    private static @Nullable AttributeInstance instance(ServerPlayer player, Entry entry) {
        // An attribute id missing from the registry, or one the player lacks, gives null, and the
        // entry is then skipped.
        return BuiltInRegistries.ATTRIBUTE.get(entry.attribute).map(player::getAttribute).orElse(null);
    }
}
