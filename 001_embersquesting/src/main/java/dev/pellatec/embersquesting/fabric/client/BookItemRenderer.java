/*
 * Renders a quest book's emblem as a special item model. extractArgument reads the book settings
 * from the stack and yields null when no emblem is set, and submit then takes one of three paths.
 * An item emblem is looked up in the item registry and drawn through the vanilla item model
 * pipeline. A shape or texture emblem is drawn as two opposite-facing quads at the FRONT and BACK
 * depths. getExtents reports the same corners, and the nested records plug the renderer and the
 * cover tint into the model codecs.
 */
package dev.pellatec.embersquesting.fabric.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.item.QuestBookItem;
import dev.pellatec.embersquesting.quest.Book;

import java.util.function.Consumer;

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

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws the book item emblem on both faces of the cover. An emblem is either another item
 * (quest books excluded), a built-in shape, or a texture, tinted with the book's emblem tint.
 */
public class BookItemRenderer implements SpecialModelRenderer<Book.BookItem> {
    public static final Identifier ID = Identifier.fromNamespaceAndPath("embersquesting", "quest_book");

    /**
     * The two face depths sit 0.03225 either side of 0.5, so the front and rear quads straddle the
     * middle of the cover.
     */
    private static final float FRONT = 0.53225F;
    private static final float BACK = 0.46775F;
    /**
     * Unit-square corners in counter-clockwise order from (0,0). Both quad and getExtents walk
     * this order, and the rear face reverses it.
     */
    private static final float[][] CORNERS = {{0.0F, 0.0F}, {1.0F, 0.0F}, {1.0F, 1.0F}, {0.0F, 1.0F}};

    @Override
    public Book.@Nullable BookItem extractArgument(ItemStack stack) {
        // Precondition: the stack's item is a QuestBookItem, or the cast throws
        // ClassCastException.
        Book.BookItem settings = ((QuestBookItem) stack.getItem()).settings(stack);
        // Returning null when there is no emblem means submit receives null and draws nothing.
        return settings.emblem().isPresent() ? settings : null;
    }

    @Override
    public void submit(Book.@Nullable BookItem settings, PoseStack pose, SubmitNodeCollector nodes, int light,
            int overlay, boolean sign, int outlineColor) {
        // settings is null when extractArgument found no emblem, and the emblem check covers
        // callers that pass settings directly.
        if (settings == null || settings.emblem().isEmpty()) {
            return;
        }
        Book.Emblem emblem = settings.emblem().get();
        // A non-empty item id takes priority, so shape and texture are ignored even if they are
        // also set.
        if (!emblem.item().isEmpty()) {
            item(emblem.item(), pose, nodes, light, overlay, outlineColor);
            return;
        }
        // Shape beats texture: a shape "star" maps to
        // embersquesting:textures/item/emblem/star.png, and only an empty shape falls back to the
        // texture id.
        Identifier texture = emblem.shape().isEmpty()
                ? texture(emblem.texture())
                : Identifier.fromNamespaceAndPath("embersquesting", "textures/item/emblem/" + emblem.shape() + ".png");
        // texture returns null when Identifier.tryParse rejects the id, and nothing is drawn in
        // that case.
        if (texture == null) {
            return;
        }
        // ARGB.opaque forces the alpha byte to 0xFF, so a tint stored without alpha, such as
        // 0x3366CC, is not drawn fully transparent.
        int color = ARGB.opaque(settings.tint());
        // Both faces go into one geometry submission, and the cutout render type discards the
        // texture's transparent pixels.
        nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (last, buffer) -> {
            quad(buffer, last, FRONT, false, color, light, overlay);
            quad(buffer, last, BACK, true, color, light, overlay);
        });
    }

    @Override
    public void getExtents(Consumer<Vector3fc> output) {
        // Each of the four corners is emitted at both depths, which gives eight points bounding
        // the emblem quads.
        for (float[] corner : CORNERS) {
            output.accept(new Vector3f(corner[0], corner[1], FRONT));
            output.accept(new Vector3f(corner[0], corner[1], BACK));
        }
    }

    private static void item(String id, PoseStack pose, SubmitNodeCollector nodes, int light, int overlay,
            int outlineColor) {
        Identifier location = Identifier.tryParse(id);
        // An id that cannot be parsed becomes AIR, which is then skipped like an empty emblem.
        Item item = location == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(location);
        // Quest books are skipped so a book never draws itself as its own emblem.
        if (item == Items.AIR || item instanceof QuestBookItem) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        ItemStackRenderState state = new ItemStackRenderState();
        // The model is resolved as if shown in a GUI slot, with no owning entity and seed 0, so
        // the emblem matches the item's inventory icon.
        minecraft.getItemModelResolver().updateForTopItem(
                state, new ItemStack(item), ItemDisplayContext.GUI, minecraft.level, null, 0);
        pose.pushPose();
        // Moves the origin to the cover centre at front depth, then halves the size and squashes
        // depth to 0.05. The push/pop pair leaves the caller's pose unchanged afterwards.
        pose.translate(0.5F, 0.5F, FRONT);
        pose.scale(0.5F, 0.5F, 0.05F);
        state.submit(pose, nodes, light, overlay, outlineColor);
        pose.popPose();
    }

    private static @Nullable Identifier texture(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location != null && !location.getPath().endsWith(".png")) {
            // Bare ids are expanded into a texture path, so "mymod:emblem/leaf" becomes
            // "mymod:textures/emblem/leaf.png". Ids already ending in .png are used as given.
            location = location.withPath(path -> "textures/" + path + ".png");
        }
        return location;
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, float depth, boolean rear,
            int color, int light, int overlay) {
        for (int i = 0; i < CORNERS.length; i++) {
            // The rear face walks the corners in reverse so its winding faces backwards.
            float[] corner = CORNERS[rear ? CORNERS.length - 1 - i : i];
            float x = corner[0];
            float y = corner[1];
            // v is flipped because texture v grows downward, so corner (1,0) on the front gets UV
            // (1,1). u is mirrored on the rear so the texture reads the right way round from
            // behind. The normal points along +z or -z to match each face.
            buffer.addVertex(pose, x, y, depth)
                    .setColor(color)
                    .setUv(rear ? 1.0F - x : x, 1.0F - y)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, 0.0F, 0.0F, rear ? -1.0F : 1.0F);
        }
    }

    /**
     * Has no fields, so the unit codec always decodes to the same empty instance, and each bake
     * creates a fresh renderer.
     */
    public record Unbaked() implements SpecialModelRenderer.Unbaked<Book.BookItem> {
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        @Override
        public SpecialModelRenderer<Book.BookItem> bake(SpecialModelRenderer.BakingContext context) {
            return new BookItemRenderer();
        }

        @Override
        public MapCodec<Unbaked> type() {
            return CODEC;
        }
    }

    /**
     * Colours the cover with the book's colour made opaque. For a stack that is not a quest book
     * it returns -1, which is opaque white.
     */
    public record Cover() implements ItemTintSource {
        public static final MapCodec<Cover> CODEC = MapCodec.unit(new Cover());

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity owner) {
            return stack.getItem() instanceof QuestBookItem book ? ARGB.opaque(book.settings(stack).color()) : -1;
        }

        @Override
        public MapCodec<Cover> type() {
            return CODEC;
        }
    }
}
