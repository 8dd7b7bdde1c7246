/*
 * Bridges the commands that EqClientCommands registers on a private vanilla-typed dispatcher to
 * Fabric's client command system. Each top-level literal is mirrored as a Fabric literal, with an
 * optional greedy args string after it. Both forms hand the raw input back to the private
 * dispatcher, which parses it again and runs it against a source built from the local player, with
 * output going to the chat. Suggestions also come from the private dispatcher, computed on the
 * full input.
 */
package dev.pellatec.embersquesting.fabric.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import dev.pellatec.embersquesting.command.EqClientCommands;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Mirrors the mod's client commands onto Fabric's client command dispatcher. */
public final class ClientCommands {
    /**
     * Holds the real command tree. The static initializer fills it once, before register can read
     * its root.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /**
     * Every success and failure message goes to the local chat as a client system message, and
     * admins are never informed.
     */
    private static final CommandSource CHAT = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
            Minecraft.getInstance().gui.getChat().addClientSystemMessage(message);
        }

        @Override
        public boolean acceptsSuccess() {
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            return false;
        }
    };

    static {
        EqClientCommands.register(DISPATCHER);
    }

    private ClientCommands() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Only the root children are mirrored. Their subtrees stay private and are reached by
        // parsing the full input again, which the greedy args argument captures whole.
        for (CommandNode<CommandSourceStack> command : DISPATCHER.getRoot().getChildren()) {
            dispatcher.register(net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal(command.getName())
                    .executes(context -> run(context.getInput()))
                    .then(net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument("args",
                            StringArgumentType.greedyString())
                            .suggests((context, builder) -> DISPATCHER.getCompletionSuggestions(
                                    DISPATCHER.parse(builder.getInput(), source())))
                            .executes(context -> run(context.getInput()))));
        }
    }

    private static int run(String input) throws CommandSyntaxException {
        ParseResults<CommandSourceStack> results = DISPATCHER.parse(input, source());
        // Leftover unread input, or a parse that ends on a node with no executor, is reported as
        // an unknown command instead of being partly run.
        if (results.getReader().canRead() || results.getContext().getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
        }
        return DISPATCHER.execute(results);
    }

    private static CommandSourceStack source() {
        // Assumes a local player exists. With none, the calls on player below throw
        // NullPointerException.
        LocalPlayer player = Minecraft.getInstance().player;
        // The level and server slots are passed as null. Position, rotation, permissions and names
        // all come from the local player.
        return new CommandSourceStack(
                CHAT, player.position(), player.getRotationVector(), null, player.permissions(),
                player.getName().getString(), player.getDisplayName(), null, player);
    }
}
