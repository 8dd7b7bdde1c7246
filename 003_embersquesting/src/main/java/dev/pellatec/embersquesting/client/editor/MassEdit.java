package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Helpers for editing several encoded quests at once: which values they
 * share, which differ, and how edited values land on each quest.
 */
final class MassEdit {
    /**
     * Static helpers only; no instances.
     */
    private MassEdit() {}

    /** The values every quest shares, for the form to show. */
    static JsonObject common(List<JsonObject> quests, Set<String> keys) {
        // Precondition: quests is non-empty, since getFirst() throws on an empty list.
        JsonObject out = new JsonObject();
        for (String key : keys) {
            JsonElement first = quests.getFirst().get(key);
            // A key missing from the first quest is left out even when it is missing from all of
            // them, so the form shows it empty.
            if (first != null && same(quests, key)) {
                // Copied so that editing the form never mutates an encoded quest.
                out.add(key, first.deepCopy());
            }
        }
        return out;
    }

    /** Keys whose values are not equal across the quests, sorted. */
    static java.util.List<String> mixed(java.util.List<JsonObject> quests, Set<String> keys) {
        return keys.stream()
                .filter(key -> !same(quests, key))
                .sorted()
                .toList();
    }

    /** Whether the form moved any field at all — the dirty/commit test. */
    static boolean changed(JsonObject before, JsonObject after, Set<String> keys) {
        // Two absent keys count as equal; absent against present counts as a change.
        return keys.stream().anyMatch(key -> !Objects.equals(before.get(key), after.get(key)));
    }

    /**
     * A copy of one quest with only the changed fields taking the edited
     * values; a field removed in the form is removed from the quest, and a
     * field left untouched keeps the quest's own value.
     */
    static JsonObject apply(JsonObject quest, JsonObject before, JsonObject after, Set<String> keys) {
        JsonObject out = quest.deepCopy();
        for (String key : keys) {
            JsonElement now = after.get(key);
            // Untouched fields keep each quest's own value, so mixed fields survive unless the
            // form changed them.
            if (Objects.equals(before.get(key), now)) {
                continue;
            }
            // The form cleared this field, so it is removed from the quest rather than written as
            // null.
            if (now == null) {
                out.remove(key);
            } else {
                out.add(key, now.deepCopy());
            }
        }
        return out;
    }

    private static boolean same(java.util.List<JsonObject> quests, String key) {
        JsonElement first = quests.getFirst().get(key);
        // True only when every quest has the same value, with absent counting as its own value;
        // throws on an empty list.
        return quests.stream().allMatch(quest -> Objects.equals(first, quest.get(key)));
    }
}
