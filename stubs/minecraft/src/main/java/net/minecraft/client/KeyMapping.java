// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses; NeoForge's additions included.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final Category category;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;
    // NeoForge's conflict context, kept untyped since its type lives in the NeoForge stand-in.
    private Object conflictContext;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    public String getName() { return name; }
    public InputConstants.Key getKey() { return key; }
    public boolean isUnbound() { return key == InputConstants.UNKNOWN; }
    /** The controls screen binding the mapping to another key. */
    public void setKey(InputConstants.Key key) { this.key = key; }
    public String saveString() { return key.getName(); }
    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }

    /** The host's input: a press counts one click; the key stays down until released. */
    public void setDown(boolean down) {
        // Counts a click on each press, unlike the game's setDown, which only sets the flag; there
        // click does the counting.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.equals(InputConstants.getKey(event));
    }

    public boolean isActiveAndMatches(InputConstants.Key pressed) {
        return key != InputConstants.UNKNOWN && key.equals(pressed);
    }

    public void setKeyConflictContext(Object context) { conflictContext = context; }

    /** NeoForge's modifier key the binding needs held; nothing sets one here. */
    public <M> M getKeyModifier() { return null; }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
