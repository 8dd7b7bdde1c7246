/*
 * Keeps a registry of condition types keyed by name, and builds the codec that reads and writes
 * any Condition from one map. Decoding reads the "type" name, looks it up, and lets that type's
 * map codec read the remaining fields. It then reads an optional "at" field and wraps the result
 * in an AtCondition when that field says target. The static type fields below fill the registry as
 * the class initializes. The any and all codecs read CODEC back, which lets conditions nest.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Condition type registry plus the polymorphic {@link Codec} for {@link Condition}.
 */
public final class Conditions {

    /**
     * This field must stay above the registration fields: static initializers run in source order,
     * and register would otherwise meet a null map.
     */
    private static final Map<String, ConditionType<?>> TYPES = new LinkedHashMap<>();

    /**
     * An unregistered name decodes to an error result that names it. Encoding writes the type's
     * name.
     */
    private static final Codec<ConditionType<?>> TYPE_CODEC = Codec.STRING.comapFlatMap(
            name -> {
                ConditionType<?> type = TYPES.get(name);
                return type == null
                        ? DataResult.error(() -> "Unknown condition type: " + name)
                        : DataResult.success(type);
            },
            ConditionType::name);

    /**
     * Encoding unwraps an AtCondition so the inner condition is dispatched under its own type, and
     * writes at as target for a wrapper and player otherwise. For example,
     * {"type":"biome","biome":"minecraft:plains","at":"target"} decodes to an AtCondition around
     * the BiomeCondition. The same map without at, or with at player, gives the bare
     * BiomeCondition. An all condition marked at target has its against call test every child at
     * the target position. Registry lookups happen inside the lambda at decode time, so building
     * this before any type is registered works.
     */
    public static final Codec<Condition> CODEC = RecordCodecBuilder.<Condition>mapCodec(instance -> instance.group(
            TYPE_CODEC.dispatchMap("type", Condition::type, ConditionType::codec)
                    .forGetter(c -> c instanceof AtCondition at ? at.inner() : c),
            AtCondition.Where.CODEC.optionalFieldOf("at", AtCondition.Where.PLAYER)
                    .forGetter(c -> c instanceof AtCondition ? AtCondition.Where.TARGET : AtCondition.Where.PLAYER))
            .apply(instance, (condition, at) ->
                    at == AtCondition.Where.TARGET ? new AtCondition(condition) : condition)).codec();

    /**
     * Each registration runs as the class initializes, in declaration order. A repeated name would
     * throw here and abort class initialization.
     */
    public static final ConditionType<HoldingCondition> HOLDING = register("holding", HoldingCondition.CODEC);
    public static final ConditionType<InventoryCondition> INVENTORY = register("inventory", InventoryCondition.CODEC);
    public static final ConditionType<EquippedCondition> EQUIPPED = register("equipped", EquippedCondition.CODEC);
    public static final ConditionType<CuriosCondition> CURIOS = register("curios", CuriosCondition.CODEC);
    public static final ConditionType<BiomeCondition> BIOME = register("biome", BiomeCondition.CODEC);
    public static final ConditionType<DimensionCondition> DIMENSION = register("dimension", DimensionCondition.CODEC);
    public static final ConditionType<TimeCondition> TIME = register("time", TimeCondition.CODEC);
    public static final ConditionType<StatCondition> STAT = register("stat", StatCondition.CODEC);
    public static final ConditionType<PlayerDataCondition> PLAYER_DATA = register("player_data", PlayerDataCondition.CODEC);
    public static final ConditionType<EffectCondition> EFFECT = register("effect", EffectCondition.CODEC);
    public static final ConditionType<StageCondition> STAGE = register("stage", StageCondition.CODEC);
    public static final ConditionType<KubeJsCondition> KUBEJS = register("kubejs", KubeJsCondition.CODEC);
    public static final ConditionType<GameModeCondition> GAMEMODE = register("gamemode", GameModeCondition.CODEC);
    public static final ConditionType<NotCondition> NOT = register("not", NotCondition.CODEC);
    public static final ConditionType<AnyCondition> ANY = register("any", AnyCondition.CODEC);
    public static final ConditionType<AllCondition> ALL = register("all", AllCondition.CODEC);

    public static final ConditionType<WeatherCondition> WEATHER = register("weather", WeatherCondition.CODEC);
    public static final ConditionType<MoonPhaseCondition> MOON_PHASE = register("moon_phase", MoonPhaseCondition.CODEC);
    public static final ConditionType<AreaCondition> AREA = register("area", AreaCondition.CODEC);
    public static final ConditionType<HeightCondition> HEIGHT = register("height", HeightCondition.CODEC);
    public static final ConditionType<StructureCondition> STRUCTURE = register("structure", StructureCondition.CODEC);
    public static final ConditionType<SkyCondition> SKY = register("sky", SkyCondition.CODEC);
    public static final ConditionType<LightCondition> LIGHT = register("light", LightCondition.CODEC);
    public static final ConditionType<StateCondition> STATE = register("state", StateCondition.CODEC);
    public static final ConditionType<RidingCondition> RIDING = register("riding", RidingCondition.CODEC);
    public static final ConditionType<HealthCondition> HEALTH = register("health", HealthCondition.CODEC);
    public static final ConditionType<HungerCondition> HUNGER = register("hunger", HungerCondition.CODEC);
    public static final ConditionType<XpLevelCondition> XP_LEVEL = register("xp_level", XpLevelCondition.CODEC);
    public static final ConditionType<AdvancementCondition> ADVANCEMENT = register("advancement", AdvancementCondition.CODEC);
    public static final ConditionType<QuestCondition> QUEST = register("quest", QuestCondition.CODEC);
    public static final ConditionType<ScoreCondition> SCORE = register("score", ScoreCondition.CODEC);
    public static final ConditionType<TagCondition> TAG = register("tag", TagCondition.CODEC);
    public static final ConditionType<TeamCondition> TEAM = register("team", TeamCondition.CODEC);
    public static final ConditionType<DifficultyCondition> DIFFICULTY = register("difficulty", DifficultyCondition.CODEC);
    public static final ConditionType<DayCondition> DAY = register("day", DayCondition.CODEC);
    public static final ConditionType<PredicateCondition> PREDICATE = register("predicate", PredicateCondition.CODEC);
    public static final ConditionType<NearEntityCondition> NEAR_ENTITY = register("near_entity", NearEntityCondition.CODEC);
    public static final ConditionType<StandingOnCondition> STANDING_ON = register("standing_on", StandingOnCondition.CODEC);
    public static final ConditionType<ModLoadedCondition> MOD_LOADED = register("mod_loaded", ModLoadedCondition.CODEC);

    private Conditions() {
    }

    /**
     * Returns null for a name that was never registered.
     */
    public static @Nullable ConditionType<?> type(String id) {
        return TYPES.get(id);
    }

    /**
     * Stores the new type under its name. A taken name throws IllegalStateException and the first
     * registration stays, because putIfAbsent never replaces an existing entry.
     */
    public static <T extends Condition> ConditionType<T> register(String id, MapCodec<T> codec) {
        ConditionType<T> type = new ConditionType<>(id, codec);
        if (TYPES.putIfAbsent(id, type) != null) {
            throw new IllegalStateException("Condition type already registered: " + id);
        }
        return type;
    }
}
