/*
 * Marks types that expose their list of ClickAction entries through actions().
 */
package dev.pellatec.embersquesting.quest.content;

import dev.pellatec.embersquesting.quest.ClickAction;

import java.util.List;

public interface HasActions {
    List<ClickAction> actions();
}
