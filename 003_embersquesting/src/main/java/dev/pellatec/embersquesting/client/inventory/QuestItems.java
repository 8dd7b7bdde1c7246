package dev.pellatec.embersquesting.client.inventory;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.mixin.AbstractContainerScreenAccessor;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Finds the quests an item belongs to, for the tooltip line and the open-quest keybind, client side.
 */
public final class QuestItems {
  private static final Map<Item, List<Quest>> cache = new HashMap<>();
  private static final Map<Item, Integer> cycled = new HashMap<>();

  static {
    // Any change to client quest data drops the cache, since its lists depend on quests and their
    // states.
    ClientQuests.addListener(cache::clear);
  }

  private QuestItems() {
  }

  /** The available and in-progress quests whose tasks accept the stack, cached per item. */
  public static List<Quest> quests(final ItemStack stack) {
    if (stack.isEmpty()) {
      return List.of();
    }
    // The cache is keyed by item alone, so only stacks without changed data are cached; stacks with
    // changed data are matched each time.
    final boolean plain = stack.isComponentsPatchEmpty();
    var quests = plain ? cache.get(stack.getItem()) : null;
    if (quests == null) {
      quests = QuestItemLookup.matching(ClientQuests.book().quests().values(), ClientQuests::state, match -> match.accepts(stack));
      if (plain) {
        cache.put(stack.getItem(), quests);
      }
    }
    return quests;
  }

  public static void clear() {
    cache.clear();
    cycled.clear();
  }

  /** The tooltip line, skipped off the client thread. */
  public static void tooltip(final ItemStack stack, final List<Component> lines) {
    // Tooltips may be built off the client thread, where the unsynchronised cache and client quest
    // data must not be touched.
    if (!Minecraft.getInstance().isSameThread()) {
      return;
    }
    final var quests = quests(stack);
    if (quests.isEmpty()) {
      return;
    }
    final String title = Description.title(quests.getFirst()).getString();
    lines.add((EqKeys.OPEN.isUnbound()
        ? Component.translatable("embersquesting.tooltip.quest_item", title)
        : Component.translatable("embersquesting.tooltip.quest_item.key", title, EqKeys.OPEN.getTranslatedKeyMessage()))
        .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    if (quests.size() > 1) {
      lines.add(Component.translatable("embersquesting.tooltip.quest_item.more", quests.size() - 1)
          .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
    }
  }

  /**
   * Opens a quest the hovered slot's item feeds into, first match unless shift cycles the list, on
   * the open-quest keybind. Returns whether it consumed the press; screens with a focused text field
   * pass through so the key types.
   */
  public static boolean keyPressed(final Screen screen) {
    if (!(screen instanceof final AbstractContainerScreen<?> container) || typing(screen)) {
      return false;
    }
    final var slot = ((AbstractContainerScreenAccessor) container).eq$hoveredSlot();
    if (slot == null || !slot.hasItem()) {
      return false;
    }
    final var stack = slot.getItem();
    final var quests = quests(stack);
    if (quests.isEmpty()) {
      return false;
    }
    // Shift steps to the next quest for this item and wraps around; the first shift press with
    // nothing stored opens index 0. A plain press always opens the first and resets the cycle.
    final int index = Minecraft.getInstance().hasShiftDown() ? (cycled.getOrDefault(stack.getItem(), -1) + 1) % quests.size() : 0;
    cycled.put(stack.getItem(), index);
    open(quests.get(index));
    return true;
  }

  private static boolean typing(final Screen screen) {
    return screen.children().stream().anyMatch(child -> child instanceof final EditBox box && box.canConsumeInput());
  }

  private static void open(final Quest quest) {
    final var chapter = ClientQuests.book().chapters().get(quest.chapter());
    // The current screen is closed before the quest screen opens.
    Minecraft.getInstance().gui.setScreen(null);
    // A quest whose chapter is unknown opens the quest screen without a book or chapter, and is
    // still selected.
    if (chapter == null) {
      QuestScreen.open();
    } else {
      QuestScreen.open(chapter.book(), chapter.id());
    }
    QuestScreen.select(quest.id());
  }
}
