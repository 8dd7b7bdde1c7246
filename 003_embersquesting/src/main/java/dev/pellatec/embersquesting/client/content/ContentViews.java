/*
 * Turns each kind of quest content block into a UI element by switching on its record type, then
 * either wraps it in an aligned full-width row (`build`) or centres it as a box-filling page
 * background (`decoration`). The `decoration` flag runs through the builders and makes most blocks
 * fill both width and height instead of using their own sizes. When a source cannot be resolved,
 * such as a bad texture, item, entity, XML document or script, the block becomes a wrapped
 * "missing" label rather than failing. The quest id and chapter passed down become autoplay keys
 * for clips and, for buttons and locate blocks, the id they act under, with the chapter used when
 * there is no quest.
 */
package dev.pellatec.embersquesting.client.content;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.image.Images;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.Align;
import dev.pellatec.embersquesting.quest.content.AudioContent;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.DividerContent;
import dev.pellatec.embersquesting.quest.content.EntityContent;
import dev.pellatec.embersquesting.quest.content.ImageContent;
import dev.pellatec.embersquesting.quest.content.ItemContent;
import dev.pellatec.embersquesting.quest.content.LabelContent;
import dev.pellatec.embersquesting.quest.content.LocateContent;
import dev.pellatec.embersquesting.quest.content.RecipeContent;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.quest.content.ScriptContent;
import dev.pellatec.embersquesting.quest.content.UiContent;
import dev.pellatec.embersquesting.quest.content.VideoContent;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Turns content blocks into UI elements.
 */
public final class ContentViews {

    /**
     * Only static builders; never instantiated.
     */
    private ContentViews() {
    }

    /**
     * One content block at full page width, in the alignment its own align field asks for. The row, not the block,
     * carries the alignment.
     */
    public static UIElement build(Content content, @Nullable Quest quest) {
        // With no quest, the id is null and the chapter is empty, so clips on such a page get no
        // autoplay key.
        var el = view(content, quest == null ? null : quest.id(),
                quest == null ? "" : quest.chapter(), false);
        var row = new UIElement().addClass("eq_content");
        // The block's own align value becomes the row's flex justification.
        row.getLayout().justifyContent(justify(align(content)));
        return row.addChild(el);
    }

    /** A content block used as a page background: centered and filling its box. */
    public static UIElement decoration(Content content) {
        // An empty chapter with a null quest id makes `autoplayKey` return null, so first-play
        // clips in such a background play every time they are seen.
        return decoration(content, "");
    }

    /** The chapter-aware form of {@link #decoration(Content)}. */
    public static UIElement decoration(Content content, String chapter) {
        var el = new UIElement().addClass("eq_decoration");
        el.getLayout().justifyContent(dev.vfyjxf.taffy.style.AlignContent.CENTER)
                .alignItems(dev.vfyjxf.taffy.style.AlignItems.CENTER);
        // Backgrounds never carry a quest id, so gates, buttons and autoplay keys fall back to the
        // chapter.
        return el.addChild(view(content, null, chapter, true));
    }

    /**
     * Block types without an align field are centred.
     */
    private static Align align(Content content) {
        return switch (content) {
            case ImageContent c -> c.align();
            case ItemContent c -> c.align();
            case LabelContent c -> c.align();
            case dev.pellatec.embersquesting.quest.content.ButtonContent c -> c.align();
            case RecipeContent c -> c.align();
            case dev.pellatec.embersquesting.quest.content.VideoContent c -> c.align();
            default -> Align.CENTER;
        };
    }

    /**
     * LEFT maps to `FLEX_START`, RIGHT to `FLEX_END`, and CENTER to `CENTER`.
     */
    private static dev.vfyjxf.taffy.style.AlignContent justify(Align align) {
        return switch (align) {
            case LEFT -> dev.vfyjxf.taffy.style.AlignContent.FLEX_START;
            case CENTER -> dev.vfyjxf.taffy.style.AlignContent.CENTER;
            case RIGHT -> dev.vfyjxf.taffy.style.AlignContent.FLEX_END;
        };
    }

    private static UIElement view(Content content, @Nullable String questId, String chapter, boolean decoration) {
        return switch (content) {
            case ImageContent c -> image(c, decoration);
            case ItemContent c -> items(c, questId);
            case EntityContent c -> entity(c, decoration);
            case LabelContent c -> label(c);
            // A scene always takes the full width, and as a background it takes the full height
            // too.
            case SceneContent c -> new SceneView(c, questId, decoration).layout(l -> {
                l.widthPercent(100);
                if (decoration) l.heightPercent(100);
            });
            case UiContent c -> ui(c, decoration);
            case ScriptContent c -> script(c, questId, decoration);
            case DividerContent c -> divider(c);
            case dev.pellatec.embersquesting.quest.content.ButtonContent c ->
                    buttons(c, questId == null ? chapter : questId, chapter);
            case LocateContent c -> new LocateView(c, questId == null ? chapter : questId);
            case RecipeContent c -> RecipeView.build(c, questId);
            case VideoContent c -> VideoPlayerView.build(c, decoration, autoplayKey(questId, chapter, c.source()));
            case AudioContent c -> AudioPlayerView.build(c, autoplayKey(questId, chapter, c.source()));
            // Any other type shows its type name in the missing label.
            default -> missing(Component.translatable("embersquesting.content.unknown", content.type().name()));
        };
    }

    /** First-play key for a clip: per quest, or per chapter when there is no quest; none without either. */
    @Nullable
    private static String autoplayKey(@Nullable String questId, String chapter, String source) {
        // Quest "q1" with source "a.ogg" gives "q1#a.ogg"; no quest and chapter "intro" gives
        // "chapter:intro#a.ogg"; no quest and an empty chapter gives null.
        return questId != null ? questId + "#" + source : chapter.isEmpty() ? null : "chapter:" + chapter + "#" + source;
    }

    private static UIElement image(ImageContent content, boolean decoration) {
        // An item id takes precedence over the texture field.
        if (content.item().isPresent()) return picture(content, content.item().get(), decoration);
        var source = content.texture().orElse("");
        // An empty texture or an id that `tryParse` rejects leaves `rl` null, which ends in the
        // missing-texture label.
        var rl = source.isEmpty() ? null : Identifier.tryParse(source);
        // More than one frame loads a strip with that frame count and frame time; one frame or
        // fewer loads a single image.
        var animated = rl == null ? null
                : content.frames() > 1 ? Images.strip(rl, content.frames(), content.frametime()) : Images.get(rl);
        if (animated == null) return missing(Component.translatable("embersquesting.content.missing_texture", source));

        var el = new UIElement().addClass("eq_content_image");
        el.style(s -> s.backgroundTexture(animated.asTexture()));
        // The aspect is width over height, so a 64×32 image gives 2.
        return sized(el, content, decoration, (float) animated.width() / (float) animated.height());
    }

    /** A picture of a block or item, rendered live so a tag shows every member in turn. */
    private static UIElement picture(ImageContent content, String id, boolean decoration) {
        // Each entry resolves at a count of 1; an id that matches nothing shows the missing-item
        // label.
        var found = Cycle.stacks(id, 1);
        if (found.isEmpty()) return missing(Component.translatable("embersquesting.content.missing_item", id));
        // `glint` works on copies, so the stacks returned by `Cycle.stacks` are left unchanged.
        var stacks = content.glint() ? found.stream().map(ContentViews::glint).toList() : found;

        var texture = new com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture(Cycle.current(stacks));
        var el = new UIElement().addClass("eq_content_image");
        el.style(s -> s.backgroundTexture(texture));
        // Only a list of more than one stack needs a tick listener to cycle the texture; a single
        // stack stays fixed.
        if (stacks.size() > 1)
            el.addEventListener("tick",
                    e -> texture.setItems(new ItemStack[] { Cycle.current(stacks) }));
        return sized(el, content, decoration, 1f);
    }

    private static net.minecraft.world.item.ItemStack glint(net.minecraft.world.item.ItemStack stack) {
        var safe = stack.copy();
        safe.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return safe;
    }

    /**
     * With width 64 and aspect 2, the height becomes 32; with only height 32, the width becomes
     * 64, capped at the full width; with neither, the image spans the full width at its aspect
     * ratio.
     */
    private static UIElement sized(UIElement el, ImageContent content, boolean decoration, float aspect) {
        el.layout(l -> {
            if (decoration) {
                l.widthPercent(100).heightPercent(100);
            } else if (content.width() > 0 && content.height() > 0) {
                l.width(content.width()).height(content.height());
            } else if (content.width() > 0) {
                l.width(content.width()).height(content.width() / aspect);
            } else if (content.height() > 0) {
                l.height(content.height()).width(content.height() * aspect).maxWidthPercent(100);
            } else {
                l.widthPercent(100).aspectRatio(aspect);
            }
            // Not shrinking keeps the sizes set above when the parent runs short of space.
            l.flexShrink(0);
        });
        // Opaque white counts as "no tint", so the stylesheet colour is left alone.
        if (content.tint() != 0xffffffff) el.style(s -> s.color(content.tint()));
        return el;
    }

    private static UIElement items(ItemContent content, @Nullable String questId) {
        var el = new UIElement().addClass("eq_content_items");
        for (var stack : content.items()) {
            var stacks = Cycle.stacks(stack.item(), stack.count());
            // Entries that resolve to no stacks are dropped instead of showing an empty slot.
            if (stacks.isEmpty()) continue;
            // Tag entries get a grey "any of" line naming the tag; plain items get none.
            var desc = stack.tag() ? Component.translatable("embersquesting.content.any_of", stack.item())
                    .withStyle(ChatFormatting.GRAY) : null;
            el.addChild(Cycle.slot(stacks, content.size(), desc, questId));
        }
        return el;
    }

    private static UIElement entity(EntityContent content, boolean decoration) {
        var view = new EntityView(content);
        if (view.entity() == null)
            return missing(Component.translatable("embersquesting.content.missing_entity", content.entity()));
        view.layout(l -> {
            l.widthPercent(100);
            // As a background the view fills its box; otherwise it uses the block's fixed height.
            if (decoration) l.heightPercent(100); else l.height(content.height());
        });
        return view;
    }

    private static UIElement label(LabelContent content) {
        var label = new Label();
        label.setText(Description.line(content.text(), Minecraft.getInstance().level.registryAccess()));
        label.addClass("eq_content_label");
        label.textStyle(s -> {
            // Font size scales from 9, so a scale of 2 gives 18.
            s.textWrap(TextWrap.WRAP).adaptiveHeight(true).fontSize(9f * content.scale());
            s.textAlignHorizontal(switch (content.align()) {
                case LEFT -> Horizontal.LEFT;
                case CENTER -> Horizontal.CENTER;
                case RIGHT -> Horizontal.RIGHT;
            });
            // The shadow is only turned off when the block asks for none; otherwise the style
            // default applies.
            if (!content.shadow()) s.textShadow(false);
        });
        label.layout(l -> l.widthPercent(100));
        return label;
    }

    private static UIElement divider(DividerContent content) {
        // Dots draw the background texture as one-pixel marks every three pixels along the width.
        var el = content.style() == DividerContent.Style.DOTS ? new UIElement() {
            @Override
            public void drawBackgroundTexture(com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext g) {
                var dot = getStyle().backgroundTexture();
                // A 10-pixel width draws dots at x = 0, 3, 6 and 9; the `x + 1` check keeps each
                // dot inside the width.
                for (float x = 0; x + 1 <= getSizeWidth(); x += 3)
                    g.drawTexture(dot, getPositionX() + x, getPositionY(), 1, getSizeHeight());
            }
        } : new UIElement();
        el.addClass("eq_divider");
        el.addClass("eq_divider_" + content.style().getSerializedName());
        // Space dividers never get a colour texture, even when one is set.
        if (content.style() != DividerContent.Style.SPACE)
            content.color().ifPresent(rgb -> el.style(s -> s.backgroundTexture(
                    new com.lowdragmc.lowdraglib2.gui.texture.ColorRectTexture(0xff000000 | rgb.getValue()))));
        el.layout(l -> l.widthPercent(100)
                .height(content.style() == DividerContent.Style.SPACE ? 8 : 1)
                .marginVertical(4).flexShrink(0));
        // The reveal hint shows only while the editor is active, stacked under the divider in a
        // shared wrapper.
        if (content.style() == DividerContent.Style.REVEAL && dev.pellatec.embersquesting.client.editor.ClientEditor.active()) {
            var hint = new Label();
            hint.addClass("eq_hint");
            hint.setText(Component.translatable("embersquesting.content.reveal_hint"));
            hint.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
            var wrap = new UIElement();
            wrap.layout(l -> l.widthPercent(100).flexShrink(0));
            wrap.addChildren(el, hint);
            return wrap;
        }
        return el;
    }

    private static UIElement buttons(dev.pellatec.embersquesting.quest.content.ButtonContent content, String questId, String chapter) {
        var row = new UIElement().addClass("eq_content_buttons");
        for (var entry : content.buttons()) {
            var button = new com.lowdragmc.lowdraglib2.gui.ui.elements.Button();
            // An empty label gives an icon-only button.
            if (entry.label().isEmpty()) button.noText();
            else button.setText(Description.line(entry.label(), Minecraft.getInstance().level.registryAccess()));
            // An empty icon or an unresolved reference gives an empty stack, and no pre-icon is
            // added.
            var stack = entry.icon().isEmpty() ? ItemStack.EMPTY
                    : dev.pellatec.embersquesting.quest.text.ItemRef.parse(entry.icon(), 1)
                    .stack(Minecraft.getInstance().level.registryAccess());
            if (!stack.isEmpty())
                button.addPreIcon(new com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture(stack));
            var click = entry.click();
            button.setOnClick(e -> dev.pellatec.embersquesting.client.ui.ClickActions.run(questId, chapter, click));
            // A button with nothing to refuse draws like any other; only a gated or one-shot command one is wrapped.
            if (!click.gate().gated() && !(click.once() && click.command())) { row.addChild(button); continue; }
            // Use counts are keyed per quest (or chapter) and per click, so the same click key in
            // two quests is tracked separately.
            var key = questId + "#" + click.key();
            row.addChild(GateView.wrap(button, key,
                    click.gate(), click.once(),
                    () -> dev.pellatec.embersquesting.client.ClickUses.remaining(key, click.gate().cooldown())));
        }
        return row;
    }

    private static UIElement ui(UiContent content, boolean decoration) {
        // An empty or unparsable XML id, or a document that fails to load, shows the missing-UI
        // label.
        var rl = content.xml().isEmpty() ? null : Identifier.tryParse(content.xml());
        var doc = rl == null ? null : com.lowdragmc.lowdraglib2.utils.XmlUtils.loadXml(rl);
        if (doc == null) return missing(Component.translatable("embersquesting.content.missing_ui", content.xml()));

        var ui = com.lowdragmc.lowdraglib2.gui.ui.UI.of(doc);
        var el = ui.rootElement.addClass("eq_content_ui");
        // The document's stylesheets are attached to its own root, so they apply within this
        // block.
        ui.stylesheets.forEach(el::addLocalStylesheet);
        sized(el, content.height(), decoration);
        return el;
    }

    /** A registered handler builds the block; one no handler takes shows a missing-script label instead. */
    private static UIElement script(ScriptContent content, @Nullable String questId, boolean decoration) {
        var el = new UIElement().addClass("eq_content_script");
        el.layout(l -> {
            l.widthPercent(100);
            // Outside a background, a positive height caps the block rather than fixing it, so
            // shorter output stays short.
            if (decoration) l.heightPercent(100); else if (content.height() > 0) l.maxHeight(content.height());
        });
        // Handlers add their elements to `el`; when none claims the script, the missing label goes
        // inside the same sized box.
        if (!ContentScripts.build(content, questId, el))
            el.addChild(missing(Component.translatable("embersquesting.content.missing_script", content.id())));
        return el;
    }

    /**
     * Full width always; full height as a background, otherwise a fixed height only when it is
     * positive.
     */
    private static void sized(UIElement el, int height, boolean decoration) {
        el.layout(l -> {
            l.widthPercent(100);
            if (decoration) l.heightPercent(100); else if (height > 0) l.height(height);
        });
    }

    /**
     * Wraps across the full width so long ids in the message stay readable.
     */
    static Label missing(net.minecraft.network.chat.Component text) {
        var label = new Label();
        label.setText(text);
        label.addClass("eq_content_missing");
        label.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        label.layout(l -> l.widthPercent(100));
        return label;
    }

    /**
     * The entity a document describes, with its stored nbt applied.
     */
    @Nullable
    static net.minecraft.world.entity.Entity entity(String id, String nbt, net.minecraft.world.level.Level level) {
        var tag = new net.minecraft.nbt.CompoundTag();
        // Blank or unparsable nbt falls back to an empty compound, so the entity still loads with
        // default data.
        if (!nbt.isBlank()) {
            try {
                tag = net.minecraft.nbt.TagParser.parseCompoundFully(nbt);
            } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                tag = new net.minecraft.nbt.CompoundTag();
            }
        }
        // The given id replaces any `id` in the parsed nbt.
        tag.putString("id", id);
        try {
            // An empty result from the loader also returns null, the same as a failed load.
            return dev.pellatec.embersquesting.client.DisplayEntities.load(
                    net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), tag),
                    level).orElse(null);
        } catch (RuntimeException | LinkageError e) {
            // An entity that cannot be created is logged and skipped rather than crashing the page.
            dev.pellatec.embersquesting.Constants.LOGGER.warn("Could not create entity {} for a quest page", id, e);
            return null;
        }
    }
}
