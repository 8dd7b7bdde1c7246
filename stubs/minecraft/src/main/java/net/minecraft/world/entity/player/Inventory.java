// Stand-in for Minecraft's player Inventory: 36 main slots (hotbar 0-8), then feet, legs, chest, head and off hand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    static final int INVENTORY_SIZE = 36;
    static final int SELECTED = -2;
    private static final EquipmentSlot[] EQUIPMENT = {
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};
    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final ItemStack[] equipment = new ItemStack[EQUIPMENT.length];

    public Inventory(Player player) {
        this.player = player;
        java.util.Arrays.fill(equipment, ItemStack.EMPTY);
    }

    /** The inventory index holding an equipment slot, SELECTED for the main hand, -1 for none. */
    static int slotOf(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return SELECTED;
        for (int i = 0; i < EQUIPMENT.length; i++) if (EQUIPMENT[i] == slot) return INVENTORY_SIZE + i;
        return -1;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() { return items; }
    /** Nothing here changes the hotbar selection, so the first slot stays selected. */
    public int getSelectedSlot() { return 0; }

    @Override public int getContainerSize() { return INVENTORY_SIZE + EQUIPMENT.length; }
    @Override public ItemStack getItem(int slot) {
        return slot < INVENTORY_SIZE ? items.get(slot) : slot < getContainerSize() ? equipment[slot - INVENTORY_SIZE] : ItemStack.EMPTY;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) items.set(slot, stack);
        else equipment[slot - INVENTORY_SIZE] = stack;
    }

    /**
     * Moves as much of the stack as fits into the main slots, topping up matching stacks first;
     * the given stack shrinks by what moved. True when anything moved.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Tops up in slot order only; Minecraft first tries the selected hotbar slot and then the
        // off hand.
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack held = items.get(i);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, stack.split(stack.getMaxStackSize()));
        }
        return stack.getCount() < before;
    }

    /** Adds what fits and drops the rest at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) player.drop(stack, false);
    }
}
