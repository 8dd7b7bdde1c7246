/*
 * Exercises the integrations with optional mods against a server started with those mods reported
 * as loaded and four extra quests in a compat chapter. Most tests build a mod's plugin or API
 * object directly, hand it anonymous registries that record what it registers, and assert on the
 * recorded lists. The rest drive game events or client packets and read quest state back from /eq
 * dump through quest(). All tests share the one started game and its player, game.player.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;

import dev.emi.emi.api.EmiDragDropHandler;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiStack;
import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.event.TargetedEventHandler;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;
import dev.latvian.mods.kubejs.script.BindingRegistry;
import dev.latvian.mods.kubejs.script.ScriptType;
import dev.latvian.mods.kubejs.stages.StageEvents;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.compat.emi.EqEmiPlugin;
import dev.pellatec.embersquesting.compat.jei.EqJeiPlugin;
import dev.pellatec.embersquesting.compat.journeymap.JourneyMapWaypoints;
import dev.pellatec.embersquesting.compat.rei.EqReiPlugin;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.kubejs.EqKubeEvents;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.reward.LocateReward;
import dev.pellatec.embersquesting.server.QuestApi;
import dev.pellatec.embersquesting.server.Stages;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;

import journeymap.api.v2.client.IClientAPI;
import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.registry.screen.ExclusionZones;
import me.shedaniel.rei.api.common.entry.EntryStack;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.world.MinimapWorld;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** The optional mods, each reported as loaded from the start and acting on the mod as it calls it. */
class CompatTest extends GameTest {
    /**
     * Path prefix under which the compat chapter file and its four quest files are written.
     */
    private static final String COMPAT = "config/embersquesting/chapters/compat/";

    @BeforeAll
    static void up() throws Exception {
        // The first list names the mods to report as loaded, and after EXAMPLE come path and
        // content pairs. The charm quest has two apple tasks wrapped in curios conditions, one
        // naming the charm slot and one naming no slot. The find quest carries a locate reward
        // with a waypoint.
        start(List.of("kubejs", "jei", "curios", "journeymap", "xaerominimap", "irons_spellbooks"), EXAMPLE,
                COMPAT + "chapter.json", "{\"title\": \"Compat\"}",
                COMPAT + "hunt.json", "{\"title\": \"Hunt\", \"tasks\": [{\"type\": \"kill\", \"entity\": \"minecraft:zombie\"}]}",
                COMPAT + "charm.json", "{\"title\": \"Charm\", \"tasks\": ["
                        + "{\"type\": \"item\", \"item\": \"minecraft:apple\", \"while\": [{\"type\": \"curios\", \"item\": \"minecraft:compass\", \"slot\": \"charm\"}]}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:apple\", \"while\": [{\"type\": \"curios\", \"item\": \"minecraft:compass\"}]}]}",
                COMPAT + "find.json", "{\"title\": \"Find\", \"tasks\": [{\"type\": \"checkmark\"}], "
                        + "\"rewards\": [{\"type\": \"locate\", \"kind\": \"structure\", \"ref\": \"minecraft:village\", \"waypoint\": true}]}");
    }

    static String quest(String id) {
        // Picks the dump line for one quest. The trailing space in the prefix keeps an id from
        // matching a longer id that starts with it, and a missing quest yields "<id> none", so the
        // assertion shows a readable mismatch instead of throwing.
        return run("/eq dump").stream().filter(line -> line.startsWith(id + " ")).findFirst().orElse(id + " none");
    }

    @Test
    void kubeJsLoadsThePluginThatFiresEventsToScriptsAndBindsTheApi() throws Exception {
        List<String> plugins = new ArrayList<>();
        // Collects plugin class names, one per non-blank line, from every kubejs.plugins.txt on
        // the system class path. Only the first name is loaded, through its public no-argument
        // constructor.
        for (var url : java.util.Collections.list(ClassLoader.getSystemClassLoader().getResources("kubejs.plugins.txt"))) {
            try (InputStream in = url.openStream()) {
                new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).forEach(plugins::add);
            }
        }
        KubeJSPlugin plugin = (KubeJSPlugin) Class.forName(plugins.getFirst()).getConstructor().newInstance();
        // The plugin is driven in the order init, registerEvents, registerBindings, each call
        // handed an anonymous registry that records what it receives.
        plugin.init();
        List<EventGroup> groups = new ArrayList<>();
        plugin.registerEvents(new EventGroupRegistry() {
            @Override public void register(EventGroup group) { groups.add(group); }
        });
        Map<String, Object> server = new LinkedHashMap<>(), client = new LinkedHashMap<>();
        // Bindings are collected per script type in two maps. Only the server side should get the
        // name EmbersQuesting, bound to the QuestApi class, and the client side nothing.
        plugin.registerBindings(new BindingRegistry(ScriptType.SERVER) {
            @Override public void add(String name, Object value) { server.put(name, value); }
        });
        plugin.registerBindings(new BindingRegistry(ScriptType.CLIENT) {
            @Override public void add(String name, Object value) { client.put(name, value); }
        });
        assertEquals(Map.of("EmbersQuesting", QuestApi.class), server);
        assertEquals(Map.of(), client);

        // A server script: EmbersQuestingEvents.completed('basics/first_steps', event => ...)
        List<String> heard = new ArrayList<>();
        // The first registered group's "completed" handler is targeted, and the listener is
        // attached under the target basics/first_steps, the way a server script would.
        @SuppressWarnings("unchecked")
        var completed = (TargetedEventHandler<String>) groups.getFirst().getHandlers().get("completed");
        completed.listen("basics/first_steps", event -> heard.add(((EqKubeEvents.QuestKubeEvent) event).getQuestId()));
        // Completing the quest by command must reach the script listener exactly once, carrying
        // the quest id.
        run("/eq complete basics/first_steps");
        assertEquals(List.of("basics/first_steps"), heard);
    }

    @Test
    void kubeJsHoldsTheStagesOfPlayersOnlineAndTakesOverTheSavedOnesAtLogin() {
        // With KubeJS reported as loaded, stages added by command and through StageEvents appear
        // in one list, and the world's own ProgressStore record for the player keeps no stages.
        assertEquals(List.of("Added stage scout to Player"), run("/eq stage add scout"));
        StageEvents.get(game.player).add("scripted");
        assertTrue(StageEvents.get(game.player).has("scout"));
        assertEquals(List.of("Stages of Player: [scout, scripted]"), run("/eq stage list"));
        assertEquals(Set.of(), ProgressStore.get(game.server).owner(game.player.getUUID()).stages);

        // Stages given while a player is away wait in the world's own store, and go to KubeJS when they log in.
        ServerPlayer later = player("Later", PermissionLevel.ALL);
        // Later exists but has not joined, so this stage waits outside KubeJS. After join it is
        // visible through StageEvents, and the ProgressStore set is empty again.
        Stages.add(later, "early");
        assertFalse(StageEvents.get(later).has("early"));
        join(later);
        assertTrue(StageEvents.get(later).has("early"));
        assertEquals(Set.of(), ProgressStore.get(game.server).owner(later.getUUID()).stages);
        leave(later);
    }

    /** An Iron's Spells summoned zombie: a zombie that knows who summoned it. */
    static final class Summon extends Zombie implements IMagicSummon {
        final Entity summoner;

        Summon(Entity summoner) {
            super(EntityTypes.ZOMBIE, game.server.overworld());
            this.summoner = summoner;
        }

        @Override public Entity getSummoner() { return summoner; }
    }

    @Test
    void aSummonsKillCountsForItsSummoner() {
        // stray has a null summoner, so its kill must leave the hunt quest available. summon's
        // summoner is game.player, so the second kill credits the player and brings the single
        // kill task to 1.
        Summon stray = new Summon(null), summon = new Summon(game.player);
        // The damage source names the summon as both direct and causing entity, and the victim is
        // a plain zombie, matching the quest's minecraft:zombie.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(new Zombie(EntityTypes.ZOMBIE, game.server.overworld()), new DamageSource(stray, stray)));
        assertEquals("compat/hunt AVAILABLE", quest("compat/hunt"));
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(new Zombie(EntityTypes.ZOMBIE, game.server.overworld()), new DamageSource(summon, summon)));
        assertEquals("compat/hunt COMPLETED [1]", quest("compat/hunt"));
    }

    @Test
    void recipeViewersHideTheCheckmarkAndTakeTheQuestScreensHandlers() {
        // The checkmark is looked up by id and compared by Item, since each viewer hands back
        // stacks or entries rather than this ItemStack.
        assertTrue(RecipeLookup.present());
        ItemStack checkmark = new ItemStack(BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.parse("embersquesting:checkmark")));
        List<Object> jeiHidden = new ArrayList<>();
        List<Class<?>> jeiScreens = new ArrayList<>();
        EqJeiPlugin jei = new EqJeiPlugin();
        // JEI: screen classes passed to either GUI handler method are recorded in call order, and
        // the ingredient manager records what is removed. The runtime returns null for helpers,
        // the recipe manager and the recipes GUI.
        jei.registerGuiHandlers(new IGuiHandlerRegistration() {
            @Override public <T extends net.minecraft.client.gui.screens.Screen> void addGhostIngredientHandler(Class<T> gui,
                    IGhostIngredientHandler<T> handler) { jeiScreens.add(gui); }
            @Override public void addGenericGuiContainerHandler(Class<?> gui, mezz.jei.api.gui.handlers.IGuiContainerHandler<?> handler) {
                jeiScreens.add(gui);
            }
        });
        jei.onRuntimeAvailable(new IJeiRuntime() {
            @Override public IIngredientManager getIngredientManager() {
                return new IIngredientManager() {
                    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
                        jeiHidden.addAll(ingredients);
                    }
                };
            }
            @Override public IJeiHelpers getJeiHelpers() { return null; }
            @Override public IRecipeManager getRecipeManager() { return null; }
            @Override public IRecipesGui getRecipesGui() { return null; }
        });
        // JEI must register handlers for ModularUIScreen and then AbstractContainerScreen, and
        // hide only the checkmark.
        assertEquals(List.of(ModularUIScreen.class, AbstractContainerScreen.class), jeiScreens);
        assertEquals(List.of(checkmark.getItem()), jeiHidden.stream().map(s -> ((ItemStack) s).getItem()).toList());

        List<Object> reiHidden = new ArrayList<>();
        List<Class<?>> reiZones = new ArrayList<>();
        EqReiPlugin rei = new EqReiPlugin();
        // REI gets the same checks through a filtering rule that records the hidden entries' items
        // and an exclusion-zone registry that records screen classes. Zones are expected only for
        // AbstractContainerScreen.
        rei.registerBasicEntryFiltering(new BasicFilteringRule<>() {
            @Override public void hide(Supplier<Collection<EntryStack<?>>> entries) {
                entries.get().forEach(e -> reiHidden.add(((ItemStack) e.getValue()).getItem()));
            }
        });
        rei.registerExclusionZones(new ExclusionZones() {
            @Override public <T> void register(Class<? extends T> screen, ExclusionZonesProvider<? extends T> provider) { reiZones.add(screen); }
        });
        assertEquals(List.of(checkmark.getItem()), reiHidden);
        assertEquals(List.of(AbstractContainerScreen.class), reiZones);

        List<Object> emiHidden = new ArrayList<>();
        List<Class<?>> emiScreens = new ArrayList<>();
        // EMI records drag-and-drop screens and removed stacks. It must hide the checkmark and
        // take drops only on ModularUIScreen.
        new EqEmiPlugin().register(new EmiRegistry() {
            @Override public <T extends net.minecraft.client.gui.screens.Screen> void addDragDropHandler(Class<T> screen,
                    EmiDragDropHandler<T> handler) { emiScreens.add(screen); }
            @Override public void removeEmiStacks(EmiStack stack) { emiHidden.add(stack.getItemStack().getItem()); }
        });
        assertEquals(List.of(checkmark.getItem()), emiHidden);
        assertEquals(List.of(ModularUIScreen.class), emiScreens);
    }

    @Test
    void curiosSlotsAndInventoriesPassTheCuriosCondition() {
        // An apple alone is not enough: with no curios handler attached, neither while condition
        // holds, so the quest stays available after a second of ticks.
        game.player.getInventory().add(new ItemStack(Items.APPLE));
        ticks(20);
        assertEquals("compat/charm AVAILABLE", quest("compat/charm"));
        // A one-slot stacks handler whose slot returns a new compass on each call.
        ICurioStacksHandler charm = () -> new top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler() {
            @Override public int getSlots() { return 1; }
            @Override public ItemStack getStackInSlot(int slot) { return new ItemStack(Items.COMPASS); }
        };
        // The attached handler reports a compass as equipped to any filter that accepts one, and
        // returns the charm handler only for the id "charm". Both the slot-bound and the slot-free
        // condition can then pass, so both apple tasks reach 1.
        CuriosApi.attach(game.player, new ICuriosItemHandler() {
            @Override public boolean isEquipped(java.util.function.Predicate<ItemStack> filter) { return filter.test(new ItemStack(Items.COMPASS)); }
            @Override public Optional<ICurioStacksHandler> getStacksHandler(String id) { return Optional.ofNullable(id.equals("charm") ? charm : null); }
        });
        ticks(20);
        assertEquals("compat/charm COMPLETED [1, 1]", quest("compat/charm"));
    }

    @Test
    void locateResultsBecomeWaypointsOnTheFirstMapThatIsUp() {
        // The Xaero's Minimap session with a current world is set up before the first result, and
        // JourneyMap is initialized only after it, so the village lands with Xaero. Once
        // JourneyMap is up, the temple goes to it and not to Xaero, which still holds only the
        // village.
        MinimapSession session = new MinimapSession();
        session.getWorldManager().setCurrentWorld(new MinimapWorld());
        BuiltInHudModules.MINIMAP.setCurrentSession(session);
        found(new BlockPos(120, 64, -40), "Village");
        IClientAPI journeyMap = new IClientAPI();
        new JourneyMapWaypoints().initialize(journeyMap);
        found(new BlockPos(-8, 70, 16), "Temple");

        List<String> xaero = new ArrayList<>();
        session.getWorldManager().getCurrentWorld().getCurrentWaypointSet().getWaypoints()
                .forEach(w -> xaero.add(w.getName() + " at " + w.getX() + ", " + w.getY() + ", " + w.getZ()));
        assertEquals(List.of("Village at 120, 64, -40"), xaero);
        assertEquals(List.of("Temple at -8, 70, 16"), journeyMap.getWaypoints("embersquesting").stream()
                .map(w -> w.getName() + " at " + w.getBlockPos().toShortString()).toList());
    }

    /** The server's answer to a locate: found, at the position. */
    static void found(BlockPos pos, String name) {
        // The payload must carry the key of the quest's own locate reward. The key is read from
        // the client's copy of compat/find, whose first reward is cast to LocateReward.
        String key = ((LocateReward) ClientQuests.book().quest("compat/find").rewards().getFirst().base()).content().key();
        // A FOUND result for the overworld position is sent to game.player, and one tick lets the
        // client handle it before the waypoint lists are read.
        PacketDistributor.sendToPlayer(game.player, new S2CLocateResultPayload("compat/find", key, S2CLocateResultPayload.Status.FOUND,
                60, Optional.of(GlobalPos.of(Level.OVERWORLD, pos)), name));
        ticks(1);
    }
}
