// Stand-in for Minecraft's LanguageManager: loads en_us from the client resources into the current Language.
package net.minecraft.client.resources.language;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public class LanguageManager implements ResourceManagerReloadListener {
    private final Language builtIn = Language.getInstance();

    /** Every namespace's lang/en_us.json, over the built-in table. */
    @Override
    public void onResourceManagerReload(ResourceManager resources) {
        Map<String, String> table = new HashMap<>();
        for (String namespace : new TreeSet<>(resources.getNamespaces())) {
            // Only one en_us.json per namespace is read and no other language; the game reads
            // every pack's copy of the chosen language over en_us.
            resources.getResource(Identifier.fromNamespaceAndPath(namespace, "lang/en_us.json")).ifPresent(resource -> {
                try (InputStream in = resource.open()) {
                    Language.loadFromJson(in, table::put);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                String text = table.get(key);
                return text != null ? text : builtIn.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) { return table.containsKey(key) || builtIn.has(key); }
        });
    }
}
