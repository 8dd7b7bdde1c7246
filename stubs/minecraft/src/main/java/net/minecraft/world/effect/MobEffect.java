// Stand-in for Minecraft's MobEffect: a status effect kind.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String descriptionId;

    public MobEffect(String descriptionId) { this.descriptionId = descriptionId; }

    public Component getDisplayName() { return Component.translatable(descriptionId); }
}
