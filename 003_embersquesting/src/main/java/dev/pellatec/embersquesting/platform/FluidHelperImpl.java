/*
 * Resolves the FluidHelper provider once with ServiceLoader, keeping the first found and throwing
 * when none is registered.
 */
package dev.pellatec.embersquesting.platform;

import java.util.ServiceLoader;

final class FluidHelperImpl {
    static final FluidHelper INSTANCE = ServiceLoader.load(FluidHelper.class).findFirst()
            .orElseThrow(() -> new RuntimeException(
                    "No FluidHelper implementation found! Ensure your loader module provides one."));
    private FluidHelperImpl() {}
}
