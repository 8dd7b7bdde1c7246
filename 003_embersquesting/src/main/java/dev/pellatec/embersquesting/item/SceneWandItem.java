/*
 * Routes the scene wand's clicks to corner selection and clearing. On the server, each action
 * first checks SceneCapture.allowed and reports the result or a refusal as an overlay message. On
 * the client, the static hooks are called only for players with gamemaster permission, so the
 * local selection follows the server's. The tooltip adds three translated gray lines.
 */
package dev.pellatec.embersquesting.item;

import dev.pellatec.embersquesting.server.SceneCapture;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Selects the corners of a scene area: right-click a block to set a corner, sneak
 * right-click to clear the selection. The server checks permission and captures;
 * the client mirrors the selection for players with permission level 2.
 */
public class SceneWandItem extends Item {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "scene_wand");

    /** Client-side selection hooks; no-ops unless the client installs them. */
    public static Consumer<BlockPos> clientCorner = pos -> {};
    public static Runnable clientClear = () -> {};

    public SceneWandItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The permission check runs before SceneCapture.corner, so a player without permission
        // never changes their corners; the text shown is whatever Component corner returns.
        if (context.getPlayer() instanceof ServerPlayer server) {
            server.sendOverlayMessage(SceneCapture.allowed(server)
                    ? SceneCapture.corner(server, context.getClickedPos())
                    : Component.translatable("embersquesting.scene.no_permission"));
        } else if (context.getPlayer() != null && context.getPlayer().permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            clientCorner.accept(context.getClickedPos());
        }

        // SUCCESS is returned on both sides, even when permission is refused, so the click is
        // always handled rather than passed on.
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only a sneaking right-click in the air clears the selection.
        if (!player.isShiftKeyDown())
            return InteractionResult.PASS;

        // The server only clears the selection when allowed; otherwise it sends the same
        // no-permission message as a corner click.
        if (player instanceof ServerPlayer server) {
            if (SceneCapture.allowed(server)) {
                SceneCapture.clear(server);
                server.sendOverlayMessage(Component.translatable("embersquesting.scene.cleared"));
            } else {
                server.sendOverlayMessage(Component.translatable("embersquesting.scene.no_permission"));
            }
        } else if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) {
            clientClear.run();
        }

        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // With i running from 1 to 3, the keys are tooltip.1 through tooltip.3; for example, i = 2
        // gives "item.embersquesting.scene_wand.tooltip.2".
        for (int i = 1; i <= 3; i++)
            tooltip.accept(Component.translatable("item.embersquesting.scene_wand.tooltip." + i)
                    .withStyle(ChatFormatting.GRAY));
    }
}
