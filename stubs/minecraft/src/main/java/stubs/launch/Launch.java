// Stands in for the loaders' launch layer (NeoForge's ModLauncher, Fabric's Knot): starts the host's main again in
// a class loader that applies the mixin configs the mod's metadata names, as the loaders do before the game runs.
package stubs.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class Launch {
    // A [[mixins]] entry of neoforge.mods.toml.
    private static final Pattern TOML_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    private Launch() {}

    /**
     * Runs {@code main} again inside the launch class loader and returns true; returns false when
     * already inside, where the host goes on. {@code metadata} is the loader's mod file:
     * {@code META-INF/neoforge.mods.toml} or {@code fabric.mod.json}.
     */
    public static boolean relaunch(Class<?> main, String[] args, String metadata) throws Throwable {
        if (main.getClassLoader() instanceof LaunchClassLoader) return false;
        LaunchClassLoader loader = new LaunchClassLoader(Launch.class.getClassLoader());
        start(loader, metadata);
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(main.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return true;
    }

    /** Boots Mixin for the loader with the configs the mod file names; Mixin boots once per JVM. */
    static synchronized void start(LaunchClassLoader loader, String metadata) throws IOException {
        if (LaunchService.loader != null) return;
        LaunchService.loader = loader;
        // Named, as the loaders do, so Mixin does not try the services of other launchers in its jar.
        System.setProperty("mixin.service", LaunchService.class.getName());
        MixinBootstrap.init();
        // MixinExtras registers itself with the transformer, so that comes first.
        loader.transformer = ((LaunchService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        // The host is a single-player client, so the configs' client mixins apply too.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs(loader, metadata)) Mixins.addConfiguration(config);
    }

    /** The mixin configs that each mod file of that name on the class path lists. */
    private static List<String> mixinConfigs(ClassLoader loader, String metadata) throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(metadata))) {
            String text = text(url);
            if (metadata.endsWith(".toml")) {
                for (Matcher m = TOML_CONFIG.matcher(text); m.find(); ) configs.add(m.group(1));
            } else {
                // Entries are a config's name, or an object naming it with its environment.
                for (JsonElement entry : JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("mixins")) {
                    configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            }
        }
        return configs;
    }

    /** A string in the mod file, TOML's {@code key = "value"} or JSON's {@code "key": "value"}; null when absent. */
    public static String property(String metadata, String key) throws IOException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(metadata);
        Matcher m = Pattern.compile("(?<![\\w-])" + Pattern.quote(key) + "\"?\\s*[=:]\\s*\"([^\"]*)\"").matcher(text(url));
        return m.find() ? m.group(1) : null;
    }

    private static String text(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The folder or jar root on the class path that holds the resource, as the loaders find a mod's files. */
    public static Path root(String resource) throws IOException, URISyntaxException {
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
        if (url == null) throw new IOException("Not on the class path: " + resource);
        String path = url.toString();
        if (path.startsWith("jar:")) {
            URI jar = new URI(path.substring(4, path.indexOf("!/")));
            return FileSystems.newFileSystem(Path.of(jar)).getPath("/");
        }
        Path file = Path.of(url.toURI());
        for (String ignored : resource.split("/")) file = file.getParent();
        return file;
    }
}
