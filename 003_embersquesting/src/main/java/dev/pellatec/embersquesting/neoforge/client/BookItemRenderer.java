/*
 * Renders the emblem of a quest book item. extractArgument reads the book settings from the stack
 * and hands them to submit only when an emblem is set. submit then either draws a referenced
 * item's GUI model, scaled flat against the front face, or draws a texture on two tinted quads,
 * one facing each way. Unbaked supplies the codec and bakes the renderer, and Cover tints the book
 * item with its cover colour.
 */
package dev.pellatec.embersquesting.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.quest.Book;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Renders a quest book's emblem, either as a two-sided textured quad or as a scaled item model.
 */
public class BookItemRenderer implements SpecialModelRenderer<Book.BookItem> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "quest_book");

    // Depths of the front and back emblem quads.
    private static final float FRONT = 0.53225F;
    /**
     * BACK mirrors FRONT about z 0.5; each lies 0.03225 from the middle.
     */
    private static final float BACK = 0.46775F;
    /**
     * The unit square, listed in a fixed winding order that quad reverses for the back face.
     */
    private static final float[][] CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    @Override
    public Book.@Nullable BookItem extractArgument(ItemStack stack) {
        // The cast throws ClassCastException for any item that is not a QuestBookItem.
        Book.BookItem book = ((QuestBookItem) stack.getItem()).settings(stack);
        return book.emblem().isPresent() ? book : null;
    }

    @Override
    public void submit(Book.@Nullable BookItem book, PoseStack pose, SubmitNodeCollector collector,
                       int light, int overlay, boolean glint, int outline) {
        if (book == null || book.emblem().isEmpty()) {
            return;
        }
        Book.Emblem emblem = book.emblem().get();
        // An emblem item takes precedence; shape and texture are then ignored.
        if (!emblem.item().isEmpty()) {
            item(emblem.item(), pose, collector, light, overlay, outline);
            return;
        }
        // A shape name wins over a texture id and maps to a texture bundled under the mod's emblem
        // folder.
        Identifier texture = emblem.shape().isEmpty()
                ? texture(emblem.texture())
                : Identifier.fromNamespaceAndPath("embersquesting",
                "textures/item/emblem/" + emblem.shape() + ".png");
        // An unparsable texture id draws nothing.
        if (texture == null) {
            return;
        }
        // The tint is forced fully opaque, so the cutout render type draws the emblem at full
        // alpha.
        int tint = ARGB.opaque(book.tint());
        collector.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (last, buffer) -> {
            quad(buffer, last, FRONT, false, tint, light, overlay);
            quad(buffer, last, BACK, true, tint, light, overlay);
        });
    }

    @Override
    public void getExtents(java.util.function.Consumer<org.joml.Vector3fc> output) {
        // Bounds of the two emblem quads.
        for (float[] corner : CORNERS) {
            output.accept(new org.joml.Vector3f(corner[0], corner[1], FRONT));
            output.accept(new org.joml.Vector3f(corner[0], corner[1], BACK));
        }
    }

    private static void item(String id, PoseStack pose, SubmitNodeCollector collector,
                             int light, int overlay, int outline) {
        Identifier key = Identifier.tryParse(id);
        // An unparsable id becomes AIR; AIR and quest books are skipped, which also stops one book
        // emblem from rendering another book.
        Item item = key == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(key);
        if (item == Items.AIR || item instanceof QuestBookItem) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ItemStackRenderState state = new ItemStackRenderState();
        // Resolves the GUI display model with no entity and seed 0; the client level may be null.
        minecraft.getItemModelResolver().updateForTopItem(
                state, new ItemStack(item), ItemDisplayContext.GUI, minecraft.level, null, 0);
        pose.pushPose();
        // Centred on the front face at half size and squashed to 0.05 depth.
        pose.translate(0.5F, 0.5F, FRONT);
        pose.scale(0.5F, 0.5F, 0.05F);
        state.submit(pose, collector, light, overlay, outline);
        pose.popPose();
    }

    private static @Nullable Identifier texture(String id) {
        Identifier key = Identifier.tryParse(id);
        // Ids that already end in .png are kept; e.g. "mymod:block/stone" becomes
        // "mymod:textures/block/stone.png".
        if (key == null || key.getPath().endsWith(".png")) {
            return key;
        }
        // Expand a short texture id to its full resource path.
        return key.withPath(path -> "textures/" + path + ".png");
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, float z, boolean back,
                             int tint, int light, int overlay) {
        for (int i = 0; i < CORNERS.length; i++) {
            // The back face walks the corners in reverse so it winds toward -z. U is flipped so
            // the texture is not mirrored when seen from behind, and V is always flipped to turn
            // the image upright; e.g. back i=0 takes corner {0,1}, giving UV (1,0).
            float[] corner = CORNERS[back ? CORNERS.length - 1 - i : i];
            float u = corner[0];
            float v = corner[1];
            buffer.addVertex(pose, u, v, z)
                    .setColor(tint)
                    .setUv(back ? 1 - u : u, 1 - v)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, 0, 0, back ? -1 : 1);
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Book.BookItem> {
        /**
         * A unit codec, since the renderer carries no configuration.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override
        public SpecialModelRenderer<Book.BookItem> bake(BakingContext context) {
            return new BookItemRenderer();
        }

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }
    }

    /**
     * Tint source giving a quest book its cover colour; other items are left untinted.
     */
    public record Cover() implements ItemTintSource {
        public static final MapCodec<Cover> CODEC = MapCodec.unit(new Cover());

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity) {
            // -1 is 0xFFFFFFFF, opaque white, which leaves the texture colours unchanged.
            return stack.getItem() instanceof QuestBookItem book
                    ? ARGB.opaque(book.settings(stack).color()) : -1;
        }

        @Override
        public MapCodec<Cover> type() {
            return CODEC;
        }
    }
}
