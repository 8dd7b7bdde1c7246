/*
 * Keeps the NetworkHelper found through ServiceLoader, looked up once when the class initialises.
 */
package dev.pellatec.embersquesting.platform;

import java.util.ServiceLoader;

final class NetworkHelperImpl {
    /**
     * The first provider found wins; with none, initialising the class throws.
     */
    static final NetworkHelper INSTANCE = ServiceLoader.load(NetworkHelper.class).findFirst()
            .orElseThrow(() -> new RuntimeException(
                    "No NetworkHelper implementation found! Ensure your loader module provides one."));
    private NetworkHelperImpl() {}
}
