// Stand-in for Minecraft's ComponentUtils: joining components into a comma list.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.Collection;
import java.util.function.Function;
import net.minecraft.ChatFormatting;

public final class ComponentUtils {
    public static final Component DEFAULT_SEPARATOR = Component.literal(", ").withStyle(ChatFormatting.GRAY);

    private ComponentUtils() {
    }

    public static Component fromMessage(Message message) {
        return message instanceof Component component ? component : Component.literal(message.getString());
    }

    public static <T> Component formatList(Collection<? extends T> values, Function<T, Component> formatter) {
        return formatList(values, DEFAULT_SEPARATOR, formatter);
    }

    public static Component formatList(Collection<? extends Component> values, Component separator) {
        return formatList(values, separator, Function.identity());
    }

    public static <T> Component formatList(Collection<? extends T> values, Component separator, Function<T, Component> formatter) {
        // Even a single value becomes a sibling of an empty component here, where the game returns
        // a copy of that one formatted value on its own.
        MutableComponent out = Component.empty();
        boolean first = true;
        for (T value : values) {
            if (!first) out.append(separator);
            out.append(formatter.apply(value));
            first = false;
        }
        return out;
    }
}
