/*
 * Registers a client-side Brigadier tree under the literal eq that opens the quest screen, prints
 * quest status, and routes subcommands to helper classes for scenes, build guides, screens, themes
 * and worlds. Most branches pass the command source and parsed strings to a static helper, and
 * that helper's int becomes the command result. Scene capture and give re-send the typed input to
 * the server as a chat-command packet, while a from/to region is kept in SceneGrab on the client.
 * Guide layer and mode go through BuildGuide, which reports a missing preview with a negative
 * layer or false, and those cases become failure messages returning 0.
 */
package dev.pellatec.embersquesting.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.SceneCaptures;
import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.ThemePalettes;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.client.guide.GuidePlan;
import dev.pellatec.embersquesting.client.tools.ScreenTemplates;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.tools.ThemeTools;
import dev.pellatec.embersquesting.client.tools.WorldTools;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;

/** Client commands: {@code /eq} opens the UI; {@code /eq status} is a text fallback. */
public final class EqClientCommands
{
    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private EqClientCommands()
    {
    }

    /**
     * Adds the whole tree in one register call; nodes such as guide, screen or theme have no
     * executes of their own, so typing them alone is rejected by Brigadier as incomplete.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.literal("eq")
            .executes(ctx -> {
                QuestScreen.open();
                // Returns 1 once the screen has been asked to open.
                return 1;
            })
            .then(Commands.literal("status")
                .executes(ctx -> {
                    // Each status line is sent as its own chat message rather than one joined
                    // component.
                    for (String line : ClientQuests.statusLines())
                    {
                        // The false argument keeps the feedback from being broadcast to other
                        // operators.
                        ctx.getSource().sendSuccess(() -> Component.literal(line), false);
                    }
                    // The result is the quest count, so /eq status yields 0 when the book holds no
                    // quests even though lines were printed.
                    return ClientQuests.book().quests().size();
                })
            )
            // Named captures and give are forwarded to the server; a
            // from/to region is only remembered locally.
            .then(Commands.literal("scene")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("capture")
                    .then(Commands.argument("name", StringArgumentType.word())
                        .executes(EqClientCommands::capture)
                        .then(Commands.literal("here")
                            .executes(EqClientCommands::capture)
                            .then(Commands.argument("entities", BoolArgumentType.bool())
                                .executes(EqClientCommands::capture)))
                        .then(Commands.argument("entities", BoolArgumentType.bool())
                            .executes(EqClientCommands::capture)))
                    .then(Commands.argument("from", BlockPosArgument.blockPos())
                        .then(Commands.argument("to", BlockPosArgument.blockPos())
                            .executes(EqClientCommands::grab))))
                .then(Commands.literal("give")
                    .executes(EqClientCommands::forward)
                    .then(Commands.argument("player", StringArgumentType.greedyString())
                        .executes(EqClientCommands::forward)))
            )
            .then(Commands.literal("guide")
                .then(Commands.literal("clear")
                    .executes(ctx -> {
                        // Clears first and then confirms, always returning 1 whether or not any
                        // pins existed.
                        BuildGuide.clear();
                        ctx.getSource().sendSuccess(() -> Component.translatable("embersquesting.guide.cleared"), false);
                        return 1;
                    })
                )
                .then(Commands.literal("list")
                    .executes(ctx -> {
                        // With no pins, the none message is sent, the loop body never runs, and
                        // the command returns 0.
                        var pins = BuildGuide.pins();
                        if (pins.isEmpty())
                        {
                            ctx.getSource().sendSuccess(() -> Component.translatable("embersquesting.guide.none"), false);
                        }
                        for (var p : pins)
                        {
                            // Each entry shows the title, the dimension id as text, the anchor in
                            // short coordinate form, and the done and total counts.
                            ctx.getSource().sendSuccess(() -> Component.translatable(
                                "embersquesting.guide.entry", p.title(), p.dimension().toString(),
                                p.anchor().toShortString(), p.done(), p.total()), false);
                        }
                        // The result equals the number of pins listed.
                        return pins.size();
                    })
                )
                .then(Commands.literal("layer")
                    .then(Commands.literal("auto")
                        .executes(ctx -> layer(ctx, 0)))
                    .then(Commands.argument("layer", IntegerArgumentType.integer(1))
                        .executes(ctx -> layer(ctx, IntegerArgumentType.getInteger(ctx, "layer"))))
                )
                .then(Commands.literal("mode")
                    .then(Commands.literal("layer")
                        .executes(ctx -> mode(ctx, GuidePlan.Mode.LAYER)))
                    .then(Commands.literal("whole")
                        .executes(ctx -> mode(ctx, GuidePlan.Mode.WHOLE)))
                )
            )
            .then(Commands.literal("insertscene")
                .then(Commands.argument("name", StringArgumentType.word())
                    .executes(ctx -> SceneCaptures.insert(ctx.getSource(),
                        StringArgumentType.getString(ctx, "name"))))
            )
            .then(Commands.literal("screen")
                .then(Commands.literal("new")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ScreenTools.create(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"), "blank"))
                        .then(Commands.argument("template", StringArgumentType.word())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(ScreenTemplates.NAMES, b))
                            .executes(ctx -> ScreenTools.create(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                StringArgumentType.getString(ctx, "template"))))))
                .then(Commands.literal("reload")
                    .executes(ctx -> ScreenTools.reload(ctx.getSource())))
                .then(Commands.literal("watch")
                    .executes(ctx -> ScreenTools.watch(ctx.getSource())))
                .then(Commands.literal("inspect")
                    .executes(ctx -> ScreenTools.inspect(ctx.getSource())))
                .then(Commands.literal("parts")
                    .executes(ctx -> ScreenTools.parts(ctx.getSource(), null))
                    .then(Commands.argument("part", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ScreenTools.partNames(), b))
                        .executes(ctx -> ScreenTools.parts(ctx.getSource(),
                            StringArgumentType.getString(ctx, "part")))))
                .then(Commands.literal("edit")
                    .executes(ctx -> ScreenTools.edit(ctx.getSource(), null))
                    .then(Commands.argument("style", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ScreenTools.editable(), b))
                        .executes(ctx -> ScreenTools.edit(ctx.getSource(),
                            StringArgumentType.getString(ctx, "style")))))
                .then(Commands.literal("check")
                    .executes(ctx -> ScreenTools.check(ctx.getSource(), null))
                    .then(Commands.argument("style", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(QuestStyles.names(), b))
                        .executes(ctx -> ScreenTools.check(ctx.getSource(),
                            StringArgumentType.getString(ctx, "style")))))
            )
            .then(Commands.literal("theme")
                .then(Commands.literal("new")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> ThemeTools.create(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"), "ember"))
                        .then(Commands.argument("base", StringArgumentType.greedyString())
                            .suggests((c, b) -> SharedSuggestionProvider.suggest(ThemePalettes.bases(), b))
                            .executes(ctx -> ThemeTools.create(ctx.getSource(),
                                StringArgumentType.getString(ctx, "id"),
                                StringArgumentType.getString(ctx, "base"))))))
                .then(Commands.literal("list")
                    .executes(ctx -> ThemeTools.list(ctx.getSource())))
                .then(Commands.literal("edit")
                    .executes(ctx -> ThemeTools.edit(ctx.getSource(),
                        ClientSettings.get().theme()))
                    .then(Commands.argument("theme", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(ThemePalettes.ids(), b))
                        .executes(ctx -> ThemeTools.edit(ctx.getSource(),
                            StringArgumentType.getString(ctx, "theme")))))
            )
            .then(Commands.literal("world")
                // Greedy ids so namespaced names (minecraft:overworld) parse.
                .then(Commands.literal("new")
                    .then(Commands.argument("id", StringArgumentType.greedyString())
                        .executes(ctx -> WorldTools.create(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id")))))
                .then(Commands.literal("list")
                    .executes(ctx -> WorldTools.list(ctx.getSource())))
                .then(Commands.literal("fallbacks")
                    .executes(ctx -> WorldTools.fallbacks(ctx.getSource())))
                .then(Commands.literal("edit")
                    .then(Commands.argument("world", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(WorldTools.ids(), b))
                        .executes(ctx -> WorldTools.edit(ctx.getSource(),
                            StringArgumentType.getString(ctx, "world")))))
            )
        );
    }

    /**
     * Serves all four capture forms; only the name argument is read here, and here or entities
     * reach the server solely through the forwarded raw input.
     */
    private static int capture(CommandContext<CommandSourceStack> ctx)
    {
        // Remember the name locally, then let the server run the capture.
        SceneCaptures.expect(StringArgumentType.getString(ctx, "name"));
        // The result is forward's 1, meaning the packet was sent, not that the server's capture
        // succeeded.
        return forward(ctx);
    }

    /**
     * Handles capture with from and to; this path stays on the client and sends nothing to the
     * server.
     */
    private static int grab(CommandContext<CommandSourceStack> ctx)
    {
        // Coordinates resolve against the source, so relative forms like ~ use the player's
        // position at run time.
        BlockPos from = ctx.getArgument("from", Coordinates.class).getBlockPos(ctx.getSource());
        BlockPos to = ctx.getArgument("to", Coordinates.class).getBlockPos(ctx.getSource());
        // Sampled before set so the message reflects whether a region was already waiting before
        // this call.
        boolean replacing = SceneGrab.waiting();
        SceneGrab.set(from, to);
        // The box is built from the same two corners only to produce the description text.
        SceneGrab.Box box = SceneGrab.Box.of(from, to);
        // copy() yields a MutableComponent so the status key can be appended without altering what
        // describe returned; grab.sent is chosen when a region was already waiting, grab.set
        // otherwise.
        ctx.getSource().sendSuccess(() -> SceneGrab.describe(box).copy()
            .append(" ")
            .append(Component.translatable(replacing ? "embersquesting.scene.grab.sent" : "embersquesting.scene.grab.set")), false);
        return 1;
    }

    /**
     * Sends the command exactly as typed to the server.
     */
    private static int forward(CommandContext<CommandSourceStack> ctx)
    {
        // Sends the full input string the dispatcher parsed, so the server parses every argument
        // again itself.
        Minecraft.getInstance().getConnection().send(new ServerboundChatCommandPacket(ctx.getInput()));
        // Returns 1 regardless of how the server handles the forwarded command.
        return 1;
    }

    /**
     * Receives 0 from the auto branch and at least 1 from the numbered branch, whose argument has
     * a minimum of 1, so 0 is left free for auto.
     */
    private static int layer(CommandContext<CommandSourceStack> ctx, int layer)
    {
        // A negative return means there is no preview to change; otherwise it is the layer to
        // report.
        int shown = BuildGuide.layer(layer);
        if (shown < 0)
        {
            ctx.getSource().sendFailure(Component.translatable("embersquesting.guide.no_preview"));
            return 0;
        }

        // The message shows the returned layer, not the requested one, so an auto request (0)
        // reports what BuildGuide returned.
        ctx.getSource().sendSuccess(() -> Component.translatable("embersquesting.guide.layer_set", shown), false);
        return 1;
    }

    /**
     * Called with LAYER or WHOLE from the two mode literals.
     */
    private static int mode(CommandContext<CommandSourceStack> ctx, GuidePlan.Mode mode)
    {
        // False from BuildGuide.mode is treated the same as a negative layer: no preview, failure
        // message, result 0.
        if (!BuildGuide.mode(mode))
        {
            ctx.getSource().sendFailure(Component.translatable("embersquesting.guide.no_preview"));
            return 0;
        }

        // The mode label is a nested translatable whose key is embersquesting.guide.mode. followed
        // by the mode's serialized name, so each mode needs its own translation entry.
        ctx.getSource().sendSuccess(() -> Component.translatable(
            "embersquesting.guide.mode_set",
            Component.translatable("embersquesting.guide.mode." + mode.getSerializedName())), false);
        return 1;
    }
}
