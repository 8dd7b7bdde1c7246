// Stand-in for Minecraft's I18n: formats a translation key with the loaded language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
