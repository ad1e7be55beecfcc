package com.telvivel.mod.emote.partner;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.pixelmonmod.pixelmon.entities.pixelmon.AbstractClientEntity;
import com.telvivel.mod.client.UltraOptimizer;
import com.telvivel.mod.client.perf.PokemonSeen;
import com.telvivel.mod.emote.EmoteAnchors;
import com.telvivel.mod.emote.EmoteClip;
import com.telvivel.mod.emote.EmoteClock;
import com.telvivel.mod.emote.EmotePlayback;
import com.telvivel.mod.emote.EmoteSampler;
import com.telvivel.mod.emote.EmoteSessionsClient;
import com.telvivel.mod.emote.net.S2C_EmoteSessionPacket;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The partner Pokemon's side of an emote: named gestures fired on clip beats. Each gesture may
 * trigger {@code RigGestures} calls on the partner and/or contribute a small additive transform
 * (offset, yaw, pitch, perch onto the owner's shoulder) that is eased in and out with the session.
 * Gesture ids that are not registered are ignored.
 */
public final class EmotePartnerGestures {

    private EmotePartnerGestures() {}

    /** Caps on tracked partners and on concurrent beats per partner. */
    public static final int MAX_BINDINGS = 64;
    private static final int MAX_ACTIVE = 8;
    /** The partner never leaves the conversation: beats nudge within this many blocks of the owner. */
    private static final double MAX_OFFSET = 3.0;
    /** Ease-out tail after release before the binding is forgotten, in ticks. */
    private static final double EASE_OUT = 8.0;

    /** Additive render offset and rotation for the partner entity. */
    public record PartnerTransform(double x, double y, double z,
                                   float yaw, float pitch, float roll, float pivotZ) {}

    /** A live procedural beat, evaluated from its start time while it plays. */
    public abstract static class Active {
        final double start;
        final double ticks;

        Active(double start, double ticks) {
            this.start = start;
            // The length is at least 1 tick, which stops u() from dividing by zero or by a
            // negative value.
            this.ticks = Math.max(1, ticks);
        }

        /** Normalised 0..1 progress at {@code now}. */
        double u(double now) {
            return Math.max(0.0, Math.min(1.0, (now - start) / ticks));
        }

        /** True once the gesture has run its course. */
        boolean done(double now) {
            // The test is strictly greater, so u() reaches 1 on the last tick that is still alive.
            return (now - start) > ticks;
        }

        /** Per-tick side effects (RigGestures calls). */
        void tick(Binding b, double now) {}

        /** Contribute this beat to the pose accumulator at absolute time {@code now}. */
        void contribute(Binding b, double now, float partialTick, Pose out) {}
    }

    /** Mutable transform accumulator the active beats sum into each frame. */
    static final class Pose {
        double y;
        double forward;
        float yaw;
        float pitch;
        float roll;
        /** Perching blends the partner onto the owner's shoulder. */
        boolean perch;
        double perchX;
        double perchY;
        double perchZ;
        double perchWeight;
    }

    public interface Gesture {
        /** The clip's gesture as a running beat; null rejects the call without touching the binding. */
        Active start(Context ctx);
    }

    public record Context(Binding binding, Map<String, String> params, double now) {
        float param(String key, float def) {
            String v = params.get(key);
            if (v == null) return def;
            // A value that is missing or can't be parsed falls back to the default.
            try { return Float.parseFloat(v); } catch (NumberFormatException e) { return def; }
        }
    }

    public interface Registry {
        void register(String id, Gesture gesture);
    }

    /** Per-partner state: the partner entity id, the owning playback entry and the running beats. */
    public static final class Binding {
        final int partnerId;
        EmotePlayback.Entry owner;
        final List<Active> active = new ArrayList<>();
        double start;
        double endTime = Double.NaN;

        Binding(int partnerId) {
            this.partnerId = partnerId;
        }
    }

    private static final Map<String, Gesture> GESTURES = new HashMap<>();
    private static final Map<Integer, Binding> BINDINGS = new HashMap<>();

    static {
        registerAll(GESTURES::put);
    }

    /** Registers the built-in gesture library. */
    public static void registerAll(Registry r) {
        // Reaction hop: an additive arc on the partner entity.
        r.register("hop", ctx -> hop(ctx.now(), ctx.param("height", 0.5f), ctx.param("ticks", 10)));
        // Slap: one RigGestures.jab toward the owner, plus a forward snap when drawn as a sprite.
        r.register("slap", ctx -> {
            // This relies on the binding having an owner, which bind always sets.
            int owner = ctx.binding.owner.entityId;
            RigGestures.jab(ctx.binding.partnerId, 1, owner);
            return nudge(ctx.now(), sprite(ctx.binding.partnerId) ? 0.22 : 0.0, 8);
        });
        r.register("headbutt_tap", ctx -> {
            RigGestures.headbutt(ctx.binding.partnerId, ctx.binding.owner.entityId, 0);
            return nudge(ctx.now(), sprite(ctx.binding.partnerId) ? 0.18 : 0.0, 8);
        });
        // Affection: head gathers toward the owner and leans in.
        r.register("nuzzle", ctx -> feed(ctx.now(), ctx.param("ticks", 40), 0.25,
                (b, now) -> RigGestures.gather(b.partnerId, b.owner.entityId, 0.5f),
                b -> RigGestures.sway(b.partnerId, 2, ctx.param("ticks", 40) * 0.5f)));
        // Ease the partner onto the owner's shoulder (side from the "side" param) and stay there;
        // ease back off on unperch.
        r.register("perch", ctx -> perch(ctx.binding, ctx.now(),
                "left".equals(ctx.params().get("side")), true));
        r.register("unperch", ctx -> perch(ctx.binding, ctx.now(), false, false));
        // Sway driven entirely by RigGestures; beat count and period come from the params.
        r.register("sway", ctx -> {
            // Beats are at least 1 and the period is at least 4 ticks. Returning null adds no
            // beat, so only the RigGestures call happens.
            int beats = Math.max(1, Math.round(ctx.param("beats", 4)));
            float period = Math.max(4, ctx.param("period", 12));
            RigGestures.sway(ctx.binding.partnerId, beats, period);
            return null;
        });
        // A whole-object bounce repeated once per beat period.
        r.register("bounce", ctx -> bounce(ctx.now(),
                Math.max(1, Math.round(ctx.param("beats", 4))),
                Math.max(4, ctx.param("period", 12)), ctx.param("height", 0.25f)));
        // RigGestures commands exposed under gesture names, some with a matching tilt.
        r.register("bow", ctx -> {
            float ticks = ctx.param("ticks", 24);
            RigGestures.bow(ctx.binding.partnerId, ticks);
            return pitch(ctx.now(), ticks, 25f);
        });
        r.register("rear_up", ctx -> {
            float ticks = ctx.param("ticks", 20);
            RigGestures.rearUp(ctx.binding.partnerId, ticks);
            return pitch(ctx.now(), ticks, -30f);
        });
        r.register("roar", ctx -> {
            float ticks = ctx.param("ticks", 24);
            // Both calls run for half the length given by the ticks param.
            RigGestures.channel(ctx.binding.partnerId, ticks * 0.5f);
            RigGestures.headbutt(ctx.binding.partnerId, -1, ticks * 0.5f);
            return null;
        });
        r.register("eat", ctx -> {
            float ticks = ctx.param("ticks", 30);
            int owner = ctx.binding.owner.entityId;
            RigGestures.headbutt(ctx.binding.partnerId, owner, 0);
            // The second headbutt is passed half the ticks, the first one 0.
            RigGestures.headbutt(ctx.binding.partnerId, owner, ticks * 0.5f);
            return nudge(ctx.now(), 0.12, ticks);
        });
        r.register("proud", ctx -> feed(ctx.now(), ctx.param("ticks", 40), 0.0,
                (b, now) -> RigGestures.brace(b.partnerId, -1, 0.6f), b -> {}));
        // Procedural spin: a full eased turn about the vertical axis.
        r.register("spin", ctx -> spin(ctx.now(), ctx.param("ticks", 16)));
    }

    public static boolean known(String gesture) {
        return GESTURES.containsKey(gesture);
    }

    /** Diagnostic registry view: every registered gesture id. */
    public static java.util.Set<String> ids() {
        return GESTURES.keySet();
    }

    /**
     * A beat crest. Resolves (or creates) the binding and starts the named gesture. Unknown ids are
     * ignored silently.
     */
    public static void fire(EmotePlayback.Entry owner, EmoteClip.Gesture gesture, double now) {
        Binding b = bind(owner, now);
        if (b == null) return;
        Gesture g = GESTURES.get(gesture.gesture());
        if (g == null) return;
        // The gesture can touch the binding here, for example perch removing beats, before the
        // result is added to the active list.
        Active a = g.start(new Context(b, gesture.params(), now));
        if (a == null) return;
        // When MAX_ACTIVE is reached, the oldest beat is dropped before the new one is added.
        if (b.active.size() >= MAX_ACTIVE) b.active.remove(0);
        b.active.add(a);
    }

    private static Binding bind(EmotePlayback.Entry owner, double now) {
        EmoteSessionsClient.Session s = owner.session();
        int partner = s.partnerEntityId;
        // Only the owner's slot drives the partner.
        if (partner < 0 || owner.slot() != 0) return null;
        Binding b = BINDINGS.get(partner);
        // A partner with no binding, or one bound to a different owner entry, gets a new Binding
        // with empty beats and the session's play start. The old binding's beats are lost.
        if (b == null || b.owner != owner) {
            if (b == null) {
                // The map is a HashMap, so the first key in the iteration is just whatever comes
                // first in hash order, not the oldest binding. Making room only happens when a new
                // partner is added.
                if (BINDINGS.size() >= MAX_BINDINGS) {
                    Iterator<Integer> it = BINDINGS.keySet().iterator();
                    it.next();
                    it.remove();
                }
            }
            // A different owner for the same partner replaces the binding: one binding per partner.
            b = new Binding(partner);
            b.owner = owner;
            b.start = s.playStart;
            BINDINGS.put(partner, b);
        }
        return b;
    }

    /** The owner's session is over; the partner eases back out. */
    public static void release(EmotePlayback.Entry owner) {
        for (Binding b : BINDINGS.values()) {
            if (b.owner == owner && Double.isNaN(b.endTime)) {
                // An ended session is timed from its own end time. Otherwise the current clock is
                // used. Bindings that already have an end time keep their first one.
                b.endTime = owner.session().ended ? owner.session().endTime : now();
            }
        }
    }

    /** Drop the owner's bindings once they have eased out. */
    public static void forget(EmotePlayback.Entry owner) {
        // A binding is removed only once the EASE_OUT tail of 8 ticks has fully passed since
        // release.
        BINDINGS.values().removeIf(b -> b.owner == owner
                && !Double.isNaN(b.endTime) && now() - b.endTime >= EASE_OUT);
    }

    /** Advance live beats once per game tick. */
    public static void tick(double now) {
        // Bind here too, so the ease-in starts even before the first beat fires.
        for (EmotePlayback.Entry e : EmotePlayback.entries()) {
            if (!e.ending() && e.slot() == 0
                    && e.session().partnerEntityId >= 0
                    && e.def() != null && e.def().partner() != null) {
                // Only owner-slot entries that are not ending and have a partner and a partner
                // definition get bound, which matches the check in bind.
                bind(e, now);
            }
        }
        Iterator<Binding> it = BINDINGS.values().iterator();
        while (it.hasNext()) {
            Binding b = it.next();
            // Expiry is checked before the beats tick, so a binding that has faded out sends no
            // more RigGestures calls.
            if (!Double.isNaN(b.endTime) && now - b.endTime >= EASE_OUT) {
                it.remove();
                continue;
            }
            // Finished beats are removed before the ticks run, so a beat never gets a tick after
            // it is done.
            b.active.removeIf(a -> a.done(now));
            for (Active a : b.active) a.tick(b, now);
        }
    }

    public static void clear() {
        BINDINGS.clear();
    }

    private static double now() {
        Minecraft mc = Minecraft.getInstance();
        // When there is no level, the time is 0, so release and forget do not read the clock.
        return mc.level == null ? 0 : EmoteClock.now();
    }

    // ------------------------------------------------------------------------------------------
    //  Transform.
    // ------------------------------------------------------------------------------------------

    /** The transform's translation only, or zero when nothing plays. */
    public static Vec3 visualOffset(int partnerId, float partialTick) {
        PartnerTransform t = partnerTransform(partnerId, partialTick);
        return t == null ? Vec3.ZERO : new Vec3(t.x(), t.y(), t.z());
    }

    /**
     * The partner transform for {@code entityId} at {@code partialTick}, or null when nothing plays.
     * The slot alignment is eased in from the session start and out after release.
     */
    public static PartnerTransform partnerTransform(int entityId, float partialTick) {
        if (BINDINGS.isEmpty()) return null;
        Binding b = BINDINGS.get(entityId);
        if (b == null || b.owner == null) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        Entity pokemon = mc.level.getEntity(entityId);
        if (pokemon == null) return null;
        double now = EmoteClock.now(partialTick);
        EmoteSessionsClient.Session s = b.owner.session();
        EmoteClip.Emote def = s.def();
        S2C_EmoteSessionPacket.Participant owner = s.participant(0);
        if (def == null || def.partner() == null || owner == null) return null;

        // The ease-in runs over alignTicks, at least 1, from the session start. The ease-out
        // multiplies it by the inverse envelope over EASE_OUT after release.
        double ease = EmoteSampler.envelope(now - b.start, Math.max(1, def.alignTicks()));
        if (!Double.isNaN(b.endTime)) ease *= 1.0 - EmoteSampler.envelope(now - b.endTime, EASE_OUT);
        // When the ease is fully out, no transform is returned and the partner renders normally.
        if (ease <= 0.0) return null;

        // Target is the partner slot in the owner's frame: f along the owner's facing, r to the
        // owner's right, yaw relative to the owner's yaw.
        EmoteClip.Slot slot = def.partner().slot();
        Vec3 u = EmoteAnchors.forward(owner.yaw());
        Vec3 v = EmoteAnchors.right(owner.yaw());
        Vec3 target = new Vec3(owner.x(), owner.y(), owner.z())
                .add(u.scale(slot.f())).add(v.scale(slot.r()));
        Vec3 pos = pokemon.getPosition(partialTick);
        Vec3 offset = target.subtract(pos);
        // The distance is clamped to 3 blocks so a partner far from its slot only leans toward it.
        // For example, a 5-block gap becomes 3 blocks in the same direction.
        if (offset.length() > MAX_OFFSET) offset = offset.normalize().scale(MAX_OFFSET);

        float bodyYaw = pokemon instanceof LivingEntity le
                ? Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) : pokemon.getYRot();
        float yaw = Mth.wrapDegrees((float) (owner.yaw() + slot.yaw()) - bodyYaw);

        Pose pose = new Pose();
        for (Active a : b.active) a.contribute(b, now, partialTick, pose);
        // Entities taller than 3 blocks get half the vertical beat height. Forward and perch
        // offsets are not scaled.
        double scale = pokemon.getBbHeight() > 3.0f ? 0.5 : 1.0;

        // The forward lean follows the partner's eased facing, so it turns with the yaw blend.
        Vec3 facing = EmoteAnchors.forward(bodyYaw + yaw * (float) ease);
        double x = offset.x * ease + facing.x * pose.forward;
        double y = offset.y * ease + pose.y * scale;
        double z = offset.z * ease + facing.z * pose.forward;

        // Blend toward the owner's shoulder while perched, facing the owner's body yaw.
        if (pose.perch && pose.perchWeight > 0.0) {
            LivingEntity ownerBody = mc.level.getEntity(owner.entityId()) instanceof LivingEntity l ? l : null;
            if (ownerBody != null) {
                Vec3 shoulder = EmoteAnchors.world(b.owner, ownerBody,
                        pose.perchX < 0 ? "left_shoulder" : "right_shoulder", partialTick);
                if (shoulder != null) {
                    // The seat is 0.05 blocks above the shoulder anchor. It is relative to the
                    // partner's interpolated position, the same as the other offsets.
                    Vec3 seat = shoulder.add(0, 0.05, 0).subtract(pos);
                    double w = pose.perchWeight;
                    x = x * (1.0 - w) + seat.x * w;
                    y = y * (1.0 - w) + (seat.y + pose.perchY) * w;
                    z = z * (1.0 - w) + seat.z * w;
                    // While perched, the slot yaw is replaced by the owner's body yaw. The perch
                    // weight doesn't blend it.
                    yaw = Mth.wrapDegrees(EmoteAnchors.bodyYaw(ownerBody, partialTick) - bodyYaw);
                }
            }
        }
        // Half the width back along the facing axis puts the pitch and roll pivot at the entity's
        // rear edge.
        float pivotZ = -pokemon.getBbWidth() * 0.5f;
        // The slot yaw is scaled by the ease. Beat yaw such as spin is added without scaling, and
        // pitch and roll are passed through unchanged.
        return new PartnerTransform(x, y, z, yaw * (float) ease + pose.yaw, pose.pitch, pose.roll, pivotZ);
    }

    /**
     * Push the transform's matrix: translate, yaw, then pitch and roll in the entity's body frame,
     * pivoted at {@code pivotZ} along its facing axis.
     */
    public static void applyTransform(PoseStack pose, Entity pokemon, PartnerTransform t, float partialTick) {
        pose.translate(t.x(), t.y(), t.z());
        float bodyYaw = pokemon instanceof LivingEntity le
                ? Mth.rotLerp(partialTick, le.yBodyRotO, le.yBodyRot) : pokemon.getYRot();
        // Yaw is negated to match how the entity's own rotation is applied about Y.
        if (t.yaw() != 0.0f) pose.mulPose(Axis.YP.rotationDegrees(-t.yaw()));
        if (t.pitch() != 0.0f || t.roll() != 0.0f) {
            // The matrix turns into the body frame so that pitch tips the entity along its own
            // facing axis, then turns back, leaving the world-space yaw unchanged.
            pose.mulPose(Axis.YP.rotationDegrees(-bodyYaw));
            pose.translate(0.0f, 0.0f, t.pivotZ());
            if (t.pitch() != 0.0f) pose.mulPose(Axis.XP.rotationDegrees(t.pitch()));
            if (t.roll() != 0.0f) pose.mulPose(Axis.ZP.rotationDegrees(t.roll()));
            pose.translate(0.0f, 0.0f, -t.pivotZ());
            pose.mulPose(Axis.YP.rotationDegrees(bodyYaw));
        }
    }

    /**
     * True when the partner currently renders as a far sprite billboard (a non-exempt
     * AbstractClientEntity beyond the configured sprite distance from the camera).
     */
    private static boolean sprite(int entityId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !UltraOptimizer.farPokemonSprites()) return false;
        Entity e = mc.level.getEntity(entityId);
        if (!(e instanceof AbstractClientEntity ace) || PokemonSeen.exempt(ace)) return false;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double blocks = UltraOptimizer.farPokemonSpriteBlocks();
        // Both sides of the comparison are squared, so no square root is needed. For example, 64
        // blocks is compared against 4096.
        return ace.distanceToSqr(cam) > blocks * blocks;
    }

    // ------------------------------------------------------------------------------------------
    //  Beats.
    // ------------------------------------------------------------------------------------------

    /** Single arc, apex at the midpoint, exactly zero at both ends. */
    private static Active hop(double now, float height, float ticks) {
        return new Active(now, ticks) {
            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                double u = u(t);
                // 4u(1-u) peaks at 1 when u = 0.5, so the apex is exactly the height. For example,
                // height 0.5 gives 0.5 at the midpoint and 0 at u = 0 and u = 1.
                out.y += (double) height * 4.0 * u * (1.0 - u);
            }
        };
    }

    /** One arc in the first 60% of each period, repeated for the given number of beats. */
    private static Active bounce(double now, int beats, float period, float height) {
        return new Active(now, beats * period) {
            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                // Each period starts over at 0. For example, with period 12 the arc covers local
                // 0..7.2 and the remaining 4.8 ticks add nothing.
                double local = (t - start) % period;
                double u = Math.max(0.0, Math.min(1.0, local / (period * 0.6)));
                if (local <= period * 0.6) out.y += (double) height * 4.0 * u * (1.0 - u);
            }
        };
    }

    /** A forward snap and back; null when there is no reach. */
    private static Active nudge(double now, double reach, float ticks) {
        // Returning null stops a zero-reach nudge from being added at all, for example slap when
        // the partner is not a sprite.
        if (reach <= 0) return null;
        return new Active(now, ticks) {
            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                out.forward += reach * Math.sin(Math.PI * u(t));
            }
        };
    }

    /** A tilt that rises and settles, standing in for a bow or a rear-up composed on top of the idle. */
    private static Active pitch(double now, float ticks, float degrees) {
        return new Active(now, ticks) {
            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                out.pitch += (float) (degrees * Math.sin(Math.PI * u(t)));
            }
        };
    }

    private static Active spin(double now, float ticks) {
        return new Active(now, ticks) {
            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                // One full turn ends back at 0 degrees once u reaches 1, so the facing does not
                // jump at the end.
                out.yaw += (float) (360.0 * EmoteSampler.ease(5, u(t)));
            }
        };
    }

    /** A forward lean plus a one-time and a per-tick RigGestures call. */
    private static Active feed(double now, float ticks, double lean, Feed perTick, Consumer<Binding> once) {
        return new Active(now, ticks) {
            boolean started;

            @Override
            void tick(Binding b, double t) {
                // The one-time call runs on the first game tick after the beat starts, not when it
                // fires.
                if (!started) {
                    started = true;
                    once.accept(b);
                }
                perTick.feed(b, t);
            }

            @Override
            void contribute(Binding b, double t, float pt, Pose out) {
                out.forward += lean * Math.sin(Math.PI * u(t));
            }
        };
    }

    private interface Feed {
        void feed(Binding b, double now);
    }

    /**
     * Perch: ease onto the shoulder over a short blend, then hold until an unperch beat eases it
     * back off. A small arc rides on top so the approach reads as a leap, not a slide.
     */
    private static final class Perch extends Active {
        final boolean left;
        final boolean up;

        Perch(double now, boolean left, boolean up) {
            super(now, 10);
            this.left = left;
            this.up = up;
        }

        @Override
        boolean done(double t) {
            // A perch that goes up is never done. It holds until an unperch removes it or
            // MAX_ACTIVE pushes it out as the oldest beat. The unperch runs its normal 10 ticks.
            return !up && (t - start) > ticks;
        }

        @Override
        void contribute(Binding b, double t, float pt, Pose out) {
            double u = u(t);
            double w = up ? EmoteSampler.smooth(u) : 1.0 - EmoteSampler.smooth(u);
            out.perch = true;
            out.perchX = left ? -1.0 : 1.0;
            // Perch beats combine by maximum, not by sum, so two of them can never push the weight
            // above 1.
            out.perchWeight = Math.max(out.perchWeight, w);
            // This is an arc with its peak at u = 0.5, where 2.4 * 0.25 = 0.6 blocks. It is zero
            // at both ends, so the seat height holds still once the blend is done.
            out.perchY += 2.4 * u * (1.0 - u);
        }
    }

    private static Active perch(Binding b, double now, boolean left, boolean up) {
        boolean side = left;
        // An unperch has up false and takes its side from the perch still held, so it eases off
        // the same shoulder the partner sits on. A perch beat with no earlier perch keeps its own
        // side.
        for (Active a : b.active) if (a instanceof Perch p && p.up) side = p.left;
        // Only an unperch removes the held perch. Without this, the held perch stays at full
        // weight and the fading one can't lower the Math.max weight, so the partner would never
        // leave the shoulder.
        if (!up) b.active.removeIf(a -> a instanceof Perch);
        return new Perch(now, side, up);
    }
}
