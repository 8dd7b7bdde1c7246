// Stand-in for Minecraft's TranslatableContents: a language key and arguments, filled in from the current Language.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    private final String fallback;
    private final Object[] args;
    private Language decomposedWith;
    private List<FormattedText> decomposed = List.of();

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** Splits the translation into text and argument parts; redone when the language changes. */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        if (language == decomposedWith) return decomposed;
        decomposedWith = language;
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT.matcher(format);
            int next = 0;
            int at = 0;
            while (matcher.find(at)) {
                // Text between matches is kept even when it holds a lone %, as in "50% of %s". The
                // game counts such a % as a broken translation and shows the raw format with no
                // arguments filled in.
                if (matcher.start() > at) parts.add(text(format.substring(at, matcher.start())));
                String type = matcher.group(2);
                // Any match whose type is % gives a percent sign here, so "%1$%" does too. The
                // game accepts only the exact "%%" and treats other forms as a broken translation.
                if ("%".equals(type)) {
                    parts.add(text("%"));
                } else if ("s".equals(type)) {
                    int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                    parts.add(argument(index));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
                }
                at = matcher.end();
                if (at == matcher.start()) break;
            }
            if (at < format.length()) parts.add(text(format.substring(at)));
        } catch (IllegalArgumentException e) {
            // A broken translation shows its raw text, as the game does.
            parts = List.of(text(format));
        }
        decomposed = parts;
        return parts;
    }

    private static FormattedText text(String text) {
        return Component.literal(text);
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index + " in " + key);
        Object arg = args[index];
        return arg instanceof Component component ? component : Component.literal(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && java.util.Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
