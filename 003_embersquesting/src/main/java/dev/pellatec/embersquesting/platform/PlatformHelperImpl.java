/*
 * Keeps the PlatformHelper found through ServiceLoader, looked up once when the class initialises.
 */
package dev.pellatec.embersquesting.platform;

import java.util.ServiceLoader;

final class PlatformHelperImpl {
    /**
     * The first provider found wins; with none, initialising the class throws.
     */
    static final PlatformHelper INSTANCE = ServiceLoader.load(PlatformHelper.class).findFirst()
            .orElseThrow(() -> new RuntimeException(
                    "No PlatformHelper implementation found! Ensure your loader module provides one."));
    private PlatformHelperImpl() {}
}
