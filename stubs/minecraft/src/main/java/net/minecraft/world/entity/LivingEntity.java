// Stand-in for Minecraft's LivingEntity: health, effects, attributes, equipment and hands.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final AttributeMap attributes = new AttributeMap();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20;
    public float yBodyRot, yHeadRot, yBodyRotO, yHeadRotO, attackAnim, oAttackAnim;
    public int hurtTime, hurtDuration, deathTime;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    /** What the loader patches into a death's drops, set by the host: true cancels them. None on Fabric. */
    public static BiPredicate<LivingEntity, Collection<ItemEntity>> dropsHook;
    private List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    @Override public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveWithoutId(output);
        output.store("Health", com.mojang.serialization.Codec.FLOAT, health);
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    public AttributeMap getAttributes() { return attributes; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    /**
     * Always replaces and returns true; vanilla can refuse an effect and merges it with an
     * existing one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }

    /**
     * Empty here; vanilla starts the arm-swing animation.
     */
    public void swing(InteractionHand hand) {}

    /** Dying: on a server the entity's death loot falls out. */
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    /**
     * What a death leaves behind: here only the equipment a subclass drops (no loot tables). Where the loader patches
     * in a drops hook, the drops are gathered first and spawn only if the hook does not cancel them.
     */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        if (dropsHook == null) {
            dropEquipment(level);
            return;
        }
        capturedDrops = new ArrayList<>();
        dropEquipment(level);
        List<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!dropsHook.test(this, drops)) drops.forEach(level::addFreshEntity);
    }
    protected void dropEquipment(ServerLevel level) {}

    /** Spawns the stack as an item entity at the entity's hands, or gathers it while a death's drops are captured. */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean thrownFromHand) {
        // Ignores randomly and thrownFromHand; vanilla uses them to give the item motion.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        if (capturedDrops != null) capturedDrops.add(item);
        else level().addFreshEntity(item);
        return item;
    }
    /** Starts the hurt shake, tilted towards where the hit came from. */
    public void animateHurt(float yaw) { hurtTime = 10; }
    /**
     * Sets the head rotation at once, ignoring steps; vanilla spreads the turn over them.
     */
    public void lerpHeadTo(float yRot, int steps) { yHeadRot = yRot; }
    /** Advances the walk animation by how far the entity moved this tick. */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F), 0.4F, isBaby() ? 3.0F : 1.0F);
    }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }
    public boolean isFallFlying() { return getPose() == Pose.FALL_FLYING; }
    public boolean isBaby() { return false; }
    public float getVoicePitch() { return 1.0F; }
    @Override public void setYBodyRot(float rot) { yBodyRot = rot; }
    @Override public void setYHeadRot(float rot) { yHeadRot = rot; }
}
