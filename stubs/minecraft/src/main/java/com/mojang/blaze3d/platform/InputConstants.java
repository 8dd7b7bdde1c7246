// Stand-in for Minecraft's InputConstants: GLFW key codes and the named keys ("key.keyboard.k") bindings use.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_SPACE = 32, KEY_B = 66, KEY_K = 75, KEY_M = 77, KEY_R = 82, KEY_ESCAPE = 256,
            KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265;
    private static final Map<String, Key> NAMED = new HashMap<>();
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public static Key getKey(KeyEvent event) {
        return event.key() == -1 ? Type.SCANCODE.getOrCreate(event.scancode()) : Type.KEYSYM.getOrCreate(event.key());
    }

    /** The key of a saved name such as "key.keyboard.k" or "key.mouse.left"; unknown names throw. */
    public static Key getKey(String name) {
        Key key = NAMED.get(name);
        if (key != null) return key;
        // Only numbered mouse names are parsed here, and a bad number ends in this
        // IllegalArgumentException; Minecraft also parses numbered keyboard and scancode names,
        // and lets a bad number's NumberFormatException through.
        if (name.startsWith("key.mouse.")) {
            try {
                return Type.MOUSE.getOrCreate(Integer.parseInt(name.substring(10)) - 1);
            } catch (NumberFormatException ignored) {
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            // Mouse buttons are named from 1, as players count them.
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + (v == -1 ? "unknown" : this == MOUSE ? v + 1 : v), this, v));
        }

        // Named keys replace the numeric default name; GLFW codes as in glfw3.h.
        private static void name(Type type, int value, String suffix) {
            String name = type.prefix + "." + suffix;
            NAMED.put(name, type.keys.computeIfAbsent(value, v -> new Key(name, type, v)));
        }

        static {
            name(KEYSYM, -1, "unknown");
            for (char c = 'a'; c <= 'z'; c++) name(KEYSYM, Character.toUpperCase(c), String.valueOf(c));
            for (int d = 0; d <= 9; d++) name(KEYSYM, 48 + d, String.valueOf(d));
            for (int f = 1; f <= 25; f++) name(KEYSYM, 289 + f, "f" + f);
            for (int d = 0; d <= 9; d++) name(KEYSYM, 320 + d, "keypad." + d);
            String[][] specials = {{"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"},
                    {"46", "period"}, {"47", "slash"}, {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"},
                    {"92", "backslash"}, {"93", "right.bracket"}, {"96", "grave.accent"}, {"256", "escape"},
                    {"257", "enter"}, {"258", "tab"}, {"259", "backspace"}, {"260", "insert"}, {"261", "delete"},
                    {"262", "right"}, {"263", "left"}, {"264", "down"}, {"265", "up"}, {"266", "page.up"},
                    {"267", "page.down"}, {"268", "home"}, {"269", "end"}, {"280", "caps.lock"},
                    {"281", "scroll.lock"}, {"282", "num.lock"}, {"283", "print.screen"}, {"284", "pause"},
                    {"330", "keypad.decimal"}, {"331", "keypad.divide"}, {"332", "keypad.multiply"},
                    {"333", "keypad.subtract"}, {"334", "keypad.add"}, {"335", "keypad.enter"},
                    {"336", "keypad.equal"}, {"340", "left.shift"}, {"341", "left.control"}, {"342", "left.alt"},
                    {"343", "left.win"}, {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"},
                    {"347", "right.win"}, {"348", "menu"}};
            for (String[] s : specials) name(KEYSYM, Integer.parseInt(s[0]), s[1]);
            name(MOUSE, 0, "left");
            name(MOUSE, 1, "right");
            name(MOUSE, 2, "middle");
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }

        /** A letter or digit shows as itself; other keys by their translated name. */
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            // Here one-character key names show upper-cased straight from the name. Minecraft
            // instead asks GLFW for the keyboard layout's name of a keyboard key and falls back to
            // the translation only when GLFW has none.
            return type == Type.KEYSYM && last.length() == 1
                    ? Component.literal(last.toUpperCase()) : Component.translatable(name);
        }
    }
}
