// Stand-in for NeoForge's LivingDamageEvent: damage an entity took.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    protected LivingDamageEvent(LivingEntity entity) {
        super(entity);
    }

    /** After the damage was applied, with the health it took. */
    public static class Post extends LivingDamageEvent {
        private final float healthDamage;

        public Post(LivingEntity entity, float healthDamage) {
            super(entity);
            this.healthDamage = healthDamage;
        }

        public float getHealthDamage() {
            return healthDamage;
        }
    }
}
