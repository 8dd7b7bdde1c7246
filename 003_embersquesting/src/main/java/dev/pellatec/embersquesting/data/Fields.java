/*
 * Checks quest, chapter, book and reward-table JSON for field names their codecs do not know,
 * adding one Problem per unknown key. The four entry points walk the document tree and check each
 * nested object against a set of names. That set is read from the codec's keys, plus a few extras
 * accepted beside them. Typed objects (tasks, conditions, fail triggers, contents, rewards) pick
 * their key set from the registry entry named by their "type" field, then recurse into their
 * nested lists and children. Paths such as fail.on[1].condition are built during the descent, so
 * each message points at the object concerned.
 */
package dev.pellatec.embersquesting.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.BlockClick;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Celebration;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ClickAction;
import dev.pellatec.embersquesting.quest.Cost;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Defaults;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Fail;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.Marker;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Retry;
import dev.pellatec.embersquesting.quest.TaskType;
import dev.pellatec.embersquesting.quest.Tasks;
import dev.pellatec.embersquesting.quest.conditions.ConditionType;
import dev.pellatec.embersquesting.quest.conditions.Conditions;
import dev.pellatec.embersquesting.quest.content.ButtonContent;
import dev.pellatec.embersquesting.quest.content.ContentType;
import dev.pellatec.embersquesting.quest.content.Contents;
import dev.pellatec.embersquesting.reward.ItemReward;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.RewardType;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.Nullable;

/** Per-type lists of known field names, derived from the objects' own serializers. */
final class Fields {
    private Fields() {}

    /**
     * Rewards listed directly on a quest may also carry auto, claim_all, team_reward, title and
     * icon besides their codec's fields. Fail consequences accept the same extras.
     */
    static void quest(JsonObject quest, String file, List<Problem> problems) {
        check(quest, QUEST, "", file, problems);

        // A deps value that is not an object is skipped without a report, like every mistyped
        // child or list in this class; only unknown keys are ever reported.
        if (quest.get("deps") instanceof JsonObject deps) {
            check(deps, DEPS, "deps", file, problems);
        }

        each(quest, "description", "", (o, at) -> content(o, at, file, problems));
        each(quest, "tasks", "", (o, at) -> task(o, at, file, problems));
        each(quest, "start", "", (o, at) -> condition(o, at, file, problems));
        each(quest, "rewards", "", (o, at) -> reward(o, at, file, problems, "auto", "claim_all", "team_reward", "title", "icon"));

        // child returns the object only when it is present and is an object, so the fail lists are
        // visited only then, under paths such as fail.on[0].
        var fail = child(quest, "fail", FAIL, "", file, problems);
        if (fail != null) {
            each(fail, "on", "fail", (o, at) -> trigger(o, at, file, problems));
            each(fail, "consequences", "fail", (o, at) -> reward(o, at, file, problems, "auto", "claim_all", "team_reward", "title", "icon"));
            child(fail, "retry", RETRY, "fail", file, problems);
        }
    }

    static void chapter(JsonObject chapter, String file, List<Problem> problems) {
        check(chapter, CHAPTER, "", file, problems);
        child(chapter, "defaults", DEFAULTS, "", file, problems);

        // A decoration is checked itself, then its optional content object as
        // decorations[i].content, then its click action.
        each(chapter, "decorations", "", (o, at) -> {
            check(o, DECORATION, at, file, problems);
            if (o.get("content") instanceof JsonObject content) {
                content(content, path(at, "content"), file, problems);
            }
            click(o, at, file, problems);
        });
        each(chapter, "blocks", "", (o, at) -> {
            check(o, BLOCK, at, file, problems);
            click(o, at, file, problems);
        });

        child(chapter, "marker", MARKER, "", file, problems);
        child(chapter, "celebration", CELEBRATION, "", file, problems);
    }

    static void book(JsonObject book, String file, List<Problem> problems) {
        check(book, BOOK, "", file, problems);

        var item = child(book, "item", ITEM, "", file, problems);
        if (item != null) {
            child(item, "emblem", EMBLEM, "item", file, problems);
            child(item, "spawn", SPAWN, "item", file, problems);
        }
        child(book, "inventory", INVENTORY, "", file, problems);
        child(book, "defaults", DEFAULTS, "", file, problems);
        child(book, "celebration", CELEBRATION, "", file, problems);

        // Groups form a map keyed by group name, so each entry's path is groups.<name> rather than
        // an index; non-object values are ignored.
        if (book.get("groups") instanceof JsonObject groups) {
            groups.entrySet().forEach(group -> {
                if (group.getValue() instanceof JsonObject o) {
                    check(o, GROUP, "groups." + group.getKey(), file, problems);
                }
            });
        }

        var emergency = child(book, "emergency", EMERGENCY, "", file, problems);
        if (emergency != null) {
            each(emergency, "items", "emergency", (o, at) -> check(o, EMERGENCY_ITEM, at, file, problems));
        }

        each(book, "opens", "", (o, at) -> check(o, RULE, at, file, problems));
    }

    static void table(JsonObject table, String file, List<Problem> problems) {
        check(table, TABLE, "", file, problems);
        // Table options are rewards that may carry a weight besides their type's fields.
        each(table, "options", "", (o, at) -> reward(o, at, file, problems, "weight"));
    }

    private static void task(JsonObject task, String at, String file, List<Problem> problems) {
        // A missing or non-primitive type, or one Tasks.type does not resolve, skips every check
        // on the task, including its while list.
        var type = task.get("type") instanceof JsonPrimitive p ? Tasks.type(p.getAsString()) : null;
        if (type == null) {
            return;
        }
        // A task also accepts type, while, title and icon. Its while conditions sit under the
        // task's path, e.g. tasks[2].while[0].
        check(task, keys(type.codec(), "type", "while", "title", "icon"), at, file, problems);
        each(task, "while", at, (o, p) -> condition(o, p, file, problems));
    }

    private static void condition(JsonObject condition, String at, String file, List<Problem> problems) {
        var type = condition.get("type") instanceof JsonPrimitive p ? Conditions.type(p.getAsString()) : null;
        if (type == null) {
            return;
        }
        check(condition, keys(type.codec(), "type", "at"), at, file, problems);

        // Only these types nest: not holds one condition object, while any and all hold a
        // conditions list. Every other condition type ends the recursion.
        if (type == Conditions.NOT && condition.get("condition") instanceof JsonObject inner) {
            condition(inner, path(at, "condition"), file, problems);
        }
        if (type == Conditions.ANY || type == Conditions.ALL) {
            each(condition, "conditions", at, (o, p) -> condition(o, p, file, problems));
        }
    }

    private static void trigger(JsonObject trigger, String at, String file, List<Problem> problems) {
        var type = trigger.get("type") instanceof JsonPrimitive p ? FailTriggers.type(p.getAsString()) : null;
        if (type == null) {
            return;
        }
        // A trigger nests through its own on list and an optional condition object.
        check(trigger, keys(type, "type"), at, file, problems);
        each(trigger, "on", at, (o, p) -> trigger(o, p, file, problems));
        if (trigger.get("condition") instanceof JsonObject inner) {
            condition(inner, path(at, "condition"), file, problems);
        }
    }

    private static void content(JsonObject content, String at, String file, List<Problem> problems) {
        var type = content.get("type") instanceof JsonPrimitive p ? Contents.type(p.getAsString()) : null;
        if (type == null) {
            return;
        }
        check(content, keys(type.codec(), "type"), at, file, problems);
        // Button content holds a list of buttons, each with its own click action; locate content
        // carries the cost and require gate on itself.
        if (type == Contents.BUTTON) {
            each(content, "buttons", at, (o, p) -> {
                check(o, BUTTON, p, file, problems);
                click(o, p, file, problems);
            });
        }
        if (type == Contents.LOCATE) {
            gate(content, at, file, problems);
        }
    }

    private static void click(JsonObject parent, String at, String file, List<Problem> problems) {
        var click = child(parent, "click", CLICK, at, file, problems);
        if (click != null) {
            gate(click, path(at, "click"), file, problems);
        }
    }

    /**
     * A gate is an optional cost object plus an optional require condition; click actions and
     * locate content both use it.
     */
    private static void gate(JsonObject owner, String at, String file, List<Problem> problems) {
        child(owner, "cost", COST, at, file, problems);
        if (owner.get("require") instanceof JsonObject require) {
            condition(require, path(at, "require"), file, problems);
        }
    }

    private static void reward(JsonObject reward, String at, String file, List<Problem> problems, String... extra) {
        var type = reward.get("type") instanceof JsonPrimitive p ? Rewards.type(p.getAsString()) : null;
        if (type == null) {
            return;
        }
        // keys builds a fresh set, so adding type here leaves every shared constant unchanged.
        Set<String> known = keys(type.codec(), extra);
        known.add("type");
        check(reward, known, at, file, problems);
        // The caller's extras are not passed down to options. Options of a random reward may carry
        // weight; options of any other type get no extras. For example, a quest reward may have a
        // title but its options may not.
        String[] optionExtra = type == Rewards.RANDOM ? new String[] {"weight"} : new String[] {};
        each(reward, "options", at, (o, p) -> reward(o, p, file, problems, optionExtra));
    }

    // ---- helpers ----------------------------------------------------------

    private static void each(JsonObject parent, String key, String at, BiConsumer<JsonObject, String> visit) {
        // A missing key or a non-array value ends the walk. Non-object elements are skipped but
        // keep their index, so items[3] still names the fourth element.
        if (!(parent.get(key) instanceof JsonArray array)) {
            return;
        }
        var path = path(at, key);
        for (int i = 0; i < array.size(); i++) {
            if (array.get(i) instanceof JsonObject o) {
                visit.accept(o, path + "[" + i + "]");
            }
        }
    }

    /**
     * Returns the checked child so callers can descend into it, or null when the key is absent or
     * not an object.
     */
    @Nullable
    private static JsonObject child(JsonObject parent, String key, Set<String> known, String at, String file, List<Problem> problems) {
        if (parent.get(key) instanceof JsonObject o) {
            check(o, known, path(at, key), file, problems);
            return o;
        }
        return null;
    }

    /**
     * path("", "deps") gives deps; path("fail", "retry") gives fail.retry.
     */
    private static String path(String at, String key) {
        return at.isEmpty() ? key : at + "." + key;
    }

    /**
     * Only extra keys are reported, not missing ones. A message reads "fail.retry: Unknown field x
     * (did you mean y?)". The hint appears only when Spelling.closest returns one, and there is no
     * prefix at the root.
     */
    private static void check(JsonObject object, Set<String> known, String at, String file, List<Problem> problems) {
        for (String key : object.keySet()) {
            if (!known.contains(key)) {
                String hint = Spelling.closest(key, known);
                problems.add(new Problem(file, (at.isEmpty() ? "" : at + ": ") + "Unknown field " + key
                        + (hint == null ? "" : " (did you mean " + hint + "?)")));
            }
        }
    }

    private static Set<String> keys(Codec<?> codec, String... extra) {
        // The codec must be a MapCodec wrapped as a Codec; the cast unwraps it to read the field
        // names, and any other codec throws ClassCastException.
        return keys(((MapCodec.MapCodecCodec<?>) codec).codec(), extra);
    }

    private static Set<String> keys(MapCodec<?> codec, String... extra) {
        // Insertion order keeps the codec's fields first, then the extras; a name that appears in
        // both collapses to one entry.
        Set<String> keys = new LinkedHashSet<>();
        codec.keys(JsonOps.INSTANCE).map(JsonElement::getAsString).forEach(keys::add);
        keys.addAll(List.of(extra));
        return keys;
    }

    // ---- known field names ------------------------------------------------

    private static final Set<String> QUEST = keys(Quest.CODEC, "$schema");
    private static final Set<String> CHAPTER = keys(Chapter.CODEC, "$schema");
    private static final Set<String> BOOK = keys(Book.CODEC, "$schema");
    private static final Set<String> TABLE = keys(RewardTable.CODEC, "$schema");
    /**
     * Unlike the top-level file types above, nested objects accept exactly their codec's fields,
     * with no $schema.
     */
    private static final Set<String> DEPS = keys(Dependencies.CODEC);
    private static final Set<String> DEFAULTS = keys(Defaults.CODEC);
    private static final Set<String> DECORATION = keys(Decoration.CODEC);
    private static final Set<String> CLICK = keys(ClickAction.CODEC);
    private static final Set<String> COST = keys(Cost.CODEC);
    private static final Set<String> BLOCK = keys(BlockClick.CODEC);
    private static final Set<String> MARKER = keys(Marker.FULL);
    private static final Set<String> BUTTON = keys(ButtonContent.Entry.CODEC);
    private static final Set<String> FAIL = keys(Fail.CODEC);
    private static final Set<String> RETRY = keys(Retry.CODEC);
    private static final Set<String> GROUP = keys(Book.Group.CODEC);
    private static final Set<String> ITEM = keys(Book.BookItem.CODEC);
    private static final Set<String> EMBLEM = keys(Book.Emblem.CODEC);
    private static final Set<String> SPAWN = keys(Book.Spawn.CODEC);
    private static final Set<String> CELEBRATION = keys(Celebration.OBJECT);
    private static final Set<String> INVENTORY = keys(Book.Inventory.CODEC);
    private static final Set<String> EMERGENCY = keys(Book.Emergency.CODEC);
    private static final Set<String> EMERGENCY_ITEM = keys(ItemReward.CODEC);
    private static final Set<String> RULE = keys(Book.Rule.CODEC);
}
