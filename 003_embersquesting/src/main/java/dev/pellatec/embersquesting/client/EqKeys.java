package dev.pellatec.embersquesting.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Client keybindings. */
public final class EqKeys {
    public static final KeyMapping.Category CATEGORY = new KeyMapping.Category(
            net.minecraft.resources.Identifier.fromNamespaceAndPath("embersquesting", "main"));

    /** Opens the quest screen. */
    public static final KeyMapping OPEN = new KeyMapping(
            "key.embersquesting.open", InputConstants.KEY_K, CATEGORY);

    /** Toggles the tracker; unbound by default. */
    public static final KeyMapping TRACKER = new KeyMapping(
            "key.embersquesting.tracker", -1, CATEGORY);

    /** Toggles the debug readout; unbound by default. */
    public static final KeyMapping DEBUG = new KeyMapping(
            "key.embersquesting.debug", -1, CATEGORY);

    /** Unbound by default. */
    public static final KeyMapping EDIT = new KeyMapping(
            "key.embersquesting.edit", -1, CATEGORY);

    /** Moves up and down between layers, on the up and down arrows. */
    public static final KeyMapping LAYER_UP = new KeyMapping(
            "key.embersquesting.layer_up", InputConstants.KEY_UP, CATEGORY);
    public static final KeyMapping LAYER_DOWN = new KeyMapping(
            "key.embersquesting.layer_down", InputConstants.KEY_DOWN, CATEGORY);

    /**
     * Preview controls: left and right to cycle, B to see what is missing.
     */
    public static final KeyMapping PREVIEW_LEFT = new KeyMapping(
            "key.embersquesting.preview_left", InputConstants.KEY_LEFT, CATEGORY);

    public static final KeyMapping PREVIEW_MISSING = new KeyMapping(
            "key.embersquesting.preview_missing", InputConstants.KEY_B, CATEGORY);

    public static final KeyMapping PREVIEW_RIGHT = new KeyMapping(
            "key.embersquesting.preview_right", InputConstants.KEY_RIGHT, CATEGORY);

    /** Turns the preview's facing. */
    public static final KeyMapping ROTATE_PREVIEW = new KeyMapping(
            "key.embersquesting.rotate_preview", InputConstants.KEY_R, CATEGORY);

    /**
     * Keys that were down at their last check, so holding a key does not count as new taps.
     */
    private static final java.util.Set<KeyMapping> held = new java.util.HashSet<>();

    private EqKeys() {}

    /** A press, never a state: every queued click is consumed, and a key already held does
     *  not fire again. */
    public static boolean tapped(KeyMapping key) {
        boolean clicked = false;
        while (key.consumeClick()) clicked = true;
        // A key already held at the last check does not tap again, even if it queued clicks
        // meanwhile.
        final boolean fresh = clicked && !held.contains(key);
        if (key.isDown()) held.add(key);
        else held.remove(key);
        return fresh;
    }

    public static void toggleTracker() {
        final ClientSettings settings = ClientSettings.get();
        final ClientSettings.Tracker tracker = settings.tracker();
        final boolean on = !tracker.enabled();
        // The record is rebuilt with every other tracker field copied, so only enabled changes.
        ClientSettings.set(settings.withTracker(new ClientSettings.Tracker(on, tracker.corner(),
                tracker.x(), tracker.y(), tracker.scale(), tracker.background(), tracker.max(),
                tracker.bars(), tracker.autoPin(), tracker.autoUnpin())));
        net.minecraft.client.Minecraft.getInstance().gui.hud.setOverlayMessage(
                Component.translatable(on ? "embersquesting.hud.tracker_on" : "embersquesting.hud.tracker_off"), false);
    }

    public static void toggleDebug() {
        final ClientSettings settings = ClientSettings.get();
        final boolean on = !settings.debug().enabled();
        ClientSettings.set(settings.withDebug(settings.debug().withEnabled(on)));
        net.minecraft.client.Minecraft.getInstance().gui.hud.setOverlayMessage(
                Component.translatable(on ? "embersquesting.hud.debug_on" : "embersquesting.hud.debug_off"), false);
    }
}
