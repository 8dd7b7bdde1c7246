/*
 * A row of buttons: the codec reads a button list plus an alignment, and actions() exposes each
 * button's click action in list order.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.ClickAction;

import java.util.List;

/** A row of buttons, each with a click action. */
public record ButtonContent(List<Entry> buttons, Align align) implements Content, HasActions {

    /**
     * The buttons field is required, but an empty list decodes. Alignment defaults to CENTER.
     */
    public static final MapCodec<ButtonContent> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Entry.CODEC.listOf().fieldOf("buttons").forGetter(ButtonContent::buttons),
            Align.CODEC.optionalFieldOf("align", Align.CENTER).forGetter(ButtonContent::align)
    ).apply(i, ButtonContent::new));

    @Override
    public ContentType<?> type() {
        return Contents.BUTTON;
    }

    @Override
    public List<ClickAction> actions() {
        // Returns one action per button, in the same order as the buttons, so an index into this
        // list is also an index into the buttons list.
        return buttons.stream().map(Entry::click).toList();
    }

    public record Entry(String label, String icon, ClickAction click) {

        /**
         * Label and icon default to the empty string. click is required, so an entry without it
         * fails the whole list.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("label", "").forGetter(Entry::label),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Entry::icon),
                ClickAction.CODEC.fieldOf("click").forGetter(Entry::click)
        ).apply(i, Entry::new));
    }
}
