package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The icon drawn for a quest: one or more layers stacked back to back.
 *
 * <p>As JSON it is either a single string (an item id or a texture) or an object
 * with a {@code layers} list. A layer draws one of an item, a texture, an entity
 * or an lss source, and carries its tint, scale and offset.
 */
public record IconSpec(List<Layer> layers) {

    /** The tint that leaves a layer alone. */
    public static final int WHITE = 0xFFFFFFFF;

    /** Read from a raw int or a {@code "#rrggbb"} / {@code "#aarrggbb"} string; written as the string. */
    public static final Codec<Integer> TINT = Codec.either(Codec.INT, Codec.STRING).comapFlatMap(
            either -> either.map(
                    argb -> {
                        // A raw int without an alpha byte is taken as opaque.
                        int full = (argb >>> 24) == 0 ? argb | 0xFF000000 : argb;
                        // A zero top byte also makes a fully transparent color opaque, so
                        // 0x00FF0000 reads as 0xFFFF0000; a transparent tint can only be given as
                        // an eight digit string.
                        return DataResult.success(full);
                    },
                    IconSpec::tint),
            argb -> Either.right((argb >>> 24) == 0xFF
                    ? String.format("#%06x", argb & 0x00FFFFFF)
                    : String.format("#%08x", argb)));

    /**
     * Exactly two floats, x then y; a list of any other length fails to parse.
     */
    private static final Codec<float[]> OFFSET = Codec.FLOAT.listOf(2, 2)
            .xmap(list -> new float[] { list.get(0), list.get(1) }, array -> List.of(array[0], array[1]));

    /**
     * Layer's record equals compares offset by content, so the default new float[2] is still left
     * out when writing an untouched layer.
     */
    private static final Codec<Layer> LAYER = RecordCodecBuilder.<Layer>create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("item").forGetter(Layer::item),
            Identifier.CODEC.optionalFieldOf("texture").forGetter(Layer::texture),
            Identifier.CODEC.optionalFieldOf("entity").forGetter(Layer::entity),
            Codec.STRING.optionalFieldOf("lss").forGetter(Layer::lss),
            TINT.optionalFieldOf("tint", WHITE).forGetter(Layer::tint),
            Codec.FLOAT.optionalFieldOf("scale", 1F).forGetter(Layer::scale),
            OFFSET.optionalFieldOf("offset", new float[2]).forGetter(Layer::offset))
            .apply(instance, Layer::new))
            .validate(layer -> layer.item.isPresent() || layer.texture.isPresent() || layer.entity.isPresent()
                    || layer.lss.isPresent()
                    ? DataResult.success(layer)
                    : DataResult.error(() -> "Icon layer needs an item, texture, entity or lss"));

    /**
     * A layered icon must carry the layers field; an empty list is accepted and draws nothing.
     */
    private static final Codec<IconSpec> LAYERED = RecordCodecBuilder.<IconSpec>create(instance -> instance.group(
            LAYER.listOf().fieldOf("layers").forGetter(IconSpec::layers))
            .apply(instance, IconSpec::new));

    /**
     * Strings are tried first, so the bare string form always wins on reading; writing picks it
     * only when string() shows the icon reads back unchanged.
     */
    public static final Codec<IconSpec> CODEC = Codec.either(Codec.STRING, LAYERED).xmap(
            either -> either.map(IconSpec::of, spec -> spec),
            spec -> spec.string().<Either<String, IconSpec>>map(Either::left)
                    .orElseGet(() -> Either.right(spec)));

    /** A single layer with nothing brushed over it. */
    public static IconSpec of(String id) {
        // An empty id yields an icon with no layers rather than an item layer with an empty id.
        if (id.isEmpty()) {
            return new IconSpec(List.of());
        }
        // If a texture-looking id fails to parse as an identifier, it falls back to an item layer.
        Identifier rl = isTexture(id) ? Identifier.tryParse(id) : null;
        return new IconSpec(List.of(rl != null ? Layer.texture(rl) : Layer.item(id)));
    }

    /** An id is a texture when it points into {@code textures/} or names an image file. */
    public static boolean isTexture(String id) {
        // A check on the text alone: "minecraft:stone.png" counts as a texture even if it is meant
        // as an item.
        return id.contains(":textures/") || id.endsWith(".png") || id.endsWith(".webp");
    }

    /**
     * One layer holding a single item or texture, with no tint, scale or offset.
     */
    public boolean plain() {
        // Zero layers or several layers can only be written in the layered form.
        if (layers.size() != 1) {
            return false;
        }

        Layer layer = layers.getFirst();
        int sources = (layer.item.isPresent() ? 1 : 0) + (layer.texture.isPresent() ? 1 : 0)
                + (layer.entity.isPresent() ? 1 : 0) + (layer.lss.isPresent() ? 1 : 0);

        // Entity and lss layers never count as plain, since a bare string can only read back as an
        // item or texture.
        return sources == 1 && (layer.item.isPresent() || layer.texture.isPresent())
                && layer.tint == WHITE && layer.scale == 1F && layer.offset[0] == 0F && layer.offset[1] == 0F;
    }

    /** The layer as the bare string it serialises to, if it is nothing but one. */
    private Optional<String> string() {
        if (!plain()) {
            return Optional.empty();
        }

        Layer layer = layers.getFirst();
        // plain() guarantees exactly one of texture or item is present, so orElseThrow cannot fire
        // here.
        String id = layer.texture.map(Identifier::toString).orElseGet(layer.item::orElseThrow);
        boolean texture = isTexture(id);

        // A texture serialises to its resource location, an item to its id, so the
        // icon only round trips when that string is read back as the same kind.
        return texture == layer.texture.isPresent() ? Optional.of(id) : Optional.empty();
    }

    /** The item id, if and only if this icon is nothing but that one item. */
    public Optional<String> plainItem() {
        // The item is empty when the single plain layer is a texture.
        return plain() ? layers.getFirst().item : Optional.empty();
    }

    private static DataResult<Integer> tint(String text) {
        // The leading # is optional, so "ff0000" reads the same as "#ff0000".
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (hex.length() != 6 && hex.length() != 8) {
            return DataResult.error(() -> "Tint must be #rrggbb or #aarrggbb: " + text);
        }

        try {
            // Parsed as long because eight hex digits overflow int; the cast keeps the low 32
            // bits, e.g. "80ff0000" gives 0x80FF0000.
            int argb = (int) Long.parseLong(hex, 16);
            // Six digits gain a full alpha byte, so "#ff0000" becomes 0xFFFF0000.
            return DataResult.success(hex.length() == 6 ? argb | 0xFF000000 : argb);
        } catch (NumberFormatException exception) {
            return DataResult.error(() -> "Tint must be #rrggbb or #aarrggbb: " + text);
        }
    }

    /**
     * One drawn source (item, texture, entity or lss) with its tint, scale and offset.
     */
    public record Layer(Optional<String> item, Optional<Identifier> texture, Optional<Identifier> entity,
                        Optional<String> lss, int tint, float scale, float[] offset) {

        public static Layer item(String item) {
            return new Layer(Optional.of(item), Optional.empty(), Optional.empty(), Optional.empty(),
                    WHITE, 1F, new float[2]);
        }

        public static Layer texture(Identifier texture) {
            return new Layer(Optional.empty(), Optional.of(texture), Optional.empty(), Optional.empty(),
                    WHITE, 1F, new float[2]);
        }

        /** Arrays need an equals that compares their contents. */
        @Override
        public boolean equals(Object other) {
            // Float.compare treats NaN as equal to itself, keeping equals consistent with
            // hashCode.
            return other instanceof Layer layer
                    && item.equals(layer.item) && texture.equals(layer.texture)
                    && entity.equals(layer.entity) && lss.equals(layer.lss)
                    && tint == layer.tint && Float.compare(scale, layer.scale) == 0
                    && Arrays.equals(offset, layer.offset);
        }

        @Override
        public int hashCode() {
            // The offset goes in by content hash so equal layers hash alike.
            return Objects.hash(item, texture, entity, lss, tint, scale, Arrays.hashCode(offset));
        }

        @Override
        public String toString() {
            return "Layer[item=" + item + ", texture=" + texture + ", entity=" + entity + ", lss=" + lss
                    + ", tint=" + Integer.toHexString(tint) + ", scale=" + scale + ", offset=" + Arrays.toString(offset) + ']';
        }
    }
}
