/*
 * Keeps every owner's progress in a single world saved-data entry and records which quests and
 * stage owners changed until callers drain them. get loads or creates the store, migrating the
 * legacy flat file only when the new-format file is absent. save and load convert the owner map
 * through the codec and tag it with a format number. Bank adds go through owner, which creates
 * progress on demand. Extracts read through bank, which falls back to a shared empty bank, so an
 * unknown owner yields zero and gets no entry.
 */
package dev.pellatec.embersquesting.progress;

import com.mojang.serialization.Codec;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.ResourceKinds;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/**
 * Server-side per-owner quest progress, persisted alongside each world's saved data.
 */
public final class ProgressStore extends SavedData {
    // Save layout version; saves below 2 get their team claim flags derived on load.
    private static final int FORMAT = 2;
    /**
     * Owner UUIDs are encoded as strings.
     */
    private static final Codec<Map<UUID, OwnerProgress>> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, OwnerProgress.CODEC);
    /**
     * The codec round-trips through a plain CompoundTag, so save and load handle the format number
     * themselves.
     */
    private static final SavedDataType<ProgressStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("embersquesting", "progress"),
            ProgressStore::new,
            CompoundTag.CODEC.xmap(ProgressStore::load, store -> store.save(new CompoundTag())),
            null
    );
    /**
     * Never stored under an owner; the extract methods here only take from it, and taking from an
     * empty bank moves nothing.
     */
    private static final Bank NO_BANK = new Bank();
    /**
     * Record equality turns repeated marks of the same owner and quest into one entry in the dirty
     * set.
     */
    public record Dirty(UUID owner, String questId) {}
    private final Map<UUID, OwnerProgress> owners = new HashMap<>();
    private final Set<Dirty> dirty = new HashSet<>();
    private final Set<UUID> stagesDirty = new HashSet<>();

    public static ProgressStore get(MinecraftServer server) {
        var storage = server.getDataStorage();
        ProgressStore store = storage.get(TYPE);
        if (store == null) {
            java.nio.file.Path data = server.getWorldPath(LevelResource.DATA);
            // The legacy file is only migrated when no new-format file exists yet.
            store = java.nio.file.Files.exists(data.resolve("embersquesting/progress.dat"))
                    ? new ProgressStore()
                    : legacy(data, storage);
            // Registering the instance makes later get calls return this same store.
            storage.set(TYPE, store);
        }
        return store;
    }

    // Reads progress from the old flat file, if there is one.
    private static ProgressStore legacy(java.nio.file.Path data, SavedDataStorage storage) {
        java.nio.file.Path file = data.resolve("embersquesting_progress.dat");
        if (!java.nio.file.Files.exists(file)) return new ProgressStore();
        try {
            // The old file keeps its fields under a data compound; if that compound is missing,
            // the read gives an empty store.
            ProgressStore store = load(storage.readTagFromDisk(file, null, 0).getCompoundOrEmpty("data"));
            // Marking the store dirty gets the migrated progress written in the new format.
            store.setDirty();
            Constants.LOGGER.info("Migrated quest progress from {}", file);
            return store;
        } catch (IOException e) {
            // If the read fails, the world starts with empty progress instead of failing to load.
            Constants.LOGGER.error("Failed to read old quest progress {}", file, e);
            return new ProgressStore();
        }
    }

    /**
     * Creates empty progress the first time an owner is asked for.
     */
    public OwnerProgress owner(UUID owner) {
        return owners.computeIfAbsent(owner, k -> new OwnerProgress());
    }

    public Map<UUID, OwnerProgress> owners() {
        return Collections.unmodifiableMap(owners);
    }

    public void markDirty(UUID owner, String questId) {
        dirty.add(new Dirty(owner, questId));
        setDirty();
    }

    public Bank bank(UUID owner) {
        OwnerProgress progress = owners.get(owner);
        return progress == null ? NO_BANK : progress.bank;
    }

    // An empty bank for an unknown owner creates no entry.
    public void restoreBank(UUID owner, Bank bank) {
        // The given bank object is stored as it is. An empty bank for a known owner replaces that
        // owner's bank, and OwnerProgress then leaves it out when encoding.
        if (bank.isEmpty() && !owners.containsKey(owner)) return;
        owner(owner).bank = bank;
        setDirty();
    }

    /**
     * Creates the owner's entry if needed and marks the store dirty on every call.
     */
    public void addFluid(UUID owner, String fluid, long amount) {
        owner(owner).bank.addFluid(fluid, amount);
        setDirty();
    }

    /**
     * Only a real, non-zero extraction marks the store dirty; simulated calls and unknown owners
     * change nothing.
     */
    public long extractFluid(UUID owner, String fluid, long amount, boolean simulate) {
        long moved = bank(owner).extractFluid(fluid, amount, simulate);
        if (moved > 0L && !simulate) setDirty();
        return moved;
    }

    public void addResource(UUID owner, String kind, String variant, long amount) {
        // Resources are banked under the key ResourceKinds.key builds from kind and variant, so an
        // extraction must pass the same pair.
        owner(owner).bank.addResource(ResourceKinds.key(kind, variant), amount);
        setDirty();
    }

    public long extractResource(UUID owner, String kind, String variant, long amount, boolean simulate) {
        long moved = bank(owner).extractResource(ResourceKinds.key(kind, variant), amount, simulate);
        if (moved > 0L && !simulate) setDirty();
        return moved;
    }

    public void addEnergy(UUID owner, long amount) {
        owner(owner).bank.addEnergy(amount);
        setDirty();
    }

    public long extractEnergy(UUID owner, long amount, boolean simulate) {
        long moved = bank(owner).extractEnergy(amount, simulate);
        if (moved > 0L && !simulate) setDirty();
        return moved;
    }

    /**
     * Clears the progress of the given quests, each under the owner the function picks.
     * Returns how many entries were removed.
     */
    public int reset(java.util.Collection<Quest> quests, java.util.function.Function<Quest, UUID> owner) {
        // Quests whose owner has no progress, or no entry for that quest, are skipped and not
        // counted; each removal is also queued as dirty.
        int cleared = 0;
        for (Quest quest : quests) {
            UUID who = owner.apply(quest);
            OwnerProgress progress = owners.get(who);
            if (progress != null && progress.quests.remove(quest.id()) != null) {
                markDirty(who, quest.id());
                cleared++;
            }
        }
        return cleared;
    }

    /** Forgets every use of the given actions. */
    public void forgetActions(UUID player, Set<String> actionIds) {
        OwnerProgress progress = owners.get(player);
        // A key matches when the text before its first '#' is one of the given ids; for example,
        // gift#3 matches gift. The max with 0 keeps substring from throwing on keys with no '#'.
        java.util.function.Predicate<String> ours = key ->
                actionIds.contains(key.substring(0, Math.max(0, key.indexOf('#'))));
        if (progress != null
                && (progress.usedActions.removeIf(ours) | progress.actionUses.keySet().removeIf(ours))) {
            setDirty();
        }
    }

    public boolean forgetChapter(UUID owner, String id) {
        OwnerProgress progress = owners.get(owner);
        if (progress != null && progress.forgetChapter(id)) {
            setDirty();
            return true;
        }
        return false;
    }

    /** Returns and clears the quests marked dirty since the last drain. */
    public Set<Dirty> drainDirty() {
        // Copying before clearing gives the caller an immutable set that later marks cannot
        // affect.
        Set<Dirty> out = Set.copyOf(dirty);
        dirty.clear();
        return out;
    }

    public void markStagesDirty(UUID owner) {
        stagesDirty.add(owner);
        setDirty();
    }

    public Set<UUID> drainStagesDirty() {
        // Works the same way as drainDirty, for the owners whose stages changed.
        Set<UUID> out = Set.copyOf(stagesDirty);
        stagesDirty.clear();
        return out;
    }

    CompoundTag save(CompoundTag tag) {
        // Writing the current FORMAT makes the next load skip deriving the claim flags.
        tag.putInt("format", FORMAT);
        // getOrThrow throws if encoding fails, so no partial owner map is written.
        tag.put("owners", CODEC.encodeStart(NbtOps.INSTANCE, owners).getOrThrow());
        return tag;
    }

    static ProgressStore load(CompoundTag tag) {
        ProgressStore store = new ProgressStore();
        // A tag without owners, such as a freshly created one, gives an empty store.
        if (!tag.contains("owners")) return store;
        CODEC.parse(NbtOps.INSTANCE, tag.get("owners"))
                .resultOrPartial(error -> Constants.LOGGER.error("Failed to read quest progress: {}", error))
                .ifPresent(store.owners::putAll);
        // Older saves lack the team claim flags; derive them from the per-player claim sets.
        if (tag.getIntOr("format", 0) < 2) {
            // A missing format reads as 0. For example, a quest with one player in claimedBy gets
            // teamClaimed set to true, and empty sets give false.
            store.owners.values().forEach(owner -> owner.quests.values().forEach(p -> {
                p.teamClaimed = !p.claimedBy.isEmpty();
                p.teamAutoClaimed = !p.autoClaimedBy.isEmpty();
            }));
        }
        return store;
    }
}
