// Stand-in for Minecraft's WeighedSoundEvents: a sound event's variants and subtitle.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;

public record WeighedSoundEvents(Component subtitle) {
    public Component getSubtitle() { return subtitle; }
}
