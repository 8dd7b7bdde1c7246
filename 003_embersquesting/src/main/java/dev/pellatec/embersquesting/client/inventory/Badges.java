package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** Badge counting rule for the inventory buttons. */
public final class Badges {

  private Badges() {
  }

  /**
   * Number of quests worth surfacing as a badge: completed quests that {@link ClientPins} does not
   * yet consider finished, plus playable quests the player has not opened yet.
   */
  public static int count(final Collection<Quest> quests,
                          final Function<String, QuestState> states,
                          final Predicate<String> seen) {
    int count = 0;
    for (final var quest : quests) {
      final var state = states.apply(quest.id());
      // A completed quest still unfinished by ClientPins counts once even if it is also unread;
      // the two tests are joined with or, so no quest is counted twice.
      if ((state == QuestState.COMPLETED && !ClientPins.finished(quest, state))
          || unread(state, seen.test(quest.id()))) {
        count++;
      }
    }
    return count;
  }

  /** Whether a quest the player can actually play ({@link QuestState#AVAILABLE AVAILABLE} or
   * {@link QuestState#IN_PROGRESS IN_PROGRESS}) has not been opened yet. A null state means no local
   * data yet, which the player cannot play, so it is left alone. */
  public static boolean unread(@Nullable final QuestState state, final boolean seen) {
    // Completed, locked and null states never count as unread, whatever the seen flag says.
    return (state == QuestState.AVAILABLE || state == QuestState.IN_PROGRESS) && !seen;
  }

}
