package dev.pellatec.embersquesting.client.compat;

import com.google.common.collect.MapMaker;

import dev.pellatec.embersquesting.client.ui.Description;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.util.FormattedCharSequence;
import net.pellatec.emberstextapi.accessor.ETAStyle;

/**
 * Whether a text carries Embers Text API effects, detected through the
 * {@link ETAStyle} accessor on its styles and remembered per key.
 */
public final class EtaText {

    /** Weak keys, so the cache does not keep its keys alive. */
    private static final Map<Object, Boolean> ANIMATED = new MapMaker().weakKeys().makeMap();

    private EtaText() {
    }

    public static boolean animated(Object key, Supplier<FormattedCharSequence> text) {
        // When Description.eta() is false nothing is computed or cached. The text supplier runs
        // once per key, and the result counts as animated if any style carries a non-empty effect
        // list.
        return Description.eta() && ANIMATED.computeIfAbsent(key,
                source -> !text.get().accept((index, style, codePoint) ->
                        !(style instanceof ETAStyle eta) || eta.emberstextapi$getEffects().isEmpty()));
    }
}
