/*
 * Checks a loaded quest book and returns every problem found as a list instead of throwing.
 * validate needs no running world: it checks each quest's id, aliases, dependencies, reveal list,
 * tasks, description blocks and rewards, then each chapter's decorations, click rules, center
 * quest and marker, then searches for dependency cycles, and finally appends whatever
 * worldProblems supplies. world runs against a live registry lookup plus sets of advancements,
 * loot tables, predicates, dimensions and recipes. Both passes build the same Walk, which collects
 * registry references, component patches, script needs and misplaced conditions, each tagged with
 * its source file. validate resolves the references that have a built-in registry, and world
 * resolves the rest.
 */
package dev.pellatec.embersquesting.data;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.client.content.SceneSampler;
import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Cost;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.ItemFilter;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.conditions.AdvancementCondition;
import dev.pellatec.embersquesting.quest.conditions.AllCondition;
import dev.pellatec.embersquesting.quest.conditions.AnyCondition;
import dev.pellatec.embersquesting.quest.conditions.AreaCondition;
import dev.pellatec.embersquesting.quest.conditions.AtCondition;
import dev.pellatec.embersquesting.quest.conditions.BiomeCondition;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.CuriosCondition;
import dev.pellatec.embersquesting.quest.conditions.DimensionCondition;
import dev.pellatec.embersquesting.quest.conditions.EffectCondition;
import dev.pellatec.embersquesting.quest.conditions.EquippedCondition;
import dev.pellatec.embersquesting.quest.conditions.HoldingCondition;
import dev.pellatec.embersquesting.quest.conditions.InventoryCondition;
import dev.pellatec.embersquesting.quest.conditions.KubeJsCondition;
import dev.pellatec.embersquesting.quest.conditions.NearEntityCondition;
import dev.pellatec.embersquesting.quest.conditions.NotCondition;
import dev.pellatec.embersquesting.quest.conditions.PredicateCondition;
import dev.pellatec.embersquesting.quest.conditions.QuestCondition;
import dev.pellatec.embersquesting.quest.conditions.RidingCondition;
import dev.pellatec.embersquesting.quest.conditions.StandingOnCondition;
import dev.pellatec.embersquesting.quest.conditions.StatCondition;
import dev.pellatec.embersquesting.quest.conditions.StructureCondition;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Blueprint;
import dev.pellatec.embersquesting.quest.content.ButtonContent;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.Cue;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.MediaFormat;
import dev.pellatec.embersquesting.quest.content.MediaTrigger;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.content.VideoContent;
import dev.pellatec.embersquesting.quest.tasks.AdvancementTask;
import dev.pellatec.embersquesting.quest.tasks.BlockRef;
import dev.pellatec.embersquesting.quest.tasks.BreakBlockTask;
import dev.pellatec.embersquesting.quest.tasks.BuildTask;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.CriterionTask;
import dev.pellatec.embersquesting.quest.tasks.EffectTask;
import dev.pellatec.embersquesting.quest.tasks.EnergyTask;
import dev.pellatec.embersquesting.quest.tasks.FluidTask;
import dev.pellatec.embersquesting.quest.tasks.ItemStatTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.KillTask;
import dev.pellatec.embersquesting.quest.tasks.ListenTask;
import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.ObserveTask;
import dev.pellatec.embersquesting.quest.tasks.PlaceBlockTask;
import dev.pellatec.embersquesting.quest.tasks.ResourceTask;
import dev.pellatec.embersquesting.quest.tasks.StatTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.AdvancementReward;
import dev.pellatec.embersquesting.reward.AttributeReward;
import dev.pellatec.embersquesting.reward.ChapterReward;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.EffectReward;
import dev.pellatec.embersquesting.reward.FlaggedReward;
import dev.pellatec.embersquesting.reward.FluidReward;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.LocateReward;
import dev.pellatec.embersquesting.reward.LootTableReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.RecipeReward;
import dev.pellatec.embersquesting.reward.ResourceReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Whole pack checks once everything has loaded: cycles and unknown ids, the ones that would otherwise pass.
 */
public final class QuestValidator {

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private QuestValidator() {
    }

    /** The key an alias is stored and compared under: short aliases read as the quest's own chapter. */
    public static String aliasKey(Quest quest, String alias) {
        // An alias that already contains a slash is taken as chapter-qualified and returned
        // unchanged; otherwise the quest's chapter is put in front, so alias intro on a quest in
        // chapter basics becomes basics/intro. Dependency refs get the same prefix rule further
        // down, so aliases and quest ids are compared in one chapter/name space.
        return alias.contains("/") ? alias : quest.chapter() + "/" + alias;
    }

    /** Known world-view ids, or null when they aren't available, which skips the chapter world check. */
    public static Supplier<@Nullable Set<Identifier>> worlds = () -> null;

    /** Extra problems appended at the end of validate. */
    public static Supplier<List<Problem>> worldProblems = List::of;

    /**
     * Checks every quest, reward table and chapter of the book and collects what is wrong with them.
     *
     * @param failed quest ids that failed to load, in full chapter/name form, so a dependency on one of them is
     *               reported as such instead of as an unknown dependency.
     * @param pack   the config pack folder, or null.
     */
    public static List<Problem> validate(QuestBook book, Set<String> failed, @Nullable Path pack) {
        // Problems are appended in the order they are found: per-quest checks, built-in registry
        // references, misplaced at conditions, resource kinds, unknown quest conditions, chapter
        // checks, cycles, then worldProblems.
        List<Problem> problems = new ArrayList<>();
        // Maps each alias key to the first quest id that claimed it, across the whole book. A
        // later claim is reported with that first owner, so which quest is blamed follows the
        // iteration order of book.quests().
        Map<String, String> aliasOwners = new HashMap<>();
        // Built once before the loop because a Listen task is checked against media sources used
        // anywhere in the book, not only in its own quest.
        Set<String> played = played(book);

        for (Quest quest : book.quests().values()) {
            // Quest ids are in chapter/name form, as the alias and dependency checks show, so the
            // problem file for basics/intro is basics/intro.json.
            String file = quest.id() + ".json";
            // Identifier path rules allow '/', so a chapter/name id passes as long as every
            // character is in the allowed set.
            if (!Identifier.isValidPath(quest.id())) {
                problems.add(new Problem(file, "Id must be lowercase a-z, 0-9, '_', '-', '.' so commands can address it"));
            }
            if (!book.chapters().containsKey(quest.chapter())) {
                problems.add(new Problem(file, "Unknown chapter " + quest.chapter()));
            }
            // Each alias gives at most one problem. A key equal to a quest id is reported and does
            // not claim the key. Otherwise putIfAbsent stores the owner and returns the earlier
            // owner when the key is taken. A quest that lists the same alias twice is reported as
            // colliding with itself.
            for (String alias : quest.aliases()) {
                String key = aliasKey(quest, alias);
                if (book.quests().containsKey(key)) {
                    problems.add(new Problem(file, "Alias " + key + " collides with a quest id"));
                } else if (aliasOwners.putIfAbsent(key, quest.id()) != null) {
                    problems.add(new Problem(file, "Alias " + key + " is already used by " + aliasOwners.get(key)));
                }
            }

            // The method reference turns the stream from refs() into an Iterable, so a plain for
            // loop with continue can walk it.
            Dependencies deps = quest.deps();
            for (String ref : (Iterable<String>) deps.refs()::iterator) {
                // A non-null result marks a ref that names a whole chapter rather than a quest.
                // Such refs get only the chapter checks and then skip the quest lookups through
                // continue.
                String chapter = Dependencies.chapter(ref);
                if (chapter != null) {
                    if (!book.chapters().containsKey(chapter)) {
                        problems.add(new Problem(file, "Unknown chapter " + chapter + " in dependency " + ref));
                    } else if (chapter.equals(quest.chapter()) && ownChapterBlocks(book, quest, deps, ref)) {
                        problems.add(new Problem(file, "Depends on its own chapter, which can never complete while this quest is required"));
                    } else if (!deps.exclusive().contains(ref) && book.chapterQuests(chapter).stream().allMatch(book::alwaysHidden)) {
                        problems.add(new Problem(file, "Dependency " + ref + " never completes: chapter " + chapter
                                + " has no quests that count toward completion"));
                    }
                    continue;
                }
                // A null result means the ref matches no quest or alias in the book.
                String target = book.canonical(ref);
                // Same prefix rule as aliasKey, so the ref can be compared with the full ids in
                // failed.
                String full = ref.contains("/") ? ref : quest.chapter() + "/" + ref;
                // The failed set is only consulted for refs that do not resolve. A resolved ref is
                // never reported as failed, and an unresolved ref not in failed is reported as
                // unknown.
                if (target == null && failed.contains(full)) {
                    problems.add(new Problem(file, "Depends on " + full + ", which failed to load"));
                } else if (target == null) {
                    problems.add(new Problem(file, "Unknown dependency " + ref));
                } else if (target.equals(quest.id()) && !deps.exclusive().contains(ref)) {
                    problems.add(new Problem(file, "Depends on itself"));
                }
            }
            // Each quest in invisible_until_quests has to resolve, must not be this quest, and
            // must not require this quest through hard dependencies. Otherwise the quest that
            // should reveal this one could never complete before this quest is revealed.
            for (String ref : quest.reveal().untilQuests()) {
                String target = book.canonical(ref);
                if (target == null) {
                    problems.add(new Problem(file, "Unknown quest " + ref + " in invisible_until_quests"));
                } else if (target.equals(quest.id())) {
                    problems.add(new Problem(file, "invisible_until_quests lists the quest itself, it can never be revealed"));
                } else if (needs(book, target, quest.id(), new HashSet<>())) {
                    problems.add(new Problem(file, "invisible_until_quests lists " + ref + ", which depends on this quest, so it can never be revealed"));
                }
            }
            // refs() is called again here, and findAny on an empty stream shows that the quest has
            // no dependency of any kind.
            if (quest.visibility() == Visibility.HIDDEN && deps.refs().findAny().isEmpty()) {
                problems.add(new Problem(file, "Hidden quest has no dependencies, it can never be revealed"));
            }
            // Only rewards whose auto mode is MANUAL are counted, because an always hidden quest
            // never offers a claim.
            if (book.alwaysHidden(quest) && quest.rewards().stream().anyMatch(reward -> reward.auto() == Reward.Auto.MANUAL)) {
                problems.add(new Problem(file, "Always hidden quest has a reward without auto, it can never be claimed"));
            }
            // Example: min listing three quests with count 4 can never be met and is reported;
            // count 3 passes.
            if (deps.minCount() > deps.min().size()) {
                problems.add(new Problem(file, "min.count " + deps.minCount() + " exceeds " + deps.min().size() + " listed quests"));
            }
            // Example: complete.min 3 on a quest with two tasks can never be met; complete.min
            // equal to the task count passes.
            if (quest.complete().min() > quest.tasks().size()) {
                problems.add(new Problem(file, "complete.min " + quest.complete().min() + " exceeds " + quest.tasks().size() + " tasks"));
            }
            // Each exclusive ref that resolves to another quest must be listed back. The other
            // quest's refs are canonicalized before the comparison, so an alias on either side
            // still matches. A ref that does not resolve, or resolves to this quest, is skipped
            // here.
            for (String ref : deps.exclusive()) {
                Quest other = book.quest(ref);
                if (other != null && other != quest
                        && other.deps().exclusive().stream().noneMatch(back -> quest.id().equals(book.canonical(back)))) {
                    problems.add(new Problem(file, "Exclusive with " + other.id() + " but not the other way around"));
                }
            }

            // Only the component part of the icon spec is parsed here; the icon's item id is
            // checked through the walk.
            components(quest.icon(), file, problems);

            // Description lines are Either values, and only the right side, a content block, is
            // checked. cues runs here because media triggers in a description depend on this
            // quest's accept, fail and reward setup.
            quest.description().forEach(line -> line.ifRight(c -> {
                content(c, file, pack, problems);
                cues(quest, c, file, problems);
            }));
            for (Task task : quest.tasks()) {
                // Checks look at the wrapped task, while task itself is still tested for
                // ConditionedTask to report conditions that cannot apply to it.
                Task inner = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
                if (inner instanceof EnergyTask energy) {
                    // Only a max_input strictly above the amount is reported: with amount 1000,
                    // max_input 1000 passes and 1001 is reported.
                    if (energy.maxInput().filter(max -> max > energy.amount()).isPresent()) {
                        problems.add(new Problem(file, "Energy task max_input " + energy.maxInput().get() + " is above its amount " + energy.amount()));
                    }
                    // The wrapper is tested on task, not inner, so any condition on an energy task
                    // is reported.
                    if (task instanceof ConditionedTask) {
                        problems.add(new Problem(file, "Energy task while conditions only apply while the block's placer is online"));
                    }
                    // Any start condition at all triggers this, whatever its type.
                    if (!quest.start().isEmpty()) {
                        problems.add(new Problem(file, "Start conditions need an online player, so quest screens cannot start this energy quest"));
                    }
                }
                if (inner instanceof ResourceTask resource) {
                    if (resource.maxInput().filter(max -> max > resource.amount()).isPresent()) {
                        problems.add(new Problem(file, "Resource task max_input " + resource.maxInput().get()
                                + " is above its amount " + resource.amount()));
                    }
                    // The kind is compared against the mana kind's id, so any max_input on a mana
                    // task is reported, even one within the amount.
                    if (resource.maxInput().isPresent() && resource.kind().equals(ResourceKinds.MANA.id())) {
                        problems.add(new Problem(file, "Resource botania:mana"
                                + " tasks cannot use max_input, mana bursts lose whatever the cap refuses"));
                    }
                    if (task instanceof ConditionedTask) {
                        problems.add(new Problem(file, "Resource task while conditions only apply while the block's placer is online"));
                    }
                    if (!quest.start().isEmpty()) {
                        problems.add(new Problem(file, "Start conditions need an online player, so quest screens cannot start this resource quest"));
                    }
                }
                // Only a present components part of the match is reported; item, tag and filter
                // parts are allowed.
                if (inner instanceof ItemStatTask stat && stat.match().components().isPresent()) {
                    problems.add(new Problem(file, "A " + stat.type().name() + " task only sees the item, so its components never match"));
                }
                // Only tasks whose inner task is a BuildTask are checked, so a conditioned build
                // task is checked too.
                if (inner instanceof BuildTask build) {
                    build(build, file, pack, problems);
                }
                // The source must first pass the same media checks as video and audio blocks. It
                // then has to appear among the played sources as the exact same string, so a
                // differently written form of the same id is reported.
                if (inner instanceof ListenTask listen) {
                    media("Listen task", listen.source(), ListenTask.EXTENSIONS, file, pack, problems);
                    if (!played.contains(listen.source())) {
                        problems.add(new Problem(file, "Listen task source " + listen.source() + " is not used by any video or audio block"));
                    }
                }
            }
            // The unknown block's description gets the same content checks as a normal
            // description, plus outside for media triggers and reveal dividers, and it rejects
            // buttons and locate blocks. cues is not run here because outside already reports any
            // trigger.
            quest.unknown().ifPresent(unknown -> unknown.description().forEach(line -> line.ifRight(c -> {
                content(c, file, pack, problems);
                outside(c, file, problems);
                if (c instanceof ButtonContent || c instanceof LocateContent) {
                    problems.add(new Problem(file, "Buttons and locate blocks do nothing in unknown.description"));
                }
            })));

            // Each check looks at reward.base(), the same value the walk switches on.
            for (Reward reward : quest.rewards()) {
                if (reward.base() instanceof TableReward table && !book.tables().containsKey(table.table())) {
                    problems.add(new Problem(file, "Unknown reward table " + table.table()));
                }
                // Namespace and path are compared separately, so the check matches minecraft:empty
                // exactly.
                if (reward.base() instanceof FluidReward fluid && fluid.fluid().getPath().equals("empty") && fluid.fluid().getNamespace().equals("minecraft")) {
                    problems.add(new Problem(file, "Fluid reward needs a fluid, not minecraft:empty"));
                }
                if (reward.base() instanceof ChapterReward chapter && !book.chapters().containsKey(chapter.chapter())) {
                    problems.add(new Problem(file, "Unknown chapter " + chapter.chapter()));
                }
            }
        }

        // The walk is built after the per-quest loop. Only refs with a built-in registry are
        // resolved in this pass; tags, advancements and data-driven registries are left for world.
        Walk walk = walk(book);
        for (Ref ref : walk.refs) {
            Registry<?> registry = builtIn(ref);
            if (registry != null) {
                // Example: an item ref minecraft:iron_ingt is looked up in the built-in item
                // registry's keys and reported as unknown, with a spelling hint when known() finds
                // one.
                known(ref.kind, ref.id, registry.keySet(), ref.file, problems);
            }
        }
        // Both lists were filled during the walk itself and need no registry, so they are copied
        // over as they are.
        problems.addAll(walk.misplaced);
        problems.addAll(walk.resources);
        for (Ref ref : walk.quests) {
            // Quest conditions are resolved against the book, not a registry. The hint is added
            // when the id has no slash, because the walk stores condition quest ids as written,
            // without a chapter prefix.
            if (book.canonical(ref.id) == null) {
                problems.add(new Problem(ref.file, "Condition checks unknown quest "
                        + ref.id + (ref.id.contains("/") ? "" : " (use the full chapter/name id)")));
            }
        }
        for (Chapter chapter : book.chapters().values()) {
            // Chapter problems point at the chapter's own chapter.json inside its folder.
            String file = chapter.id() + "/chapter.json";
            // Decorations get the description content checks, then outside, because media triggers
            // and reveal dividers do nothing outside a quest description.
            for (Decoration decoration : chapter.decorations()) {
                content(decoration.content(), file, pack, problems);
                outside(decoration.content(), file, problems);
                // The chapter id is passed so click.quest can resolve an open_quest value in this
                // chapter's context.
                decoration.click().ifPresent(click -> click(book, chapter.id(), click, file, problems));
            }
            for (BlockClick rule : chapter.blocks()) {
                rule.click().ifPresent(click -> click(book, chapter.id(), click, file, problems));
            }
            // centerOn() is expected to be present whenever centerQuest() is non-empty; otherwise
            // orElseThrow throws NoSuchElementException and validate ends without a result. The
            // messages use the name as written in centerOn, while the lookup uses centerQuest.
            if (!chapter.centerQuest().isEmpty()) {
                Quest center = book.quest(chapter.centerQuest());
                String named = chapter.centerOn().orElseThrow().quest();
                if (center == null) {
                    problems.add(new Problem(file, "center_on names unknown quest " + named));
                } else if (!center.chapter().equals(chapter.id())) {
                    problems.add(new Problem(file, "center_on names quest " + named + " from another chapter"));
                }
            }
            Marker marker = chapter.marker();
            // Each setting is reported only when it is non-empty and the marker type would not use
            // it.
            if (!marker.block().isEmpty() && marker.type() != Marker.Type.BLOCK) {
                problems.add(new Problem(file, "Marker block is ignored by the " + marker.type().getSerializedName() + " marker"));
            }
            if (!marker.particle().isEmpty() && marker.type() != Marker.Type.PARTICLES) {
                problems.add(new Problem(file, "Marker particle is ignored by the " + marker.type().getSerializedName() + " marker"));
            }
            // Null when no particle is set or the id cannot be parsed; an id that cannot be parsed
            // is still reported as an unknown particle by the walk's reference check.
            Identifier particle = marker.particle().isEmpty() ? null : Identifier.tryParse(marker.particle());
            // The chapter's world name is checked against the worlds supplier; see world(String,
            // ...).
            world(chapter.world(), file, problems);
            // Only a registered type that is neither a SimpleParticleType nor DUST is reported. An
            // unregistered id gives an empty Optional and is left to the registry reference check.
            if (particle != null && BuiltInRegistries.PARTICLE_TYPE.getOptional(particle)
                    .filter(type -> !(type instanceof SimpleParticleType) && type != ParticleTypes.DUST).isPresent()) {
                problems.add(new Problem(file, "Marker particle " + particle + " needs options the world view can't fill,"
                        + " use a simple particle or minecraft:dust"));
            }
        }

        // Cycles are searched after all per-quest checks, over the whole book, so each cycle is
        // reported once at the quest where it is found.
        cycles(book, problems);
        // Supplier output goes last; the default supplies an empty list.
        problems.addAll(worldProblems.get());
        return problems;
    }

    /**
     * Checks the gate's cost items first, then at most one action problem, picked in order:
     * unknown action, blank value, then the check for the specific action. Example: an unknown
     * action with a blank value reports only the unknown action. A known action with no specific
     * check passes once its value is non-blank.
     */
    private static void click(QuestBook book, String chapter, ClickAction click, String file, List<Problem> problems) {
        cost(click.gate().cost(), file, problems);
        String value = click.value();
        if (!ClickAction.ACTIONS.contains(click.action())) {
            problems.add(new Problem(file, "Unknown click action " + click.action()));
        } else if (value.isBlank()) {
            problems.add(new Problem(file, "Click action " + click.action() + " has no value"));
        } else if (click.action().equals("open_quest") && book.canonical(click.quest(chapter)) == null) {
            problems.add(new Problem(file, "Click opens unknown quest " + value));
        } else if (click.action().equals("open_chapter") && !book.chapters().containsKey(value)) {
            problems.add(new Problem(file, "Click opens unknown chapter " + value));
        } else if (click.action().equals("open_url")) {
            try {
                // Any URISyntaxException from parsing or from the scheme check is reported with
                // the http or https message.
                Util.parseAndValidateUntrustedUri(value);
            } catch (URISyntaxException e) {
                problems.add(new Problem(file, "Click url must be http or https: " + value));
            }
        }
    }

    /**
     * Registry checks that need live data: the values exist in the running server's registries.
     */
    public static List<Problem> world(QuestBook book, HolderLookup.Provider registries, Set<Identifier> advancements,
            Set<Identifier> lootTables, Set<Identifier> predicates, Set<Identifier> dimensions, Set<Identifier> recipes,
            boolean kubejs) {
        // Second pass that needs a running server: it rebuilds the walk from the book and checks
        // every reference validate skipped, including all tags, against the live lookup and the
        // given sets.
        List<Problem> problems = new ArrayList<>();
        Walk walk = walk(book);

        // Caches id sets per registry, keyed by the registry id plus "#" for tag lookups, so
        // element ids and tag ids of one registry are each listed once. Example: minecraft:block
        // and minecraft:block# hold different sets.
        Map<String, Set<Identifier>> cache = new HashMap<>();
        for (Ref ref : walk.refs) {
            // Refs with a built-in registry were already checked by validate and are skipped so
            // they are not reported twice.
            if (builtIn(ref) != null) {
                continue;
            }
            boolean tag = ref.id.startsWith("#");
            // A null registry marks an advancement. Loot tables, predicates, dimensions and
            // recipes come from the sets passed in, and any other registry is read from the
            // lookup. A registry the lookup lacks maps to null, and its refs go unchecked.
            Set<Identifier> ids = ref.registry == null ? advancements
                    : ref.registry.equals(Registries.LOOT_TABLE) ? lootTables
                    : ref.registry.equals(Registries.PREDICATE) ? predicates
                    : ref.registry.equals(Registries.LEVEL_STEM) ? dimensions
                    : ref.registry.equals(Registries.RECIPE) ? recipes
                    : cache.computeIfAbsent(ref.registry.identifier() + (tag ? "#" : ""), key -> registries
                    .lookup(ref.registry)
                    .map(lookup -> (tag ? lookup.listTagIds().map(TagKey::location) : lookup.listElementIds().map(ResourceKey::identifier)).collect(Collectors.toSet()))
                    .orElse(null));
            if (ids != null) {
                // For tags the leading # is dropped and " tag" is added to the kind. Example:
                // #c:ingots is looked up as c:ingots and reported as an unknown item tag.
                known(tag ? ref.kind + " tag" : ref.kind, tag ? ref.id.substring(1) : ref.id, ids, ref.file, problems);
            }
        }

        // Flags build tags that exist but hold no blocks. A missing tag gives an empty Optional
        // here and is reported as unknown by the loop above. Identifier.parse cannot fail on these
        // ids, because the walk only collects tags that tryParse accepted.
        registries.lookup(Registries.BLOCK).ifPresent(blocks -> walk.buildTags.forEach(ref ->
                blocks.get(TagKey.create(Registries.BLOCK, Identifier.parse(ref.id)))
                        .filter(set -> set.size() == 0)
                        .ifPresent(set -> problems.add(new Problem(ref.file, "Block tag " + ref.id
                                + " is empty, so the build task can never match")))));

        for (Patch patch : walk.patches) {
            // Parsing goes through the registries' serialization context, so component types and
            // the registry ids inside them are resolved against live data.
            DataComponentPatch.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), patch.components)
                    .ifError(error -> problems.add(new Problem(patch.file, "Bad item components "
                            + patch.components + ": " + error.message())));
        }
        // Script dependencies are reported only when KubeJS is absent; with it loaded they produce
        // nothing.
        if (!kubejs) {
            walk.scripts.forEach(script -> problems.add(new Problem(script.file(), script.message()
                    + " needs KubeJS, which is not loaded")));
        }
        return problems;
    }

    /**
     * Returns null for refs without a registry (advancements), for tags, and for registries that
     * BuiltInRegistries.REGISTRY does not hold. Those null cases are the ones world resolves
     * against live data.
     */
    @Nullable
    private static Registry<?> builtIn(Ref ref) {
        return ref.registry == null || ref.id.startsWith("#")
                ? null : BuiltInRegistries.REGISTRY.getValue(ref.registry.identifier());
    }

    private record Ref(String file, String kind, @Nullable ResourceKey<? extends Registry<?>> registry, String id) {
        @Nullable
        public ResourceKey<? extends Registry<?>> registry() { return registry; }
    }

    /**
     * Item components found during the walk, parsed later against live registries in world.
     */
    private record Patch(String file, CompoundTag components) {
    }

    /**
     * walk.file is set before each quest, reward table and chapter, so every entry added
     * afterwards is tagged with that file. Forgetting to set it would blame the previous source.
     */
    private static Walk walk(QuestBook book) {
        Walk walk = new Walk();
        for (Quest quest : book.quests().values()) {
            walk.file = quest.id() + ".json";
            walk.icon(quest.icon());
            quest.description().forEach(line -> line.ifRight(walk::content));
            quest.unknown().ifPresent(unknown -> unknown.description().forEach(line -> line.ifRight(walk::content)));
            quest.tasks().forEach(walk::task);
            // Start conditions are walked twice: once for their references, and once for at
            // placement with targeted false, so any at among them is reported.
            quest.start().forEach(walk::condition);
            quest.start().forEach(condition -> walk.at(condition, false, false));
            quest.rewards().forEach(walk::reward);
            // Fail triggers are walked for their references, and fail consequences are walked like
            // rewards.
            quest.fail().ifPresent(fail -> {
                fail.on().forEach(walk::trigger);
                fail.consequences().forEach(walk::reward);
            });
        }
        for (RewardTable table : book.tables().values()) {
            // Reward table problems point at the table's file under reward_tables.
            walk.file = "reward_tables/" + table.id() + ".json";
            table.entries().forEach(walk::reward);
        }
        for (Chapter chapter : book.chapters().values()) {
            walk.file = chapter.id() + "/chapter.json";
            chapter.decorations().forEach(decoration -> walk.content(decoration.content()));
            // Each block rule's block is collected as a plain block reference; the marker block
            // and particle are collected only when set.
            chapter.blocks().forEach(rule -> walk.ref("block", Registries.BLOCK, rule.block()));
            if (!chapter.marker().block().isEmpty()) {
                walk.ref("block", Registries.BLOCK, chapter.marker().block());
            }
            if (!chapter.marker().particle().isEmpty()) {
                walk.ref("particle", Registries.PARTICLE_TYPE, chapter.marker().particle());
            }
        }
        return walk;
    }

    /**
     * Mutable collector filled by walk(). The current file is kept in a field instead of being
     * passed down, so it has to be set before each source is walked.
     */
    private static final class Walk {
        // Condition types an at target can act on; any other condition inside an at is reported.
        static final Set<String> POSITIONAL = Set.of("structure", "area", "biome", "dimension",
                "height", "sky", "light", "weather", "near_entity", "standing_on");

        /**
         * Registry references; validate resolves the built-in ones and world the rest.
         */
        final List<Ref> refs = new ArrayList<>();
        /**
         * Component tags from matches, filters, item rewards and icon specs, parsed only in world.
         */
        final List<Patch> patches = new ArrayList<>();
        /**
         * Features that need KubeJS, kept as ready-made problems so world can report them when it
         * is absent.
         */
        final List<Problem> scripts = new ArrayList<>();
        /**
         * Quest ids named by quest conditions, resolved against the book rather than a registry.
         */
        final List<Ref> quests = new ArrayList<>();
        /**
         * Block tags used in build keys, kept without the # so world can check that each is
         * non-empty.
         */
        final List<Ref> buildTags = new ArrayList<>();
        /**
         * at conditions in the wrong place, reported directly by validate.
         */
        final List<Problem> misplaced = new ArrayList<>();
        /**
         * Resource kind and variant problems, reported directly by validate.
         */
        final List<Problem> resources = new ArrayList<>();
        /**
         * Source file of the quest, table or chapter being walked; walk() sets it before each one.
         */
        String file = "";

        void ref(String kind, @Nullable ResourceKey<? extends Registry<?>> registry, String id) {
            refs.add(new Ref(file, kind, registry, id));
        }

        /**
         * Each present part of the match adds entries. Tags get a leading # so builtIn skips them
         * and world checks them against the registry's tag ids.
         */
        void match(ItemMatch match) {
            match.item().ifPresent(id -> ref("item", Registries.ITEM, id.toString()));
            match.tag().ifPresent(tag -> ref("item", Registries.ITEM, "#" + tag.location()));
            match.filter().ifPresent(this::filter);
            match.components().ifPresent(components -> patches.add(new Patch(file, components)));
        }

        /**
         * Composite filters recurse into their children, so a tag inside a Not inside an All is
         * still collected. Custom filters are recorded as script needs, and the default branch
         * covers filters with no registry id.
         */
        void filter(ItemFilter filter) {
            switch (filter) {
                case ItemFilter.Is is -> ref("item", Registries.ITEM, is.id().toString());
                case ItemFilter.InTag in -> ref("item", Registries.ITEM, "#" + in.tag().location());
                case ItemFilter.All all -> all.filters().forEach(this::filter);
                case ItemFilter.Any any -> any.filters().forEach(this::filter);
                case ItemFilter.OnlyOne one -> one.filters().forEach(this::filter);
                case ItemFilter.Not not -> filter(not.filter());
                case ItemFilter.Expression expression -> filter(expression.filter());
                case ItemFilter.Components c -> patches.add(new Patch(file, c.tag()));
                case ItemFilter.Enchanted enchanted -> ref("enchantment", Registries.ENCHANTMENT, enchanted.id().toString());
                case ItemFilter.Brewed brewed -> ref("potion", Registries.POTION, brewed.id().toString());
                case ItemFilter.Custom custom -> script("custom item filter " + custom.id());
                default -> {
                }
            }
        }

        void content(Content content) {
            switch (content) {
                // Tag stacks are collected as item references. Plain stacks only contribute their
                // components, since content() checks their ids directly against the built-in
                // registry.
                case ItemContent item -> item.items().forEach(ref -> {
                    if (ref.tag()) {
                        ref("item", Registries.ITEM, ref.item());
                    } else {
                        data(ref.item());
                    }
                });
                case RecipeContent recipe -> recipe.ids().forEach(id ->
                        ref("recipe", Registries.RECIPE, id));
                default -> { // the rest reference no registry objects
                }
            }
        }

        /**
         * An unknown kind returns early, so variant and mod checks never run on it. A kind with
         * variants needs one and a kind without variants must not have one. Pipe support is only
         * checked once the kind's mod is loaded, so an unloaded mod gives one problem, not two.
         */
        void resource(String kind, String variant) {
            ResourceKinds.Kind found = ResourceKinds.get(kind);
            if (found == null) {
                resources.add(new Problem(file, "Unknown resource kind " + kind + ", use one of "
                        + ResourceKinds.all().stream().map(ResourceKinds.Kind::id).collect(Collectors.joining(", "))));
                return;
            }
            if (found.variants() && variant.isEmpty()) {
                resources.add(new Problem(file, "Resource " + kind + " needs a variant"));
            }
            if (!found.variants() && !variant.isEmpty()) {
                resources.add(new Problem(file, "Resource " + kind + " has no variants, remove variant " + variant));
            }
            if (!ResourceKinds.loaded.test(found.mod())) {
                resources.add(new Problem(file, "Resource " + kind + " needs " + found.modName() + ", which is not loaded"));
            } else if (!ResourceKinds.supported.test(kind)) {
                resources.add(new Problem(file, "Resource " + kind + " has no pipe support on this loader"));
            }
        }

        /**
         * The text names the feature and world adds the KubeJS part of the message.
         */
        void script(String what) {
            scripts.add(new Problem(file, what));
        }

        // Texture icons name no item, so only item icons are collected with their components.
        void icon(String spec) {
            // Texture icons, empty ids and ids that do not parse, even without a leading #, are
            // skipped. An item or tag icon is collected as an item reference, and its components
            // go to the patches.
            String icon = ItemRef.id(spec);
            if (!icon.isEmpty() && !IconSpec.isTexture(spec)
                    && Identifier.tryParse(icon.startsWith("#") ? icon.substring(1) : icon) != null) {
                ref("item", Registries.ITEM, icon);
                data(spec);
            }
        }

        void data(String spec) {
            // No components gives an empty string, and the spec adds no patch.
            String nbt = ItemRef.parse(spec, 1).nbt();
            if (nbt.isEmpty()) {
                return;
            }
            try {
                // Components that fail to parse are dropped here; validate reports them through
                // components() for icons and item blocks.
                patches.add(new Patch(file, TagParser.parseCompoundFully(nbt)));
            } catch (CommandSyntaxException ignored) {
                // unparsable components are skipped here
            }
        }

        void task(Task task) {
            switch (task) {
                // The wrapped task's references are collected first, then the conditions'. at
                // placement is checked with targeted set only for the six task types that act on a
                // block or entity, and the wrapper's own icon spec is collected.
                case ConditionedTask conditioned -> {
                    task(conditioned.inner());
                    conditioned.conditions().forEach(this::condition);
                    // at only makes sense where the task targets a block or entity.
                    boolean targeted = conditioned.inner() instanceof KillTask
                            || conditioned.inner() instanceof UseOnEntityTask
                            || conditioned.inner() instanceof UseOnBlockTask
                            || conditioned.inner() instanceof BreakBlockTask
                            || conditioned.inner() instanceof PlaceBlockTask
                            || conditioned.inner() instanceof ObserveTask;
                    conditioned.conditions().forEach(condition -> at(condition, targeted, false));
                    icon(conditioned.iconSpec());
                }
                case BreakBlockTask broken -> {
                    broken.block().ifPresent(ref -> ref("block", Registries.BLOCK, BlockRef.id(ref)));
                    broken.tool().ifPresent(ref -> ref("item", Registries.ITEM, ref));
                }
                case PlaceBlockTask placed -> placed.block().ifPresent(ref -> ref("block", Registries.BLOCK, BlockRef.id(ref)));
                // Only tag states with a parseable tag id are collected, both as tag references
                // and in buildTags for the empty-tag check. Example: #minecraft:logs[axis=y]
                // yields minecraft:logs, while a plain block state is checked by validate through
                // blueprint.
                case BuildTask build -> build.key().values().stream()
                        .filter(state -> state.startsWith("#") && Identifier.tryParse(tag(state)) != null)
                        .forEach(state -> {
                            ref("block", Registries.BLOCK, "#" + tag(state));
                            buildTags.add(new Ref(file, "block", Registries.BLOCK, tag(state)));
                        });
                case ItemTask item -> match(item.match());
                case FluidTask fluid -> ref("fluid", Registries.FLUID, fluid.fluid());
                // Resource tasks give no registry reference; their kind and variant are checked
                // against ResourceKinds at once.
                case ResourceTask resource -> resource(resource.kind(), resource.variantId());
                case KillTask kill -> {
                    kill.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id.toString()));
                    kill.tag().ifPresent(tag -> ref("entity", Registries.ENTITY_TYPE, "#" + tag.location()));
                }
                case EffectTask effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case UseOnBlockTask use -> {
                    use.item().ifPresent(this::match);
                    use.block().ifPresent(id -> ref("block", Registries.BLOCK, id));
                }
                case UseOnEntityTask use -> {
                    use.item().ifPresent(this::match);
                    use.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id));
                }
                case ObserveTask observe -> {
                    observe.block().ifPresent(id -> ref("block", Registries.BLOCK, id));
                    observe.entity().ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id));
                }
                // Advancements have no registry key, so the null registry routes them to the
                // advancement set in world.
                case AdvancementTask advancement -> ref("advancement", null, advancement.advancement().toString());
                case StatTask stat -> ref("stat", Registries.CUSTOM_STAT, stat.stat().toString());
                case ItemStatTask stat -> match(stat.match());
                case CriterionTask criterion -> ref("trigger", Registries.TRIGGER_TYPE, criterion.trigger().toString());
                case LocationTask location -> {
                    // The dimension key's identifier is stored, so it is later compared with the
                    // dimensions set in world.
                    location.dimension().ifPresent(id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                    location.biome().ifPresent(id -> ref("biome", Registries.BIOME, id));
                    location.structure().ifPresent(id -> ref("structure", Registries.STRUCTURE, id));
                }
                default -> {
                }
            }
        }

        // Walks through wrapper conditions, so references nested inside at, not, any and all are collected too.
        void condition(Condition condition) {
            // Wrappers recurse into what they hold, so nested references are collected. Quest
            // conditions go to the quests list, KubeJS conditions become script needs, and other
            // condition types collect nothing.
            switch (condition) {
                case HoldingCondition holding -> match(holding.match());
                case InventoryCondition inventory -> match(inventory.match());
                case EquippedCondition equipped -> match(equipped.match());
                case CuriosCondition curios -> match(curios.match());
                case EffectCondition effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case StatCondition stat -> ref("stat", Registries.CUSTOM_STAT, stat.stat().toString());
                case BiomeCondition biome -> ref("biome", Registries.BIOME, biome.biome());
                case DimensionCondition dimension -> ref("dimension", Registries.LEVEL_STEM, dimension.dimension().identifier().toString());
                case KubeJsCondition kube -> script("KubeJS condition " + kube.id());
                case AtCondition at -> condition(at.inner());
                case NotCondition not -> condition(not.condition());
                case AnyCondition any -> any.conditions().forEach(this::condition);
                case AllCondition all -> all.conditions().forEach(this::condition);
                case AreaCondition area -> area.area().dimension()
                        .ifPresent(id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                case StructureCondition structure -> ref("structure", Registries.STRUCTURE, structure.structure());
                case RidingCondition riding -> riding.entity()
                        .ifPresent(id -> ref("entity", Registries.ENTITY_TYPE, id));
                case NearEntityCondition near -> ref("entity", Registries.ENTITY_TYPE, near.entity());
                case StandingOnCondition standing -> ref("block", Registries.BLOCK, standing.block());
                case AdvancementCondition advancement -> ref("advancement", null, advancement.advancement().toString());
                case PredicateCondition predicate -> ref("predicate", Registries.PREDICATE, predicate.predicate().identifier().toString());
                // The quest id is stored as written, without chapter qualification.
                case QuestCondition quest -> quests.add(new Ref(file, "quest", null, quest.quest()));
                default -> {
                }
            }
        }

        // Reports at conditions outside kill, use on, break, place and observe tasks, and conditions inside an at
        // that it has no effect on.
        void at(Condition condition, boolean targeted, boolean inside) {
            // targeted tells whether the enclosing task accepts an at, and inside whether an at
            // already encloses this condition. An at in a targeted task is accepted and its inner
            // conditions are checked with inside set. An at elsewhere is reported once, and what
            // it wraps is not looked at.
            switch (condition) {
                case AtCondition at -> {
                    if (targeted) {
                        at(at.inner(), true, true); // the target's local frame covers whatever it wraps
                    } else {
                        misplaced.add(new Problem(file, "at target only applies to kill, use on, break,"
                                + " place and observe tasks"));
                    }
                }
                // Logical wrappers pass both flags through unchanged, so an at nested in any or
                // not inside a kill task is still accepted.
                case NotCondition not -> at(not.condition(), targeted, inside);
                case AnyCondition any -> any.conditions().forEach(c -> at(c, targeted, inside));
                case AllCondition all -> all.conditions().forEach(c -> at(c, targeted, inside));
                default -> {
                    // only positional conditions are affected by an enclosing at
                    if (inside && !POSITIONAL.contains(condition.type().name())) {
                        misplaced.add(new Problem(file, "at target has no effect on a "
                                + condition.type().name() + " condition"));
                    }
                }
            }
        }

        void trigger(FailTrigger trigger) {
            switch (trigger) {
                // Fail triggers that leave a dimension or area name a dimension. A Leave trigger's
                // condition is walked like any condition, and composite triggers recurse.
                case FailTrigger.LeaveDimension leave -> ref("dimension", Registries.LEVEL_STEM, leave.dimension().identifier().toString());
                case FailTrigger.LeaveArea area -> area.dimension()
                        .ifPresent(id -> ref("dimension", Registries.LEVEL_STEM, id.identifier().toString()));
                case FailTrigger.Leave leave -> {
                    condition(leave.condition());
                    at(leave.condition(), false, false); // checked like a start condition
                }
                case FailTrigger.KubeJs kube -> script("KubeJS fail trigger " + kube.id());
                case FailTrigger.Any any -> any.on().forEach(this::trigger);
                case FailTrigger.All all -> all.on().forEach(this::trigger);
                default -> {
                }
            }
        }

        // A flagged reward contributes its icon, then its base reward is walked.
        void reward(Reward reward) {
            // The flag wrapper contributes only its icon; its base reward is what the switch
            // walks.
            if (reward instanceof FlaggedReward flagged) {
                icon(flagged.iconSpec());
            }
            switch (reward.base()) {
                case ItemReward item -> {
                    ref("item", Registries.ITEM, item.item().toString());
                    item.components().ifPresent(patch -> patches.add(new Patch(file, patch)));
                }
                // Choice options and random options are full rewards, so they recurse through
                // reward and any flag icons inside them are collected too.
                case ChoiceReward choice -> choice.options().forEach(this::reward);
                case RandomReward random -> random.options().forEach(option -> reward(option.reward()));
                case EffectReward effect -> ref("effect", Registries.MOB_EFFECT, effect.effect().toString());
                case AttributeReward attribute -> ref("attribute", Registries.ATTRIBUTE, attribute.attribute().toString());
                // Loot tables are keyed by their resource key's identifier and resolved against
                // the lootTables set in world.
                case LootTableReward loot -> ref("loot table", Registries.LOOT_TABLE, loot.table().identifier().toString());
                case FluidReward fluid -> ref("fluid", Registries.FLUID, fluid.fluid().toString());
                case ResourceReward resource -> resource(resource.kind(), resource.variantId());
                case RecipeReward recipe -> recipe.recipes().forEach(id -> ref("recipe", Registries.RECIPE, id.toString()));
                case AdvancementReward advancement -> ref("advancement", null, advancement.advancement().toString());
                case LocateReward locate -> {
                    LocateContent.Target target = locate.content().target();
                    // Structure, biome, point-of-interest and entity targets each map to their
                    // registry; other target kinds collect nothing.
                    switch (target.kind()) {
                        case STRUCTURE -> ref("structure", Registries.STRUCTURE, target.ref());
                        case BIOME -> ref("biome", Registries.BIOME, target.ref());
                        case POI -> ref("point of interest", Registries.POINT_OF_INTEREST_TYPE, target.ref());
                        case ENTITY -> ref("entity", Registries.ENTITY_TYPE, target.ref());
                        default -> {
                        }
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Checks the parts of a content block that need no live registry: item and entity ids against
     * built-in registries, components and entity NBT syntax, scenes, button and locate costs, and
     * media sources, clips and caption tracks.
     */
    private static void content(Content content, String file, @Nullable Path pack, List<Problem> problems) {
        switch (content) {
            // Only plain stacks are checked here; tag stacks are resolved later by world through
            // the walk.
            case ItemContent item -> item.items().stream().filter(stack -> !stack.tag()).forEach(stack -> {
                id(BuiltInRegistries.ITEM, "item", ItemRef.id(stack.item()), file, problems);
                components(stack.item(), file, problems);
            });
            case EntityContent entity -> entity(entity.entity(), entity.nbt(), file, problems);
            case SceneContent scene -> scene(scene, file, problems);
            case ButtonContent buttons -> buttons.buttons()
                    .forEach(entry -> cost(entry.click().gate().cost(), file, problems));
            case LocateContent locate -> cost(locate.gate().cost(), file, problems);
            case VideoContent video -> {
                media("Video", video.source(), VideoContent.EXTENSIONS, file, pack, problems);
                // Only a poster that does not parse as an identifier is reported; whether the
                // texture exists is not checked.
                video.poster().filter(poster -> Identifier.tryParse(poster) == null).ifPresent(poster -> problems.add(
                        new Problem(file, "Video poster " + poster + " is not a valid resource id")));
                clip(video.start(), video.end(), file, problems);
                // Captions and transcripts share one checker, which takes the track label for its
                // messages.
                video.captions().ifPresent(track -> cues("Captions", track, file, problems));
            }
            case AudioContent audio -> {
                media("Audio", audio.source(), AudioContent.EXTENSIONS, file, pack, problems);
                clip(audio.start(), audio.end(), file, problems);
                audio.transcript().ifPresent(track -> cues("Transcript", track, file, problems));
            }
            default -> {
            }
        }
    }

    /** Sources of the video and audio blocks in quest descriptions and chapter decorations. */
    private static Set<String> played(QuestBook book) {
        // Gathers content from quest descriptions, unknown descriptions and chapter decorations,
        // keeping only the right side of each description line.
        Stream<Content> blocks = Stream.concat(
                book.quests().values().stream()
                        .flatMap(quest -> Stream.concat(quest.description().stream(),
                                quest.unknown().stream().flatMap(unknown -> unknown.description().stream())))
                        .flatMap(line -> line.right().stream()),
                book.chapters().values().stream()
                        .flatMap(chapter -> chapter.decorations().stream()).map(Decoration::content));
        // Blocks other than audio and video map to null and are filtered out, leaving a set of
        // source strings.
        return blocks
                .map(content -> content instanceof AudioContent audio ? audio.source()
                        : content instanceof VideoContent video ? video.source() : null)
                .filter(source -> source != null)
                .collect(Collectors.toSet());
    }

    private static List<MediaTrigger> triggers(Content content) {
        // play_on and stop_on triggers are merged, since every check only asks whether a trigger
        // is present.
        return switch (content) {
            case AudioContent audio -> Stream.concat(audio.playOn().stream(), audio.stopOn().stream()).toList();
            case VideoContent video -> Stream.concat(video.playOn().stream(), video.stopOn().stream()).toList();
            default -> List.of();
        };
    }

    /** Triggers that name things the quest never gives, so they would silently wait forever. */
    private static void cues(Quest quest, Content content, String file, List<Problem> problems) {
        // Each trigger is checked against one quest setting: ACCEPTED needs an Accept button,
        // FAILED needs a fail block, CLAIMED needs at least one reward. Other triggers are not
        // checked.
        List<MediaTrigger> triggers = triggers(content);
        if (triggers.contains(MediaTrigger.ACCEPTED) && !quest.accept()) {
            problems.add(new Problem(file, "Media waits for accepted but the quest has no Accept button"));
        }
        if (triggers.contains(MediaTrigger.FAILED) && quest.fail().isEmpty()) {
            problems.add(new Problem(file, "Media waits for failed but the quest cannot fail"));
        }
        if (triggers.contains(MediaTrigger.CLAIMED) && quest.rewards().isEmpty()) {
            problems.add(new Problem(file, "Media waits for claimed but the quest has no rewards"));
        }
    }

    /** Media triggers and reveal dividers that only work in a quest description. */
    private static void outside(Content content, String file, List<Problem> problems) {
        // Any play_on or stop_on trigger is reported here, since this is only called for content
        // outside a quest description.
        if (!triggers(content).isEmpty()) {
            problems.add(new Problem(file, "play_on and stop_on only work on media in a quest description"));
        }
        if (content instanceof DividerContent divider && divider.style() == DividerContent.Style.REVEAL) {
            problems.add(new Problem(file, "A reveal divider only hides text in a quest description"));
        }
    }

    private static void media(String kind, String source, List<String> extensions, String file, @Nullable Path pack,
            List<Problem> problems) {
        // Checks stop at the first problem: blank source, bad id, wrong extension, then the pack
        // file checks. Example: a .mp4 source with a valid id reports only the extension.
        if (source.isBlank()) {
            problems.add(new Problem(file, kind + " has no source"));
        } else if (Identifier.tryParse(source) == null) {
            problems.add(new Problem(file, kind + " source " + source + " is not a valid resource id"));
        } else if (extensions.stream().noneMatch(source::endsWith)) {
            problems.add(new Problem(file, kind + " source " + source + " must be "
                    + String.join(" or ", extensions) + ", convert it with Import in the editor"));
        } else if (pack != null) {
            // The pack check only runs when a pack folder was given, and it only acts on the
            // eqpack namespace; other namespaces pass once the id and extension are valid.
            Identifier id = Identifier.parse(source);
            Path root = pack.resolve("assets/" + id.getNamespace()).normalize();
            // Both paths are normalized before the prefix test. Example:
            // eqpack:videos/../../other/a.mpg resolves to assets/other/a.mpg, which is not under
            // assets/eqpack, and is reported.
            Path media = root.resolve(id.getPath()).normalize();
            // Only the eqpack namespace is checked against the files in the pack folder.
            if (id.getNamespace().equals("eqpack") && !media.startsWith(root)) {
                problems.add(new Problem(file, kind + " source " + source + " points outside the eqpack pack folder"));
            } else if (id.getNamespace().equals("eqpack") && Files.isRegularFile(media)) {
                String problem;
                try {
                    // MediaFormat.problem returns null when the file is accepted, and the boolean
                    // selects the video rules. A read failure is turned into a problem text
                    // instead of escaping.
                    problem = MediaFormat.problem(MediaFormat.head(media), Files.size(media), kind.equals("Video"));
                } catch (IOException e) {
                    problem = "could not be read: " + e.getMessage();
                }
                if (problem != null) {
                    problems.add(new Problem(file, kind + " source " + source + " " + problem
                            + ". Supported: videos must be MPEG-1 video with MP2 audio in a .mpg file, audio must be"
                            + " Ogg Vorbis or WAV, up to 256 MB and 1920x1080"
                            + ". Import the original file in the editor to convert it with ffmpeg"));
                }
            }
        }
    }

    private static void clip(double start, double end, String file, List<Problem> problems) {
        // An end of 0 or less means no end, so it is never compared. Example: start 5 with end 3
        // or end 5 is reported; start 5 with end 0 passes.
        if (end > 0 && end <= start) {
            problems.add(new Problem(file, "Clip end " + end + " is not after start " + start));
        }
    }

    private static void cues(String kind, Either<String, List<Cue>> track, String file, List<Problem> problems) {
        // The left side is a file id that has to parse and end in .srt. The right side is an
        // inline cue list checked for order and for cue ends.
        track.ifLeft(id -> {
            if (Identifier.tryParse(id) == null || !id.endsWith(".srt")) {
                problems.add(new Problem(file, kind + " file " + id + " must be the resource id of a .srt file"));
            }
        }).ifRight(cues -> {
            for (int i = 0; i < cues.size(); i++) {
                Cue cue = cues.get(i);
                // Cue numbers in messages are 1-based. Example: index 2 starting at 4.0s after
                // index 1 at 6.0s reports cue 3 before cue 2. Equal start times pass.
                if (i > 0 && cue.t() < cues.get(i - 1).t()) {
                    problems.add(new Problem(file, kind + " cue " + (i + 1) + " starts at " + cue.t()
                            + "s, before cue " + i + " at " + cues.get(i - 1).t() + "s"));
                }
                // An until of 0 or less means the cue has no end, so it is never compared.
                if (cue.until() > 0 && cue.until() < cue.t()) {
                    problems.add(new Problem(file, kind + " cue " + (i + 1) + " ends at " + cue.until()
                            + "s, before it starts at " + cue.t() + "s"));
                }
            }
        });
    }

    private static void cost(Cost cost, String file, List<Problem> problems) {
        // Only plain items are checked, as in item blocks; tag items in a cost are not looked up
        // here.
        cost.items().stream().filter(stack -> !stack.tag())
                .forEach(stack -> id(BuiltInRegistries.ITEM, "item", ItemRef.id(stack.item()), file, problems));
    }

    private static void scene(SceneContent scene, String file, List<Problem> problems) {
        // The scene layers and key are checked like a build blueprint, under the Scene label.
        blueprint("Scene", scene.layers(), scene.key(), file, problems);
        for (String entry : scene.optional()) {
            // Characters are counted as code points, so a single character outside the Basic
            // Multilingual Plane still counts as one.
            if (entry.codePointCount(0, entry.length()) != 1) {
                problems.add(new Problem(file, "Scene optional entry " + entry + " must be a single key character"));
            } else if (!scene.key().containsKey(entry)) {
                problems.add(new Problem(file, "Scene optional entry " + entry + " is not in the key"));
            }
        }
        scene.entities().forEach(entity -> entity(entity.entity(), entity.nbt(), file, problems));
        // stepStarts gives each step's resolved start tick, so steps without an explicit t still
        // have a start to compare with.
        List<Integer> starts = SceneSampler.stepStarts(scene.steps());
        for (int i = 0; i < scene.steps().size(); i++) {
            SceneContent.Step step = scene.steps().get(i);
            step.place().forEach(place -> block(place.block(), file, problems));
            step.spawn().forEach(entity -> entity(entity.entity(), entity.nbt(), file, problems));
            // An explicit tick before the previous step's start is reported.
            if (i > 0 && step.t().isPresent() && step.t().get() < starts.get(i - 1)) {
                problems.add(new Problem(file, "Scene step " + (i + 1) + " starts at tick " + step.t().get()
                        + ", before step " + i + " at tick " + starts.get(i - 1)));
            }
        }
    }

    private static void build(BuildTask build, String file, @Nullable Path pack, List<Problem> problems) {
        // Key and layer problems are reported first; the cell count below includes only solid key
        // states.
        blueprint("Build task", build.layers(), build.key(), file, problems);
        long cells = Blueprint.cells(build.layers(), build.key()).values().stream()
                .filter(QuestValidator::solid).count();
        // A structure adds its block count to the layer cells, but any structure problem returns
        // early, so the size checks then do not run.
        if (!build.structure().isEmpty()) {
            if (Identifier.tryParse(build.structure()) == null) {
                problems.add(new Problem(file, "Build task structure " + build.structure() + " is not a valid resource id"));
                return;
            }
            // Without a pack folder the structure file cannot be found, so the size checks are
            // skipped.
            if (pack == null) {
                return;
            }
            Path at = build.file(pack);
            if (at == null || !Files.isRegularFile(at)) {
                problems.add(new Problem(file, "Build task structure " + build.structure()
                        + " is not in the config pack folder, the server reads it from config/embersquesting/pack/assets"));
                return;
            }
            try {
                // Runtime exceptions are caught as well as IOException, so a malformed structure
                // file is reported instead of ending the whole validation.
                cells += BuildTask.read(at).size();
            } catch (IOException | RuntimeException e) {
                problems.add(new Problem(file, "Build task structure " + build.structure()
                        + " could not be read: " + e.getMessage()));
                return;
            }
        }
        // Example: a single-layer blueprint of only air and no structure counts 0 cells and is
        // reported. A 16 by 16 by 16 solid cube counts exactly 4096 and passes; 4097 is reported.
        if (cells == 0) {
            problems.add(new Problem(file, "Build task has no blueprint, give it layers and a key with non-air blocks or a structure"));
        } else if (cells > 4096) {
            problems.add(new Problem(file, "Build task blueprint has " + cells + " blocks, over 4096 makes every placed block slow to check"));
        }
    }

    /**
     * Decides whether a key state counts as a block to build; air states are left out of the cell
     * count.
     */
    private static boolean solid(String state) {
        if (state.startsWith("#")) {
            return true; // a tag could match anything, no way to ask for air
        }
        try {
            // The trailing true lets the parser accept NBT in the state string.
            return !BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, state, true).blockState().isAir();
        } catch (CommandSyntaxException e) {
            return true; // format errors are reported where the state is parsed
        }
    }

    private static void blueprint(String kind, List<List<String>> layers, Map<String, String> key, String file, List<Problem> problems) {
        // Key characters are counted as code points, and each key state is checked as a block
        // state or as a block tag.
        key.forEach((c, state) -> {
            if (c.codePointCount(0, c.length()) != 1) {
                problems.add(new Problem(file, kind + " key " + c + " must be a single character"));
            }
            matcher(state, file, problems);
        });
        // Insertion order plus set semantics report each missing character once, in the order it
        // first appears.
        Set<Integer> missing = new LinkedHashSet<>();
        layers.forEach(layer -> layer.forEach(row -> row.codePoints()
                .filter(c -> c != ' ' && c != '.' && !key.containsKey(Character.toString(c))).forEach(missing::add)));
        missing.forEach(c -> problems.add(new Problem(file, kind + " layer uses "
                + Character.toString(c) + " but the key has no such entry")));
    }

    /**
     * Blank NBT is skipped, and anything else has to parse as a complete compound tag.
     */
    private static void entity(String id, String nbt, String file, List<Problem> problems) {
        id(BuiltInRegistries.ENTITY_TYPE, "entity", id, file, problems);
        if (nbt.isBlank()) {
            return;
        }
        try {
            TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad entity nbt " + nbt + ": " + e.getMessage()));
        }
    }

    private static void components(String spec, String file, List<Problem> problems) {
        // Only the syntax is checked here; whether the components fit their types is checked in
        // world.
        String nbt = ItemRef.parse(spec, 1).nbt();
        if (nbt.isEmpty()) {
            return;
        }
        try {
            TagParser.parseCompoundFully(nbt);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad item components " + nbt + ": " + e.getMessage()));
        }
    }

    /**
     * Checks an id against the built-in registry's key set, with the same message and hint as
     * registry references.
     */
    private static void id(Registry<?> registry, String kind, String id, String file, List<Problem> problems) {
        known(kind, id, registry.keySet(), file, problems);
    }

    private static void known(String kind, String id, Set<Identifier> ids, String file, List<Problem> problems) {
        // An id that does not parse is reported without a hint, since there is no namespace to
        // search.
        Identifier location = Identifier.tryParse(id);
        if (location == null || !ids.contains(location)) {
            // Only paths in the same namespace are offered to Spelling.closest, and a null result
            // drops the "did you mean" part. Example: minecraft:iron_ingt can only be matched
            // against minecraft paths.
            String hint = location == null ? null : Spelling.closest(location.getPath(),
                    ids.stream().filter(known -> known.getNamespace().equals(location.getNamespace()))
                            .map(Identifier::getPath).toList());
            problems.add(new Problem(file, "Unknown " + kind + " " + id
                    + (hint == null ? "" : " (did you mean " + location.getNamespace() + ":" + hint + "?)")));
        }
    }

    private static void world(String world, String file, List<Problem> problems) {
        // A null set, the supplier's default, skips the check, and so does an empty world name.
        Set<Identifier> known = worlds.get();
        String name = world.trim().toLowerCase(Locale.ROOT);
        if (known != null && !name.isEmpty()) {
            // A name without a colon is placed in the embersquesting namespace. Example: " Nether
            // " becomes nether and is looked up as embersquesting:nether.
            Identifier id = name.indexOf(':') < 0
                    ? Identifier.tryBuild("embersquesting", name) : Identifier.tryParse(name);
            // A world is accepted when it is a known world id, the plain name parchment, or any
            // registered block other than air; an id that cannot be built or parsed is always
            // reported.
            if (id == null || !known.contains(id) && !name.equals("parchment")
                    && BuiltInRegistries.BLOCK.getOptional(id).filter(b -> b != Blocks.AIR).isEmpty()) {
                problems.add(new Problem(file, "Unknown world " + world
                        + ", use a world id from assets/<namespace>/eq_worlds, a block id, or leave it empty"));
            }
        }
    }

    private static void block(String state, String file, List<Problem> problems) {
        try {
            // The trailing true lets the parser accept NBT in the state string, and only a parse
            // failure is reported.
            BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, state, true);
        } catch (CommandSyntaxException e) {
            problems.add(new Problem(file, "Bad block state " + state + ": " + e.getMessage()));
        }
    }

    private static void matcher(String state, String file, List<Problem> problems) {
        // States with a leading # are block tags: only the tag id's syntax is checked here, and
        // its existence later in world.
        if (!state.startsWith("#")) {
            block(state, file, problems);
        } else if (Identifier.tryParse(tag(state)) == null) {
            problems.add(new Problem(file, "Bad block tag " + state));
        }
    }

    private static String tag(String state) {
        // Cuts the tag id at the first '[' or '{', dropping properties and NBT, and drops the
        // leading #. Example: #minecraft:logs[axis=y]{x:1} becomes minecraft:logs.
        int end = state.length();
        for (char stop : new char[] {'[', '{'}) {
            int at = state.indexOf(stop);
            if (at > 0 && at < end) {
                end = at;
            }
        }
        return state.substring(1, end);
    }

    private static void cycles(QuestBook book, List<Problem> problems) {
        // done is shared by all roots, so each quest is expanded once for the whole book; each
        // root starts with an empty path.
        Set<String> done = new HashSet<>();
        for (String id : book.quests().keySet()) {
            visit(book, id, new ArrayList<>(), done, problems);
        }
    }

    // A dependency on the quest's own chapter blocks when it gates the quest and the chapter can't complete without
    // the quest: always hidden quests don't count toward the chapter, and an optional quest only blocks when every
    // quest in the chapter is optional or always hidden.
    private static boolean ownChapterBlocks(QuestBook book, Quest quest, Dependencies deps, String ref) {
        // A ref gates the quest when it is in all, when it is the only entry of any, or when it is
        // in min and the count covers the whole list. Example: min [a, b] with count 2 gates,
        // count 1 does not.
        boolean gating = deps.all().contains(ref)
                || deps.any().equals(List.of(ref))
                || deps.min().contains(ref) && deps.minCount() >= deps.min().size();
        // The quest must gate on the ref and not be always hidden. A required quest then blocks
        // its own chapter. An optional one blocks only when every quest in the chapter is optional
        // or always hidden.
        return gating && !book.alwaysHidden(quest) && (!quest.optional() || book.chapterQuests(quest.chapter())
                .stream().allMatch(other -> other.optional() || book.alwaysHidden(other)));
    }

    /**
     * Returns true when quest id requires target through hard dependencies, using the same gating
     * rules as ownChapterBlocks. The seen set stops loops, so a cycle returns false instead of
     * recursing forever. Refs that do not resolve are skipped.
     */
    private static boolean needs(QuestBook book, String id, String target, Set<String> seen) {
        if (id.equals(target)) {
            return true;
        }
        if (!seen.add(id)) {
            return false;
        }
        // id always comes from canonical or a quest key, so the map lookup is expected to find a
        // quest.
        Dependencies deps = book.quests().get(id).deps();
        return Stream.of(deps.all(),
                        deps.any().size() == 1 ? deps.any() : List.<String>of(),
                        deps.minCount() >= deps.min().size() ? deps.min() : List.<String>of())
                .flatMap(Collection::stream)
                .map(book::canonical)
                .anyMatch(next -> next != null && needs(book, next, target, seen));
    }

    /**
     * Depth-first search over every dependency list: all entries of any and min count here, unlike
     * needs. path is the chain from the current root; done marks quests already expanded.
     */
    private static void visit(QuestBook book, String id, List<String> path, Set<String> done, List<Problem> problems) {
        int at = path.indexOf(id);
        // Reaching a quest already on the path closes a loop. It is reported at that quest's file.
        // Example: with path [a, b, c] and next b, the message is b -> c -> b in b.json.
        if (at >= 0) {
            List<String> loop = new ArrayList<>(path.subList(at, path.size()));
            loop.add(id);
            problems.add(new Problem(id + ".json", "Dependency cycle " + String.join(" -> ", loop)));
            return;
        }
        if (!done.add(id)) {
            return;
        }
        Quest quest = book.quests().get(id);
        path.add(id);
        Dependencies deps = quest.deps();
        Stream.of(deps.all(), deps.any(), deps.min()).flatMap(Collection::stream).map(book::canonical).forEach(next -> {
            // Self-dependencies are skipped here because validate already reports them.
            if (next != null && !next.equals(id)) {
                visit(book, next, path, done, problems);
            }
        });
        // Backtracking keeps path equal to the current chain, so a quest reached again through a
        // sibling branch is not mistaken for a cycle.
        path.remove(path.size() - 1);
    }
}
