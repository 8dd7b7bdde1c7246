/*
 * Startup entry point that logs the mod's name together with the version and platform name
 * reported by the platform helper singleton.
 */
package dev.pellatec.embersquesting;

import dev.pellatec.embersquesting.platform.PlatformHelper;

public final class EmbersQuesting {
    private EmbersQuesting() {
    }

    public static void init() {
        Constants.LOGGER.info("{} {} initializing on {}",
            Constants.MOD_NAME,
            PlatformHelper.getInstance().getModVersion(),
            PlatformHelper.getInstance().getPlatformName());
    }
}
