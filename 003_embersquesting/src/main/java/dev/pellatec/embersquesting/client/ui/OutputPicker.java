package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.embersquesting.block.QuestBlocks;
import dev.pellatec.embersquesting.block.QuestIo;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.net.C2SOutputPayload;
import dev.pellatec.embersquesting.net.S2COutputPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.ResourceKinds;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the player choose what a port block outputs: the block's item, one of its fluids, energy or
 * a resource. The choices are listed one per row in a height-capped scroller; clicking a row sends
 * the choice to the server and closes the screen.
 */
public final class OutputPicker extends ModularUIScreen {
    private final BlockPos pos;
    private final String current;

    /**
     * Sent by the server to open the picker; the payload carries the port's position, its current
     * choice and the amounts it can offer.
     */
    public static void open(S2COutputPayload payload) {
        var root = new UIElement().setId("eq_root").addClass("eq_fullscreen");
        // Loaded through QuestScreen so the quest theme's stylesheet applies.
        Minecraft.getInstance()
                .gui
                .setScreen(new OutputPicker(
                        QuestScreen.load(UI.of(root), ClientSettings.themeSheet(), List.of()), payload));
    }

    private OutputPicker(UI ui, S2COutputPayload payload) {
        super(new ModularUI(ui), Component.translatable("embersquesting.port.output.title"));
        // Whole-pixel borders and edges.
        modularUI.getTaffyTree().enableRounding();
        this.pos = payload.pos();
        this.current = payload.choice();

        ui.rootElement.layout(l -> {
            l.widthPercent(100);
            l.heightPercent(100);
        });

        var dialog = new Dialog();
        dialog.addClass("eq_inbox_dialog");
        dialog.width(TaffyDimension.length(220f));

        var heading = new Label();
        heading.addClass("eq_inbox_heading");
        heading.textStyle(s -> s.textWrap(TextWrap.HIDE));
        var x = new Button();
        x.setText(Component.translatable("embersquesting.ui.close_popup"));
        x.addClass("eq_inbox_x");
        x.setOnClick(e -> onClose());
        dialog.titleBar.addChildren(heading, x);
        Description.fit(heading, Component.translatable("embersquesting.port.output.title"), heading);

        // One row a choice; the first is the block's own item.
        var list = new UIElement().addClass("eq_inbox");
        // The empty choice stands for the block's own item; it is always listed first and shows no
        // amount.
        list.addChild(row("", Minecraft.getInstance().level.getBlockState(pos).getBlock().asItem(), null));
        // The fluid already chosen stays listed at zero, so the current marker stays visible.
        var tanks = new LinkedHashMap<>(payload.fluids());
        // A copy of the payload's map, so the zero entry never changes the payload; putIfAbsent
        // keeps a real amount when one was sent.
        if (QuestIo.fluid(current) != null) tanks.putIfAbsent(current, 0L);
        tanks.forEach((id, mb) -> {
            var fluid = QuestIo.fluid(id);
            if (fluid != null)
                list.addChild(row(
                        id,
                        fluid.getBucket() == Items.AIR ? Items.BUCKET : fluid.getBucket(),
                        QuestBlocks.unit("mb", mb)));
        });
        // Energy is offered when there is some or when it is the current choice.
        if (payload.energy() > 0 || current.equals("energy"))
            list.addChild(row("energy", Items.REDSTONE, QuestBlocks.unit("fe", payload.energy())));
        // Resources follow the same rule and show their amounts in their own unit.
        var pools = new LinkedHashMap<>(payload.resources());
        // Only a current choice that is a valid resource kind gets a zero entry; kinds in the
        // payload that are not valid are skipped.
        if (ResourceKinds.valid(current)) pools.putIfAbsent(current, 0L);
        pools.forEach((kind, level) -> {
            if (ResourceKinds.valid(kind)) {
                var meta = ResourceKinds.of(kind);
                list.addChild(row(kind, meta.stack().getItem(), meta.unit(level)));
            }
        });

        // Sized to its content, capped at 60% of the scaled screen height.
        var content = Scrollers.contain(new ScrollerView());
        content.addClass("eq_inbox_scroll");
        content.scrollerStyle(st -> st.adaptiveHeight(true));
        content.layout(l -> l.widthPercent(100f)
                .maxHeight(Minecraft.getInstance().getWindow().getGuiScaledHeight() * 0.6f));
        content.addScrollViewChild(list);

        var hint = new Label();
        hint.setText(Component.translatable("embersquesting.port.output.hint"));
        hint.addClass("eq_inbox_empty");
        hint.textStyle(s -> s.textWrap(TextWrap.WRAP));
        hint.layout(l -> l.widthPercent(100f));

        dialog.addContent(content);
        dialog.addContent(hint);
        dialog.buttonContainer.addClass("eq_inbox_actions");
        var close = new Button();
        close.setText(Component.translatable("embersquesting.ui.close"));
        close.setOnClick(e -> onClose());
        dialog.addButton(close);
        dialog.setOnClose(this::onClose);
        dialog.show(modularUI);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 256 is Escape; it closes the screen itself rather than passing the key on, and
        // reports it handled.
        if (event.key() == 256) { // esc
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the picker is open.
        return false;
    }

    /** One pickable row: an icon, the choice's name, its amount and a marker if it is current. */
    private UIElement row(String choice, Item item, @Nullable Component detail) {
        var row = new UIElement().addClass("eq_inbox_row");

        var icon = new UIElement().addClass("eq_inbox_icon");
        icon.style(s -> s.backgroundTexture(new ItemStackTexture(new ItemStack(item))));

        var body = new UIElement().addClass("eq_inbox_body");
        body.addChild(line(QuestBlocks.given(choice), "eq_inbox_title"));
        if (detail != null) body.addChild(line(detail, "eq_inbox_chapter"));
        // The current marker is matched by exact choice string, so it only shows when the row's id
        // equals the payload's choice.
        if (choice.equals(current))
            body.addChild(line(Component.translatable("embersquesting.port.output.current"), "eq_inbox_note"));

        row.addEventListener("mouseDown", e -> {
            // Only button 0, the left button, picks; other buttons leave the screen open.
            if (e.button != 0) return;
            QuestToasts.click();
            // The choice is sent and the screen closed at once; nothing here waits for the server
            // to confirm.
            NetworkHelper.getInstance().sendToServer(new C2SOutputPayload(pos, choice));
            onClose();
        });
        row.addChildren(icon, body);
        return row;
    }

    private static Label line(Component text, String style) {
        var label = new Label();
        label.addClass(style);
        label.textStyle(s -> s.textWrap(TextWrap.HIDE));
        Description.fit(label, text, label);
        return label;
    }
}
