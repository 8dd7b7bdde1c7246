// Stand-in for Minecraft's Player: profile, inventory, experience, food and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public int experienceLevel, totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    @Override public String getScoreboardName() { return gameProfile.name(); }
    /**
     * Always 0 in this stub; the game reads the player's luck attribute.
     */
    public float getLuck() { return 0; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public abstract PermissionSet permissions();
    /**
     * Always false in this stub; the game reports the player's creative game mode.
     */
    public boolean isCreative() { return false; }
    public boolean canUseGameMasterBlocks() {
        return abilities.instabuild && permissions().hasPermission(net.minecraft.server.permissions.Permissions.COMMANDS_GAMEMASTER);
    }
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    // The main hand is the selected hotbar slot; armour and the off hand live in the inventory's top slots.
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        int index = Inventory.slotOf(slot);
        return index == -1 ? super.getItemBySlot(slot)
                : inventory.getItem(index == Inventory.SELECTED ? inventory.getSelectedSlot() : index);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int index = Inventory.slotOf(slot);
        if (index == -1) super.setItemSlot(slot, stack);
        else inventory.setItem(index == Inventory.SELECTED ? inventory.getSelectedSlot() : index, stack);
    }

    /**
     * Fixed in this stub; the game reads the block interaction range attribute.
     */
    public double blockInteractionRange() { return 4.5; }
    /**
     * Fixed in this stub; the game reads the entity interaction range attribute.
     */
    public double entityInteractionRange() { return 3.0; }
    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        // Measures to the block's centre, while the game measures to the nearest point of the
        // block's box, so this check is stricter.
        return Vec3.atCenterOf(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public ItemEntity drop(ItemStack stack, boolean traceItem) { return drop(stack, false, traceItem); }

    /** On death the whole inventory falls out. */
    @Override
    protected void dropEquipment(ServerLevel level) {
        // Drops every slot even under keepInventory, while the game keeps the inventory when that
        // rule is on.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            drop(inventory.getItem(slot), true, false);
            inventory.setItem(slot, ItemStack.EMPTY);
        }
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = (int) Math.max(0, Math.min((long) totalExperience + points, Integer.MAX_VALUE));
        while (experienceProgress < 0) {
            float left = experienceProgress * getXpNeededForNextLevel();
            boolean had = experienceLevel > 0;
            giveExperienceLevels(-1);
            experienceProgress = had ? 1 + left / getXpNeededForNextLevel() : 0;
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0;
            totalExperience = 0;
        }
    }

    public void sendOverlayMessage(Component message) {}
    public void sendSystemMessage(Component message) {}
}
