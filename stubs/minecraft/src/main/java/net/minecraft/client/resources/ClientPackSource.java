// Stand-in for Minecraft's ClientPackSource: the client's built-in resource packs (the game's own can't be had here).
package net.minecraft.client.resources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

public class ClientPackSource implements RepositorySource {
    /** Makes each listed pack by its id and offers the ones that could be made. */
    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        Map<String, Function<String, Pack>> packs = new LinkedHashMap<>();
        populatePackList(packs::put);
        packs.forEach((id, pack) -> {
            Pack made = pack.apply(id);
            if (made != null) consumer.accept(made);
        });
    }

    /** Lists the built-in packs by id, each with how to make it. */
    protected void populatePackList(BiConsumer<String, Function<String, Pack>> packs) {}
}
