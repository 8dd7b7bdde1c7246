// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod plays, by id.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Only a small subset of Minecraft's sound events is declared here, so any other vanilla sound
 * needs a new field.
 */
public final class SoundEvents {
    public static final SoundEvent ANVIL_USE = event("block.anvil.use");
    public static final SoundEvent BARREL_CLOSE = event("block.barrel.close");
    public static final SoundEvent BARREL_OPEN = event("block.barrel.open");
    public static final SoundEvent BELL_BLOCK = event("block.bell.use");
    public static final SoundEvent BLASTFURNACE_FIRE_CRACKLE = event("block.blastfurnace.fire_crackle");
    public static final SoundEvent BLAZE_AMBIENT = event("entity.blaze.ambient");
    public static final SoundEvent BLAZE_SHOOT = event("entity.blaze.shoot");
    public static final SoundEvent BONE_MEAL_USE = event("item.bone_meal.use");
    public static final SoundEvent BOOK_PAGE_TURN = event("item.book.page_turn");
    public static final SoundEvent BOOK_PUT = event("item.book.put");
    public static final SoundEvent BOTTLE_EMPTY = event("item.bottle.empty");
    public static final SoundEvent BREWING_STAND_BREW = event("block.brewing_stand.brew");
    public static final SoundEvent BUCKET_FILL = event("item.bucket.fill");
    public static final SoundEvent CANDLE_EXTINGUISH = event("block.candle.extinguish");
    public static final SoundEvent CHEST_CLOSE = event("block.chest.close");
    public static final SoundEvent CHEST_OPEN = event("block.chest.open");
    public static final SoundEvent COMPARATOR_CLICK = event("block.comparator.click");
    public static final SoundEvent COMPOSTER_EMPTY = event("block.composter.empty");
    public static final SoundEvent COMPOSTER_FILL_SUCCESS = event("block.composter.fill_success");
    public static final SoundEvent COMPOSTER_READY = event("block.composter.ready");
    public static final SoundEvent CRAFTER_CRAFT = event("block.crafter.craft");
    public static final SoundEvent CREEPER_PRIMED = event("entity.creeper.primed");
    public static final SoundEvent CROP_BREAK = event("block.crop.break");
    public static final SoundEvent DISPENSER_DISPENSE = event("block.dispenser.dispense");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = event("block.enchantment_table.use");
    public static final SoundEvent ENDERMAN_TELEPORT = event("entity.enderman.teleport");
    public static final SoundEvent ENDER_CHEST_CLOSE = event("block.ender_chest.close");
    public static final SoundEvent ENDER_CHEST_OPEN = event("block.ender_chest.open");
    public static final SoundEvent ENDER_EYE_DEATH = event("entity.ender_eye.death");
    public static final SoundEvent END_PORTAL_FRAME_FILL = event("block.end_portal_frame.fill");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = event("entity.experience_orb.pickup");
    public static final SoundEvent FENCE_GATE_CLOSE = event("block.fence_gate.close");
    public static final SoundEvent FENCE_GATE_OPEN = event("block.fence_gate.open");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = event("entity.firework_rocket.launch");
    public static final SoundEvent FIRE_AMBIENT = event("block.fire.ambient");
    public static final SoundEvent FLINTANDSTEEL_USE = event("item.flintandsteel.use");
    public static final SoundEvent FURNACE_FIRE_CRACKLE = event("block.furnace.fire_crackle");
    public static final Holder<SoundEvent> GENERIC_EAT = holder("entity.generic.eat");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("entity.generic.explode");
    public static final SoundEvent GENERIC_EXTINGUISH_FIRE = event("block.fire.extinguish");
    public static final SoundEvent GHAST_SHOOT = event("entity.ghast.shoot");
    public static final SoundEvent GHAST_WARN = event("entity.ghast.warn");
    public static final SoundEvent GLOW_SQUID_SQUIRT = event("entity.glow_squid.squirt");
    public static final SoundEvent GRINDSTONE_USE = event("block.grindstone.use");
    public static final SoundEvent ITEM_BREAK = event("entity.item.break");
    public static final SoundEvent LEVER_CLICK = event("block.lever.click");
    public static final SoundEvent NETHER_WART_BREAK = event("block.nether_wart.break");
    public static final SoundEvent NETHER_WOOD_BUTTON_CLICK_OFF = event("block.nether_wood_button.click_off");
    public static final SoundEvent NETHER_WOOD_BUTTON_CLICK_ON = event("block.nether_wood_button.click_on");
    public static final SoundEvent NETHER_WOOD_DOOR_CLOSE = event("block.nether_wood_door.close");
    public static final SoundEvent NETHER_WOOD_DOOR_OPEN = event("block.nether_wood_door.open");
    public static final SoundEvent NETHER_WOOD_FENCE_GATE_CLOSE = event("block.nether_wood_fence_gate.close");
    public static final SoundEvent NETHER_WOOD_FENCE_GATE_OPEN = event("block.nether_wood_fence_gate.open");
    public static final SoundEvent NETHER_WOOD_TRAPDOOR_CLOSE = event("block.nether_wood_trapdoor.close");
    public static final SoundEvent NETHER_WOOD_TRAPDOOR_OPEN = event("block.nether_wood_trapdoor.open");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = holder("block.note_block.bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = holder("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = holder("block.note_block.harp");
    public static final SoundEvent PLAYER_LEVELUP = event("entity.player.levelup");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = event("block.respawn_anchor.charge");
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = holder("block.respawn_anchor.deplete");
    public static final SoundEvent SKELETON_SHOOT = event("entity.skeleton.shoot");
    public static final SoundEvent SMITHING_TABLE_USE = event("block.smithing_table.use");
    public static final SoundEvent SMOKER_SMOKE = event("block.smoker.smoke");
    public static final SoundEvent SQUID_SQUIRT = event("entity.squid.squirt");
    public static final SoundEvent SWEET_BERRY_BUSH_PICK_BERRIES = event("block.sweet_berry_bush.pick_berries");
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = holder("ui.button.click");
    public static final SoundEvent UI_CARTOGRAPHY_TABLE_TAKE_RESULT = event("ui.cartography_table.take_result");
    public static final SoundEvent UI_LOOM_TAKE_RESULT = event("ui.loom.take_result");
    public static final SoundEvent UI_STONECUTTER_TAKE_RESULT = event("ui.stonecutter.take_result");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = event("ui.toast.challenge_complete");
    public static final SoundEvent UI_TOAST_IN = event("ui.toast.in");
    public static final SoundEvent VILLAGER_WORK_FLETCHER = event("entity.villager.work_fletcher");
    public static final SoundEvent WARDEN_ROAR = event("entity.warden.roar");
    public static final SoundEvent WARDEN_SNIFF = event("entity.warden.sniff");
    public static final SoundEvent WOODEN_BUTTON_CLICK_OFF = event("block.wooden_button.click_off");
    public static final SoundEvent WOODEN_BUTTON_CLICK_ON = event("block.wooden_button.click_on");
    public static final SoundEvent WOODEN_DOOR_CLOSE = event("block.wooden_door.close");
    public static final SoundEvent WOODEN_DOOR_OPEN = event("block.wooden_door.open");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = event("block.wooden_trapdoor.close");
    public static final SoundEvent WOODEN_TRAPDOOR_OPEN = event("block.wooden_trapdoor.open");

    private SoundEvents() {}

    /**
     * Minecraft registers each sound event in its built-in sound event registry; this stub only
     * builds the event and registers nothing.
     */
    private static SoundEvent event(String id) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(id)); }
    /**
     * Minecraft hands out registered reference holders for these sounds; here they are direct
     * holders that wrap an unregistered event.
     */
    private static Holder<SoundEvent> holder(String id) { return Holder.direct(event(id)); }
}
