/*
 * Builds and runs the server's /eq command tree, which is how operators, the console and players
 * drive the quest engine. register wires each literal and argument node to a private handler, and
 * most handlers follow the same pattern. A handler reads its arguments from the CommandContext,
 * checks them against the currently loaded QuestBook from ServerQuests.book(), calls into the
 * engine classes (QuestEngine, RewardEngine, Stages, Chapters, LangFiles, FtbqImport,
 * SceneCapture), and then reports through sendSuccess or sendFailure. Its int return is the
 * command's result: zero on refusal, otherwise a count of what it did. The package-private helpers
 * bookStages, chapterLines, extracted, filter and writeProblems are pure or file-only.
 */
package dev.pellatec.embersquesting.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.pellatec.embersquesting.block.QuestBlocks;
import dev.pellatec.embersquesting.block.QuestIo;
import dev.pellatec.embersquesting.edit.LangFiles;
import dev.pellatec.embersquesting.edit.QuestFiles;
import dev.pellatec.embersquesting.importer.FtbqImport;
import dev.pellatec.embersquesting.item.SceneWandItem;
import dev.pellatec.embersquesting.net.S2CLanguageReloadPayload;
import dev.pellatec.embersquesting.net.S2CSceneCapturePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.progress.Bank;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestProgress;
import dev.pellatec.embersquesting.progress.ReloadRules;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ChapterVisibility;
import dev.pellatec.embersquesting.quest.FailTrigger;
import dev.pellatec.embersquesting.quest.FailTriggers;
import dev.pellatec.embersquesting.quest.ItemMatch;
import dev.pellatec.embersquesting.quest.Problem;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Scope;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.conditions.AllCondition;
import dev.pellatec.embersquesting.quest.conditions.AnyCondition;
import dev.pellatec.embersquesting.quest.conditions.Condition;
import dev.pellatec.embersquesting.quest.conditions.NotCondition;
import dev.pellatec.embersquesting.quest.conditions.StageCondition;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.StageTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnBlockTask;
import dev.pellatec.embersquesting.quest.tasks.UseOnEntityTask;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.RandomReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.StageReward;
import dev.pellatec.embersquesting.server.BookGifts;
import dev.pellatec.embersquesting.server.BookOpeners;
import dev.pellatec.embersquesting.server.Chapters;
import dev.pellatec.embersquesting.server.Owners;
import dev.pellatec.embersquesting.server.QuestEngine;
import dev.pellatec.embersquesting.server.QuestWatch;
import dev.pellatec.embersquesting.server.RewardEngine;
import dev.pellatec.embersquesting.server.SceneCapture;
import dev.pellatec.embersquesting.server.ServerQuests;
import dev.pellatec.embersquesting.server.Stages;
import dev.pellatec.embersquesting.server.TeamProviders;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/** The /eq command tree. */
public final class EqCommands {
    /**
     * Registers the whole tree under the single root literal "eq". Permission checks sit on
     * individual nodes rather than on the root, so commands such as claim, accept, abandon, open,
     * dump and owner stay open to every player. Their variants that name another player or a set
     * of targets carry a gamemaster requirement on that argument node. Handlers that are reached
     * without a player argument call getPlayerOrException, so running those forms from the console
     * fails with a command syntax error instead of reaching the handler.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Brigadier tries literal children before argument siblings. Under reset, that means the
        // words quest, chapter, book and all select their literal branches, and any other
        // identifier falls through to the bare quest() argument. That bare form takes a single
        // "player" argument rather than "targets", unlike the four explicit kinds. Under import
        // ftbquests, the words replace and extract directly after ftbquests are likewise read as
        // flags, not as a path. The lang subcommands stack an admin requirement for extract and
        // inline on top of the gamemaster requirement of the lang node.
        dispatcher.register(
                Commands.literal("eq")
                        // /eq complete <quest> [players]
                        .then(Commands.literal("complete")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(quest()
                                        .executes(context -> complete(context, List.of(
                                                context.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(context -> complete(context,
                                                        EntityArgument.getPlayers(context, "targets"))))))
                        // /eq reset (quest | chapter | book | all) ... [players]
                        // /eq reset <quest> [player] (implies quest)
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("quest")
                                        .then(quest()
                                                .executes(context -> resetQuest(context,
                                                        List.of(context.getSource().getPlayerOrException())))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> resetQuest(context,
                                                                EntityArgument.getPlayers(context, "targets"))))))
                                .then(Commands.literal("chapter")
                                        .then(chapter()
                                                .executes(context -> resetChapter(context,
                                                        List.of(context.getSource().getPlayerOrException())))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> resetChapter(context,
                                                                EntityArgument.getPlayers(context, "targets"))))))
                                .then(Commands.literal("book")
                                        .then(Commands.argument("book", StringArgumentType.string())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ServerQuests.book().books().keySet(), builder))
                                                .executes(context -> resetBook(context,
                                                        List.of(context.getSource().getPlayerOrException())))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> resetBook(context,
                                                                EntityArgument.getPlayers(context, "targets"))))))
                                .then(Commands.literal("all")
                                        .executes(context -> resetAll(context,
                                                List.of(context.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .executes(context -> resetAll(context,
                                                        EntityArgument.getPlayers(context, "targets")))))
                                .then(quest()
                                        .executes(context -> resetQuest(context,
                                                List.of(context.getSource().getPlayerOrException())))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> resetQuest(context,
                                                        List.of(EntityArgument.getPlayer(context, "player")))))))
                        // /eq dump - your progress; /eq dump <player> - another's
                        .then(Commands.literal("dump")
                                .executes(context -> dump(context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(context -> dump(context, EntityArgument.getPlayer(context, "player")))))
                        // /eq owner - your owner ids; /eq owner <player> another's
                        .then(Commands.literal("owner")
                                .executes(context -> owner(context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(context -> owner(context, EntityArgument.getPlayer(context, "player")))))
                        // /eq bank [player] - each scope's stores as contents lines
                        .then(Commands.literal("bank")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> bank(context, context.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> bank(context, EntityArgument.getPlayer(context, "player")))))
                        // /eq claim <quest> [choice] - pick up what's owed
                        // /eq claimall - pick up everything owed
                        .then(Commands.literal("claim")
                                .then(quest()
                                        .executes(context -> claim(context, OptionalInt.empty()))
                                        .then(Commands.argument("choice", IntegerArgumentType.integer(0))
                                                .executes(context -> claim(context,
                                                        OptionalInt.of(IntegerArgumentType.getInteger(context, "choice")))))))
                        .then(Commands.literal("claimall")
                                .executes(EqCommands::claimAll))
                        // /eq accept <quest> [player]
                        .then(Commands.literal("accept")
                                .then(quest()
                                        .executes(context -> accept(context,
                                                context.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                                .executes(context -> accept(context,
                                                        EntityArgument.getPlayer(context, "player"))))))
                        // /eq abandon <quest> [player]
                        .then(Commands.literal("abandon")
                                .then(quest()
                                        .executes(context -> abandon(context,
                                                context.getSource().getPlayerOrException(), false))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                                .executes(context -> abandon(context,
                                                        EntityArgument.getPlayer(context, "player"), true)))))
                        // /eq fail <quest> [player] <trigger>: one greedy argument, as a [player] argument beside
                        // it would take any one-word trigger for a player name; fail() splits the player off.
                        .then(Commands.literal("fail")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(quest()
                                        .then(Commands.argument("trigger", StringArgumentType.greedyString())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        triggers(questRef(context)), builder))
                                                .executes(EqCommands::fail))))
                        // /eq open <book> [players]
                        .then(Commands.literal("open")
                                .then(Commands.argument("book", StringArgumentType.string())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                ServerQuests.book().books().keySet(), builder))
                                        .executes(context -> open(context,
                                                List.of(context.getSource().getPlayerOrException())))
                                        .then(Commands.argument("targets", EntityArgument.players())
                                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                                .executes(context -> open(context,
                                                        EntityArgument.getPlayers(context, "targets"))))))
                        // /eq book give <book> [player]
                        .then(Commands.literal("book")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("give")
                                        .then(Commands.argument("book", StringArgumentType.string())
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        ServerQuests.book().books().keySet(), builder))
                                                .executes(context -> giveBook(context,
                                                        context.getSource().getPlayerOrException()))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> giveBook(context,
                                                                EntityArgument.getPlayer(context, "player")))))))
                        // /eq stage (add | remove | list) ... - "team" scopes to the player's team.
                        .then(Commands.literal("stage")
                                .then(Commands.literal("add")
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(stage()
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        bookStages(ServerQuests.book()), builder))
                                                .executes(context -> stageAdd(context,
                                                        context.getSource().getPlayerOrException(), false))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> stageAdd(context,
                                                                EntityArgument.getPlayer(context, "player"), false))
                                                        .then(Commands.literal("team")
                                                                .executes(context -> stageAdd(context,
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        true))))))
                                .then(Commands.literal("remove")
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .then(stage()
                                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                        heldStages(context.getSource()), builder))
                                                .executes(context -> stageRemove(context,
                                                        context.getSource().getPlayerOrException(), false))
                                                .then(Commands.argument("player", EntityArgument.player())
                                                        .executes(context -> stageRemove(context,
                                                                EntityArgument.getPlayer(context, "player"), false))
                                                        .then(Commands.literal("team")
                                                                .executes(context -> stageRemove(context,
                                                                        EntityArgument.getPlayer(context, "player"),
                                                                        true))))))
                                .then(Commands.literal("list")
                                        .executes(context -> stageList(context,
                                                context.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                                .executes(context -> stageList(context,
                                                        EntityArgument.getPlayer(context, "player"))))))
                        // /eq chapter (hide | show) <chapter> [players]; /eq chapter list [player]
                        .then(Commands.literal("chapter")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("show")
                                        .then(chapter()
                                                .executes(context -> chapterSet(context,
                                                        List.of(context.getSource().getPlayerOrException()), false))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> chapterSet(context,
                                                                EntityArgument.getPlayers(context, "targets"),
                                                                false)))))
                                .then(Commands.literal("hide")
                                        .then(chapter()
                                                .executes(context -> chapterSet(context,
                                                        List.of(context.getSource().getPlayerOrException()), true))
                                                .then(Commands.argument("targets", EntityArgument.players())
                                                        .executes(context -> chapterSet(context,
                                                                EntityArgument.getPlayers(context, "targets"), true)))))
                                .then(Commands.literal("list")
                                        .executes(context -> chapterList(context,
                                                context.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> chapterList(context,
                                                        EntityArgument.getPlayer(context, "player"))))))
                        // /eq scene capture <name> [entities] - save the wand selection
                        // /eq scene capture <name> here [entities] - save where you look
                        // /eq scene give [player]
                        .then(Commands.literal("scene")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("capture")
                                        .then(Commands.argument("name", StringArgumentType.word())
                                                .executes(context -> captureScene(context, false))
                                                .then(Commands.literal("here")
                                                        .executes(context -> captureHere(context, false))
                                                        .then(Commands.argument("entities", BoolArgumentType.bool())
                                                                .executes(context -> captureHere(context,
                                                                        BoolArgumentType.getBool(context, "entities")))))
                                                .then(Commands.argument("entities", BoolArgumentType.bool())
                                                        .executes(context -> captureScene(context,
                                                                BoolArgumentType.getBool(context, "entities"))))))
                                .then(Commands.literal("give")
                                        .executes(context -> giveWand(context,
                                                context.getSource().getPlayerOrException()))
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(context -> giveWand(context,
                                                        EntityArgument.getPlayer(context, "player"))))))
                        // /eq purge - drop progress rows no loaded quest claims
                        .then(Commands.literal("purge")
                                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                                .executes(EqCommands::purge))
                        // /eq reload - re-read the quest files
                        .then(Commands.literal("reload")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(EqCommands::reload))
                        // /eq validate [filter] - list the book's problems
                        // (filter is matched against the problem's file path)
                        .then(Commands.literal("validate")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> validate(context, ""))
                                .then(Commands.argument("filter", StringArgumentType.greedyString())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                                ServerQuests.book().chapters().keySet(), builder))
                                        .executes(context -> validate(context,
                                                StringArgumentType.getString(context, "filter")))))
                        // /eq watch [on | off] - watch the quest folders; bare toggles
                        .then(Commands.literal("watch")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> watch(context,
                                        !QuestWatch.watching(watcher(context.getSource()))))
                                .then(Commands.literal("on")
                                        .executes(context -> watch(context, true)))
                                .then(Commands.literal("off")
                                        .executes(context -> watch(context, false))))
                        // /eq match [quest] - which item tasks accept the held item, and why not
                        .then(Commands.literal("match")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(context -> match(context, ServerQuests.book().quests().values(), true))
                                .then(quest().executes(EqCommands::matchQuest)))
                        // /eq import ftbquests [<path>] [replace] [extract] - convert an
                        // FTB Quests tree (default config/ftbquests/quests, or a folder
                        // inside the server directory), write a report, reload.
                        .then(Commands.literal("import")
                                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                                .then(Commands.literal("ftbquests")
                                        .executes(context -> importFtbq(context, "", false, false))
                                        .then(Commands.literal("extract")
                                                .executes(context -> importFtbq(context, "", false, true)))
                                        .then(Commands.literal("replace")
                                                .executes(context -> importFtbq(context, "", true, false))
                                                .then(Commands.literal("extract")
                                                        .executes(context -> importFtbq(context, "", true, true))))
                                        .then(Commands.argument("path", StringArgumentType.string())
                                                .executes(context -> importFtbq(context,
                                                        StringArgumentType.getString(context, "path"), false, false))
                                                .then(Commands.literal("extract")
                                                        .executes(context -> importFtbq(context,
                                                                StringArgumentType.getString(context, "path"),
                                                                false, true)))
                                                .then(Commands.literal("replace")
                                                        .executes(context -> importFtbq(context,
                                                                StringArgumentType.getString(context, "path"),
                                                                true, false))
                                                        .then(Commands.literal("extract")
                                                                .executes(context -> importFtbq(context,
                                                                        StringArgumentType.getString(context, "path"),
                                                                        true, true)))))))
                        // /eq lang (extract | inline | export | status) - move quest text
                        // into lang files and back, and export or check translations.
                        // `all` and `eqpack` are the defaults for book and namespace.
                        .then(Commands.literal("lang")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("extract")
                                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                                        .executes(context -> langExtract(context, "all", "eqpack", false, false))
                                        .then(langBook().executes(
                                                context -> langExtract(context, langBook(context), "eqpack", false, false))
                                                .then(namespace().executes(context -> langExtract(context, langBook(context),
                                                        namespace(context), false, false))
                                                        .then(Commands.argument("per_chapter", BoolArgumentType.bool())
                                                                .executes(context -> langExtract(context, langBook(context),
                                                                        namespace(context), BoolArgumentType.getBool(context, "per_chapter"), false))
                                                                .then(Commands.argument("replace", BoolArgumentType.bool()).executes(
                                                                        context -> langExtract(context, langBook(context), namespace(context),
                                                                                BoolArgumentType.getBool(context, "per_chapter"),
                                                                                BoolArgumentType.getBool(context, "replace"))))))))
                                .then(Commands.literal("inline")
                                        .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                                        .executes(context -> langInline(context, "all", "eqpack"))
                                        .then(langBook().executes(context -> langInline(context, langBook(context), "eqpack"))
                                                .then(namespace().executes(context -> langInline(context, langBook(context),
                                                        namespace(context))))))
                                .then(Commands.literal("export")
                                        .then(locale().executes(context -> langExport(context, "eqpack"))
                                                .then(namespace().executes(context -> langExport(context, namespace(context))))))
                                .then(Commands.literal("status")
                                        .then(locale().executes(context -> langStatus(context, "eqpack"))
                                                .then(namespace().executes(context -> langStatus(context, namespace(context))))))));
    }

    /**
     * Suggests "all" followed by the ids of the loaded books. langArgs checks the typed value
     * against the books found on disk, not against these suggestions, so a book that exists only
     * on disk is still accepted. The argument is a single word, so a book id containing spaces
     * cannot be entered here.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> langBook() {
        return Commands.argument("book", StringArgumentType.word()).suggests((context, builder) ->
                SharedSuggestionProvider.suggest(Stream.concat(Stream.of("all"), ServerQuests.book()
                        .books().keySet().stream()), builder));
    }

    /**
     * Reads the argument that langBook() registers. Both use the name "book", so renaming one
     * without the other breaks every lang extract and inline branch that passes a book.
     */
    private static String langBook(final CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "book");
    }

    /**
     * Only "eqpack" is suggested, but any single word is accepted at parse time. langArgs and
     * localeArgs then refuse names that LangFiles.validName rejects, before any file is touched.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> namespace() {
        return Commands.argument("namespace", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("eqpack"), builder));
    }

    private static String namespace(final CommandContext<CommandSourceStack> context) {
        return StringArgumentType.getString(context, "namespace");
    }

    /**
     * The suggestions are only a convenience: any single word parses. langExport and langStatus
     * lowercase it, then localeArgs validates it and refuses en_us, so "DE_DE" ends up as "de_de"
     * before LangFiles.validLocale sees it.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> locale() {
        return Commands.argument("locale", StringArgumentType.word()).suggests((context, builder) ->
                SharedSuggestionProvider.suggest(List.of(
                        "de_de", "es_es", "fr_fr", "it_it", "ja_jp",
                        "ko_kr", "pt_br", "ru_ru", "zh_cn", "zh_tw"), builder));
    }

    /**
     * The quest argument is registered under the name "id". questRef, triggers and every quest
     * handler read it by that name. Suggestions depend on who is typing, through suggestable, so a
     * non-op player is never offered quest ids outside their visible book.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Identifier> quest() {
        return Commands.argument("id", IdentifierArgument.id())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        suggestable(context.getSource()).quests().keySet(), builder));
    }

    /**
     * The book quest suggestions come from: a non-op player sees only the
     * quests visible to them, ops and the console the whole book.
     */
    private static QuestBook suggestable(final CommandSourceStack source) {
        // A null player means the source is the console or another non-player sender. Such a
        // source falls to the full book, the same as an op. Only a player without the gamemaster
        // permission gets ServerQuests.visibleBook, which is computed per call for that player.
        final ServerPlayer player = source.getPlayer();
        return player != null && !source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                ? ServerQuests.visibleBook(player) : ServerQuests.book();
    }

    /**
     * Chapter suggestions always list the full book's chapters. Both nodes that use this argument,
     * reset chapter and chapter show/hide/list, are gated to gamemasters, so visibility filtering
     * is not applied here.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, Identifier> chapter() {
        return Commands.argument("chapter", IdentifierArgument.id())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        ServerQuests.book().chapters().keySet(), builder));
    }

    /**
     * No suggestions are attached here. stage add attaches bookStages and stage remove attaches
     * heldStages, so each subcommand offers the names that fit its direction.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> stage() {
        return Commands.argument("stage", StringArgumentType.word());
    }

    /**
     * Every stage name the book mentions, for `/eq stage add`: stage tasks,
     * stage conditions, stage rewards, and reward-table options, sorted.
     */
    static Set<String> bookStages(final QuestBook book) {
        // A TreeSet both removes duplicates and keeps the names in natural string order. A stage
        // named by several tasks, conditions and rewards therefore appears once, and the
        // suggestion list comes out sorted. An empty book yields an empty set.
        final Set<String> stages = new TreeSet<>();

        // Each quest contributes stages from two places: its tasks, walked through taskStages, and
        // its rewards, walked through rewardStages. Both walkers add into the same shared set.
        for (final Quest quest : book.quests().values()) {
            quest.tasks().forEach(task -> taskStages(task, stages));
            quest.rewards().forEach(reward -> rewardStages(reward, stages));
        }

        // Reward tables are walked separately because their options are not reached from any
        // quest's reward list here. Each option's reward goes through rewardStages, so a stage
        // granted only by a table entry is still suggested.
        book.tables().values()
                .forEach(table -> table.random().options().forEach(option -> rewardStages(option.reward(), stages)));

        return stages;
    }

    /** Whatever stages a task names: its own, or ones in its conditions. */
    private static void taskStages(final Task task, final Set<String> stages) {
        // Pattern switch over the task type. Only StageTask adds a name directly. A
        // ConditionedTask is unwrapped recursively, so a stage task wrapped in conditions at any
        // depth is still found, and its own conditions are walked too. Every other task type adds
        // nothing.
        switch (task) {
            case StageTask stage -> stages.add(stage.stage());
            // Both the inner task and the wrapper's conditions are visited. For example, a
            // conditioned item task guarded by a StageCondition on "nether" adds "nether" even
            // though the inner task names no stage.
            case ConditionedTask conditioned -> {
                taskStages(conditioned.inner(), stages);
                conditioned.conditions().forEach(condition -> conditionStages(condition, stages));
            }
            default -> {
            }
        }
    }

    private static void conditionStages(final Condition condition, final Set<String> stages) {
        // Walks a condition tree. NotCondition, AnyCondition and AllCondition recurse into their
        // children, so a stage buried under any mix of combinators is collected. StageCondition
        // adds its name, and any other condition type contributes nothing.
        switch (condition) {
            case StageCondition stage -> stages.add(stage.stage());
            case NotCondition not -> conditionStages(not.condition(), stages);
            case AnyCondition any -> any.conditions().forEach(inner -> conditionStages(inner, stages));
            case AllCondition all -> all.conditions().forEach(inner -> conditionStages(inner, stages));
            default -> {
            }
        }
    }

    /** Whatever stages a reward grants, however far down it hides. */
    private static void rewardStages(final Reward reward, final Set<String> stages) {
        // Switches on reward.base() rather than on the reward itself, so whatever base() unwraps
        // is examined. ChoiceReward options are rewards in their own right and recurse directly.
        // RandomReward options wrap a reward, reached through option.reward().
        switch (reward.base()) {
            case StageReward stage -> stages.add(stage.stage());
            case ChoiceReward choice -> choice.options().forEach(option -> rewardStages(option, stages));
            case RandomReward random -> random.options().forEach(option -> rewardStages(option.reward(), stages));
            default -> {
            }
        }
    }

    /** The sending player's own stages for `/eq stage remove`; none from the console. */
    private static Set<String> heldStages(final CommandSourceStack source) {
        // From the console there is no player to look up, so an empty set is returned and remove
        // offers no suggestions. For a player, only stages they hold themselves, from Stages.own,
        // are suggested; those may differ from what Stages.list shows in stage list.
        final ServerPlayer player = source.getPlayer();

        return player == null ? Set.of() : dev.pellatec.embersquesting.server.Stages.own(player);
    }

    /** The path of the quest argument, for both messages and lookups. */
    private static String questRef(final CommandContext<CommandSourceStack> context) {
        // Only the path of the identifier is kept, and the namespace is dropped. Both "foo:intro"
        // and a bare "intro" (which IdentifierArgument reads as minecraft:intro) therefore become
        // "intro". Book lookups, failure messages and triggers() all work on this path string.
        return IdentifierArgument.getId(context, "id").getPath();
    }

    private static int complete(final CommandContext<CommandSourceStack> context,
                                final Collection<ServerPlayer> players) {
        // Looks the quest up once, then completes it separately for each listed player. An unknown
        // path stops before any player is touched, and unknown() returns zero.
        final String ref = questRef(context);
        final Quest quest = ServerQuests.book().quest(ref);

        if (quest == null) {
            return unknown(context, ref);
        }

        final ProgressStore store = ProgressStore.get(context.getSource().getServer());
        final List<ServerPlayer> done = new ArrayList<>();
        final List<ServerPlayer> already = new ArrayList<>();

        for (final ServerPlayer player : players) {
            // The progress owner depends on the quest's scope as well as the player, so two
            // teammates on a team quest can resolve to the same owner. In that case the first
            // completes it, and the second is then found already completed and lands in the
            // already list.
            final UUID owner = Owners.of(player, quest);
            // Players whose owner has already completed the quest are not passed to
            // QuestEngine.complete again. They are reported in a separate failure message instead
            // of being counted.
            if (store.owner(owner).completed(quest.id())) {
                already.add(player);
            } else {
                QuestEngine.complete(context.getSource().getServer(), owner, ref, player);
                done.add(player);
            }
        }

        // Two separate messages can both be sent: a success naming the players completed now, and
        // a failure naming those already done. A mixed batch produces both, and the success is
        // also broadcast to ops because of the true flag.
        if (!done.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.complete",
                    quest.id(), named(done)), true);
        }

        if (!already.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.complete.already",
                    quest.id(), named(already)));
        }

        // Only newly completed players count. For example, three targets of whom one had already
        // finished return 2, and a batch that was entirely already complete returns 0.
        return done.size();
    }

    private static Component named(final Collection<ServerPlayer> players) {
        // One player is named by display name; any other size, including zero, becomes a count
        // message. For example, a list of four players yields the "players" message with 4.
        return players.size() == 1 ? players.iterator().next().getDisplayName()
                : Component.translatable("embersquesting.command.players", players.size());
    }

    // --- reset ---

    private static int resetQuest(final CommandContext<CommandSourceStack> context,
                                  final Collection<ServerPlayer> players) {
        // Resolves the quest path, then hands a one-element quest list to reset with the kind
        // "quest". That kind selects the message key embersquesting.command.reset.quest.
        final String ref = questRef(context);
        final Quest quest = ServerQuests.book().quest(ref);

        if (quest == null) {
            return unknown(context, ref);
        }

        return reset(context, "quest", quest.id(), List.of(quest), players);
    }

    private static int resetChapter(final CommandContext<CommandSourceStack> context,
                                    final Collection<ServerPlayer> players) {
        // Chapters are keyed by the identifier's path, the same way quests are by questRef. The
        // chapter must exist in the loaded book before chapterQuests is asked for its quests.
        final String id = IdentifierArgument.getId(context, "chapter").getPath();

        if (!ServerQuests.book().chapters().containsKey(id)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_chapter", id));
            return 0;
        }

        // The chapter id, not the full identifier, is passed on as the message argument, so the
        // report shows the bare path.
        return reset(context, "chapter", id, ServerQuests.book().chapterQuests(id), players);
    }

    private static int resetBook(final CommandContext<CommandSourceStack> context,
                                 final Collection<ServerPlayer> players) {
        // The book id is a plain quoted-or-word string, not an identifier, and must be a key of
        // the loaded book's books map. Otherwise nothing is cleared and zero is returned.
        final String id = StringArgumentType.getString(context, "book");

        if (!ServerQuests.book().books().containsKey(id)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_book", id));
            return 0;
        }

        return reset(context, "book", id, ServerQuests.book().bookQuests(id), players);
    }

    private static int resetAll(final CommandContext<CommandSourceStack> context,
                                final Collection<ServerPlayer> players) {
        // Passes an empty id because "all" names no single chapter, book or quest. The message for
        // reset.all receives the empty string in that slot.
        return reset(context, "all", "", ServerQuests.book().quests().values(), players);
    }

    /** Clears the quests for the players and reports whose progress was cleared. */
    private static int reset(final CommandContext<CommandSourceStack> context, final String kind, final String id,
                             final Collection<Quest> quests, final Collection<ServerPlayer> players) {
        // The clear itself happens first, through QuestEngine.reset, and its return value is the
        // number of entries removed. The rest only builds the report. A reset that finds nothing
        // still reports success, with zero entries.
        final int removed = QuestEngine.reset(players, quests);

        // Team and server quests are shared, so name the team or everyone
        // rather than only the listed players.
        final Component named = withTeams(players, quests);
        // Counts the cleared quests with SERVER scope. If there are none, the listed players are
        // named. If all of them are server scoped, the report names everyone. With a mix, for
        // example 2 server quests out of 5, the players_and_everyone message wraps the team-aware
        // name.
        final long shared = quests.stream().filter(quest -> Owners.scope(quest) == Scope.SERVER).count();
        final Component who = shared == 0 ? named
                : shared == quests.size() ? Component.translatable("embersquesting.command.everyone")
                : Component.translatable("embersquesting.command.players_and_everyone", named);
        // Picks the singular key only when exactly one entry was removed. Zero and every count
        // above one use the plural key, with the number passed as its argument.
        final Component cleared = Component.translatable(removed == 1
                ? "embersquesting.command.entries.one" : "embersquesting.command.entries", removed);

        context.getSource().sendSuccess(() -> Component.translatable(
                "embersquesting.command.reset." + kind, id, who, cleared), true);
        return removed;
    }

    /** Named players, with their team added where a TEAM quest is among the cleared ones. */
    private static Component withTeams(final Collection<ServerPlayer> players, final Collection<Quest> quests) {
        // Counts TEAM-scoped quests among those cleared. With none, the players are named plainly.
        // With any, the team affected has to be named, because the clear reached a shared owner
        // rather than just the player.
        final long team = quests.stream().filter(quest -> Owners.scope(quest) == Scope.TEAM).count();

        if (team == 0) {
            return named(players);
        }

        // Naming each player's team is only attempted for a single player. For several players,
        // only the count is reported, through players_and_teams.
        if (players.size() != 1) {
            return Component.translatable("embersquesting.command.players_and_teams", players.size());
        }

        final ServerPlayer player = players.iterator().next();

        // teamless, a player is their own team: the clear reaches no one else
        if (TeamProviders.current().teamOf(player).equals(player.getUUID())) {
            return player.getDisplayName();
        }

        // Reached only for a player who is on a team. If every cleared quest is team scoped, only
        // the team is named. Otherwise, for example 1 team quest among 3, both the player and the
        // team appear in player_and_team.
        final Component name = teamLabel(player);
        return team == quests.size() ? name
                : Component.translatable("embersquesting.command.player_and_team", player.getDisplayName(), name);
    }

    /**
     * The team's name, or "<player>'s team" when the team has none, or the
     * player's own name when they have no team.
     */
    private static Component teamLabel(final ServerPlayer player) {
        // The provider reports a teamless player as their own team, with a team id equal to their
        // UUID. This method treats that equality as having no team and falls back to the player's
        // own display name.
        final UUID id = TeamProviders.current().teamOf(player);

        if (id.equals(player.getUUID())) {
            return player.getDisplayName();
        }

        // Uses the provider's team name when it has one. Otherwise it falls back to a "team of"
        // message built from the player's display name.
        return TeamProviders.current().teamName(id)
                .map(name -> Component.translatable("embersquesting.command.team", name))
                .orElseGet(() -> Component.translatable("embersquesting.command.team.of", player.getDisplayName()));
    }

    // --- claim ---

    private static int claim(final CommandContext<CommandSourceStack> context, final OptionalInt choice)
            throws CommandSyntaxException {
        final String ref = questRef(context);
        final ServerPlayer player = context.getSource().getPlayerOrException();
        // The claim is always for the sender; there is no player argument. The optional choice
        // index is passed through to RewardEngine.attempt unchanged and is empty when no choice
        // was typed. IntegerArgumentType.integer(0) already refuses negative choices at parse
        // time.
        final RewardEngine.Claim result = RewardEngine.attempt(player, ref, choice);

        if (result != RewardEngine.Claim.CLAIMED) {
            // A quest the player can't see is reported as unknown, like a
            // missing one; a visible quest that can't be claimed says why.
            if (result == RewardEngine.Claim.UNKNOWN
                    || ServerQuests.visibleBook(player).quest(ref) == null) {
                // Reporting a hidden quest as unknown means the failure message does not show that
                // the quest exists. The visibility check only runs when the result is neither
                // CLAIMED nor UNKNOWN.
                return unknown(context, ref);
            }

            // RewardEngine.failure turns the result, the quest path and the choice into the
            // message, so new Claim results need wording there, not here.
            context.getSource().sendFailure(RewardEngine.failure(result, ref, choice));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.claim", ref), false);
        return 1;
    }

    private static int claimAll(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        // The count comes from RewardEngine.claimAll and is reported even when it is zero. The
        // command therefore always sends a success message, and a zero count still yields a zero
        // command result.
        final int claimed = RewardEngine.claimAll(context.getSource().getPlayerOrException());
        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.claim.all", claimed), false);
        return claimed;
    }

    // --- accept ---

    private static int accept(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        final String ref = questRef(context);

        // QuestEngine.accept decides whether the quest can be accepted and reports only true or
        // false. Every refusal reason shares the accept.failed message. The feedback is not
        // broadcast to ops (false flag).
        if (!QuestEngine.accept(player, ref)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.accept.failed", ref));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.accept",
                ref, player.getDisplayName()), false);
        return 1;
    }

    // --- player-side: abandon, fail, open ---

    /** `trusted` is true only on the op-gated form that names a player. */
    private static int abandon(final CommandContext<CommandSourceStack> context, final ServerPlayer player,
                               final boolean trusted) {
        final String ref = questRef(context);

        // The trusted flag is true only on the form with a player argument, which is op-gated. The
        // bare self form always passes false, so QuestEngine.abandon can apply stricter rules when
        // a player abandons their own quest.
        if (!QuestEngine.abandon(player, ref, trusted)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.abandon.failed", ref));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.abandon", ref), false);
        return 1;
    }

    private static int fail(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final String ref = questRef(context);
        final String text = StringArgumentType.getString(context, "trigger");
        // A leading word is the player when someone online goes by it and a trigger follows.
        final String[] words = text.split(" ", 2);
        // Worked example: "Steve lava" splits into "Steve" and "lava". If a player named Steve is
        // online, Steve is the target and "lava" is the trigger. If no such player is online, or
        // the text is a single word such as "lava", the whole text is the trigger and the sender
        // is the target. A console sender without a named player fails in getPlayerOrException.
        final ServerPlayer named = words.length < 2 ? null
                : context.getSource().getServer().getPlayerList().getPlayerByName(words[0]);
        // The fallback throws when the sender is not a player, which Brigadier reports as a
        // command error rather than as the fail.failed message.
        final ServerPlayer player = named != null ? named : context.getSource().getPlayerOrException();
        final String trigger = named != null ? words[1] : text;

        // The trigger string is passed to QuestEngine.fail as typed after the player split.
        // Whether it matches the quest's fail block is decided there.
        if (!QuestEngine.fail(player, ref, trigger)) {
            context.getSource().sendFailure(
                    Component.translatable("embersquesting.command.fail.failed", ref, trigger));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.fail",
                ref, player.getDisplayName(), trigger), true);
        return 1;
    }

    /** The trigger names this quest's fail block answers to: KubeJS ids, or trigger types. */
    private static List<String> triggers(final String ref) {
        // Feeds the suggestions for the greedy trigger argument. An unknown quest, or a quest with
        // no fail block, yields no suggestions. Leaves that are KubeJs triggers contribute their
        // id and all others their type, with duplicates dropped, so two leaves of one type appear
        // once.
        final Quest quest = ServerQuests.book().quest(ref);

        return quest == null ? List.of()
                : quest.fail().map(fail -> FailTriggers.leaves(fail.on())
                        .map(trigger -> trigger instanceof FailTrigger.KubeJs kube ? kube.id() : trigger.type())
                        .distinct().toList()).orElse(List.of());
    }

    private static int open(final CommandContext<CommandSourceStack> context, final Collection<ServerPlayer> players) {
        final String book = StringArgumentType.getString(context, "book");

        // The book must be a loaded book id, otherwise no player is opened for. Every target then
        // gets BookOpeners.open with an empty third argument, and the result is the number of
        // targets.
        if (!ServerQuests.book().books().containsKey(book)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_book", book));
            return 0;
        }

        // No per-player success message is sent. The only feedback is the command result, or a
        // failure when the book is unknown.
        players.forEach(player -> BookOpeners.open(player, book, ""));
        return players.size();
    }

    /** Captures the region filled out from the block the player is looking at. */
    private static int captureHere(final CommandContext<CommandSourceStack> context, final boolean entities)
            throws CommandSyntaxException {
        // Validates the scene name before ray-casting, so a bad name is refused even when the
        // player looks at nothing.
        final ServerPlayer player = context.getSource().getPlayerOrException();
        final String name = StringArgumentType.getString(context, "name");

        if (badName(context, name)) return 0;

        // Picks up to 32 blocks from the player's eyes with the given partial tick, ignoring
        // fluids (false). The same 32 is passed into the no_target message.
        final HitResult hit = player.pick(32.0D, 1.0F, false);

        // Both checks are needed: the hit must be a BlockHitResult so its position can be read,
        // and its type must be BLOCK, since a pick that hits nothing reports a MISS type.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            context.getSource().sendFailure(Component.translatable("embersquesting.scene.no_target", 32));
            return 0;
        }

        // SceneCapture.fill grows a selection outward from the looked-at block. When it reports
        // clamped, a yellow warning with the selection text is sent, but the capture still goes
        // ahead with the clamped selection.
        final SceneCapture.Fill fill = SceneCapture.fill(player.level(), blockHit.getBlockPos(), player);
        if (fill.clamped()) {
            context.getSource().sendSystemMessage(Component
                    .translatable("embersquesting.scene.clamped", fill.selection().text(), 48)
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Unlike captureScene, no dimension check is needed here because the fill was computed in
        // the player's current level.
        return saveScene(context, player, player.level(), name, fill.selection(), entities);
    }

    private static int captureScene(final CommandContext<CommandSourceStack> context, final boolean entities)
            throws CommandSyntaxException {
        // Uses the selection stored for the player, made with the scene wand, rather than a
        // ray-cast. The checks run in order: name, selection present, selection fits, and
        // selection in the player's current dimension. Each failure sends its own message.
        final ServerPlayer player = context.getSource().getPlayerOrException();
        final String name = StringArgumentType.getString(context, "name");

        if (badName(context, name)) return 0;

        // An empty Optional becomes null so the next check can send the no_selection message. No
        // selection means no capture and a result of zero.
        final SceneCapture.Selection selection = SceneCapture.selection(player).orElse(null);

        if (selection == null) {
            context.getSource().sendFailure(Component.translatable("embersquesting.scene.no_selection"));
            return 0;
        }

        // fits() decides whether the selection is small enough to capture. An oversized one is
        // refused outright, whereas captureHere only warns when its fill is clamped.
        if (!selection.fits()) {
            context.getSource().sendFailure(Component.translatable("embersquesting.scene.too_large",
                    selection.text(), 48));
            return 0;
        }

        // The selection's dimension and the server level are both resolved to null when absent.
        // That covers a missing recorded dimension as well as a dimension the server has no level
        // for, and both fall into the wrong_dimension failure below, with "?" shown when the
        // dimension is unknown.
        final ResourceKey<Level> dimension = SceneCapture.dimension(player).orElse(null);
        final ServerLevel level = dimension == null ? null : player.level().getServer().getLevel(dimension);

        // The selection must be in the dimension the player is standing in.
        if (level == null || level != player.level()) {
            context.getSource().sendFailure(Component.translatable("embersquesting.scene.wrong_dimension",
                    dimension == null ? "?" : dimension.identifier().toString()));
            return 0;
        }

        return saveScene(context, player, level, name, selection, entities);
    }

    /**
     * Returns true when the name is rejected, after sending the bad_name failure, so a caller can
     * return zero at once. Valid names send nothing.
     */
    private static boolean badName(final CommandContext<CommandSourceStack> context, final String name) {
        if (SceneCapture.validName(name)) return false;
        context.getSource().sendFailure(Component.translatable("embersquesting.scene.bad_name", name));
        return true;
    }

    private static int saveScene(final CommandContext<CommandSourceStack> context, final ServerPlayer player,
                                 final ServerLevel level, final String name, final SceneCapture.Selection selection,
                                 final boolean entities) {
        // The scene is captured into NBT before anything is written. On a write failure the NBT is
        // discarded and nothing is sent to the client, so the client only receives scenes that
        // were saved to disk.
        final CompoundTag nbt = SceneCapture.capture(level, selection, entities);
        final Path file;

        // The IOException message may be null, so String.valueOf turns it into "null" for the
        // translation argument rather than passing a null.
        try {
            file = SceneCapture.write(name, nbt);
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.scene.failed", name, String.valueOf(e.getMessage())));
            return 0;
        }

        // Hand the captured scene to the capturing player's client as well.
        NetworkHelper.getInstance().sendToPlayer(player, new S2CSceneCapturePayload(name, nbt));
        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.scene.saved", name, selection.text(), file.toString()), true);
        return 1;
    }

    /**
     * The wand is looked up in the item registry by SceneWandItem.ID and is given as a single
     * stack.
     */
    private static int giveWand(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        final ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(SceneWandItem.ID));

        // When Inventory.add cannot place the stack, the stack is dropped at the player instead,
        // so the wand is not lost. The success message is sent either way.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.scene.give", player.getDisplayName()), true);
        return 1;
    }

    private static int giveBook(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        final String book = StringArgumentType.getString(context, "book");

        // BookGifts.give reports false for any refusal, and every refusal is shown as an unknown
        // book. The book id is never checked separately here.
        if (!BookGifts.give(player, book)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_book", book));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.book.give", book, player.getDisplayName()), true);
        return 1;
    }

    // --- stage ---

    private static int stageAdd(final CommandContext<CommandSourceStack> context, final ServerPlayer player,
                                final boolean team) {
        // The target label is built before the change so the failure message can name it too. With
        // team true it names the player's team, falling back to the player when they have none.
        final String stage = StringArgumentType.getString(context, "stage");
        final Component target = team ? teamLabel(player) : player.getDisplayName();

        // Stages.add returns false when it makes no change, and that is reported as add.failed.
        // The success message is broadcast to ops.
        if (!Stages.add(player, stage, team)) {
            context.getSource().sendFailure(
                    Component.translatable("embersquesting.command.stage.add.failed", target, stage));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.stage.add", stage, target), true);
        return 1;
    }

    private static int stageRemove(final CommandContext<CommandSourceStack> context, final ServerPlayer player,
                                   final boolean team) {
        // Mirrors stageAdd. With team true, the stage is removed from the team's stages rather
        // than the player's own, and the label names the team.
        final String stage = StringArgumentType.getString(context, "stage");
        final Component target = team ? teamLabel(player) : player.getDisplayName();

        if (!Stages.remove(player, stage, team)) {
            context.getSource().sendFailure(
                    Component.translatable("embersquesting.command.stage.remove.failed", target, stage));
            return 0;
        }

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.stage.remove", stage, target), true);
        return 1;
    }

    private static int stageList(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        // The list is copied into a TreeSet only for display, so it prints in sorted order. The
        // result is the number of stages, which is zero when the player holds none.
        final Set<String> stages = Stages.list(player);

        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.stage.list",
                player.getName(), new TreeSet<>(stages).toString()), false);
        return stages.size();
    }

    // --- chapter ---

    private static int chapterSet(final CommandContext<CommandSourceStack> context, final Collection<ServerPlayer> players,
                                  final boolean hide) {
        // Looks the chapter up by identifier path in the loaded book, as resetChapter does.
        final String id = IdentifierArgument.getId(context, "chapter").getPath();
        final Chapter chapter = ServerQuests.book().chapters().get(id);

        if (chapter == null) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_chapter", id));
            return 0;
        }

        // Chapters the book marks as always hidden cannot be shown or hidden per player, so the
        // command is refused before any player is touched.
        if (ServerQuests.book().alwaysHidden(chapter)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.chapter.always_hidden", id));
            return 0;
        }

        // Only the players whose visibility actually changed are named.
        final String key = "embersquesting.command.chapter." + (hide ? "hide" : "show");
        // The filter has a side effect. Chapters.hide or Chapters.show is called once per player,
        // and toList() forces that. Only players whose state actually changed are kept: for
        // example, hiding a chapter for three players, one of whom already had it hidden, changes
        // two.
        final List<ServerPlayer> changed = players.stream()
                .filter(player -> hide ? Chapters.hide(player, id) : Chapters.show(player, id))
                .toList();

        // When no player changed, the failure names all requested players, not an empty list, so
        // the message says whose state already matched.
        if (changed.isEmpty()) {
            context.getSource().sendFailure(Component.translatable(key + ".failed", id, named(players)));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.translatable(key, id, named(changed)), true);
        return changed.size();
    }

    private static int chapterList(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        // Sends a header line followed by one literal line per chapter. The result is the number
        // of chapter lines, which equals the number of chapters in the book.
        final List<String> lines = chapterLines(ServerQuests.book(), ServerQuests.hiddenChapters(player));

        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.chapter.list", player.getName()), false);
        lines.forEach(line -> context.getSource().sendSuccess(() -> Component.literal(line), false));
        return lines.size();
    }

    /** Every chapter, in order, with whether it is hidden and any non-auto visibility. */
    static List<String> chapterLines(final QuestBook book, final Set<String> hidden) {
        // Sorted by chapter order, with ties broken by id, so the listing is stable. Each line is
        // the id followed by hidden or shown, plus the serialized visibility in parentheses
        // whenever it is not AUTO. For example, a chapter with a non-auto visibility appears as
        // "id shown (name)".
        return book.chapters().values().stream()
                .sorted(Comparator.comparingInt(Chapter::order).thenComparing(Chapter::id))
                .map(chapter -> chapter.id() + " " + (hidden.contains(chapter.id()) ? "hidden" : "shown")
                        + (chapter.visibility() == ChapterVisibility.AUTO ? ""
                        : " (" + chapter.visibility().getSerializedName() + ")"))
                .toList();
    }

    // --- dump ---

    private static int unknown(final CommandContext<CommandSourceStack> context, final String ref) {
        // Shared failure path for quest lookups. It always returns zero, so callers can write
        // return unknown(...).
        context.getSource().sendFailure(Component.translatable("embersquesting.command.unknown_quest", ref));
        return 0;
    }

    private static int dump(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        // listed decides which quests are printed, but each quest is fetched from the full book.
        // Progression.state then judges it against the full book and the player's progress lookup,
        // with null as its last argument.
        final QuestBook book = ServerQuests.book();
        // Ops see every quest; others only the ones visible to the player.
        final QuestBook listed = context.getSource().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
                ? book : ServerQuests.visibleBook(player);
        // The lookup resolves progress through the player's owners, so team and server quests show
        // the shared progress rather than a per-player copy.
        final ProgressLookup lookup = Owners.lookup(ProgressStore.get(context.getSource().getServer()), player);

        // which owner id each scope resolves to for this player
        final String owners = Arrays.stream(Scope.values())
                .map(scope -> scope.getSerializedName() + "=" + Owners.of(player, scope))
                .collect(Collectors.joining(" "));
        context.getSource().sendSuccess(() -> Component.literal("owners " + owners), false);

        // One line per listed quest: id, state, the task progress array when a progress entry
        // exists, and "claimed" when this player's UUID is in the entry's claimedBy set. Quests
        // with no entry print no task array.
        for (final String id : listed.quests().keySet()) {
            final Quest quest = book.quests().get(id);
            final QuestProgress entry = lookup.forQuest(quest).get(quest.id());
            // Arrays.toString prints the raw task counters, for example "[3, 0]" for two tasks.
            // The leading space is included only when there is an entry, so lines without progress
            // carry no trailing space.
            final String tasks = entry == null ? "" : " " + Arrays.toString(entry.tasks);
            final String claimed = entry != null && entry.claimedBy.contains(player.getUUID()) ? " claimed" : "";
            final String line = quest.id() + " " + Progression.state(book, lookup, quest, null) + tasks + claimed;

            context.getSource().sendSuccess(() -> Component.literal(line), false);
        }

        context.getSource().sendSuccess(() -> Component.literal("stages " + new TreeSet<>(lookup.stages())), false);
        // The result is how many quests were listed: the whole book for ops, the visible subset
        // otherwise. A final stages line closes the output.
        return listed.quests().size();
    }

    private static int owner(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        // Prints the active team provider's name and the owner UUID for each of the three scopes.
        // For a teamless player the team id can match the player's own id, as teamLabel relies on.
        final String line = "provider " + TeamProviders.current().name()
                + " solo " + Owners.of(player, Scope.SOLO)
                + " team " + Owners.of(player, Scope.TEAM)
                + " server " + Owners.of(player, Scope.SERVER);

        context.getSource().sendSuccess(() -> Component.literal(line), false);
        return 1;
    }

    private static int bank(final CommandContext<CommandSourceStack> context, final ServerPlayer player) {
        // shown holds the owner ids already printed. Scopes are visited in the order TEAM, SOLO,
        // SERVER, so when the team and solo owners coincide, only the team line is printed for
        // that store.
        final ProgressStore store = ProgressStore.get(context.getSource().getServer());
        final Set<UUID> shown = new HashSet<>();

        // A fixed list fixes the print order. Scope.values() is not used here, unlike in dump.
        for (final Scope scope : List.of(Scope.TEAM, Scope.SOLO, Scope.SERVER)) {
            final UUID owner = Owners.of(player, scope);

            // A store shared by several scopes (a teamless player's team and
            // solo owner) is shown only once.
            if (shown.add(owner)) {
                final Bank bank = store.bank(owner);
                final Component contents = QuestBlocks.contents(QuestIo.fluids(bank), bank.energy(), bank.resources());
                context.getSource().sendSuccess(() -> Component.translatable(
                        "embersquesting.command.bank." + scope.getSerializedName(), contents), false);
            }
        }

        // The result is the number of distinct stores printed: 3 when all owners differ, and 2
        // when the team owner equals the solo owner.
        return shown.size();
    }

    // --- purge / reload ---

    /**
     * Drops progress rows no loaded quest claims, saves, and syncs. Refused
     * while the quest files as a whole could not be read ("*" failed).
     */
    private static int purge(final CommandContext<CommandSourceStack> context) {
        // When the quest files as a whole failed to load, nothing is purged. Otherwise
        // ReloadRules.purge could see every quest as missing and drop all progress rows.
        if (ServerQuests.failed().contains("*")) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.purge.unreadable"));
            return 0;
        }

        // The failed set is passed along so ReloadRules.purge can tell rows that belong to files
        // that failed to read apart from rows for quests that are truly gone.
        final int removed = ReloadRules.purge(ProgressStore.get(context.getSource().getServer()),
                ServerQuests.book(), ServerQuests.failed());
        // drainDirty runs right after the purge and before syncing. The comment on purge describes
        // this as the save step, so the store is persisted before clients are resynced.
        ProgressStore.get(context.getSource().getServer()).drainDirty();
        ServerQuests.syncAll(context.getSource().getServer());
        context.getSource().sendSuccess(
                () -> Component.translatable("embersquesting.command.purge", removed), true);
        return removed;
    }

    private static int reload(final CommandContext<CommandSourceStack> context) {
        // ServerQuests.reload re-reads the quest data through the server's resource manager and
        // returns the new book, which is then summarized.
        final QuestBook book = ServerQuests.reload(context.getSource().getServer(),
                context.getSource().getServer().getResourceManager());
        final Component summary = ServerQuests.summary(book);

        // The same summary is sent either as success or as failure. The result is 1 only when the
        // reloaded book has no problems, so scripts can test the reload by its result.
        if (book.problems().isEmpty()) {
            context.getSource().sendSuccess(() -> summary, true);
            return 1;
        }

        context.getSource().sendFailure(summary);
        return 0;
    }

    /** Who a watch belongs to: the sending player, or the nil id for the console. */
    private static UUID watcher(final CommandSourceStack source) {
        final ServerPlayer player = source.getPlayer();
        return player == null ? Util.NIL_UUID : player.getUUID();
    }

    private static int watch(final CommandContext<CommandSourceStack> context, final boolean on) {
        final CommandSourceStack source = context.getSource();

        // Turning off stops the watch owned by this sender. Each player and the console, under the
        // nil UUID, hold separate watches, and the bare command toggles only the sender's own.
        if (!on) {
            QuestWatch.stop(watcher(source));
            source.sendSuccess(() -> Component.translatable("embersquesting.watch.off"), false);
            return 1;
        }

        final int folders;

        try {
            // QuestWatch.start returns how many folders are now watched, and that number is shown
            // in the watch.on message. An IOException leaves the watch off and sends the error
            // text.
            folders = QuestWatch.start(source.getServer(), watcher(source));
        } catch (final IOException e) {
            source.sendFailure(Component.translatable("embersquesting.watch.error", String.valueOf(e.getMessage())));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("embersquesting.watch.on", folders), false);
        return 1;
    }

    private static int matchQuest(final CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        final String ref = questRef(context);
        // Checks only one quest, uncapped, so every one of its item tasks is listed however many
        // there are.
        final Quest quest = ServerQuests.book().quest(ref);

        if (quest == null) {
            return unknown(context, ref);
        }

        return match(context, List.of(quest), false);
    }

    /**
     * Asks every item-matching task in `quests` about the held item and
     * lists which accept it and why the others reject it, with the task's
     * description on hover. `capped` limits the list to 20 lines.
     */
    private static int match(final CommandContext<CommandSourceStack> context, final Collection<Quest> quests,
                             final boolean capped) throws CommandSyntaxException {
        // The item is always the sender's main hand. An empty hand is refused before any task is
        // asked, so the console cannot use match.
        final ServerPlayer player = context.getSource().getPlayerOrException();
        final ItemStack stack = player.getMainHandItem();

        if (stack.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("embersquesting.match.empty"));
            return 0;
        }

        final List<Component> accepted = new ArrayList<>();
        final List<Component> rejected = new ArrayList<>();

        for (final Quest quest : quests) {
            // i is zero-based, but i + 1 goes into the messages, so the first task of a quest is
            // reported as task 1.
            for (int i = 0; i < quest.tasks().size(); i++) {
                final Task task = quest.tasks().get(i);
                final ItemMatch match = itemMatch(task);

                if (match == null) {
                    continue;
                }

                final HoverEvent hover = new HoverEvent.ShowText(task.describe(player.registryAccess()));
                // An empty Optional means the matcher accepts the stack. Otherwise the Optional
                // holds the component explaining the rejection, which is shown in the red line.
                // The task description goes on hover for both outcomes.
                final Optional<Component> why = match.mismatch(stack, player.registryAccess());

                if (why.isEmpty()) {
                    accepted.add(Component.translatable("embersquesting.match.yes", quest.id(), i + 1)
                            .withStyle(style -> style.withColor(ChatFormatting.GREEN).withHoverEvent(hover)));
                } else {
                    rejected.add(Component.translatable("embersquesting.match.no", quest.id(), i + 1, why.get())
                            .withStyle(style -> style.withColor(ChatFormatting.RED).withHoverEvent(hover)));
                }
            }
        }

        // Only tasks with an item matcher count. A quest set with no item tasks at all gives total
        // zero and the match.none failure.
        final int total = accepted.size() + rejected.size();

        if (total == 0) {
            context.getSource().sendFailure(Component.translatable("embersquesting.match.none"));
            return 0;
        }

        // Accepted lines first.
        final List<Component> lines = new ArrayList<>(accepted);
        lines.addAll(rejected);

        // Accepted lines come first, so a cap cuts rejected lines first. For example, 3 accepted
        // and 25 rejected make a total of 28: capped, 20 lines are shown (3 green, 17 red), the
        // summary reads 3 of 28, and the more line reports 8.
        final int shown = capped ? Math.min(20, total) : total;

        lines.subList(0, shown).forEach(line -> context.getSource().sendSuccess(() -> line, false));
        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.match.summary",
                accepted.size(), total, stack.getHoverName()), false);

        if (shown < total) {
            context.getSource().sendSuccess(() -> Component.translatable("embersquesting.match.more", total - shown), false);
        }

        // The result counts accepted tasks only, so a held item no task accepts returns zero even
        // after lines were printed.
        return accepted.size();
    }

    /** The item matcher judging this task, at any Conditioned depth. */
    private static @Nullable ItemMatch itemMatch(final Task task) {
        // ItemTask always supplies a matcher. The use-on-block and use-on-entity tasks supply one
        // only when an item is configured. ConditionedTask unwraps recursively, and every other
        // task returns null so match() skips it.
        return switch (task) {
            case ItemTask item -> item.match();
            case UseOnBlockTask use -> use.item().orElse(null);
            case UseOnEntityTask use -> use.item().orElse(null);
            case ConditionedTask conditioned -> itemMatch(conditioned.inner());
            default -> null;
        };
    }

    /**
     * Converts an FTB Quests tree into the quest book, writes a report under
     * config/embersquesting/import/, optionally extracts lang files, and
     * reloads.
     */
    private static int importFtbq(final CommandContext<CommandSourceStack> context, final String path,
                                  final boolean replace, final boolean extract) {
        // Without a path, the source is the ftbquests/quests folder in the config directory. With
        // a path, it is resolved against the absolute, normalized server directory and normalized
        // again, so ".." segments are collapsed before the containment check below.
        final Path config = PlatformHelper.getInstance().getConfigDir();
        final Path game = context.getSource().getServer().getServerDirectory().toAbsolutePath().normalize();
        // Example: with "packs/old/quests", the source becomes <server>/packs/old/quests and
        // passes. With "../outside", normalizing lifts it above the server directory, startsWith
        // fails, and the import.outside failure is sent. The default config path is not subject to
        // this check.
        final Path source = path.isEmpty() ? config.resolve("ftbquests/quests") : game.resolve(path).normalize();

        // A given path must stay inside the server directory.
        if (!path.isEmpty() && !source.startsWith(game)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.import.outside", path));
            return 0;
        }

        // The source must be an existing directory. A missing folder or a plain file stops the
        // import before anything is read or written.
        if (!Files.isDirectory(source)) {
            context.getSource().sendFailure(
                    Component.translatable("embersquesting.command.import.missing", source.toString()));
            return 0;
        }

        // The report name carries the current local time in the pattern year-month-day, a dash,
        // then hour-minute-second, so imports run in different seconds write separate reports.
        final Path report = config.resolve("embersquesting/import/ftbquests-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
                + ".txt");

        final List<String> lines;
        final FtbqImport.Written written;

        try {
            // The sender's highest permission level, from 4 down to 0.
            int level = 4;
            // Finds the sender's highest command level. For example, a level-2 sender fails the
            // checks at 4 and 3 and stops at 2. A sender passing none of 4 down to 1 ends at 0
            // without a check. FtbqImport.read receives this level.
            while (level > 0 && !context.getSource().permissions()
                    .hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(level)))) {
                level--;
            }

            final QuestBook loaded = ServerQuests.book();
            final Set<String> tables = new HashSet<>(loaded.tables().keySet());
            tables.addAll(QuestFiles.tableIds(config));
            // With replace, the reader gets empty sets of known tables and groups, so nothing
            // already loaded is treated as existing. Otherwise it gets the table ids from both the
            // loaded book and the files on disk, plus the group ids of the loaded "main" book, to
            // avoid clashing with them.
            final FtbqImport.Result result = replace
                    ? FtbqImport.read(source, level, Set.of(), Set.of())
                    : FtbqImport.read(source, level, tables, loaded.book("main").groups().keySet());
            lines = new ArrayList<>(result.report());
            // The write step receives the loaded chapters along with the replace flag. The report
            // gets the read lines first and the write lines after, and the line count in the final
            // message covers both.
            written = FtbqImport.write(config, result, replace, loaded.chapters());
            lines.addAll(written.lines());
            // The report directory is created on demand. A failure to write the report is caught
            // by the same handler as the import itself, and it returns zero even though the quest
            // files may already have been written by then.
            Files.createDirectories(report.getParent());
            Files.write(report, lines);
        } catch (final IOException e) {
            context.getSource()
                    .sendFailure(Component.translatable("embersquesting.command.import.failed", String.valueOf(e.getMessage())));
            return 0;
        }

        // `extract`: move the imported text into lang files; a failure here
        // is reported but does not undo the import.
        LangFiles.Extracted extracted = null;
        // Extraction runs after the import writes and before the reload, so the reloaded book sees
        // the quest files with their text moved out. It always targets the "main" book and the
        // "eqpack" namespace, not per chapter, and passes the replace flag through.
        if (extract) {
            try {
                extracted = LangFiles.extract(config, "main", "eqpack", false, replace);
            } catch (final IOException e) {
                context.getSource()
                        .sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            }
        }

        // The book is reloaded whether or not extraction succeeded. The final message reports the
        // written counts alongside the reloaded book's quest and problem totals.
        final QuestBook book = ServerQuests.reload(context.getSource().getServer(),
                context.getSource().getServer().getResourceManager());

        // Empty components stand in for zero skipped or zero failed counts, so the done message
        // has no text in those slots when nothing was skipped or failed.
        final Component skipped = written.skipped() == 0 ? Component.empty()
                : Component.translatable("embersquesting.command.import.skipped", written.skipped());
        final Component failed = written.failed() == 0 ? Component.empty()
                : Component.translatable("embersquesting.command.import.write_failed", written.failed());
        final Component done = Component.translatable("embersquesting.command.import.done",
                written.chapters(), written.quests(), skipped, failed, lines.size(), report.toString(),
                book.quests().size(), book.problems().size());

        context.getSource().sendSuccess(() -> done, true);

        if (extracted != null) {
            // Tell the host's client to reload its language files.
            final ServerPlayer host = host(context.getSource().getServer());
            // The extraction summary is sent only when extraction succeeded. It uses the live
            // wording only when a host player exists to receive the language reload payload.
            final Component moved = extracted(extracted, "eqpack", host != null);
            context.getSource().sendSuccess(() -> moved, true);
            if (host != null) {
                NetworkHelper.getInstance().sendToPlayer(host, new S2CLanguageReloadPayload("eqpack"));
            }
        }

        // The result is the number of quests written, taken from the write step rather than from
        // the reloaded book.
        return written.quests();
    }

    /** Moves quest text out of the quest files into lang files under `namespace`. */
    private static int langExtract(final CommandContext<CommandSourceStack> context, final String book, final String namespace,
                                   final boolean perChapter, final boolean replace) {
        // Arguments are checked before any file is touched. A bad namespace, or a book that is
        // neither "all" nor present on disk, returns zero with its own message.
        final Path config = PlatformHelper.getInstance().getConfigDir();

        if (!langArgs(context, config, book, namespace)) return 0;

        final LangFiles.Extracted done;
        try {
            // perChapter and replace are passed straight to LangFiles.extract. An IOException
            // aborts with the lang.failed message and no reload.
            done = LangFiles.extract(config, book, namespace, perChapter, replace);
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            return 0;
        }

        // only reload when quest files were rewritten
        if (done.files() > 0) {
            ServerQuests.reload(context.getSource().getServer(), context.getSource().getServer().getResourceManager());
        }

        // the host's client reloads its language files to pick up the new keys
        final ServerPlayer host = done.files() > 0 ? host(context.getSource().getServer()) : null;
        final Component message = extracted(done, namespace, host != null);
        context.getSource().sendSuccess(() -> message, true);
        if (host != null) {
            NetworkHelper.getInstance().sendToPlayer(host, new S2CLanguageReloadPayload(namespace));
        }
        // The result is the number of strings extracted, which can be positive even when no quest
        // file was rewritten.
        return done.strings();
    }

    /** The online player who owns the integrated server, or null if there is none. */
    private static @Nullable ServerPlayer host(final MinecraftServer server) {
        // Finds the online player the server reports as its singleplayer owner. With no such
        // player online, including any server where none of the online players is the owner, the
        // result is null and callers skip the client language reload.
        return server.getPlayerList().getPlayers().stream()
                .filter(player -> server.isSingleplayerOwner(player.nameAndId())).findFirst().orElse(null);
    }

    /** The extraction summary; `live` when the host's client reloads its languages. */
    static Component extracted(final LangFiles.Extracted done, final String namespace, final boolean live) {
        // Zero extracted strings always yields the none message, whatever the other counts are.
        // Otherwise the counts of strings, quest files, added, reused and updated keys, and lang
        // files go into the message, followed by the namespace.
        if (done.strings() == 0) {
            return Component.translatable("embersquesting.command.lang.extract.none");
        }

        return Component.translatable(
                live ? "embersquesting.command.lang.extract.live" : "embersquesting.command.lang.extract",
                done.strings(), done.files(), done.added(), done.reused(), done.updated(), done.langFiles(), namespace);
    }

    /** The reverse of extract: puts lang text back into the quest files. */
    private static int langInline(final CommandContext<CommandSourceStack> context, final String book, final String namespace) {
        // Shares langArgs with extract, so the same namespace and book checks apply. No host
        // reload payload is sent afterwards, unlike extract.
        final Path config = PlatformHelper.getInstance().getConfigDir();

        if (!langArgs(context, config, book, namespace)) return 0;

        final LangFiles.Inlined done;
        try {
            done = LangFiles.inline(config, book, namespace);
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            return 0;
        }

        // As with extract, the book is reloaded only when quest files were rewritten, which avoids
        // a reload when there was nothing to inline.
        if (done.files() > 0) {
            ServerQuests.reload(context.getSource().getServer(), context.getSource().getServer().getResourceManager());
        }

        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.lang.inline",
                done.refs(), done.files(), done.removed(), done.langFiles()), true);
        // The result is the number of references put back, reported together with the files, the
        // removed count and the lang file count.
        return done.refs();
    }

    /** Writes a locale's lang file for translators to fill in. */
    private static int langExport(final CommandContext<CommandSourceStack> context, final String namespace) {
        final Path config = PlatformHelper.getInstance().getConfigDir();
        // The locale is lowercased before validation and before it is used as a file name, so
        // "FR_FR" and "fr_fr" behave the same.
        final String locale = StringArgumentType.getString(context, "locale").toLowerCase(Locale.ROOT);

        if (!localeArgs(context, locale, namespace)) return 0;

        final LangFiles.Exported done;
        try {
            done = LangFiles.export(config, locale, namespace);
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            return 0;
        }

        // Zero files from the export means the namespace had no source text to export from, which
        // is reported as lang.none rather than as a success with nothing in it.
        if (done.files() == 0) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.none", namespace));
            return 0;
        }

        context.getSource().sendSuccess(() -> Component.translatable("embersquesting.command.lang.export",
                locale + ".json", done.files(), done.keys(), done.added()), true);
        // The result is the number of keys in the exported file, which may include keys that
        // already existed; done.added counts only the new ones.
        return done.keys();
    }

    /**
     * How far a locale's translation is: translated, missing, stale and
     * still-English keys, with the first keys of each list.
     */
    private static int langStatus(final CommandContext<CommandSourceStack> context, final String namespace) {
        final Path config = PlatformHelper.getInstance().getConfigDir();
        // Shares the locale normalization and the checks of langExport. A namespace with no keys
        // at all is refused with lang.none.
        final String locale = StringArgumentType.getString(context, "locale").toLowerCase(Locale.ROOT);

        if (!localeArgs(context, locale, namespace)) return 0;

        final LangFiles.Status status;
        try {
            status = LangFiles.status(config, locale, namespace);
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            return 0;
        }

        if (status.keys() == 0) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.none", namespace));
            return 0;
        }

        final CommandSourceStack source = context.getSource();
        // Worked example: 100 source keys, 10 missing and 5 still in English give 85 translated.
        // Stale keys are not subtracted here; they are reported in their own count.
        final int translated = status.keys() - status.missing().size() - status.english().size();
        source.sendSuccess(() -> Component.translatable("embersquesting.command.lang.status",
                locale, translated, status.keys(), status.missing().size(), status.stale().size(), status.english().size()), false);
        keys(source, "embersquesting.command.lang.status.missing", status.missing());
        keys(source, "embersquesting.command.lang.status.stale", status.stale());
        keys(source, "embersquesting.command.lang.status.english", status.english());
        // The result counts the keys needing work: missing plus stale. English-only keys are shown
        // in the output but not included in this number.
        return status.missing().size() + status.stale().size();
    }

    /** The first 20 keys on one line, with "..." when there are more. */
    private static void keys(final CommandSourceStack source, final String message, final List<String> keys) {
        // An empty list sends no line at all, so a fully translated locale prints only the
        // summary.
        if (keys.isEmpty()) return;
        // Example: 25 keys print the first 20 joined by ", " followed by ", ...". Exactly 20 keys
        // print all 20 with no ellipsis.
        final String shown = String.join(", ", keys.subList(0, Math.min(20, keys.size()))) + (keys.size() > 20 ? ", ..." : "");
        source.sendSuccess(() -> Component.translatable(message, shown), false);
    }

    /**
     * Checks the namespace, then the locale, and refuses en_us, the source
     * language.
     */
    private static boolean localeArgs(final CommandContext<CommandSourceStack> context, final String locale, final String namespace) {
        // The checks run in the order namespace, then locale format, then the en_us refusal. The
        // locale arrives already lowercased, so "EN_US" is refused too.
        if (!LangFiles.validName(namespace)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.bad_namespace", namespace));
            return false;
        }
        if (!LangFiles.validLocale(locale)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.bad_locale", locale));
            return false;
        }
        if (locale.equals("en_us")) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.source"));
            return false;
        }
        return true;
    }

    private static boolean langArgs(final CommandContext<CommandSourceStack> context, final Path config,
                                    final String book, final String namespace) {
        // Namespace validity is checked first, without touching disk. The book check that follows
        // reads the list of books in the config directory.
        if (!LangFiles.validName(namespace)) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.bad_namespace", namespace));
            return false;
        }

        // `book` must be "all" or a book that exists on disk.
        try {
            // "all" skips the disk lookup entirely. Any other value must match a book that
            // LangFiles.books finds on disk, and a read error there is reported as lang.failed
            // instead of as an unknown book.
            if (!book.equals("all") && !LangFiles.books(config).contains(book)) {
                context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.unknown_book", book));
                return false;
            }
        } catch (final IOException e) {
            context.getSource().sendFailure(Component.translatable("embersquesting.command.lang.failed", String.valueOf(e.getMessage())));
            return false;
        }
        return true;
    }

    /**
     * Writes all of the book's problems to config/embersquesting/problems.txt
     * and shows up to 20 of them, optionally filtered, in chat.
     */
    private static int validate(final CommandContext<CommandSourceStack> context, final String filter) {
        final CommandSourceStack source = context.getSource();
        // Works on the currently loaded book without reloading, so it reports the problems from
        // the last load.
        final QuestBook book = ServerQuests.book();
        final Path file = PlatformHelper.getInstance().getConfigDir()
                .resolve("embersquesting/problems.txt").toAbsolutePath();
        boolean written = true;

        try {
            // A write failure is reported but does not stop the chat output. written then stays
            // false, which suppresses the file link below.
            writeProblems(file, book.problems());
        } catch (final IOException e) {
            written = false;
            source.sendFailure(Component.translatable("embersquesting.command.validate.write_failed",
                    file.toString(), String.valueOf(e.getMessage())));
        }

        // The filter narrows the chat lines; the file always holds every problem.
        final List<Problem> shown = filter(book.problems(), filter);

        // At most 20 problems are printed, taken in the order the book's problem list holds them.
        shown.stream().limit(20).forEach(problem -> source.sendSuccess(() -> Component.literal(problem.toString()), false));

        // Without a filter, the summary gives the total problem count against the quest count.
        // With one, it gives the filtered count, the total and the filter text.
        final Component summary = filter.isEmpty()
                ? Component.translatable("embersquesting.command.validate",
                        book.problems().size(), book.quests().size())
                : Component.translatable("embersquesting.command.validate.filtered",
                        shown.size(), book.problems().size(), filter);
        source.sendSuccess(() -> summary, false);
        if (written && !book.problems().isEmpty()) {
            // Players who can't open files on this machine get a link that
            // copies the path instead.
            final ServerPlayer player = source.getPlayer();
            // Console sources, and players the platform says can open files, get an open-file
            // click. Other players get a copy-to-clipboard click for the absolute path instead.
            final ClickEvent click = player == null || PlatformHelper.getInstance().opensFiles(player)
                    ? new ClickEvent.OpenFile(file.toString()) : new ClickEvent.CopyToClipboard(file.toString());
            final Component link = Component.literal(file.getFileName().toString())
                    .withStyle(style -> style.withUnderlined(true)
                            .withClickEvent(click)
                            .withHoverEvent(new HoverEvent.ShowText(Component.literal(file.toString()))));
            // With more than 20 problems shown, the line reports how many were left out, for
            // example 5 of 25, alongside the link. Otherwise it just offers the file.
            final Component line = shown.size() > 20
                    ? Component.translatable("embersquesting.command.validate.more", shown.size() - 20, link)
                    : Component.translatable("embersquesting.command.validate.file", link);

            source.sendSuccess(() -> line, false);
        }

        // The result is 1 when no problem matched the filter, or when the book has none, and 0
        // otherwise, the reverse of a count.
        return shown.isEmpty() ? 1 : 0;
    }

    /**
     * Problems whose file path contains `filter` as whole path segments, so
     * a name that merely shares a prefix doesn't match.
     */
    static List<Problem> filter(final List<Problem> problems, final String filter) {
        // An empty filter returns the same list object, not a copy, so the caller gets every
        // problem.
        if (filter.isEmpty()) {
            return problems;
        }

        // Wrapping both sides in slashes matches whole segments. For example, the filter "ch1"
        // turns "quests/ch1/a.snbt" into "/quests/ch1/a.snbt/", which contains "/ch1/", while
        // "quests/ch10/a.snbt" does not. A filter such as "ch1/a.snbt" can span segments.
        final String run = "/" + filter + "/";
        return problems.stream().filter(problem -> ("/" + problem.file() + "/").contains(run)).toList();
    }

    static void writeProblems(final Path file, final List<Problem> problems) throws IOException {
        // Parent directories are created first. Files.write with no options creates or truncates
        // the file, so it always holds exactly the current problems, one line each, and is empty
        // when there are none.
        Files.createDirectories(file.getParent());
        Files.write(file, problems.stream().map(Problem::toString).toList());
    }

    /**
     * Private so the class serves only as a holder for its static command methods.
     */
    private EqCommands() {
    }
}
