// Stand-in for Minecraft's CriterionTrigger: a kind of advancement event, with the codec of its instances.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;
import net.minecraft.advancements.CriterionTriggerInstance;

public interface CriterionTrigger<T extends CriterionTriggerInstance> {
    Codec<T> codec();
}
