/*
 * Selects quests for item tooltips. It keeps quests flagged for tooltips whose state, from the
 * supplied lookup, is AVAILABLE or IN_PROGRESS, and that have at least one task whose item matcher
 * the predicate accepts. items turns each task into the matchers it uses, looking through one
 * ConditionedTask wrapper.
 */
package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Quest lookup for item tooltips. */
public final class QuestItemLookup {

  private QuestItemLookup() {
  }

  /** The available and in-progress tooltip quests whose tasks have a matcher accepted by the predicate. */
  public static List<Quest> matching(final Collection<Quest> quests,
                                     final Function<String, QuestState> states,
                                     final Predicate<ItemMatch> matches) {
    // The input collection's order is kept. A quest whose lookup returns null fails the state
    // filter.
    return quests.stream()
        .filter(Quest::tooltip)
        .filter(quest -> {
          final var state = states.apply(quest.id());
          return state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS;
        })
        .filter(quest -> quest.tasks().stream().flatMap(QuestItemLookup::items).anyMatch(matches))
        .toList();
  }

  /** The item matchers a task uses, looking through a conditioned wrapper. */
  static Stream<ItemMatch> items(final Task task) {
    // Only one wrapper level is unwrapped before the switch on task type.
    return switch (task instanceof final ConditionedTask conditioned ? conditioned.inner() : task) {
      case final ItemTask item -> Stream.of(item.match());
      // These task types may carry no item matcher, in which case they add nothing to the stream.
      case final UseOnBlockTask use -> use.item().stream();
      case final UseOnEntityTask use -> use.item().stream();
      // Any other task type yields no matchers, so it can never make a quest match.
      default -> Stream.empty();
    };
  }

}
