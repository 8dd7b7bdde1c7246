/*
 * Provides search, preview icons and textures, display names and validity checks for the quest
 * editor's reference fields, with one branch per RefField.Kind. Candidate ids come from built-in
 * registries, from registries the client connection received, from the integrated server when one
 * runs, or from the loaded quest book. search filters those ids by substring against both the raw
 * id and the display text, which text() gets from name() or from the advancement snapshot. name()
 * and texture() reuse icon() for several kinds, and icon() and name() parse ids the same way
 * valid() and known() check them. Two pieces of static state are shared: the advancement title map
 * filled by snapshotAdvancements, and the creative-tab variant cache in catalog and byItem, which
 * is rebuilt whenever the search tab's display list changes.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.utils.search.IResultHandler;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.ItemRef;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Util;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;

/**
 * Client-side search, preview and validation helpers for registry/reference fields.
 */
public final class Refs {
  /**
   * Static-only helper; no instances.
   */
  private Refs() {}

  /**
   * Caps how many matches one search hands to the result handler, so an empty or very broad query
   * does not push a whole registry into the picker.
   */
  private static final int LIMIT = 500;
  /**
   * Must match the whole string: group 1 is the namespace and group 2 is the path between
   * textures/item/ and .png, including subfolders, so "minecraft:textures/item/diamond.png" gives
   * minecraft and diamond.
   */
  private static final Pattern ITEM_TEXTURE =
      Pattern.compile("([a-z0-9_.-]+):textures/item/([a-z0-9_./-]+)\\.png");

  /**
   * Advancement id to title text, replaced as a whole by snapshotAdvancements; volatile so readers
   * see the finished map, and empty until the first snapshot, so ADVANCEMENT searches find nothing
   * before then.
   */
  private static volatile Map<String, String> advancements = Map.of();

  /** Ids of the kind matching {@code query}, at most {@link #LIMIT} of them. */
  public static void search(RefField.Kind kind, String query, IResultHandler<String> out) {
    // Trimmed and lowercased once; ids are tested against it unchanged, and it is tested against
    // lowercased display text.
    var needle = query.trim().toLowerCase(Locale.ROOT);
    // Each branch yields a stream, most of them sorted; kinds backed by server-sent registries
    // give an empty stream when there is no connection.
    var ids =
        switch (kind) {
          case ITEM -> items();
          // Because concat keeps order, item tags come after all plain item ids.
          case ITEM_OR_TAG ->
              Stream.concat(items(), tags(BuiltInRegistries.ITEM));
          // Both block kinds offer plain ids followed by block tags.
          case BLOCK, BLOCK_OR_TAG ->
              Stream.concat(keys(BuiltInRegistries.BLOCK), tags(BuiltInRegistries.BLOCK));
          case ENTITY -> keys(BuiltInRegistries.ENTITY_TYPE);
          case ENTITY_OR_TAG ->
              Stream.concat(keys(BuiltInRegistries.ENTITY_TYPE), tags(BuiltInRegistries.ENTITY_TYPE));
          // Only source fluids that have a bucket item are listed, so a flowing variant is
          // dropped; fluid tags are listed unfiltered.
          case FLUID_OR_TAG ->
              Stream.concat(
                  keys(BuiltInRegistries.FLUID).filter(id -> bucketable(BuiltInRegistries.FLUID.getValue(Identifier.parse(id)))),
                  tags(BuiltInRegistries.FLUID));
          // Keys of the snapshot TreeMap, so already sorted by id.
          case ADVANCEMENT -> advancements.keySet().stream();
          case QUEST -> ClientQuests.book().quests().keySet().stream().sorted();
          // The dimension list is the set of level keys the connection knows, not a registry.
          case DIMENSION ->
              connection()
                  .map(c -> c.levels().stream().map(k -> k.identifier().toString()).sorted())
                  .orElseGet(Stream::empty);
          case BIOME ->
              connection()
                  .map(c -> c.registryAccess().lookupOrThrow(Registries.BIOME))
                  .map(r -> Stream.concat(keys(r), tags(r)))
                  .orElseGet(Stream::empty);
          case STRUCTURE -> structures();
          case LOOT_TABLE -> lootTables();
          case TABLE -> ClientQuests.book().tables().keySet().stream().sorted();
          case MOD -> mods();
          case ENCHANTMENT ->
              enchantments().map(Refs::keys).orElseGet(Stream::empty);
          case POTION -> keys(BuiltInRegistries.POTION);
          case EFFECT -> keys(BuiltInRegistries.MOB_EFFECT);
          case ATTRIBUTE -> keys(BuiltInRegistries.ATTRIBUTE);
          case STAT -> keys(BuiltInRegistries.CUSTOM_STAT);
          case SOUND -> keys(BuiltInRegistries.SOUND_EVENT);
          case PARTICLE -> keys(BuiltInRegistries.PARTICLE_TYPE);
          case TRIGGER -> keys(BuiltInRegistries.TRIGGER_TYPES);
          case PROFESSION ->
              keys(BuiltInRegistries.VILLAGER_PROFESSION);
        };
    // A match is an empty needle, the needle inside the id, or the needle inside the display text;
    // the name lookup runs only when the id test fails. limit comes after filter, so up to LIMIT
    // matches are delivered, and because the stream is lazy, name lookups stop once that many are
    // found.
    ids.filter(
            id ->
                needle.isEmpty()
                    || id.contains(needle)
                    || text(kind, id).toLowerCase(Locale.ROOT).contains(needle))
        .limit(LIMIT)
        .forEach(out::acceptResult);
  }

  /** Picker preview: the referent's own icon, or a visibly fabricated stack for pure refs. */
  public static ItemStack icon(RefField.Kind kind, String id) {
    // Quest and table refs resolve against the loaded book rather than a registry; an unknown id
    // gives an empty stack.
    if (kind == RefField.Kind.QUEST) {
      var quest = ClientQuests.book().quests().get(id);
      return quest == null ? ItemStack.EMPTY : QuestNode.icon(quest);
    }
    if (kind == RefField.Kind.TABLE) {
      var table = ClientQuests.book().tables().get(id);
      return table == null
          ? ItemStack.EMPTY
          : table.stack(Minecraft.getInstance().level.registryAccess());
    }
    if (block(kind)) { // the literal block, or the first block of a tag
      // An empty id skips parsing; a tag spec uses the first block in its tag and a literal spec
      // uses its own block, and a block with no item form still ends as an empty stack, which
      // texture() relies on.
      var spec = id.isEmpty() ? null : BlockSpec.parse(id);
      var rl = spec == null ? null : Identifier.tryParse(spec.id());
      var block =
          spec == null
              ? null
              : spec.tag() ? first(BuiltInRegistries.BLOCK, rl).orElse(null) : spec.block();
      return block == null ? ItemStack.EMPTY : new ItemStack(block);
    }
    // A leading # marks a tag; a non-tag item id is parsed by ItemRef with count 1 and built
    // against the client level's registry access, so a client level must be loaded.
    boolean tag = id.startsWith("#");
    if (!tag && !id.isEmpty() && (kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG)) {
      return ItemRef.parse(id, 1).stack(Minecraft.getInstance().level.registryAccess());
    }
    // The # is stripped before parsing; an empty or unparseable id gives an empty stack.
    var rl = Identifier.tryParse(tag ? id.substring(1) : id);
    if (id.isEmpty() || rl == null) return ItemStack.EMPTY;
    return switch (kind) {
      // Only item tags reach this arm, since plain item ids returned above; the tag's first member
      // is shown.
      case ITEM, ITEM_OR_TAG ->
          first(BuiltInRegistries.ITEM, rl)
              .map(ItemStack::new)
              .orElse(ItemStack.EMPTY);
      case BLOCK, BLOCK_OR_TAG -> ItemStack.EMPTY; // handled literal-first above
      // A literal id is looked up directly and a tag uses its first member; an unknown id or an
      // entity without a spawn egg falls back, so this arm never returns empty.
      case ENTITY, ENTITY_OR_TAG ->
          (tag ? first(BuiltInRegistries.ENTITY_TYPE, rl) : BuiltInRegistries.ENTITY_TYPE.getOptional(rl))
              .flatMap(SpawnEggItem::byId)
              .map(ItemStack::new)
              .orElseGet(() -> new ItemStack(Items.IRON_SWORD)); // fabricated kill icon
      // Fluid::getBucket gives AIR for fluids without a bucket, and the filter sends those to the
      // plain bucket.
      case FLUID_OR_TAG ->
          (tag ? first(BuiltInRegistries.FLUID, rl) : BuiltInRegistries.FLUID.getOptional(rl))
              .map(Fluid::getBucket)
              .filter(item -> item != Items.AIR)
              .map(ItemStack::new)
              .orElseGet(() -> new ItemStack(Items.BUCKET)); // fabricated bucket icon
      // A null holder from advancement() becomes empty, and advancements without display info have
      // no icon.
      case ADVANCEMENT ->
          advancement(rl)
              .flatMap(h -> h.value().display())
              .map(DisplayInfo::getIcon)
              .map(ItemStackTemplate::create)
              .orElse(ItemStack.EMPTY);
      case QUEST, STRUCTURE, LOOT_TABLE, TABLE -> ItemStack.EMPTY;
      // Nether and End get fixed items; every other dimension id, modded ones included, shows
      // grass.
      case DIMENSION ->
          new ItemStack(
              rl.equals(Level.NETHER.identifier())
                  ? Items.NETHERRACK
                  : rl.equals(Level.END.identifier()) ? Items.END_PORTAL_FRAME : Items.GRASS_BLOCK);
      case BIOME ->
          // Biomes have no item icon.
          new ItemStack(Items.GRASS_BLOCK);
      // Shows the first item registered under that namespace, found by a linear scan of the item
      // registry on each call.
      case MOD ->
          BuiltInRegistries.ITEM.stream()
              .filter(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace().equals(id))
              .findFirst()
              .map(ItemStack::new)
              .orElse(ItemStack.EMPTY);
      case ENCHANTMENT -> new ItemStack(Items.ENCHANTED_BOOK);
      // Builds a potion stack that carries the given potion; an unknown potion id gives an empty
      // stack.
      case POTION ->
          BuiltInRegistries.POTION
              .get(rl)
              .map(potion -> PotionContents.createItemStack(Items.POTION, potion))
              .orElse(ItemStack.EMPTY);
      case EFFECT -> new ItemStack(Items.POTION);
      case ATTRIBUTE -> new ItemStack(Items.GOLDEN_APPLE);
      case STAT -> new ItemStack(Items.WRITABLE_BOOK);
      case SOUND -> new ItemStack(Items.NOTE_BLOCK);
      case PARTICLE -> new ItemStack(Items.FIREWORK_STAR);
      case TRIGGER -> new ItemStack(Items.TRIPWIRE_HOOK);
      // The first POI type whose holder passes the profession's heldJobSite predicate supplies its
      // first matching block state; a block with no item form makes an empty stack, which the
      // filter turns into the emerald.
      case PROFESSION ->
          // The profession's job-site block, else an emerald.
          BuiltInRegistries.VILLAGER_PROFESSION
              .getOptional(rl)
              .flatMap(
                  profession ->
                      BuiltInRegistries.POINT_OF_INTEREST_TYPE
                          .listElements()
                          .filter(profession.heldJobSite())
                          .findFirst())
              .flatMap(poi -> poi.value().matchingStates().stream().findFirst())
              .map(state -> new ItemStack(state.getBlock()))
              .filter(candidate -> !candidate.isEmpty())
              .orElseGet(() -> new ItemStack(Items.EMERALD));
    };
  }

  /** The preview a composite body renders for the reference: its bound texture, or the stack. */
  public static IGuiTexture texture(RefField.Kind kind, String id) {
    // Quests use QuestNode's texture instead of a wrapped stack.
    if (kind == RefField.Kind.QUEST) {
      var quest = ClientQuests.book().quests().get(id);
      return quest == null ? IGuiTexture.EMPTY : QuestNode.texture(quest);
    }
    // A registered effect id maps to a sprite under the same namespace: minecraft:speed becomes
    // minecraft:textures/mob_effect/speed.png.
    if (kind == RefField.Kind.EFFECT
        && Identifier.tryParse(id) instanceof Identifier rl
        && BuiltInRegistries.MOB_EFFECT.containsKey(rl)) {
      // The effect's own sprite.
      return SpriteTexture.of(rl.withPath(path -> "textures/mob_effect/" + path + ".png"));
    }
    // A block without an item form still shows the block's own art.
    if (block(kind)
        && icon(kind, id).isEmpty()
        && !id.isEmpty()
        && BlockSpec.parse(id) instanceof BlockSpec spec
        && spec.block() != null) {
      // Reached when icon() gave nothing for a spec that still names a block, so BlockPicker draws
      // the block itself.
      return BlockPicker.sprite(spec.block());
    }
    // Ids that QuestNode accepts as texture paths render as that texture; everything else is the
    // icon stack wrapped in an ItemStackTexture.
    return QuestNode.isTexture(id)
        ? QuestNode.texture(id)
        : new ItemStackTexture(icon(kind, id));
  }

  /** Best-effort human name for the preview label. */
  public static Component name(RefField.Kind kind, String id) {
    // A known quest shows its title followed by its chapter in gray; an unknown quest id shows the
    // raw id.
    if (kind == RefField.Kind.QUEST) {
      var quest = ClientQuests.book().quests().get(id);
      return quest == null
          ? Component.literal(id)
          : Description.title(quest).copy()
              .append(Component.literal(" " + quest.chapter()).withStyle(ChatFormatting.GRAY));
    }
    // A titled table renders its title through Description.legacy; an untitled one shows the
    // random-mode description with its id in gray.
    if (kind == RefField.Kind.TABLE) {
      var table = ClientQuests.book().tables().get(id);
      return table == null
          ? Component.literal(id)
          : !table.title().isEmpty()
              ? Description.legacy(table.title())
              : TableReward.describe(TableReward.Mode.RANDOM)
                  .copy()
                  .append(Component.literal(" " + id).withStyle(ChatFormatting.GRAY));
    }
    if (id.startsWith("#")) { // tags name themselves
      // The full id, including #, is the translation argument.
      return Component.translatable("embersquesting.editor.ref.tag", id);
    }
    // The literal id, returned whenever nothing better resolves.
    var fallback = Component.literal(id);
    if (block(kind)) { // id + unverified props: the block name with the property suffix appended
      var spec = BlockSpec.parse(id);
      var block = spec == null ? null : spec.block();
      // An unknown block gives the raw id, a block without props gives its plain name, and props
      // are rebuilt through BlockSpec.of with an empty id and appended in gray.
      return block == null
          ? fallback
          : spec.props().isEmpty()
              ? block.getName()
              : block.getName().copy().append(
                  Component.literal(" " + BlockSpec.of("", spec.props()))
                      .withStyle(ChatFormatting.GRAY));
    }
    // Tags have already returned, so this names the stack icon() builds, reflecting whatever the
    // ItemRef put on it.
    if (kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG) {
      var stack = icon(kind, id);
      return stack.isEmpty() ? fallback : stack.getHoverName();
    }
    // Uses the platform's mod display name, else the humanized namespace.
    if (kind == RefField.Kind.MOD) {
      return Component.literal(
          PlatformHelper.getInstance().modName(id).orElseGet(() -> Names.humanize(id)));
    }
    // The remaining kinds need a parsed identifier.
    var rl = Identifier.tryParse(id);
    if (id.isEmpty() || rl == null) return fallback;
    return switch (kind) {
      case ENTITY, ENTITY_OR_TAG ->
          BuiltInRegistries.ENTITY_TYPE
              .getOptional(rl)
              .map(EntityType::getDescription)
              .orElse(fallback);
      case ENCHANTMENT ->
          enchantments()
              .flatMap(r -> r.getOptional(rl))
              .map(Enchantment::description)
              .orElse(fallback);
      case POTION ->
          icon(kind, id).isEmpty() ? fallback : icon(kind, id).getHoverName();
      case EFFECT ->
          BuiltInRegistries.MOB_EFFECT
              .getOptional(rl)
              .map(MobEffect::getDisplayName)
              .orElse(fallback);
      case ATTRIBUTE ->
          BuiltInRegistries.ATTRIBUTE
              .getOptional(rl)
              .map(attribute -> Component.translatable(attribute.getDescriptionId()))
              .orElse(fallback);
      case STAT -> Names.named("stat", id);
      // Optional.map treats a missing sound or a null subtitle as empty, and both cases fall to
      // the humanized id.
      case SOUND ->
          Optional.ofNullable(Minecraft.getInstance().getSoundManager().getSoundEvent(rl))
              .map(WeighedSoundEvents::getSubtitle)
              .orElseGet(() -> Component.literal(Names.humanize(id)));
      case PARTICLE ->
          Component.literal(Names.humanize(id));
      case DIMENSION, STRUCTURE, LOOT_TABLE -> fallback;
      case TRIGGER ->
          Component.literal(Names.humanize(id));
      case PROFESSION ->
          BuiltInRegistries.VILLAGER_PROFESSION
              .getOptional(rl)
              .map(VillagerProfession::name)
              .orElseGet(() -> Component.literal(Names.humanize(id)));
      case FLUID_OR_TAG ->
          BuiltInRegistries.FLUID.getOptional(rl).map(Names::fluid).orElse(fallback);
      // The title comes from the connection's advancement tree; a missing holder or missing
      // display gives the raw id.
      case ADVANCEMENT ->
          advancement(rl)
              .flatMap(h -> h.value().display())
              .map(DisplayInfo::getTitle)
              .orElse(fallback);
      // The key is biome.<namespace>.<path>, e.g. biome.minecraft.plains, and the raw id is used
      // when no translation exists.
      case BIOME ->
          Component.translatableWithFallback(Util.makeDescriptionId("biome", rl), id);
      // Kinds handled before this switch never reach it.
      default -> fallback;
    };
  }

  /**
   * The item id for an item texture path ({@code ns:textures/item/path.png}), if that item is
   * registered.
   */
  public static Optional<String> textureItem(String texture) {
    // The whole string must match; tryBuild gives null for invalid parts, and an unregistered item
    // also gives empty.
    var matcher = ITEM_TEXTURE.matcher(texture);
    var id = matcher.matches() ? Identifier.tryBuild(matcher.group(1), matcher.group(2)) : null;
    return id != null && BuiltInRegistries.ITEM.containsKey(id)
        ? Optional.of(id.toString())
        : Optional.empty();
  }

  /**
   * The search tab's display list last indexed, kept so it can be compared by identity to detect a
   * rebuild.
   */
  private static Collection<ItemStack> catalog = List.of();
  /**
   * Component-carrying stacks of count 1 per item, built from the list held in catalog.
   */
  private static Map<Item, List<ItemStack>> byItem = Map.of();

  /**
   * The item picker's rows: every item as-is, followed by its creative-catalog variants that
   * carry component data.
   */
  public static List<ItemStack> itemSnapshot() {
    // The variant map is fetched once per snapshot and is empty when there is no player.
    var variants = variants();
    var out = new ArrayList<ItemStack>();
    BuiltInRegistries.ITEM.stream()
        .filter(item -> item != Items.AIR)
        .forEach(item -> {
          // The plain stack comes first, then its data variants, so rows stay grouped per item in
          // registry order.
          out.add(new ItemStack(item));
          out.addAll(withData(variants.getOrDefault(item, List.of())));
        });
    return out;
  }

  /**
   * Only the component-carrying variants of one item; empty when there is no player.
   */
  public static List<ItemStack> variants(Item item) {
    return withData(variants().getOrDefault(item, List.of()));
  }

  /** Every cataloged stack for one item, including vanilla component variants. */
  public static List<ItemStack> catalog(Item item) {
    // Returns the list stored in the cache itself, so changing it changes later results.
    return variants().getOrDefault(item, List.of());
  }

  /**
   * A non-empty components patch means the stack differs from the item's default.
   */
  private static List<ItemStack> withData(List<ItemStack> stacks) {
    return stacks.stream().filter(s -> !s.getComponentsPatch().isEmpty()).toList();
  }

  private static Map<Item, List<ItemStack>> variants() {
    var mc = Minecraft.getInstance();
    var player = mc.player;
    // Without a player there are no feature flags or registries to build the tabs with.
    if (player == null) return Map.of();
    var registries = player.level().registryAccess();
    // Rebuild the creative tabs when stale and refresh the search trees with the new contents.
    if (CreativeModeTabs.tryRebuildTabContents(
        player.connection.enabledFeatures(),
        player.canUseGameMasterBlocks() && mc.options.operatorItemsTab().get(),
        registries)) {
      // Runs only when tryRebuildTabContents reports a rebuild; an immutable copy of the new
      // contents refreshes the tooltip and tag search trees.
      List<ItemStack> search = List.copyOf(CreativeModeTabs.searchTab().getDisplayItems());
      player.connection.searchTrees().updateCreativeTooltips(registries, search);
      player.connection.searchTrees().updateCreativeTags(search);
    }
    var search = CreativeModeTabs.searchTab().getDisplayItems();
    // Compared by reference: a rebuild installs a new display list, which triggers reindexing,
    // while the same instance reuses byItem.
    if (search != catalog) {
      var variants = new HashMap<Item, List<ItemStack>>();
      for (var stack : search) {
        if (!stack.getComponentsPatch().isEmpty()) {
          // copyWithCount(1) makes stacks that differ only in count collapse to the same form.
          variants
              .computeIfAbsent(stack.getItem(), item -> new ArrayList<>())
              .add(stack.copyWithCount(1));
        }
      }
      // Both fields are set together, so catalog always names the list that byItem was built from.
      catalog = search;
      byItem = variants;
    }
    return byItem;
  }

  /** Every known tag of the kind, for the tag picker's closed choice space. */
  public static List<String> tagSnapshot(RefField.Kind kind) {
    // Only kinds with a tag picker have choices; block kinds and all others get an empty list.
    return switch (kind) {
      case ITEM, ITEM_OR_TAG -> tags(BuiltInRegistries.ITEM).toList();
      case ENTITY_OR_TAG -> tags(BuiltInRegistries.ENTITY_TYPE).toList();
      case FLUID_OR_TAG -> tags(BuiltInRegistries.FLUID).toList();
      case BIOME ->
          connection()
              .map(c -> tags(c.registryAccess().lookupOrThrow(Registries.BIOME)).toList())
              .orElseGet(List::of);
      default -> List.of();
    };
  }

  /** Whether a single value is well-formed for the kind. */
  public static boolean valid(RefField.Kind kind, String s) {
    // An empty value counts as valid, meaning the field is unset.
    if (s.isEmpty()) return true;
    if (kind == RefField.Kind.QUEST)
      return ClientQuests.book().quests().containsKey(s);
    if (kind == RefField.Kind.TABLE)
      return ClientQuests.book().tables().containsKey(s);
    // Plain BLOCK accepts exactly what BlockSpec.parse accepts.
    if (kind == RefField.Kind.BLOCK) return BlockSpec.parse(s) != null;
    // Checks namespace syntax only.
    if (kind == RefField.Kind.MOD) return Identifier.isValidNamespace(s);
    // Kinds where a leading # introduces a tag.
    boolean tagged =
        kind == RefField.Kind.ITEM_OR_TAG
            || kind == RefField.Kind.BLOCK_OR_TAG
            || kind == RefField.Kind.ENTITY_OR_TAG
            || kind == RefField.Kind.FLUID_OR_TAG
            || kind == RefField.Kind.BIOME
            || kind == RefField.Kind.STRUCTURE;
    // Tags lose their #, and item refs are reduced to their id through ItemRef.id; a colon after
    // at least one character is then required, so "minecraft:stone" passes while "stone" and
    // ":stone" fail.
    String body = tagged && s.startsWith("#") ? s.substring(1) :
        kind == RefField.Kind.ITEM || kind == RefField.Kind.ITEM_OR_TAG ? ItemRef.id(s) : s;
    return body.indexOf(':') > 0 && Identifier.tryParse(body) != null;
  }

  /** Validity plus registry presence for client-known namespaces. */
  public static boolean known(RefField.Kind kind, String id) {
    // Malformed ids are rejected before any registry lookup.
    if (!valid(kind, id)) return false;
    if (kind == RefField.Kind.BLOCK) return true; // already checked by BlockSpec.parse in valid()
    if (kind == RefField.Kind.MOD) return mods().anyMatch(id::equals); // namespaces in the item registry
    // ItemRef.id is applied to every non-tag id, whatever the kind.
    boolean tag = id.startsWith("#");
    var rl = Identifier.parse(tag ? id.substring(1) : ItemRef.id(id));
    // A texture path is looked up with the resource manager, not checked by kind.
    if (IconSpec.isTexture(id)) {
      // A texture path is a resource, not a registry entry.
      return Minecraft.getInstance().getResourceManager().getResource(rl).isPresent();
    }
    // Tag arms test that the tag exists in the registry; literal arms test the key.
    return switch (kind) {
      case ITEM, ITEM_OR_TAG ->
          tag
              ? BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, rl)).isPresent()
              : BuiltInRegistries.ITEM.containsKey(rl);
      case BLOCK, BLOCK_OR_TAG ->
          tag
              ? BuiltInRegistries.BLOCK.get(TagKey.create(Registries.BLOCK, rl)).isPresent()
              : BuiltInRegistries.BLOCK.containsKey(rl);
      case ENTITY, ENTITY_OR_TAG ->
          tag
              ? BuiltInRegistries.ENTITY_TYPE
                  .get(TagKey.create(Registries.ENTITY_TYPE, rl))
                  .isPresent()
              : BuiltInRegistries.ENTITY_TYPE.containsKey(rl);
      case FLUID_OR_TAG ->
          tag
              ? BuiltInRegistries.FLUID.get(TagKey.create(Registries.FLUID, rl)).isPresent()
              : BuiltInRegistries.FLUID.containsKey(rl);
      // Accepted on syntax alone.
      case ADVANCEMENT, QUEST, STRUCTURE, LOOT_TABLE, TABLE, MOD -> true;
      // With no connection the id is accepted rather than rejected.
      case DIMENSION ->
          connection()
              .map(
                  c -> c.levels().stream().anyMatch(key -> key.identifier().equals(rl)))
              .orElse(true);
      case BIOME ->
          connection()
              .map(c -> c.registryAccess().lookupOrThrow(Registries.BIOME))
              .map(
                  r ->
                      tag
                          ? r.get(TagKey.create(Registries.BIOME, rl)).isPresent()
                          : r.containsKey(rl))
              .orElse(true);
      // Also accepted when there is no connection to supply the enchantment registry.
      case ENCHANTMENT ->
          enchantments().map(r -> r.containsKey(rl)).orElse(true);
      case POTION -> BuiltInRegistries.POTION.containsKey(rl);
      case EFFECT -> BuiltInRegistries.MOB_EFFECT.containsKey(rl);
      case ATTRIBUTE -> BuiltInRegistries.ATTRIBUTE.containsKey(rl);
      case STAT -> BuiltInRegistries.CUSTOM_STAT.containsKey(rl);
      case SOUND -> BuiltInRegistries.SOUND_EVENT.containsKey(rl);
      case PARTICLE -> BuiltInRegistries.PARTICLE_TYPE.containsKey(rl);
      case TRIGGER -> BuiltInRegistries.TRIGGER_TYPES.containsKey(rl);
      case PROFESSION ->
          BuiltInRegistries.VILLAGER_PROFESSION.containsKey(rl);
    };
  }

  /** The block-registry ref kinds that carry an optional unverified `::` property suffix. */
  private static boolean block(RefField.Kind kind) {
    return kind == RefField.Kind.BLOCK || kind == RefField.Kind.BLOCK_OR_TAG;
  }

  /** Every primitive value stored under {@code key} in the book's encoded quests, sorted. */
  private static Set<String> used(String key) {
    // A TreeSet, so values come out sorted with duplicates removed.
    var out = new TreeSet<String>();
    // Each quest is encoded to JSON with Quest.CODEC; a quest that fails to encode gives an empty
    // result() and is skipped.
    ClientQuests.book()
        .quests()
        .values()
        .forEach(
            q ->
                Quest.CODEC
                    .encodeStart(JsonOps.INSTANCE, q)
                    .result()
                    .ifPresent(json -> collect(json, key, out)));
    return out;
  }

  /** Structures the book uses, plus the integrated server's structures and tags when running. */
  private static Stream<String> structures() {
    // Structures named in the book are always included; registry ids and tags are added only when
    // an integrated server is running.
    var out = used("structure");
    var server = Minecraft.getInstance().getSingleplayerServer();
    if (server != null) {
      var registry = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
      Stream.concat(keys(registry), tags(registry)).forEach(out::add);
    }
    return out.stream();
  }

  /**
   * Loot tables referenced by quests and reward tables, plus the integrated server's loot table
   * ids when it runs; sorted and deduplicated by the TreeSet.
   */
  private static Stream<String> lootTables() {
    var out = new TreeSet<String>();
    ClientQuests.book().quests().values().forEach(q -> Quest.CODEC.encodeStart(JsonOps.INSTANCE, q).result().ifPresent(json -> collectLoot(json, out)));
    ClientQuests.book().tables().values().forEach(t -> RewardTable.CODEC.encodeStart(JsonOps.INSTANCE, t).result().ifPresent(json -> collectLoot(json, out)));
    var server = Minecraft.getInstance().getSingleplayerServer();
    if (server != null) {
      server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).listElementIds()
          .forEach(key -> out.add(key.identifier().toString()));
    }
    return out.stream();
  }

  private static void collectLoot(JsonElement json, Set<String> out) {
    if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> collectLoot(e, out));
    else if (json instanceof JsonObject obj) {
      // An object whose type is "loot_table" and whose table is a primitive contributes that
      // value, and recursion still visits every field, so nested references are found too.
      if (obj.get("type") instanceof JsonPrimitive type
          && type.getAsString().equals("loot_table")
          && obj.get("table") instanceof JsonPrimitive table) out.add(table.getAsString());
      obj.entrySet().forEach(e -> collectLoot(e.getValue(), out));
    }
  }

  /**
   * Walks the JSON depth-first; a matching key with a primitive value is collected, while a
   * matching key with an object or array value is searched further.
   */
  private static void collect(JsonElement json, String key, Set<String> out) {
    if (json.isJsonArray()) {
      json.getAsJsonArray().forEach(e -> collect(e, key, out));
    } else if (json instanceof JsonObject obj) {
      obj.entrySet()
          .forEach(
              e -> {
                if (e.getKey().equals(key) && e.getValue().isJsonPrimitive()) {
                  out.add(e.getValue().getAsString());
                } else collect(e.getValue(), key, out);
              });
    }
  }

  private static Stream<String> items() {
    // AIR is left out because it cannot be picked.
    return BuiltInRegistries.ITEM.stream()
        .filter(i -> i != Items.AIR)
        .map(i -> BuiltInRegistries.ITEM.getKey(i).toString());
  }

  /** Namespaces present in the item registry. */
  private static Stream<String> mods() {
    // Deduplicated before sorting, so each namespace appears once.
    return BuiltInRegistries.ITEM.keySet().stream().map(Identifier::getNamespace).distinct().sorted();
  }

  private static Optional<Registry<Enchantment>> enchantments() {
    // Enchantments are data-driven, so they come from the connection's registry access and are
    // empty without one.
    return connection().map(c -> c.registryAccess().lookupOrThrow(Registries.ENCHANTMENT));
  }

  /** Only a source fluid with a bucket item can be carried as an item. */
  private static boolean bucketable(Fluid fluid) {
    // Flowing water is not a source, so it fails; a source fluid whose bucket is AIR also fails.
    return fluid.isSource(fluid.defaultFluidState()) && fluid.getBucket() != Items.AIR;
  }

  private static Stream<String> keys(Registry<?> registry) {
    // Sorted by the full "namespace:path" string.
    return registry.keySet().stream().map(Identifier::toString).sorted();
  }

  /** A registry's tags as pickable `#ns:path` choices. */
  private static Stream<String> tags(Registry<?> registry) {
    // Each tag id is prefixed with #, e.g. "#minecraft:logs".
    return registry.listTagIds().map(t -> "#" + t.location()).sorted();
  }

  /** Caches advancement ids and titles from the connection's loaded tree (titles are server data). */
  static void snapshotAdvancements() {
    // A TreeMap keeps ids sorted for search; only nodes with display info are kept, and with no
    // connection the empty map replaces any earlier snapshot.
    var names = new TreeMap<String, String>();
    connection()
        .ifPresent(
            c ->
                c.getAdvancements()
                    .getTree()
                    .nodes()
                    .forEach(
                        n ->
                            n.holder()
                                .value()
                                .display()
                                .ifPresent(d -> names.put(n.holder().id().toString(), d.getTitle().getString()))));
    // A single write publishes the finished map to readers of the volatile field.
    advancements = names;
  }

  private static String text(RefField.Kind kind, String id) {
    // Advancement text comes from the snapshot, falling back to the id; every other kind resolves
    // through name().
    return kind == RefField.Kind.ADVANCEMENT ? advancements.getOrDefault(id, id) : name(kind, id).getString();
  }

  private static <T> Optional<T> first(Registry<T> registry, Identifier rl) {
    // Empty when the tag is unknown or has no members; "first" is whatever the tag's holder set
    // yields first.
    return registry.get(TagKey.create(registry.key(), rl)).flatMap(set -> set.stream().findFirst()).map(Holder::value);
  }

  private static Optional<AdvancementHolder> advancement(Identifier rl) {
    // Optional.map turns a null holder for an unknown id into empty.
    return connection().map(c -> c.getAdvancements().get(rl));
  }

  private static Optional<ClientPacketListener> connection() {
    // Null when the client is not in a world, giving empty.
    return Optional.ofNullable(Minecraft.getInstance().getConnection());
  }
}
