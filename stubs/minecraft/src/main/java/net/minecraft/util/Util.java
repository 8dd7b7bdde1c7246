// Stand-in for Minecraft's Util: clocks, worker pools, the OS hook and small helpers.
package net.minecraft.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import net.minecraft.resources.Identifier;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemon("IO-Worker"));
    private static final ExecutorService BACKGROUND = Executors.newWorkStealingPool();

    private Util() {
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static String makeDescriptionId(String type, Identifier id) {
        return id == null ? type + ".unregistered_sadface" : id.toLanguageKey(type);
    }

    /** Only http and https links are let through, as chat links are. */
    public static URI parseAndValidateUntrustedUri(String text) throws URISyntaxException {
        URI uri = new URI(text);
        String scheme = uri.getScheme();
        if (scheme == null) throw new URISyntaxException(text, "Missing protocol in URI: " + text);
        if (!scheme.toLowerCase(Locale.ROOT).equals("http") && !scheme.toLowerCase(Locale.ROOT).equals("https")) {
            throw new URISyntaxException(text, "Unsupported protocol in URI: " + text);
        }
        return uri;
    }

    /**
     * Minecraft detects the host operating system from system properties. This stub always returns
     * the single headless INSTANCE.
     */
    public static OS getPlatform() {
        return OS.INSTANCE;
    }

    /** The desktop hook; headless here, so it only remembers what it was asked to open. */
    public enum OS {
        INSTANCE;

        private volatile String lastOpened;

        public void openUri(URI uri) {
            lastOpened = uri.toString();
        }

        public void openFile(File file) {
            lastOpened = file.toString();
        }

        public String lastOpened() {
            return lastOpened;
        }
    }
}
