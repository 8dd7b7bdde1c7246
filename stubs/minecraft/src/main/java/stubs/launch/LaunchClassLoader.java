// Stands in for the loaders' launch layer (NeoForge's ModLauncher, Fabric's Knot): the class loader that runs
// every game and mod class through Mixin's transformer as it loads.
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class LaunchClassLoader extends ClassLoader {
    // Loaded once, by the application class loader: Mixin itself, and the runtime classes that
    // transformed code calls back into (callback infos, MixinExtras' operations), plus this layer.
    private static final List<String> SHARED = List.of("org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.", "stubs.launch.");

    static {
        registerAsParallelCapable();
    }

    // Classes and resources come from the application's class path, in its order.
    private final ClassLoader app = LaunchClassLoader.class.getClassLoader();
    IMixinTransformer transformer;

    LaunchClassLoader() {
        super("launch", getPlatformClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) return app.loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Null bytes let Mixin generate a synthetic class of that name, if it made one.
        byte[] bytes = transformer.transformClassBytes(name, name, bytes(name));
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }

    /** The class file as on the class path, untransformed; null when there is none. */
    byte[] bytes(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected URL findResource(String name) {
        return app.getResource(name);
    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException {
        return app.getResources(name);
    }
}
