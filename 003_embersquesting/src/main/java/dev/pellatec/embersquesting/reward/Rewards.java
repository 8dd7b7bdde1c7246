/*
 * Keeps a name-keyed table of reward types and builds the codecs that turn reward maps into Reward
 * objects. Each static RewardType field registers itself into TYPES during class initialization.
 * Decoding reads the "type" key and finds the registered type, which decodes the rest of the map.
 * CODEC then reads the shared flag keys from that same map and wraps the result with
 * FlaggedReward.of. The two helpers classify reward lists for bulk claiming.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Registry / dispatcher for the reward types. */
public final class Rewards {

    /**
     * Declared before the register calls below because static initializers run in text order;
     * placed after them, it would still be null when register runs. LinkedHashMap keeps
     * registration order.
     */
    private static final Map<String, RewardType<?>> TYPES = new LinkedHashMap<>();
    private static final Codec<RewardType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
        name -> {
            // An unregistered name becomes a DataResult error rather than an exception, so "type":
            // "gold" fails the decode with "Unknown reward type: gold".
            RewardType<?> type = TYPES.get(name);
            return type == null
                ? DataResult.error(() -> "Unknown reward type: " + name)
                : DataResult.success(type);
        },
        RewardType::name);

    /**
     * The type name sits in the same map as the body fields under the "type" key, and encoding
     * writes RewardType::name back there.
     */
    public static final MapCodec<Reward> MAP_CODEC = TYPE_CODEC.dispatchMap("type", Reward::type, RewardType::codec);

    /** Wraps reward bodies so every reward can carry the auto, claim_all, team and display flags. */
    public static final Codec<Reward> CODEC = RecordCodecBuilder.<Reward>mapCodec(
        instance -> instance.group(
            MAP_CODEC.forGetter(Reward::base),
            Reward.Auto.CODEC.optionalFieldOf("auto", Reward.Auto.MANUAL).forGetter(Reward::auto),
            Codec.BOOL.optionalFieldOf("claim_all", true).forGetter(Reward::claimAll),
            Codec.BOOL.optionalFieldOf("team_reward", false).forGetter(Reward::team),
            Codec.STRING.optionalFieldOf("title", "").forGetter(r -> r instanceof FlaggedReward f ? f.title() : ""),
            Codec.STRING.optionalFieldOf("icon", "").forGetter(r -> r instanceof FlaggedReward f ? f.iconSpec() : ""))
            .apply(instance, (base, auto, claimAll, team, title, icon) -> FlaggedReward.of(base, auto, claimAll, team, title, icon)))
            .codec();

    public static final RewardType<ItemReward> ITEM = register("item", ItemReward.CODEC);
    public static final RewardType<LootTableReward> LOOT_TABLE = register("loot_table", LootTableReward.CODEC);
    public static final RewardType<CommandReward> COMMAND = register("command", CommandReward.CODEC);
    public static final RewardType<XpReward> XP = register("xp", XpReward.CODEC);
    public static final RewardType<StageReward> STAGE = register("stage", StageReward.CODEC);
    public static final RewardType<ChoiceReward> CHOICE = register("choice", ChoiceReward.CODEC);
    public static final RewardType<RandomReward> RANDOM = register("random", RandomReward.CODEC);
    public static final RewardType<CustomReward> CUSTOM = register("custom", CustomReward.CODEC);
    public static final RewardType<EffectReward> EFFECT = register("effect", EffectReward.CODEC);
    public static final RewardType<AttributeReward> ATTRIBUTE = register("attribute", AttributeReward.CODEC);
    public static final RewardType<TableReward> TABLE = register("table", TableReward.CODEC);
    public static final RewardType<ChapterReward> CHAPTER = register("chapter", ChapterReward.CODEC);
    public static final RewardType<LocateReward> LOCATE = register("locate", LocateReward.CODEC);
    public static final RewardType<RecipeReward> RECIPE = register("recipe", RecipeReward.CODEC);
    public static final RewardType<AdvancementReward> ADVANCEMENT = register("advancement", AdvancementReward.CODEC);
    public static final RewardType<FluidReward> FLUID = register("fluid", FluidReward.CODEC);
    public static final RewardType<EnergyReward> ENERGY = register("energy", EnergyReward.CODEC);
    public static final RewardType<ResourceReward> RESOURCE = register("resource", ResourceReward.CODEC);

    private Rewards() {
    }

    /**
     * Returns null for any name never passed to register.
     */
    @Nullable
    public static RewardType<?> type(String name) {
        return TYPES.get(name);
    }

    /** True when the reward (possibly wrapped in a table choice) is a player pick. */
    public static boolean choosing(Reward reward) {
        // && binds tighter than ||, so a TableReward counts only in CHOICE mode and a RANDOM table
        // is not a pick; both checks look at base().
        return reward.base() instanceof ChoiceReward || reward.base() instanceof TableReward table && table.mode() == TableReward.Mode.CHOICE;
    }

    /**
     * True when every reward may be taken by a bulk "claim all": no player choices,
     * and every manual reward must opt in with the {@code claim_all} flag
     * (non-manual rewards always qualify).
     */
    public static boolean inClaimAll(List<Reward> rewards) {
        // An empty list yields true. One manual reward with claim_all false makes the whole list
        // fail, while the same reward with any other auto value passes.
        return rewards.stream().allMatch(r -> !choosing(r) && (r.auto() != Reward.Auto.MANUAL || r.claimAll()));
    }

    public static <T extends Reward> RewardType<T> register(String name, MapCodec<T> codec) {
        RewardType<T> type = new RewardType<>(name, codec);
        // putIfAbsent keeps the first registration and a repeated name throws; during this class's
        // static setup that exception aborts class initialization.
        if (TYPES.putIfAbsent(name, type) != null) {
            throw new IllegalStateException("Reward type already registered: " + name);
        }
        return type;
    }
}
