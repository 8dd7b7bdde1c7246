package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.client.window.OsWindow;
import com.lowdragmc.lowdraglib2.client.window.OsWindowBackend;
import com.lowdragmc.lowdraglib2.client.window.OsWindowEvent;
import com.lowdragmc.lowdraglib2.client.window.OsWindowManager;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUIClientAccess;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.OffscreenSurface;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;
import com.lowdragmc.lowdraglib2.gui.ui.window.ModularUIWindow;
import com.lowdragmc.lowdraglib2.gui.ui.window.WindowBounds;
import com.lowdragmc.lowdraglib2.utils.Scope;
import com.mojang.blaze3d.platform.Window;

import dev.pellatec.embersquesting.client.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWWindowFocusCallback;

/**
 * Pops the quest screen out of the game into a separate OS window, when the platform supports one.
 *
 * <p>The hosted {@link QuestScreen} stays a normal screen: it is laid out against the window's
 * surface, and this class forwards the window's mouse, keyboard, focus and file-drop events to it.</p>
 */
public final class QuestWindow extends ModularUIWindow {

    /** Off-screen cursor position used when the cursor is not over the window. */
    private static final float OUTSIDE = -10_000F;

    /** Ticks after showing the window before the pop-out hint fires, if the window is still unfocused. */
    private static final int HINT_DELAY = 10;

    /** The open pop-out window, if any. */
    @Nullable
    private static QuestWindow current;

    /**
     * Set once the unavailable toast has shown, so repeated checks do not stack toasts; cleared by
     * the next successful check.
     */
    private static boolean warned;

    /** True while the window is rendering a frame. */
    private static boolean drawing;

    /** Whether the OS draws the window decorations; otherwise custom window buttons are added. */
    private final boolean decorated;

    /**
     * The screen being hosted; null before the first attach and after the window is destroyed.
     */
    @Nullable
    private QuestScreen screen;

    private float mouseX = OUTSIDE;
    private float mouseY = OUTSIDE;

    /** Modifier bits of the last mouse or key event, so drags carry them too. */
    private int mods;

    /** A window gesture is in progress; its events are not forwarded to the screen. */
    private boolean gesturing;

    /** Ticks until the pop-out hint may fire; zero when none is pending. */
    private int hint;

    private QuestWindow(boolean decorated) {
        super(ModularUI.of(UI.of(new UIElement())), Component.translatable("embersquesting.screen.quests").getString());
        this.decorated = decorated;
        // Only borderless windows are resizable.
        setResizable(!decorated);
    }

    /**
     * Whether a pop-out window can be shown right now. When it cannot, a toast says so once until
     * the next successful check.
     */
    public static boolean ready() {
        // An open window counts as ready even if the manager would now report no support.
        if (current != null || OsWindowManager.isAvailable()) {
            warned = false;
            return true;
        }
        if (!warned) {
            warned = true;
            SystemToast.add(Minecraft.getInstance().gui.toastManager(), SystemToast.SystemToastId.PERIODIC_NOTIFICATION,
                    Component.translatable("embersquesting.screen.quests"),
                    Component.translatable("embersquesting.window.fullscreen"));
        }
        return false;
    }

    /**
     * Shows the screen in the pop-out, creating the window first if needed. Returns false, with a
     * toast, when the window could not be created.
     */
    static boolean show(QuestScreen next) {
        if (current == null) {
            // The game releases the mouse before the window opens so the cursor can reach it.
            Minecraft.getInstance().mouseHandler.releaseMouse();
            if (!create()) {
                Toasts.push(Component.translatable("embersquesting.ui.pop_out"),
                        Component.translatable("embersquesting.window.failed"), ItemStack.EMPTY);
                return false;
            }
        }
        // current is set by onAttached during create, so it is not null here once create
        // succeeded.
        current.attach(next);
        focus();
        // Each show restarts the hint countdown, even when the window already existed.
        current.hint = HINT_DELAY;
        return true;
    }

    @Nullable
    public static QuestScreen screen() {
        return current == null ? null : current.screen;
    }

    /** Whether this exact screen is the one the window is hosting. */
    static boolean hosts(QuestScreen screen) {
        return current != null && current.screen == screen;
    }

    public static void shut() {
        if (current != null) {
            // onDestroyed saves the bounds and cleans up.
            current.close();
        }
    }

    public static void focus() {
        if (current != null) {
            Minecraft.getInstance().mouseHandler.releaseMouse();
            // Mouse release comes first so the game does not regrab the cursor as focus moves.
            current.window().focus();
        }
    }

    /** Whether the pop-out window has focus. */
    public static boolean focused() {
        return current != null && current.window().isFocused();
    }

    /** The pop-out's window handle, or 0 when none is open. */
    public static long handle() {
        // 0 is returned while no window is open; no real handle has that value.
        return current == null ? 0L : current.window().handle();
    }

    /**
     * Gives focus back to the game window if the pop-out has it. The pop-out stays open.
     */
    public static void yieldFocus() {
        if (focused()) {
            GLFW.glfwFocusWindow(Minecraft.getInstance().getWindow().handle());
        }
    }

    /**
     * Cursor position in GUI coordinates: read from the pop-out while it has focus, otherwise from
     * the game window.
     */
    public static double[] cursor() {
        if (focused()) {
            // Cursor pixels scale to GUI units by surface ratio; at 1280 pixels and 640 GUI units,
            // x 400 becomes 200.
            var surface = current.surface();
            return new double[] {
                    current.window().getCursorX() * surface.guiScaledWidth() / surface.screenWidth(),
                    current.window().getCursorY() * surface.guiScaledHeight() / surface.screenHeight() };
        }
        var mc = Minecraft.getInstance();
        return new double[] {
                mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth(),
                mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight() };
    }

    /** The window handle keyboard queries should name: the pop-out while it has focus, else the game window. */
    public static long keyboard() {
        return focused() ? handle() : Minecraft.getInstance().getWindow().handle();
    }

    /**
     * Whether the pop-out is currently rendering a frame.
     */
    public static boolean drawing() {
        return drawing;
    }

    /**
     * Per-tick upkeep: once the hint delay runs out with the window unfocused, requests attention
     * and shows a hint toast; then ticks the hosted screen.
     */
    public static void tick() {
        // The countdown only moves while a hint is pending; the attention request and toast fire
        // once, on the tick that reaches zero, and only if the window is still unfocused.
        if (current != null && current.hint > 0 && --current.hint == 0 && !focused()) {
            GLFW.glfwRequestWindowAttention(handle());
            Toasts.push(Component.translatable("embersquesting.ui.pop_out"),
                    Component.translatable("embersquesting.window.click_hint"), ItemStack.EMPTY);
        }
        if (current != null && current.screen != null) {
            current.screen.tick();
        }
    }

    /**
     * GUI scale for the pop-out, computed from its framebuffer the way the game computes its own:
     * the configured scale, or the game's option when unset, capped by what fits 320x240. Odd
     * scales are rounded up under enforced unicode.
     */
    public static double guiScale() {
        var mc = Minecraft.getInstance();
        // current is read without a null check, so this may only be called while the window is
        // open.
        int width = current.window().getFramebufferWidth();
        int height = current.window().getFramebufferHeight();
        int option = ClientSettings.get().layout().scale();
        // A configured scale of 0 means the game's own GUI scale option is used.
        if (option == 0) {
            option = mc.options.guiScale().get();
        }
        int scale = 1;
        // scale grows while the next step still fits 320x240; an option of 0 from the game never
        // matches, so it runs to the largest fit. At 1920x1080 that is 4, since 1080/5 is under
        // 240.
        while (scale != option && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        // Under enforced unicode odd scales are bumped up, so 3 becomes 4 even if it then no
        // longer fits.
        if (mc.isEnforceUnicode() && scale % 2 != 0) {
            scale++;
        }
        return scale;
    }

    /**
     * Opens the window at the saved bounds, or at four fifths of the game window's size when none
     * are saved.
     */
    private static boolean create() {
        // Wayland windows use OS decorations instead of custom window buttons.
        boolean decorated = GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_WAYLAND;
        WindowBounds bounds = ClientSettings.windowBounds();
        Window game = Minecraft.getInstance().getWindow();
        return bounds == null
                ? new QuestWindow(decorated).open(Integer.MIN_VALUE, Integer.MIN_VALUE,
                        game.getScreenWidth() * 4 / 5, game.getScreenHeight() * 4 / 5, decorated)
                : new QuestWindow(decorated).open(bounds.x(), bounds.y(), bounds.width(), bounds.height(), decorated);
    }

    private void attach(QuestScreen next) {
        QuestScreen old = screen;
        // Attaching the same screen again keeps it as it is, with no second removed or init.
        if (old == next) {
            return;
        }
        // Detach the previous screen first.
        if (old != null) {
            // The old screen gets removed before the new one initializes, so its listeners are
            // gone first.
            old.removed();
        }
        this.screen = next;
        var surface = surface();
        // The new screen is initialized at the window's GUI size, not the game window's.
        next.init(surface.guiScaledWidth(), surface.guiScaledHeight());
        // init may already have replaced the hosted screen.
        if (this.screen != next) {
            return;
        }
        setDragArea(next.header());
        // Decorated windows get their buttons from the OS, so the custom buttons are only added to
        // borderless ones.
        if (!decorated) {
            next.windowControls(
                    control(Icons.WINDOW_MINIMIZE, () -> GLFW.glfwIconifyWindow(window().handle())),
                    control(Icons.WINDOW_MAXIMIZE, this::toggleMaximized));
        }
    }

    private static Button control(IGuiTexture icon, Runnable action) {
        var button = new Button().noText().addPreIcon(icon);
        button.addClass("eq_window_button");
        button.setOnClick(e -> action.run());
        return button;
    }

    /**
     * Elements that stop a window drag: anything other than a plain element or a label.
     */
    protected boolean isDragBlocker(UIElement element) {
        // The exact class is compared, so any subclass of UIElement blocks a drag, except labels.
        return element.getClass() != UIElement.class && !(element instanceof Label);
    }

    /**
     * Whether the cursor is over the screen's header with no drag-blocking element between it and
     * the header.
     */
    protected boolean isOverDragArea() {
        if (screen == null) {
            return false;
        }
        var header = screen.header();
        UIElement hit = screen.getModularUI().hitTestAtScreen(mouseX, mouseY);
        // The walk goes from the hit element up to the root; a blocker below the header stops the
        // drag.
        for (UIElement element = hit; element != null; element = element.getParent()) {
            if (element == header) {
                return true;
            }
            if (isDragBlocker(element)) {
                return false;
            }
        }
        return false;
    }

    @Override
    protected boolean beginGesture() {
        // Remembered so the gesture's events are kept from the screen until the release.
        gesturing = super.beginGesture();
        return gesturing;
    }

    @Override
    public void onAttached(OsWindow window) {
        // current is set before the base attach so static calls during attach already see this
        // window.
        current = this;
        super.onAttached(window);
    }

    @Override
    public void onDestroyed() {
        if (screen != null) {
            screen.removed();
        }
        // Vsync and focus are reset first, the same as on a lost focus.
        vsync(false);
        relayFocus(false);
        // Read the bounds before the base class tears the window down.
        WindowBounds bounds = restoredBounds();
        super.onDestroyed();
        // After this the static helpers treat the pop-out as closed.
        current = null;
        screen = null;
        if (bounds != null) {
            ClientSettings.windowBounds(bounds);
        }
    }

    @Override
    protected void handleEvent(OsWindowEvent event) {
        // Ignore zero-size framebuffer events.
        if (event instanceof OsWindowEvent.FramebufferSize size && (size.width() == 0 || size.height() == 0)) {
            return;
        }
        // Update the cursor position before handling a press.
        if (event instanceof OsWindowEvent.MouseButton) {
            // The position is refreshed from the window because a press may come with no cursor
            // event before it.
            aim(window().getCursorX(), window().getCursorY());
        }
        // The gesture flag is read before the base window handles the event, since that handling
        // can start or end a gesture.
        boolean held = gesturing;
        // Key, char, scroll, focus and file-drop events are handled below, not by the base window.
        if (!(event instanceof OsWindowEvent.Key) && !(event instanceof OsWindowEvent.Char)
                && !(event instanceof OsWindowEvent.Scroll) && !(event instanceof OsWindowEvent.Focus)
                && !(event instanceof OsWindowEvent.FileDrop)) {
            super.handleEvent(event);
        }
        // The left-button release that ends a gesture is not forwarded to the screen.
        if (held && event instanceof OsWindowEvent.MouseButton mouse && mouse.button() == 0 && mouse.action() == 0) {
            gesturing = false;
            return;
        }
        if (event instanceof OsWindowEvent.Focus focus) {
            // The game must not keep the mouse grabbed while the pop-out has focus.
            if (focus.focused()) {
                Minecraft.getInstance().mouseHandler.releaseMouse();
            }
            // Focus upkeep runs even with no screen hosted or the window closing.
            vsync(focus.focused());
            relayFocus(focus.focused());
        }
        // Events are dropped while the base window drags or resizes, and once the window is
        // closing.
        if (gesturing || screen == null || !isOpen()) {
            return;
        }
        var target = screen;
        var ui = target.getModularUI();
        // The screen's UI is made active for the dispatch so handlers read state from this UI and
        // not from the game's screen.
        try (Scope ignored = ModularUI.scopedActive(ui)) {
            switch (event) {
                case OsWindowEvent.CursorPos cursor -> {
                    float lastX = mouseX;
                    float lastY = mouseY;
                    aim(cursor.x(), cursor.y());
                    ui.refreshHoveredElementAtScreen(mouseX, mouseY);
                    target.mouseMoved(mouseX, mouseY);
                    // Drag with the first held button, if any.
                    for (int button = 0; button <= 2; button++) {
                        if (window().isMouseButtonDown(button)) {
                            target.mouseDragged(new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, mods)),
                                    mouseX - lastX, mouseY - lastY);
                            break;
                        }
                    }
                }
                case OsWindowEvent.MouseButton mouse -> {
                    ui.refreshHoveredElementAtScreen(mouseX, mouseY);
                    // Modifiers are kept so later drag events carry the same bits.
                    mods = mouse.mods();
                    var click = new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(mouse.button(), mods));
                    if (mouse.action() == GLFW.GLFW_PRESS) {
                        target.mouseClicked(click, false);
                    } else if (mouse.action() == GLFW.GLFW_RELEASE) {
                        target.mouseReleased(click);
                    }
                }
                case OsWindowEvent.Scroll scroll -> {
                    ui.refreshHoveredElementAtScreen(mouseX, mouseY);
                    target.mouseScrolled(mouseX, mouseY, scroll.deltaX(), scroll.deltaY());
                }
                case OsWindowEvent.Key key -> {
                    mods = key.mods();
                    if (key.action() == GLFW.GLFW_RELEASE) {
                        target.keyReleased(new KeyEvent(key.key(), key.scancode(), key.mods()));
                    } else {
                        target.keyPressed(new KeyEvent(key.key(), key.scancode(), key.mods()));
                    }
                }
                case OsWindowEvent.Char typed -> target.charTyped(new CharacterEvent(typed.codepoint()));
                case OsWindowEvent.CursorEnter enter -> {
                    // The cursor left the window: park it off-screen so nothing stays hovered.
                    if (!enter.entered()) {
                        mouseX = OUTSIDE;
                        mouseY = OUTSIDE;
                        ui.refreshHoveredElementAtScreen(mouseX, mouseY);
                        target.mouseMoved(mouseX, mouseY);
                    }
                }
                case OsWindowEvent.Focus focus -> ModularUIClientAccess.getWidget(ui).setFocused(focus.focused());
                case OsWindowEvent.FileDrop drop -> ModularUIClientAccess.onFilesDrop(ui, drop.files(), surface());
                default -> {}
            }
        }
    }

    /**
     * On Wayland with OpenGL: sets swap interval zero while the pop-out is focused, and has the game
     * rebuild its surface configuration when focus leaves.
     */
    private static void vsync(boolean focused) {
        // Both branches run only on Wayland with OpenGL; other setups keep their swap interval.
        if (GLFW.glfwGetPlatform() != GLFW.GLFW_PLATFORM_WAYLAND || !OsWindowBackend.current().isOpenGl()) {
            return;
        }
        if (focused) {
            // With interval zero the buffer swap does not wait for vblank.
            GLFW.glfwSwapInterval(0);
        } else {
            Minecraft.getInstance().invalidateSurfaceConfiguration();
        }
    }

    /**
     * Forwards a focus change to the game window's focus callback, unless the game window itself
     * currently has focus.
     */
    private static void relayFocus(boolean focused) {
        long game = Minecraft.getInstance().getWindow().handle();
        // The game window has focus itself, so no change is sent to its callback.
        if (GLFW.glfwGetWindowAttrib(game, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE) {
            return;
        }
        // GLFW has no getter for the callback, so swap it out and back in to read it.
        GLFWWindowFocusCallback callback = GLFW.glfwSetWindowFocusCallback(game, null);
        GLFW.glfwSetWindowFocusCallback(game, callback);
        if (callback != null) {
            callback.invoke(game, focused);
        }
    }

    /** Window pixels → gui units: the same space the screen lays out in. */
    private void aim(double x, double y) {
        OffscreenSurface surface = surface();
        // Math.max(1, …) guards against division by zero for a zero-size surface.
        mouseX = (float) (x * surface.guiScaledWidth() / (double) Math.max(1, surface.screenWidth()));
        mouseY = (float) (y * surface.guiScaledHeight() / (double) Math.max(1, surface.screenHeight()));
    }

    @Override
    public void renderFrame(float partialTick) {
        // Keep the screen's size in sync with the surface.
        var surface = surface();
        // An iconified window is skipped so the screen is not laid out at a minimized size.
        if (screen != null && surface != null && !window().isIconified()
                && (screen.width != surface.guiScaledWidth() || screen.height != surface.guiScaledHeight())) {
            screen.width = surface.guiScaledWidth();
            screen.height = surface.guiScaledHeight();
            screen.getModularUI().init(screen.width, screen.height);
        }
        // The flag is reset in finally so an exception in rendering cannot leave drawing set.
        drawing = true;
        try {
            super.renderFrame(partialTick);
        } finally {
            drawing = false;
        }
    }

    protected void renderContents(GuiGraphicsExtractor graphics, float partialTick) {
        var root = screen;
        // With no hosted screen the frame draws nothing from here.
        if (root == null) {
            return;
        }
        ModularUI scope = root.getModularUI();
        // Key state queries read this window's keys while rendering.
        try (var ignored = ModularUI.scopedActive(scope);
             var keys = KeyState.scoped(window()::isKeyDown)) {
            screen.renderTo(graphics, (int) mouseX, (int) mouseY, partialTick);
        }
    }
}
