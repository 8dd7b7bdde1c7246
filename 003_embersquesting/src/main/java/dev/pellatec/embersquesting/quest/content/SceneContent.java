/*
 * Defines the record for a 3D scene and the codec that reads it, merging two map codecs that read
 * the same JSON object. FIELDS reads sixteen layout fields and leaves worldPreview false and
 * optional empty. EXTRA reads world_preview and optional into a Pair. CODEC joins the two results
 * through withExtra, and when encoding it splits the record back into that pair. The nested
 * records each carry their own codec, Slice also accepts a bool, and type() ties the record to
 * Contents.SCENE.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * Declarative 3D stage: {@code layers} of string rows whose symbols map through {@code key}
 * to blocks, or a named {@code structure}, plus entities, steps, camera settings and an
 * optional {@link SceneAnimation} timeline.
 */
public record SceneContent(List<List<String>> layers, Map<String, String> key, String structure, List<SceneEntity> entities,
                           List<Step> steps, boolean loop, int height, float yaw, float pitch, float zoom,
                           boolean ortho, boolean interactive, Slice slice, boolean tick, boolean materials,
                           Optional<SceneAnimation> timeline, boolean worldPreview, List<String> optional) implements Content {

    /** The main layout fields; the extra fields start at their defaults here. */
    private static final MapCodec<SceneContent> FIELDS = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.listOf().listOf().optionalFieldOf("layers", List.of()).forGetter(SceneContent::layers),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("key", Map.of()).forGetter(SceneContent::key),
            Codec.STRING.optionalFieldOf("structure", "").forGetter(SceneContent::structure),
            SceneEntity.CODEC.listOf().optionalFieldOf("entities", List.of()).forGetter(SceneContent::entities),
            Step.CODEC.listOf().optionalFieldOf("steps", List.of()).forGetter(SceneContent::steps),
            Codec.BOOL.optionalFieldOf("loop", true).forGetter(SceneContent::loop),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("height", 170).forGetter(SceneContent::height),
            Codec.FLOAT.optionalFieldOf("yaw", -135f).forGetter(SceneContent::yaw),
            Codec.FLOAT.optionalFieldOf("pitch", 25f).forGetter(SceneContent::pitch),
            Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom", 0f).forGetter(SceneContent::zoom),
            Codec.BOOL.optionalFieldOf("ortho", false).forGetter(SceneContent::ortho),
            Codec.BOOL.optionalFieldOf("interactive", true).forGetter(SceneContent::interactive),
            Slice.CODEC.optionalFieldOf("slice", Slice.OFF).forGetter(SceneContent::slice),
            Codec.BOOL.optionalFieldOf("tick", true).forGetter(SceneContent::tick),
            Codec.BOOL.optionalFieldOf("materials", true).forGetter(SceneContent::materials),
            SceneAnimation.CODEC.optionalFieldOf("timeline").forGetter(SceneContent::timeline)
    ).apply(i, (layers, key, structure, entities, steps, loop, height, yaw, pitch, zoom, ortho,
                interactive, slice, tick, materials, timeline) -> new SceneContent(layers, key,
            structure, entities, steps, loop, height, yaw, pitch, zoom, ortho, interactive, slice,
            tick, materials, timeline, false, List.of())));

    /**
     * The remaining fields, kept in a second map codec because a record codec group takes at
     * most sixteen fields; see {@link #withExtra}.
     */
    private static final MapCodec<Pair<Boolean, List<String>>> EXTRA = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.BOOL.optionalFieldOf("world_preview", false).forGetter(Pair::getFirst),
            Codec.STRING.listOf().optionalFieldOf("optional", List.of()).forGetter(Pair::getSecond)
    ).apply(i, Pair::of));

    /**
     * On decode, FIELDS yields a record with the two extra fields at their defaults, and withExtra
     * copies it with the EXTRA values. For example, {"structure": "x", "world_preview": true}
     * first gives structure "x" with worldPreview false, then a copy with worldPreview true. On
     * encode, FIELDS writes the layout fields and the inner pair writes world_preview and
     * optional.
     */
    public static final MapCodec<SceneContent> CODEC = Codec.mapPair(FIELDS, EXTRA)
            .xmap(
                    pair -> pair.getFirst().withExtra(pair.getSecond().getFirst(), pair.getSecond().getSecond()),
                    s -> Pair.of(s, Pair.of(s.worldPreview(), s.optional()))
            );

    /** A copy with the world preview flag set. */
    public SceneContent withWorldPreview(boolean on) {
        // Keeps the current optional list and only replaces the flag.
        return withExtra(on, this.optional);
    }

    /**
     * Because the record is immutable, this copy is how worldPreview and optional are set after
     * FIELDS has decoded. Adding a record component means updating this constructor call and the
     * lambda in FIELDS.
     */
    public SceneContent withExtra(boolean worldPreview, List<String> optional) {
        return new SceneContent(layers, key, structure, entities, steps, loop, height, yaw, pitch,
                zoom, ortho, interactive, slice, tick, materials, timeline, worldPreview, optional);
    }

    @Override
    public ContentType<?> type() {
        // Contents.SCENE is the content type this record reports for scene content.
        return Contents.SCENE;
    }

    /** An entity in the scene: id, position, nbt, yaw and pose. */
    public record SceneEntity(String entity, Vec3 pos, String nbt, float yaw, EntityContent.Pose pose) {
        /**
         * entity and pos are required. nbt is kept as a raw string that defaults to empty, yaw
         * defaults to 0, and pose defaults to EntityContent.Pose.WALK.
         */
        public static final Codec<SceneEntity> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("entity").forGetter(SceneEntity::entity),
                Vec3.CODEC.fieldOf("pos").forGetter(SceneEntity::pos),
                Codec.STRING.optionalFieldOf("nbt", "").forGetter(SceneEntity::nbt),
                Codec.FLOAT.optionalFieldOf("yaw", 0f).forGetter(SceneEntity::yaw),
                EntityContent.Pose.CODEC.optionalFieldOf("pose", EntityContent.Pose.WALK).forGetter(SceneEntity::pose)
        ).apply(i, SceneEntity::new));
    }

    /**
     * One beat of a build-up / loop: blocks to {@code place} and {@code remove}, entities to
     * {@code spawn}, a caption, transforms, a camera move and puppet triggers.
     */
    public record Step(int ticks, List<Place> place, List<BlockPos> remove, List<SceneEntity> spawn,
                       String caption, List<Transform> transform, Optional<Camera> camera,
                       List<Puppet> puppet, Optional<Integer> t) {
        /**
         * Every list defaults to empty, so {} decodes to a step of 20 ticks that changes nothing.
         * ticks may go up to Integer.MAX_VALUE, but t is bounded by SceneAnimation.MAX.
         */
        public static final Codec<Step> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 20).forGetter(Step::ticks),
                Place.CODEC.listOf().optionalFieldOf("place", List.of()).forGetter(Step::place),
                BlockPos.CODEC.listOf().optionalFieldOf("remove", List.of()).forGetter(Step::remove),
                SceneEntity.CODEC.listOf().optionalFieldOf("spawn", List.of()).forGetter(Step::spawn),
                Codec.STRING.optionalFieldOf("caption", "").forGetter(Step::caption),
                Transform.CODEC.listOf().optionalFieldOf("transform", List.of()).forGetter(Step::transform),
                Camera.CODEC.optionalFieldOf("camera").forGetter(Step::camera),
                Puppet.CODEC.listOf().optionalFieldOf("puppet", List.of()).forGetter(Step::puppet),
                Codec.intRange(0, SceneAnimation.MAX).optionalFieldOf("t").forGetter(Step::t)
        ).apply(i, Step::new));
    }

    public record Place(BlockPos pos, String block) {
        /**
         * Both fields are required. block stays a string and is not resolved to a block at this
         * point.
         */
        public static final Codec<Place> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Place::pos),
                Codec.STRING.fieldOf("block").forGetter(Place::block)
        ).apply(i, Place::new));
    }

    /**
     * A change from {@code from} to {@code to} at {@code at}, with particles (happy villager by
     * default) and an optional sound.
     */
    public record Transform(Vec3 at, String from, String to, Identifier particles,
                            Optional<Identifier> sound) {
        /**
         * withDefaultNamespace puts "happy_villager" in the minecraft namespace. This is the
         * particle id a transform uses when "particles" is absent.
         */
        public static final Identifier SPARKLE = Identifier.withDefaultNamespace("happy_villager");
        /**
         * at and to are required. from defaults to an empty string, and sound stays empty when
         * absent.
         */
        public static final Codec<Transform> CODEC = RecordCodecBuilder.create(i -> i.group(
                Vec3.CODEC.fieldOf("at").forGetter(Transform::at),
                Codec.STRING.optionalFieldOf("from", "").forGetter(Transform::from),
                Codec.STRING.fieldOf("to").forGetter(Transform::to),
                Identifier.CODEC.optionalFieldOf("particles", SPARKLE).forGetter(Transform::particles),
                Identifier.CODEC.optionalFieldOf("sound").forGetter(Transform::sound)
        ).apply(i, Transform::new));
    }

    /** A camera move over {@code ticks}. */
    public record Camera(float yaw, float pitch, float zoom, Optional<Vec3> center, int ticks) {
        /**
         * Unlike SceneAnimation.CameraKey, this has no time key and no easing: it is a move
         * lasting ticks, which defaults to 20. yaw and pitch are required, and zoom defaults to 0
         * and must not be negative.
         */
        public static final Codec<Camera> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.fieldOf("yaw").forGetter(Camera::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(Camera::pitch),
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom", 0f).forGetter(Camera::zoom),
                Vec3.CODEC.optionalFieldOf("center").forGetter(Camera::center),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 20).forGetter(Camera::ticks)
        ).apply(i, Camera::new));
    }

    /** A step-scoped puppet trigger; {@code to} is an optional target position. */
    public record Puppet(Action action, String item, Optional<Vec3> to, int ticks,
                         Optional<SceneAnimation.Prompt> prompt) {
        /**
         * Only action is required. ticks defaults to 0, item defaults to an empty string, and to
         * and prompt stay empty when absent.
         */
        public static final Codec<Puppet> CODEC = RecordCodecBuilder.create(i -> i.group(
                Action.CODEC.fieldOf("action").forGetter(Puppet::action),
                Codec.STRING.optionalFieldOf("item", "").forGetter(Puppet::item),
                Vec3.CODEC.optionalFieldOf("to").forGetter(Puppet::to),
                Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("ticks", 0).forGetter(Puppet::ticks),
                SceneAnimation.Prompt.CODEC.optionalFieldOf("prompt").forGetter(Puppet::prompt)
        ).apply(i, Puppet::new));

        public enum Action implements StringRepresentable {
            /**
             * MOVE and LOOK exist only in this set, so "move" decodes here but fails as a
             * SceneAnimation.PuppetAction action.
             */
            APPEAR, HOLD, SWING, DROP, MOVE, LOOK, VANISH;

            /**
             * Matches the lowercase names from getSerializedName, and any other string fails to
             * decode.
             */
            public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }

    public enum Slice implements StringRepresentable {
        /**
         * Written in JSON as "off", "upto" or "only".
         */
        OFF, UPTO, ONLY;

        /**
         * CODEC tries BOOL first, so a string such as "only" fails that branch and is then read by
         * NAMED. Encoding always takes the right branch through Either::right, which means a true
         * that was read in is written back as "upto".
         */
        private static final Codec<Slice> NAMED = StringRepresentable.fromEnum(Slice::values);
        /**
         * A bool is also accepted: {@code true} reads as {@code upto}, {@code false} as {@code off}.
         */
        public static final Codec<Slice> CODEC = Codec.either(Codec.BOOL, NAMED)
                .xmap(e -> e.map(b -> b ? UPTO : OFF, v -> v), Either::right);

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps the lowercase names independent of the default locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
