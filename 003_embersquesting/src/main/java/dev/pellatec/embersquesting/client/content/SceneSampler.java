package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.quest.content.SceneAnimation;
import dev.pellatec.embersquesting.quest.content.SceneContent;
import dev.pellatec.embersquesting.scene.Ease;
import dev.pellatec.embersquesting.scene.KeyTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Pure timeline math for {@link SceneView}; no client state. */
public final class SceneSampler {

    /** Time value with its easing, as needed by reveal blocks. */
    public record Timed(int at, Ease ease) {}

    /** A puppet's eased pose at an instant. */
    public record PuppetPose(
            Vec3 pos,
            float yaw,
            float pitch,
            Optional<String> item,
            boolean crouch,
            float walk) {}

    /** What a key prompt asks for, and what it is on (blank = empty hand). */
    public record Cue(int t, SceneAnimation.Prompt kind, String item) {}

    /** A cue with its fade in [0,1]; {@code pressed} is true inside the press window. */
    public record Prompted(Cue cue, float shown, boolean pressed) {}

    /** A puppet beat flattened to its action, item and prompt. */
    private record Act(
            int t, @Nullable SceneAnimation.PuppetAction.Action action,
            String item, Optional<SceneAnimation.Prompt> prompt) {

        @Nullable
        public SceneAnimation.PuppetAction.Action action() { return action; }
    }

    private static final int TAIL = 20;
    private static final int LEAD = 8;
    private static final int LINGER = 22;
    private static final int PRESS = 6;
    private static final float STRIDE = 0.6f;
    private static final float EASE = 5f;
    private static final int REWIND = 10;
    private static final Comparator<BlockPos> ORDER = Comparator
            .<BlockPos>comparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getZ)
            .thenComparingInt(Vec3i::getX);

    private SceneSampler() {}

    /**
     * The shot at tick {@code t}, shortest-arc yaw, zoom kept at 0.1 or above.
     * Empty outside the track.
     */
    public static Optional<SceneCamera.Pose> camera(
            List<SceneAnimation.CameraKey> keys,
            float t,
            Function<SceneAnimation.CameraKey, SceneCamera.Pose> resolve
    ) {
        return camera(track(keys), t, resolve);
    }

    /** The keys as a shot track, yaw already unwrapped into shortest-arc form. */
    public static KeyTrack<SceneAnimation.CameraKey> track(List<SceneAnimation.CameraKey> keys) {
        return new KeyTrack<>(unwrap(keys));
    }

    /** Cached form of {@link #camera(List, float, Function)} — the hot path. */
    public static Optional<SceneCamera.Pose> camera(
            KeyTrack<SceneAnimation.CameraKey> track,
            float t,
            Function<SceneAnimation.CameraKey, SceneCamera.Pose> resolve
    ) {
        KeyTrack.Segment<SceneAnimation.CameraKey> s = track.sample(t);
        if (s == null) return Optional.empty();
        var a = resolve.apply(s.pre());
        var b = s.held() ? a : resolve.apply(s.next());
        // At the track ends the outer samples reuse the neighbouring pose.
        var before = s.prePre() == s.pre() ? a : resolve.apply(s.prePre());
        var after = s.nextNext() == s.next() ? b : resolve.apply(s.nextNext());
        var h = s.next().handles();
        var center = s.next().path().eval(s.t(), vec(before.center()), vec(a.center()),
                vec(b.center()), vec(after.center()),
                h.isEmpty() ? null : vec(h.get(0)),
                h.size() < 2 ? null : vec(h.get(1)), new Vector3f());
        var angles = s.next().path().eval(s.t(), angles(before), angles(a), angles(b),
                angles(after), null, null, new Vector3f());
        return Optional.of(new SceneCamera.Pose(
                angles.x, angles.y, Math.max(0.1f, angles.z),
                new Vec3(center.x, center.y, center.z)));
    }

    /** Yaw chased to the shortest arc from the previous key so it never spins backwards. */
    private static List<SceneAnimation.CameraKey> unwrap(List<SceneAnimation.CameraKey> keys) {
        // Sorting here matters because unwrapping depends on the order of neighbouring keys.
        var sorted = keys.stream().sorted(Comparator.comparingInt(SceneAnimation.CameraKey::t)).toList();
        var out = new java.util.ArrayList<SceneAnimation.CameraKey>(sorted.size());
        float previous = 0f;
        for (var k : sorted) {
            // Each yaw moves to within 180 degrees of the previous one, so keys at 170 then -170
            // become 170 then 190 and interpolate through 180 rather than back through 0.
            var yaw = out.isEmpty() ? k.yaw() : previous + Mth.wrapDegrees(k.yaw() - previous);
            out.add(new SceneAnimation.CameraKey(
                    k.t(), yaw, k.pitch(), k.zoom(), k.center(), k.ease(), k.path(), k.handles()));
            previous = yaw;
        }
        return out;
    }

    private static Vector3f vec(Vec3 v) { return new Vector3f((float) v.x, (float) v.y, (float) v.z); }

    private static Vector3f angles(SceneCamera.Pose p) {
        return new Vector3f(p.yaw(), p.pitch(), p.zoom());
    }

    /**
     * The puppet's eased pose between its surrounding keys. Empty when there are no keys or
     * before the first one.
     */
    public static Optional<PuppetPose> puppet(List<SceneAnimation.PuppetKey> keys, float t) {
        var track = new KeyTrack<>(keys);
        // Checked before sampling, so the sample below has a segment and is never taken before the
        // first key.
        if (track.isEmpty() || t < track.first().t()) return Optional.empty();
        List<SceneAnimation.PuppetKey> sorted = track.keys();
        var s = track.sample(t);
        var pos = position(s);
        // indexOf finds the first equal key, so duplicate equal keys resolve to the earliest one.
        int index = sorted.indexOf(s.pre());
        float yaw = Mth.rotLerp(s.t(), yaw(sorted, index), yaw(sorted, sorted.indexOf(s.next())));
        Optional<String> item = Optional.empty();
        // The item carries forward from the latest key at or before the segment start that names
        // one.
        for (int i = index; i >= 0 && item.isEmpty(); i--) item = sorted.get(i).item();
        // Authored walk wins; otherwise it follows the horizontal speed over the last tick,
        // idle when standing still.
        float walk = 0f;
        if (!s.held()) {
            // Speed is measured back to at most the segment start, so in the first tick of a
            // segment the distance covers less than a full tick.
            float speed = (float) pos.subtract(position(track.sample(
                    Math.max(s.pre().t(), t - 1f)))).horizontalDistance();
            walk = s.next().walk()
                    .map(on -> on ? 1f : 0f)
                    .orElse(speed > 0.001f ? Mth.clamp(speed * 4f, STRIDE, 1f) : 0f);
        }
        return Optional.of(new PuppetPose(pos, yaw,
                Mth.lerp(s.t(), s.pre().pitch(), s.next().pitch()),
                item, s.pre().crouch(), walk));
    }

    private static Vec3 position(KeyTrack.Segment<SceneAnimation.PuppetKey> s) {
        var p = s.next().path().eval(s.t(),
                vec(s.prePre().pos()), vec(s.pre().pos()),
                vec(s.next().pos()), vec(s.nextNext().pos()), null, null, new Vector3f());
        return new Vec3(p.x, p.y, p.z);
    }

    /** A key's explicit yaw, else chase the walk direction back to the nearest key that has one. */
    private static float yaw(List<SceneAnimation.PuppetKey> keys, int index) {
        var key = keys.get(index);
        if (key.yaw().isPresent()) return key.yaw().get();
        if (index > 0) {
            var from = keys.get(index - 1).pos();
            // A key that does not move horizontally keeps the facing of the nearest earlier key.
            // The first key looks ahead to the second key instead.
            return walks(from, key.pos()) ? facing(from, key.pos()) : yaw(keys, index - 1);
        }
        return keys.size() > 1 && walks(key.pos(), keys.get(1).pos())
                ? facing(key.pos(), keys.get(1).pos()) : 0f;
    }

    private static boolean walks(Vec3 from, Vec3 to) {
        return from.x != to.x || from.z != to.z;
    }

    private static float facing(Vec3 from, Vec3 to) {
        // atan2 gives the angle from the x axis; the 90 degree shift turns it into a yaw where 0
        // faces +z.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * (180f / (float) Math.PI)) - 90f;
    }

    /**
     * One block's reveal progress: 0 before {@code at}, eased to 1 over {@code length} ticks
     * (length 0 = instant).
     */
    public static float reveal(int at, float t, int length, Ease ease) {
        if (t < at) return 0f;
        // t between at and at + length maps linearly into 0 to 1 before easing, and past that it
        // goes beyond 1 into the ease function.
        return length <= 0 ? 1f : ease.apply((t - at) / length);
    }

    /**
     * When each candidate block appears. Explicit block/layer rules win; anything the rules do
     * not name and that is in {@code base} takes its slot in {@code stagger}, counted in
     * bottom-up order over the whole base.
     */
    public static Map<BlockPos, Timed> reveals(
            SceneAnimation.Reveal reveal,
            Collection<BlockPos> positions,
            Collection<BlockPos> base
    ) {
        Map<BlockPos, Timed> out = new HashMap<>();
        if (!reveal.active()) return out;
        Map<BlockPos, Integer> order = new HashMap<>();
        // A slot is the position in Y, then Z, then X order, counted over the whole base, so
        // unrevealed positions still take up slots.
        base.stream().sorted(ORDER).forEach(p -> order.put(p, order.size()));
        int bottom = base.stream().mapToInt(Vec3i::getY).min().orElse(0);
        for (BlockPos pos : positions) {
            Timed timed = rule(reveal, pos);
            Integer index = order.get(pos);
            if (timed == null && index != null && reveal.stagger().isPresent()) {
                var stagger = reveal.stagger().get();
                // Any value other than "block" staggers by layer height above the lowest base
                // block. For example, start 5 and every 3 put y = bottom + 2 at tick 11.
                int slot = stagger.by().equals("block") ? index : pos.getY() - bottom;
                timed = new Timed(stagger.start() + slot * stagger.every(), reveal.ease());
            }
            if (timed != null) out.put(pos, timed);
        }
        return out;
    }

    /** The exactly-named timing of {@code pos}, or null if no rule covers it. */
    @Nullable
    private static Timed rule(SceneAnimation.Reveal reveal, BlockPos pos) {
        for (var block : reveal.blocks()) {
            if (block.pos().equals(pos)) {
                // Block rules are checked before layer rules, so a named block overrides its
                // layer. The first match in list order wins.
                return new Timed(block.t(), block.ease().orElse(reveal.ease()));
            }
        }
        for (var layer : reveal.layers()) {
            if (layer.y() == pos.getY()) {
                return new Timed(layer.t(), layer.ease().orElse(reveal.ease()));
            }
        }
        return null;
    }

    /**
     * The caption on screen at {@code t}. A cue shows from its tick until the next cue's tick
     * (or {@code until}); cues sharing a tick are alternatives and the last listed wins.
     */
    public static Optional<String> caption(List<SceneAnimation.Caption> cues, float t, int duration) {
        return captionAt(cues, t, duration).map(SceneAnimation.Caption::text);
    }

    /** The winning cue at {@code t}: a stable identity while its text types out. */
    public static Optional<SceneAnimation.Caption> captionAt(
            List<SceneAnimation.Caption> cues, float t, int duration
    ) {
        var sorted = cues.stream().sorted(Comparator.comparingInt(SceneAnimation.Caption::t)).toList();
        Optional<SceneAnimation.Caption> shown = Optional.empty();
        for (int i = 0; i < sorted.size(); i++) {
            var cue = sorted.get(i);
            int end = cue.until()
                    .filter(u -> u > cue.t())
                    .orElse(i + 1 < sorted.size() ? sorted.get(i + 1).t() : duration + 1);
            // The loop keeps overwriting, so among cues covering t the latest in sorted order
            // wins. The stable sort keeps listed order for equal ticks, so the last one listed
            // wins.
            if (cue.t() <= t && t < end) shown = Optional.of(cue);
        }
        return shown;
    }

    /** Captions and step starts: where {@link #time} makes sense to rewind or skip to. */
    public static List<Integer> keyframes(
            List<SceneAnimation.Caption> captions, List<Integer> stepStarts, int duration
    ) {
        return java.util.stream.Stream.concat(captions.stream().map(SceneAnimation.Caption::t), stepStarts.stream())
                .filter(t -> t > 0 && t < duration)
                .distinct().sorted().toList();
    }

    /** Whether a hide is in effect at {@code t}: latest APPEAR/VANISH at or before it. */
    public static boolean vanished(List<SceneAnimation.PuppetAction> actions, float t) {
        SceneAnimation.PuppetAction last = null;
        for (var a : actions) {
            boolean presence = a.action() == SceneAnimation.PuppetAction.Action.APPEAR
                    || a.action() == SceneAnimation.PuppetAction.Action.VANISH;
            // Equal-tick entries favour the later one in the list.
            if (presence && a.t() <= t && (last == null || a.t() >= last.t())) last = a;
        }
        return last != null && last.action() == SceneAnimation.PuppetAction.Action.VANISH;
    }

    /**
     * The hand beats that newly fire moving from {@code from} to {@code to}: scrubbing backwards
     * replays nothing.
     */
    public static List<SceneAnimation.PuppetAction> fired(
            List<SceneAnimation.PuppetAction> actions, int from, int to
    ) {
        // The range is half-open, so from == to fires nothing and a beat exactly at from is not
        // replayed.
        return actions.stream().filter(a -> from < a.t() && a.t() <= to).toList();
    }

    /** A ONCE timeline reaching its end has frozen: it neither advances nor loops. */
    public static boolean ended(SceneAnimation.Mode mode, int time, int duration) {
        // Only ONCE freezes; LOOP and PING_PONG keep running past the duration and wrap in time().
        return mode == SceneAnimation.Mode.ONCE && time >= duration;
    }

    /** Timeline tick at raw time {@code raw}. */
    public static int time(int raw, int duration, SceneAnimation.Mode mode) {
        // Guards the modulo below against division by zero; a zero or negative length always maps
        // to tick 0.
        if (duration <= 0) return 0;
        return switch (mode) {
            // With duration 10, raw 10 gives 0, so the last tick shown in a loop is 9.
            case LOOP -> raw % duration;
            case ONCE -> Math.min(raw, duration);
            case PING_PONG -> {
                // Period is twice the duration, so with duration 10, raw 13 gives phase 13 and
                // tick 7, and raw 20 gives tick 0. Both ends are reached exactly once per cycle.
                int phase = raw % (2 * duration);
                yield phase <= duration ? phase : 2 * duration - phase;
            }
        };
    }

    /** The effective length: an explicit duration, else the furthest beat plus a 1s tail. */
    public static int duration(SceneAnimation anim, int steps, int lastReveal) {
        if (anim.duration() > 0) return anim.duration();
        int last = Math.max(steps, lastReveal);
        for (var k : anim.camera()) last = Math.max(last, k.t());
        for (var k : anim.puppet().keys()) last = Math.max(last, k.t());
        for (var a : anim.puppet().actions()) last = Math.max(last, a.t());
        // A caption counts up to its until when it has one, even when until is earlier than its
        // tick.
        for (var c : anim.captions()) last = Math.max(last, c.until().orElse(c.t()));
        return last + TAIL;
    }

    /**
     * When each step starts on the timeline: the first at its keyframe (or 0), every next one
     * per {@link #after}.
     */
    public static List<Integer> stepStarts(List<SceneContent.Step> steps) {
        return stepStarts(steps.size(), i -> steps.get(i).ticks(), i -> steps.get(i).t());
    }

    public static List<Integer> stepStarts(
            int count, IntUnaryOperator ticks, IntFunction<Optional<Integer>> t
    ) {
        var starts = new java.util.ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            starts.add(i == 0
                    ? t.apply(0).orElse(0)
                    : after(starts.get(i - 1), ticks.applyAsInt(i - 1), t.apply(i)));
        }
        return starts;
    }

    /**
     * A step's start: at its keyframe if it has one (never before the previous start), else at
     * least one tick and otherwise {@code ticks} after the previous start.
     */
    public static int after(int start, int ticks, Optional<Integer> t) {
        // A keyframe earlier than the previous start is pulled up to it, so starts never decrease.
        // Without a keyframe a ticks value of 0 or less still advances by one, e.g. start 40 with
        // ticks 0 gives 41.
        return t.map(at -> Math.max(start, at)).orElse(start + Math.max(1, ticks));
    }

    /** Actions a puppet keyframe track speaks itself; legacy keying must not double them. */
    public static boolean keyedAction(SceneContent.Puppet.Action action) {
        return action == SceneContent.Puppet.Action.APPEAR
                || action == SceneContent.Puppet.Action.MOVE
                || action == SceneContent.Puppet.Action.LOOK;
    }

    /**
     * The boundary a rewind lands on: the last keyframe before {@code time}, or at least
     * {@value #REWIND} ticks back while playing; 0 if there is none.
     */
    public static int previousKeyframe(List<Integer> keyframes, int time, boolean playing) {
        // While playing, a keyframe only a few ticks behind is skipped, so repeated rewinds step
        // back past it rather than landing on it again.
        int before = playing ? time - REWIND : time;
        // The keyframes are expected in ascending order, as keyframes() returns them, so the last
        // match is the nearest one before the cut-off.
        return keyframes.stream().filter(t -> t < before).reduce((a, b) -> b).orElse(0);
    }

    /**
     * The hand beats in time order with the hand's contents threaded through them — a swing
     * implies the key to press, a hold makes the item the drop offers. Legacy step beats are
     * merged in at their {@link #stepStarts}.
     */
    public static List<Cue> cues(
            SceneAnimation.Puppet timeline, List<SceneContent.Step> steps
    ) {
        // A keyframed puppet emits its own appear/move/look actions, so legacy step keys for the
        // same beats would speak every cue twice.
        boolean keyed = !timeline.keys().isEmpty();
        var starts = stepStarts(steps);
        var acts = new java.util.ArrayList<Act>();
        for (int i = 0; i < steps.size(); i++) {
            for (var puppet : steps.get(i).puppet()) {
                var action = puppet.action();
                // Skips move, look and appear beats that the keyframe track already plays, leaving
                // only hand beats.
                if (keyed && keyedAction(action)) continue;
                int startTick = starts.get(i);
                acts.add(new Act(startTick, switch (action) {
                    case HOLD -> SceneAnimation.PuppetAction.Action.HOLD;
                    case SWING -> SceneAnimation.PuppetAction.Action.SWING;
                    case DROP -> SceneAnimation.PuppetAction.Action.DROP;
                    case VANISH -> SceneAnimation.PuppetAction.Action.VANISH;
                    default -> null; // appear/move/look carry no hand meaning here
                }, puppet.item(), puppet.prompt()));
            }
        }
        timeline.actions().forEach(a -> acts.add(new Act(
                a.t(), a.action(), a.item(), a.prompt())));
        // The sort is stable, so at equal ticks step beats stay ahead of timeline actions.
        acts.sort(Comparator.comparingInt(Act::t));
        var out = new java.util.ArrayList<Cue>();
        String hand = "";
        for (var a : acts) {
            // A keyframed puppet carries its hand in the track, not the beat: read the
            // item at the instant before the beat fires.
            String held = keyed
                    ? puppet(timeline.keys(), a.t() - 1f).flatMap(SceneSampler.PuppetPose::item).orElse(hand)
                    : hand;
            SceneAnimation.Prompt implied = null;
            hand = held; // cues ask about what the puppet holds into this beat
            if (a.action() != null) {
                switch (a.action()) {
                    case SWING -> implied = SceneAnimation.Prompt.LEFT;
                    case DROP -> {
                        implied = SceneAnimation.Prompt.RIGHT;
                        hand = "";
                    }
                    case HOLD -> hand = a.item();
                    case VANISH -> hand = ""; // props go with the puppet
                    default -> {}
                }
            }
            // An implied prompt needs something in hand; an explicit prompt always shows, even
            // with an empty hand.
            var kind = a.prompt().orElse(held.isEmpty() ? null : implied);
            if (kind == null) continue;
            // Drop and vanish describe what leaves the hand; press/hold what lands in it.
            var shown = hand.isEmpty() ? held : hand;
            out.add(new Cue(a.t(), kind,
                    keyed ? puppet(timeline.keys(), a.t()).flatMap(SceneSampler.PuppetPose::item).orElse(shown) : shown));
        }
        return out;
    }

    /**
     * The prompt on screen at {@code t}: rises {@value #LEAD} ticks early and lingers
     * {@value #LINGER}. Overlapping cues show the most recent. Empty outside every window.
     */
    public static Optional<Prompted> prompt(List<Cue> cues, float t) {
        Cue shown = null;
        for (var c : cues) {
            // A cue whose tick is still ahead only takes over while nothing is shown yet; once a
            // cue has started, later cues in their lead-in cannot replace it. Among started cues
            // the last one listed wins.
            if (t >= c.t() - LEAD && t < c.t() + LINGER
                    && (shown == null || c.t() <= t)) shown = c;
        }
        if (shown == null) return Optional.empty();
        // Fade rises over EASE ticks from LEAD ticks before the cue and falls over the last EASE
        // ticks of the linger. With cue at 100: t 92 gives 0.2, t 96 gives 1, t 120 gives 0.4.
        float fade = Math.min(1f,
                Math.min(t - shown.t() + LEAD + 1f, shown.t() + LINGER - t) / EASE);
        // The press window is closed at both ends, ticks 100 through 106 for a cue at 100.
        return Optional.of(new Prompted(shown, fade, t >= shown.t() && t <= shown.t() + PRESS));
    }
}
