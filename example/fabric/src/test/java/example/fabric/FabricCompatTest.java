/*
 * Checks the mod's use of optional mods on Fabric. FTB Teams provides teams, and joining or
 * leaving a party moves team-scoped progress. A locate result sent to the client becomes an FTB
 * Chunks waypoint. The JEI, REI and EMI plugins found through the loader's entrypoints are run
 * against recording stubs. The Party record stands in for an FTB team, and each test fires the
 * relevant event itself and then reads the result through /eq dump, the client waypoint list or
 * the stubs.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.stack.EmiStack;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.fabric.FTBTeamsEvents;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.net.S2CLocateResultPayload;
import dev.pellatec.embersquesting.reward.LocateReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import me.shedaniel.rei.api.client.entry.filtering.base.BasicFilteringRule;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.common.entry.EntryStack;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * FTB Teams as the team provider on Fabric, FTB Chunks (Fabric only) taking locate waypoints, and the recipe viewers
 * running the plugins that fabric.mod.json names.
 */
class FabricCompatTest extends GameTest {
    /**
     * Fixed id for the test party, so the expected dump line can name it.
     */
    private static final UUID PARTY = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    /** A party as FTB Teams keeps it. */
    record Party(UUID getId, Set<UUID> getMembers, UUID getOwner, String getShortName) implements Team {
        /**
         * The record's accessors, named after Team's getters, supply the rest of Team; only the
         * party flag needs a body.
         */
        @Override
        public boolean isPartyTeam() {
            return true;
        }
    }

    @BeforeAll
    static void up() throws Exception {
        // The mod list loads FTB Teams and FTB Chunks ahead of the files. The files are a crew
        // chapter scoped to teams with one checkmark quest, and a maps quest whose reward locates
        // a village with a waypoint.
        start(List.of("ftbteams", "ftbchunks"), EXAMPLE,
                "config/embersquesting/chapters/crew/chapter.json", "{\"title\": \"Crew\", \"scope\": \"team\"}",
                "config/embersquesting/chapters/crew/job.json", "{\"title\": \"Job\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/maps/chapter.json", "{\"title\": \"Maps\"}",
                "config/embersquesting/chapters/maps/find.json", "{\"title\": \"Find\", \"tasks\": [{\"type\": \"checkmark\"}], "
                        + "\"rewards\": [{\"type\": \"locate\", \"kind\": \"structure\", \"ref\": \"minecraft:village\", \"waypoint\": true}]}");
    }

    @Test
    void joiningAPartyMovesTeamProgressAndLeavingKeepsACopy() {
        // A new team manager is installed before any team is added.
        FTBTeamsAPI.api().setManager(new TeamManager());
        assertEquals(List.of("Completed quest crew/job for Player"), run("/eq complete crew/job"));
        // The member set is a mutable copy so the player can be removed from it later; the player
        // is both the only member and the owner.
        Party party = new Party(PARTY, new HashSet<>(Set.of(game.player.getUUID())), game.player.getUUID(), "crew");
        FTBTeamsAPI.api().getManager().addTeam(party);
        // Joining moves the completed team progress: the owners line now names the party id in
        // place of the player's former team id, and crew/job stays completed.
        FTBTeamsEvents.PLAYER_JOINED_PARTY_TEAM.invoker().accept(new PlayerJoinedPartyTeamEvent.Data(party, null, game.player));
        assertEquals(List.of(OWNERS.replace("team=a01e3843-e521-3998-958a-f459800e4d11", "team=" + PARTY),
                "basics/first_steps AVAILABLE", "crew/job COMPLETED [1]", "maps/find AVAILABLE", "stages []"), run("/eq dump"));

        // The player leaves the member set before the leave event fires. The dump returns to the
        // original owners line with crew/job still completed, so a copy of the progress stayed
        // with the player.
        party.getMembers().remove(game.player.getUUID());
        FTBTeamsEvents.PLAYER_LEFT_PARTY_TEAM.invoker().accept(new PlayerLeftPartyTeamEvent.Data(party, game.player.getUUID()));
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "crew/job COMPLETED [1]", "maps/find AVAILABLE", "stages []"),
                run("/eq dump"));
    }

    @Test
    void aLocateResultBecomesAnFtbChunksWaypoint() {
        // The reward key is read from the client's copy of the quest, so the payload names the
        // reward the client knows.
        String key = ((LocateReward) ClientQuests.book().quest("maps/find").rewards().getFirst().base()).content().key();
        GlobalPos village = GlobalPos.of(Level.OVERWORLD, new BlockPos(120, 64, -40));
        // The server sends a found result for that reward, carrying the village position and its
        // name.
        ServerPlayNetworking.send(game.player, new S2CLocateResultPayload("maps/find", key, S2CLocateResultPayload.Status.FOUND,
                60, Optional.of(village), "Village"));
        ticks(1);
        // After one tick the client holds a single overworld waypoint named after the result and
        // placed at the sent position.
        assertEquals(List.of("Village at 120, 64, -40"), FTBChunksAPI.clientApi().getWaypointManager(Level.OVERWORLD).orElseThrow()
                .getAllWaypoints().stream().map(w -> w.getName() + " at " + w.getPos().toShortString()).toList());
    }

    @Test
    void theRecipeViewersRunTheNamedEntrypointsAndHideTheCheckmark() {
        // Both lists collect what the plugins report through the stubbed viewer APIs.
        List<Item> hidden = new ArrayList<>();
        List<EmiExclusionArea<Screen>> areas = new ArrayList<>();
        // JEI, REI and EMI each ask the loader for the plugins that mods name under their entrypoint.
        FabricLoader.getInstance().getEntrypoints("jei_mod_plugin", IModPlugin.class).forEach(plugin -> plugin.onRuntimeAvailable(new IJeiRuntime() {
            @Override public IIngredientManager getIngredientManager() {
                return new IIngredientManager() {
                    @Override public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
                        ingredients.forEach(stack -> hidden.add(((ItemStack) stack).getItem()));
                    }
                };
            }
            @Override public IJeiHelpers getJeiHelpers() { return null; }
            @Override public IRecipeManager getRecipeManager() { return null; }
            @Override public IRecipesGui getRecipesGui() { return null; }
        }));
        // REI's basic filtering rule records each item it is asked to hide.
        FabricLoader.getInstance().getEntrypoints("rei_client", REIClientPlugin.class).forEach(plugin -> plugin.registerBasicEntryFiltering(
                new BasicFilteringRule<>() {
                    @Override public void hide(Supplier<Collection<EntryStack<?>>> entries) {
                        entries.get().forEach(entry -> hidden.add(((ItemStack) entry.getValue()).getItem()));
                    }
                }));
        // EMI's registry stub records removed stacks and exclusion areas.
        FabricLoader.getInstance().getEntrypoints("emi", EmiPlugin.class).forEach(plugin -> plugin.register(new EmiRegistry() {
            @Override public void removeEmiStacks(EmiStack stack) { hidden.add(stack.getItemStack().getItem()); }
            @Override public void addGenericExclusionArea(EmiExclusionArea<Screen> area) { areas.add(area); }
        }));
        // Each of the three viewers hides the checkmark item once, so it appears three times.
        assertEquals(List.of("embersquesting:checkmark", "embersquesting:checkmark", "embersquesting:checkmark"),
                hidden.stream().map(item -> BuiltInRegistries.ITEM.getKey(item).toString()).toList());
        // EMI receives one exclusion area.
        assertEquals(1, areas.size());
    }
}
