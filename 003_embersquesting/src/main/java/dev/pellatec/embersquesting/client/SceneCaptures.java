package dev.pellatec.embersquesting.client;

import com.google.gson.JsonObject;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.client.editor.DescriptionEditor;
import dev.pellatec.embersquesting.client.editor.ResourcePicker;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.world.WorldStructures;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;
import dev.pellatec.embersquesting.server.SceneCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * The client half of scene captures: accept a captured structure sent by the server, write it into
 * the pack folder, and put the matching description line into the open description editor or on
 * the clipboard.
 */
public final class SceneCaptures {
    private static final SystemToast.SystemToastId COPIED = new SystemToast.SystemToastId();

    /** How long a requested capture is waited for before the request lapses. */
    public static final long WINDOW = 60_000L;
    /** The least time between two accepted captures. */
    static final long COOLDOWN = 5_000L;

    @Nullable
    private static String expected;
    private static long expectedAt;
    /**
     * Starting a full cooldown in the past lets the very first capture through at any clock value.
     */
    private static long acceptedAt = -COOLDOWN;
    @Nullable
    private static String pending;

    private SceneCaptures() {}

    /** A capture is accepted only when its name matches the expected request, which it consumes. */
    public static void accept(S2CSceneCapturePayload payload) {
        var name = payload.name();
        // The name is checked before take, so a bad name never consumes the request. A write
        // failure after take still uses it up and starts the cooldown.
        if (!SceneCapture.validName(name) || !take(name, Util.getMillis())) return;
        var mc = Minecraft.getInstance();
        try {
            var bytes = new ByteArrayOutputStream();
            NbtIo.writeCompressed(payload.nbt(), bytes);
            PackFolder.writeStructure(PackFolder.root(), name, bytes.toByteArray());
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not write the captured scene {}", name, e);
            mc.gui.hud.getChat().addClientSystemMessage(
                    Component.translatable("embersquesting.scene.failed", name, String.valueOf(e.getMessage()))
                            .withStyle(ChatFormatting.RED));
            return;
        }
        // Drop cached pickers and structures so the new scene shows up without a reload.
        ResourcePicker.invalidate();
        WorldStructures.clear();
        WorldView.forget();
        // Rebuilt only when a quest screen is open; otherwise the emptied caches fill again the
        // next time something is opened.
        if (QuestScreen.current() != null) QuestScreen.reload();
        mc.gui.hud.getChat().addClientSystemMessage(message(name, size(payload.nbt())));
    }

    /** Arms the request for a capture of this name. */
    public static void expect(String name) {
        expect(name, Util.getMillis());
    }

    public static void expect(String name, long now) {
        expected = name;
        expectedAt = now;
    }

    /** Consumes the expected request if the name matches, it is fresh enough, and the cooldown has passed. */
    public static boolean take(String name, long now) {
        // A request older than WINDOW stays armed but no longer matches; a later expect call
        // replaces it.
        if (!name.equals(expected) || now - expectedAt > WINDOW) return false;
        // A capture that arrives during the cooldown returns false without consuming the request,
        // so it can still be taken once the cooldown has passed.
        if (now - acceptedAt < COOLDOWN) return false;
        expected = null;
        acceptedAt = now;
        return true;
    }

    @Nullable
    public static String pending() {
        return pending;
    }

    public static void clearPending() {
        pending = null;
    }

    /**
     * Inserts the scene's description line into the open description editor, or, when none is open,
     * copies it to the clipboard and remembers the name as pending.
     */
    public static int insert(CommandSourceStack source, String name) {
        if (!SceneCapture.validName(name)) {
            source.sendFailure(Component.translatable("embersquesting.scene.bad_name", name));
            return 0;
        }
        var line = line(name);
        var editor = DescriptionEditor.open();
        if (editor != null) {
            // Inserting into an open editor clears any earlier pending name, so it is not inserted
            // a second time.
            pending = null;
            editor.insertLine(line);
            source.sendSuccess(() -> Component.translatable("embersquesting.scene.inserted", name), false);
            return 1;
        }
        // With no editor open, the line goes to the clipboard and the name is remembered, and it
        // still reports success.
        pending = name;
        var mc = Minecraft.getInstance();
        mc.keyboardHandler.setClipboard(line);
        SystemToast.addOrUpdate(
                mc.gui.toastManager(),
                COPIED,
                Component.translatable("embersquesting.ui.copied"),
                Component.literal(line));
        return 1;
    }

    /** The resource path of a captured structure. */
    public static String structure(String name) {
        return "eqpack:structures/" + name + ".nbt";
    }

    public static String line(String name) {
        var json = new JsonObject();
        json.addProperty("type", "scene");
        json.addProperty("structure", structure(name));
        json.addProperty("slice", "upto");
        return json.toString();
    }

    static String size(CompoundTag nbt) {
        var size = nbt.getListOrEmpty("size");
        // Any size list that does not have three entries shows as "?".
        return size.size() == 3
                ? size.getIntOr(0, 0) + "x" + size.getIntOr(1, 0) + "x" + size.getIntOr(2, 0)
                : "?";
    }

    private static Component message(String name, String size) {
        var insert = Component.translatable("embersquesting.scene.insert")
                .withStyle(style -> style
                        .withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.RunCommand("/eq insertscene " + name))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable("embersquesting.scene.insert.hint"))));
        return Component.translatable("embersquesting.scene.captured", name, size)
                .append(" ")
                .append(insert);
    }
}
