// Stand-in for Minecraft's ReloadableServerRegistries: the loot tables read from the data packs; predicates stay empty.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static class Holder {
        private RegistryAccess.Frozen lookup = RegistryAccess.EMPTY;

        public RegistryAccess.Frozen lookup() { return lookup; }

        /** Reads data/<ns>/loot_table/<path>.json as a data-pack load does. */
        public void reload(ResourceManager resources) {
            MappedRegistry<LootTable> tables = new MappedRegistry<>(Registries.LOOT_TABLE);
            FileToIdConverter files = FileToIdConverter.json("loot_table");
            files.listMatchingResources(resources).forEach((file, resource) -> {
                Identifier id = files.fileToId(file);
                try (Reader reader = resource.openAsReader()) {
                    tables.register(ResourceKey.create(Registries.LOOT_TABLE, id), table(JsonParser.parseReader(reader).getAsJsonObject()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            lookup = new RegistryAccess.ImmutableRegistryAccess(List.of(tables, new MappedRegistry<>(Registries.PREDICATE))).freeze();
        }

        /** Every item entry of every pool, with its set_count when that is a plain number: the fixed table this stand-in rolls. */
        private static LootTable table(JsonObject json) {
            List<ItemStack> items = new ArrayList<>();
            // Rolls, weights and conditions are not read, so each listed item always appears,
            // unlike the game's random rolls.
            for (JsonElement pool : json.getAsJsonArray("pools")) {
                for (JsonElement element : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    // Tag, group and nested loot_table entries are dropped here, while the game
                    // expands them.
                    if (!entry.get("type").getAsString().endsWith("item")) continue;
                    int count = 1;
                    if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                        JsonObject f = function.getAsJsonObject();
                        // A ranged count such as a uniform provider leaves the count at 1; the
                        // game rolls it.
                        if (f.get("function").getAsString().endsWith("set_count") && f.get("count").isJsonPrimitive()) count = f.get("count").getAsInt();
                    }
                    items.add(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString())), count));
                }
            }
            return new LootTable(items);
        }
    }
}
