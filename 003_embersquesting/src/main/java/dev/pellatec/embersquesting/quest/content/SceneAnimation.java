/*
 * Declares the data model and codecs for a scene's timeline; it decodes and validates values but
 * does not play them. SceneAnimation.CODEC is built from the nested codecs for camera keys, the
 * reveal, the puppet track and captions, and each of those is made with RecordCodecBuilder. Almost
 * every field is optional and filled from a default, so an empty object decodes to a value whose
 * empty() is true. Every tick field passes through intRange(0, MAX), so a time outside that range
 * makes decoding fail instead of being clamped. The enums are read and written as their lowercase
 * constant names.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.scene.Ease;
import dev.pellatec.embersquesting.scene.Interp;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.Vec3;

/**
 * The optional {@code "timeline"} of a scene: camera keys, a block reveal, a puppet track and
 * captions, all timed in ticks ({@code t}) on one clock.
 */
public record SceneAnimation(int duration, Optional<Mode> mode, List<CameraKey> camera,
                             Reveal reveal, Puppet puppet, List<Caption> captions) {

    /** Upper bound on a duration or a key time — an hour of ticks. */
    public static final int MAX = 72000;

    /**
     * An absent duration decodes as 0 and is not derived from the keys. A value of -1 or 72001
     * fails the whole decode. The order of the group must match the order of the record
     * components, because apply passes the fields to the constructor by position.
     */
    public static final Codec<SceneAnimation> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, MAX).optionalFieldOf("duration", 0).forGetter(SceneAnimation::duration),
            Mode.CODEC.optionalFieldOf("mode").forGetter(SceneAnimation::mode),
            CameraKey.CODEC.listOf().optionalFieldOf("camera", List.of()).forGetter(SceneAnimation::camera),
            Reveal.CODEC.optionalFieldOf("reveal", Reveal.NONE).forGetter(SceneAnimation::reveal),
            Puppet.CODEC.optionalFieldOf("puppet", Puppet.NONE).forGetter(SceneAnimation::puppet),
            Caption.CODEC.listOf().optionalFieldOf("captions", List.of()).forGetter(SceneAnimation::captions)
    ).apply(i, SceneAnimation::new));

    /** Nothing authored. */
    public boolean empty() {
        // Reveal and Puppet are compared by record equality with their NONE constants, which use
        // the same values as the codec defaults. A reveal written as {"length": 8} therefore still
        // counts as empty, but {"length": 9} does not, even though active() is false for both.
        return duration == 0 && mode.isEmpty() && camera.isEmpty() && reveal.equals(Reveal.NONE)
                && puppet.equals(Puppet.NONE) && captions.isEmpty();
    }

    /** Playback mode of the timeline. */
    public enum Mode implements StringRepresentable {
        LOOP, ONCE, PING_PONG;

        /**
         * fromEnum matches names through getSerializedName, so JSON must use "loop", "once" or
         * "ping_pong". Any other string fails to decode.
         */
        public static final Codec<Mode> CODEC = StringRepresentable.fromEnum(Mode::values);

        @Override
        public String getSerializedName() {
            // Locale.ROOT makes the lowercase name independent of the default locale. For example,
            // LOOP always becomes "loop".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Player input prompt. */
    public enum Prompt implements StringRepresentable {
        LEFT, RIGHT, SCROLL, SNEAK;

        /**
         * Prompt values are written in JSON as "left", "right", "scroll" and "sneak".
         */
        public static final Codec<Prompt> CODEC = StringRepresentable.fromEnum(Prompt::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The timing shared by camera and puppet keys. */
    public interface Key {
        /**
         * Both CameraKey and PuppetKey implement this, so keys of either track can be timed and
         * eased by the same code.
         */
        int t();

        Ease ease();

        Interp path();
    }

    /**
     * One camera key. {@code zoom} must be non-negative; {@code handles} holds at most two points.
     */
    public record CameraKey(int t, float yaw, float pitch, float zoom,
                            Optional<Vec3> center, Ease ease, Interp path,
                            List<Vec3> handles) implements Key {
        /**
         * t, yaw and pitch are required. zoom defaults to 0 and rejects negative values. listOf(0,
         * 2) makes a third handle fail the decode. Camera keys default to EASE_IN_OUT and CATMULL,
         * while puppet keys default to LINEAR for both.
         */
        public static final Codec<CameraKey> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX).fieldOf("t").forGetter(CameraKey::t),
                Codec.FLOAT.fieldOf("yaw").forGetter(CameraKey::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(CameraKey::pitch),
                Codec.floatRange(0, Float.MAX_VALUE).optionalFieldOf("zoom", 0f).forGetter(CameraKey::zoom),
                Vec3.CODEC.optionalFieldOf("center").forGetter(CameraKey::center),
                Ease.CODEC.optionalFieldOf("ease", Ease.EASE_IN_OUT).forGetter(CameraKey::ease),
                Interp.CODEC.optionalFieldOf("path", Interp.CATMULL).forGetter(CameraKey::path),
                Vec3.CODEC.listOf(0, 2).optionalFieldOf("handles", List.of()).forGetter(CameraKey::handles)
        ).apply(i, CameraKey::new));

    }

    /**
     * The build order: per-layer rules, per-block rules and an optional stagger, with a shared
     * {@code length}, {@code drop} and {@code ease}.
     */
    public record Reveal(List<LayerRule> layers, List<BlockRule> blocks, Optional<Stagger> stagger,
                         int length, float drop, Ease ease) {
        /**
         * These values match the defaults in CODEC (no rules, length 8, drop 1, EASE_IN_OUT), so a
         * reveal decoded with nothing written equals NONE.
         */
        public static final Reveal NONE = new Reveal(List.of(), List.of(), Optional.empty(),
                8, 1f, Ease.EASE_IN_OUT);

        /**
         * length is limited to 0..MAX, but drop is an unbounded float and may be negative.
         */
        public static final Codec<Reveal> CODEC = RecordCodecBuilder.create(i -> i.group(
                LayerRule.CODEC.listOf().optionalFieldOf("layers", List.of())
                        .forGetter(Reveal::layers),
                BlockRule.CODEC.listOf().optionalFieldOf("blocks", List.of())
                        .forGetter(Reveal::blocks),
                Stagger.CODEC.optionalFieldOf("stagger").forGetter(Reveal::stagger),
                Codec.intRange(0, MAX).optionalFieldOf("length", 8).forGetter(Reveal::length),
                Codec.FLOAT.optionalFieldOf("drop", 1f).forGetter(Reveal::drop),
                Ease.CODEC.optionalFieldOf("ease", Ease.EASE_IN_OUT).forGetter(Reveal::ease)
        ).apply(i, Reveal::new));

        /** Whether any reveal was authored. */
        public boolean active() {
            // This checks only for rules and the stagger. length, drop and ease alone do not make
            // a reveal active.
            return !layers.isEmpty() || !blocks.isEmpty() || stagger.isPresent();
        }
    }

    /** A reveal rule for the layer at {@code y}, starting at {@code t}. */
    public record LayerRule(int y, int t, Optional<Ease> ease) {
        /**
         * y is any int, including negative layers. An absent ease stays an empty Optional, with no
         * default filled in here.
         */
        public static final Codec<LayerRule> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("y").forGetter(LayerRule::y),
                Codec.intRange(0, MAX).fieldOf("t").forGetter(LayerRule::t),
                Ease.CODEC.optionalFieldOf("ease").forGetter(LayerRule::ease)
        ).apply(i, LayerRule::new));
    }

    /**
     * The per-block counterpart of LayerRule: a rule is keyed by an exact BlockPos instead of a y
     * level, and its start tick t is required.
     */
    public record BlockRule(BlockPos pos, int t, Optional<Ease> ease) {
        public static final Codec<BlockRule> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(BlockRule::pos),
                Codec.intRange(0, MAX).fieldOf("t").forGetter(BlockRule::t),
                Ease.CODEC.optionalFieldOf("ease").forGetter(BlockRule::ease)
        ).apply(i, BlockRule::new));
    }

    /**
     * The automatic order: groups start every {@code every} ticks from {@code start}, grouped
     * {@code by} layer or block.
     */
    public record Stagger(String by, int start, int every) {
        /**
         * LAYER and BLOCK are the only values of "by" that CODEC accepts.
         */
        public static final String LAYER = "layer";
        public static final String BLOCK = "block";

        /**
         * A "by" of "row" fails with "Unknown stagger: row". When fields are absent, the stagger
         * groups by layer, starts at tick 0 and repeats every 20 ticks; every may also be 0.
         */
        public static final Codec<Stagger> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.validate(by -> by.equals(LAYER) || by.equals(BLOCK)
                        ? DataResult.success(by) : DataResult.error(() -> "Unknown stagger: " + by))
                        .optionalFieldOf("by", LAYER).forGetter(Stagger::by),
                Codec.intRange(0, MAX).optionalFieldOf("start", 0).forGetter(Stagger::start),
                Codec.intRange(0, MAX).optionalFieldOf("every", 20).forGetter(Stagger::every)
        ).apply(i, Stagger::new));

    }

    /** The puppet track: pose {@code keys} and timed {@code actions}. */
    public record Puppet(List<PuppetKey> keys, List<PuppetAction> actions) {
        /**
         * Equal to what CODEC yields when both lists are absent, which is what
         * SceneAnimation.empty() relies on.
         */
        public static final Puppet NONE = new Puppet(List.of(), List.of());

        public static final Codec<Puppet> CODEC = RecordCodecBuilder.create(i -> i.group(
                PuppetKey.CODEC.listOf().optionalFieldOf("keys", List.of()).forGetter(Puppet::keys),
                PuppetAction.CODEC.listOf().optionalFieldOf("actions", List.of()).forGetter(Puppet::actions)
        ).apply(i, Puppet::new));
    }

    /**
     * pos is required. yaw and walk are Optionals, so an absent value is kept apart from 0 or
     * false. pitch and crouch instead default to 0 and false.
     */
    public record PuppetKey(int t, Vec3 pos, Optional<Float> yaw, float pitch,
                            Optional<String> item, boolean crouch, Optional<Boolean> walk,
                            Ease ease, Interp path) implements Key {
        public static final Codec<PuppetKey> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX).fieldOf("t").forGetter(PuppetKey::t),
                Vec3.CODEC.fieldOf("pos").forGetter(PuppetKey::pos),
                Codec.FLOAT.optionalFieldOf("yaw").forGetter(PuppetKey::yaw),
                Codec.FLOAT.optionalFieldOf("pitch", 0f).forGetter(PuppetKey::pitch),
                Codec.STRING.optionalFieldOf("item").forGetter(PuppetKey::item),
                Codec.BOOL.optionalFieldOf("crouch", false).forGetter(PuppetKey::crouch),
                Codec.BOOL.optionalFieldOf("walk").forGetter(PuppetKey::walk),
                Ease.CODEC.optionalFieldOf("ease", Ease.LINEAR).forGetter(PuppetKey::ease),
                Interp.CODEC.optionalFieldOf("path", Interp.LINEAR).forGetter(PuppetKey::path)
        ).apply(i, PuppetKey::new));
    }

    /**
     * item defaults to an empty string rather than an empty Optional, while prompt stays optional.
     */
    public record PuppetAction(int t, Action action, String item, Optional<Prompt> prompt) {
        public static final Codec<PuppetAction> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX).fieldOf("t").forGetter(PuppetAction::t),
                Action.CODEC.fieldOf("action").forGetter(PuppetAction::action),
                Codec.STRING.optionalFieldOf("item", "").forGetter(PuppetAction::item),
                Prompt.CODEC.optionalFieldOf("prompt").forGetter(PuppetAction::prompt)
        ).apply(i, PuppetAction::new));

        public enum Action implements StringRepresentable {
            /**
             * Written in JSON as lowercase names such as "appear" or "hold". HURT and JUMP exist
             * only here, not in the step-scoped puppet action set.
             */
            APPEAR, VANISH, SWING, DROP, HURT, JUMP, HOLD;

            public static final Codec<Action> CODEC = StringRepresentable.fromEnum(Action::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }
    }

    /** A timed caption from {@code t}, optionally until {@code until} and anchored {@code at} a point. */
    public record Caption(int t, Optional<Integer> until, String text, Optional<Vec3> at) {
        /**
         * until is range-checked on its own, and the codec does not compare it with t. text
         * defaults to an empty string.
         */
        public static final Codec<Caption> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(0, MAX).fieldOf("t").forGetter(Caption::t),
                Codec.intRange(0, MAX).optionalFieldOf("until").forGetter(Caption::until),
                Codec.STRING.optionalFieldOf("text", "").forGetter(Caption::text),
                Vec3.CODEC.optionalFieldOf("at").forGetter(Caption::at)
        ).apply(i, Caption::new));
    }
}
