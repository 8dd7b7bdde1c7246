/*
 * Resolves which owner's progress applies to a quest or a chapter, and which stage set is in
 * effect. The lookup from of wraps one OwnerProgress that answers every query and returns that
 * owner's live stages set.
 */
package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Set;

public interface ProgressLookup {
    OwnerProgress forQuest(Quest quest);

    OwnerProgress forChapter(Chapter chapter);

    Set<String> stages();

    static ProgressLookup of(OwnerProgress progress) {
        return new ProgressLookup() {
            @Override
            public OwnerProgress forQuest(Quest quest) {
                return progress;
            }

            @Override
            public OwnerProgress forChapter(Chapter chapter) {
                return progress;
            }

            @Override
            public Set<String> stages() {
                return progress.stages;
            }
        };
    }
}
