// Stands in for the loaders' launch layer (NeoForge's ModLauncher, Fabric's Knot): the class loader that runs
// every game and mod class through Mixin's transformer as it loads. Also serves as the JVM's system class loader
// (-Djava.system.class.loader=stubs.launch.LaunchClassLoader -Dstubs.launch.metadata=<mod file>), as tests run.
package stubs.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class LaunchClassLoader extends ClassLoader {
    // Loaded once, by the application class loader: Mixin itself, and the runtime classes that
    // transformed code calls back into (callback infos, MixinExtras' operations), plus this layer;
    // as the system class loader, also the test runner and what tests share with it.
    private static final List<String> SHARED = List.of("org.spongepowered.", "org.objectweb.asm.",
            "com.llamalad7.mixinextras.", "stubs.launch.", "org.apache.maven.surefire.", "org.junit.",
            "org.opentest4j.", "org.apiguardian.");

    static {
        registerAsParallelCapable();
    }

    // Classes and resources come from the application's class path, in its order.
    private final ClassLoader app;
    IMixinTransformer transformer;

    /** {@code app} is the application class loader, which the JVM hands a system class loader as parent. */
    public LaunchClassLoader(ClassLoader app) {
        super("launch", getPlatformClassLoader());
        this.app = app;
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
        // As the system class loader, Mixin boots when the first game or test class loads, as the JVM is up by then.
        if (transformer == null) {
            try {
                Launch.start(this, System.getProperty("stubs.launch.metadata"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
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
