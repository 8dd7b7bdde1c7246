/*
 * Holds the mod's identifier, display name and one shared logger named after that identifier; the
 * private constructor blocks instances.
 */
package dev.pellatec.embersquesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Constants {
    public static final String MOD_ID = "embersquesting";
    public static final String MOD_NAME = "Ember's Questing";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Constants() {
    }
}
