// Stand-in for Minecraft's EntityTypes: the vanilla entity types this mod names, registered by id.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.axolotl.Axolotl;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.cow.MushroomCow;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.panda.Panda;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.polarbear.PolarBear;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.turtle.Turtle;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

import static net.minecraft.world.entity.MobCategory.*;

/**
 * Only the types listed here are registered, each from just a factory, category, width and height,
 * whereas vanilla builders also set eye height, tracking range and, for some types, fire immunity.
 */
public final class EntityTypes {
    /**
     * Allay, camel, goat and snow golem get a bare anonymous Mob here, so their entities are not
     * instances of vanilla's own classes for these mobs and carry none of their behaviour.
     */
    public static final EntityType<Mob> ALLAY = register("allay", (t, l) -> new Mob(t, l) {}, CREATURE, 0.35F, 0.6F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, MISC, 0.5F, 0.5F);
    public static final EntityType<Axolotl> AXOLOTL = register("axolotl", Axolotl::new, AXOLOTLS, 0.75F, 0.42F);
    public static final EntityType<Bat> BAT = register("bat", Bat::new, AMBIENT, 0.5F, 0.9F);
    public static final EntityType<Bee> BEE = register("bee", Bee::new, CREATURE, 0.7F, 0.6F);
    public static final EntityType<Blaze> BLAZE = register("blaze", Blaze::new, MONSTER, 0.6F, 1.8F);
    public static final EntityType<Mob> CAMEL = register("camel", (t, l) -> new Mob(t, l) {}, CREATURE, 1.7F, 2.375F);
    public static final EntityType<Cat> CAT = register("cat", Cat::new, CREATURE, 0.6F, 0.7F);
    public static final EntityType<Chicken> CHICKEN = register("chicken", Chicken::new, CREATURE, 0.4F, 0.7F);
    public static final EntityType<Cow> COW = register("cow", Cow::new, CREATURE, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = register("creeper", Creeper::new, MONSTER, 0.6F, 1.7F);
    public static final EntityType<Fox> FOX = register("fox", Fox::new, CREATURE, 0.6F, 0.7F);
    public static final EntityType<Frog> FROG = register("frog", Frog::new, CREATURE, 0.5F, 0.5F);
    public static final EntityType<Mob> GOAT = register("goat", (t, l) -> new Mob(t, l) {}, CREATURE, 0.9F, 1.3F);
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Hoglin::new, MONSTER, 1.4F, 1.4F);
    public static final EntityType<Horse> HORSE = register("horse", Horse::new, CREATURE, 1.4F, 1.6F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, MISC, 0.25F, 0.25F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, MISC, 1.4F, 2.7F);
    public static final EntityType<Llama> LLAMA = register("llama", Llama::new, CREATURE, 0.9F, 1.87F);
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube", MagmaCube::new, MONSTER, 0.52F, 0.52F);
    public static final EntityType<MushroomCow> MOOSHROOM = register("mooshroom", MushroomCow::new, CREATURE, 0.9F, 1.4F);
    public static final EntityType<Panda> PANDA = register("panda", Panda::new, CREATURE, 1.3F, 1.25F);
    public static final EntityType<Parrot> PARROT = register("parrot", Parrot::new, CREATURE, 0.5F, 0.9F);
    public static final EntityType<Pig> PIG = register("pig", Pig::new, CREATURE, 0.9F, 0.9F);
    public static final EntityType<Piglin> PIGLIN = register("piglin", Piglin::new, MONSTER, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", null, MISC, 0.6F, 1.8F);
    public static final EntityType<PolarBear> POLAR_BEAR = register("polar_bear", PolarBear::new, CREATURE, 1.4F, 1.4F);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, CREATURE, 0.4F, 0.5F);
    public static final EntityType<Sheep> SHEEP = register("sheep", Sheep::new, CREATURE, 0.9F, 1.3F);
    public static final EntityType<Skeleton> SKELETON = register("skeleton", Skeleton::new, MONSTER, 0.6F, 1.99F);
    public static final EntityType<AbstractCubeMob> SLIME = register("slime", AbstractCubeMob::new, MONSTER, 0.52F, 0.52F);
    public static final EntityType<Mob> SNOW_GOLEM = register("snow_golem", (t, l) -> new Mob(t, l) {}, MISC, 0.7F, 1.9F);
    public static final EntityType<Spider> SPIDER = register("spider", Spider::new, MONSTER, 1.4F, 0.9F);
    public static final EntityType<Strider> STRIDER = register("strider", Strider::new, CREATURE, 0.9F, 1.7F);
    /**
     * Built with the plain Llama constructor, where vanilla gives trader llamas their own
     * subclass.
     */
    public static final EntityType<Llama> TRADER_LLAMA = register("trader_llama", Llama::new, CREATURE, 0.9F, 1.87F);
    public static final EntityType<Turtle> TURTLE = register("turtle", Turtle::new, CREATURE, 1.2F, 0.4F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, MISC, 0.6F, 1.95F);
    public static final EntityType<Warden> WARDEN = register("warden", Warden::new, MONSTER, 0.9F, 2.9F);
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton", WitherSkeleton::new, MONSTER, 0.7F, 2.4F);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new, CREATURE, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, MONSTER, 0.6F, 1.95F);
    /**
     * Spawns a plain Zombie, whereas vanilla's zombie villager is its own Zombie subclass with
     * villager data.
     */
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Zombie::new, MONSTER, 0.6F, 1.95F);

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
                                                             MobCategory category, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name),
                new EntityType<>(factory, category, width, height));
    }
}
