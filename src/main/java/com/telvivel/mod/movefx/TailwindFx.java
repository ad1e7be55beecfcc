package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A wing-beat tailwind. Two sweeps of a jointed wing on each flank of the caster, then a lane of wind streaks spawns
 * behind the caster and flows forward past them, and finally a powered lean holds until the end.
 */
final class TailwindFx extends AbstractSelfFx {
    private static final int PALE_CYAN = 0xFF9FE8FF;
    private static final int WHITE = 0xFFF4FEFF;
    private static final int DEEP_CYAN = 0xFF3FA0C8;
    private static final int GREEN_GOLD = 0xFFCDE89A;

    // Timeline in ticks for a nominal 48-tick effect; scaled to the real duration.
    private static final int NOMINAL = 48;
    private static final int NOMINAL_BEAT_ONE = 3;
    private static final int NOMINAL_BEAT_TWO = 9;
    private static final int NOMINAL_STREAM_START = 14;
    private static final int NOMINAL_WING_END = 16;
    private static final int NOMINAL_LEAN_START = 32;
    private static final int NOMINAL_END = 48;
    private static final int STROKE_SPAN = 6;

    // Wing silhouette.
    private static final int FEATHERS = 6;
    private static final int BONE_SEGMENTS = 4;

    // Wind lane around the caster: streaks enter behind the caster and travel forward along the stream direction.
    private static final double LANE_BEHIND = 4.6;
    private static final double LANE_AHEAD = 6.0;
    private static final double LANE_HALF_WIDTH = 3.0;
    private static final double STREAK_SPEED = 0.92;
    private static final int RANK_WIDTH = 5;
    private static final int RANK_EVERY = 3;
    /** Vertical bands, as fractions of the lane depth, that successive ranks enter at. */
    private static final double[] RANK_BAND = {0.18, 0.44, 0.70, 0.94};
    private static final int MAX_STREAKS = 60;
    private static final int STREAK_POINTS = 5;

    // Lane rails and powered-lean detail.
    private static final int RAILS = 4;
    private static final double[] RAIL_OFFSET = {-0.82, -0.38, 0.38, 0.82};
    private static final double[] RAIL_HEIGHT = {0.20, 0.55, 0.90, 0.72};
    private static final int LEAN_CRESCENTS = 3;
    private static final float WING_HOLD = 0.22F;

    private final int beatOne;
    private final int beatTwo;
    private final int streamStart;
    private final int wingEnd;
    private final int leanStart;
    private final int endTick;

    private static final class Streak {
        Vec3 origin;
        Vec3 flow;
        double travelled;
        double length;
        float width;
        int hue;
    }

    private final List<Streak> streaks = new ArrayList<>();
    private Vec3 flow = new Vec3(1.0, 0.0, 0.0);
    private Vec3 side = new Vec3(0.0, 0.0, 1.0);
    private Vec3 streamFlow = new Vec3(1.0, 0.0, 0.0);
    private Vec3 streamSide = new Vec3(0.0, 0.0, 1.0);
    private int rank;

    TailwindFx(final Entity user, final Vec3 feet, final float scale, final int durationTicks) {
        super(user, feet, scale, durationTicks);
        this.beatOne = beat(NOMINAL_BEAT_ONE);
        this.beatTwo = beat(NOMINAL_BEAT_TWO);
        this.streamStart = beat(NOMINAL_STREAM_START);
        this.wingEnd = beat(NOMINAL_WING_END);
        this.leanStart = beat(NOMINAL_LEAN_START);
        this.endTick = beat(NOMINAL_END);
        updateFlow();
        // Seeds the stream frame from the initial facing so rails and streaks have a direction
        // even before the stream opens.
        this.streamFlow = this.flow;
        this.streamSide = this.side;
    }

    /** Scale a tick tuned for the nominal timeline to the actual duration, never below 1. */
    private int beat(final int nominalTick) {
        // Integer multiply happens before the float divide; for a 24-tick effect, beat 9 gives
        // 9*24/48f = 4.5, rounded to 5. The floor of 1 keeps tick-0 and tiny-duration events from
        // collapsing onto tick 0.
        return Math.max(1, Math.round(nominalTick * this.duration / (float) NOMINAL));
    }

    /** Follow the caster's facing yaw; keeps the last heading when there is no target. */
    private void updateFlow() {
        final Entity u = this.targetEntity();
        if (u == null) {
            return;
        }
        final double yaw = Math.toRadians(u.getYRot());
        // Yaw 0 gives (0,0,1) and yaw 90 degrees gives (-1,0,0), so flow is the horizontal facing
        // direction.
        final Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        if (f.lengthSqr() < 1.0e-6) {
            return;
        }
        this.flow = f.normalize();
        // Side is flow rotated a quarter turn in the horizontal plane; for flow (1,0,0) it is
        // (0,0,1), matching the field defaults.
        this.side = new Vec3(-this.flow.z, 0.0, this.flow.x);
    }

    /** Corridor half-width, scaled with the caster's size. */
    private double laneHalf() {
        return Math.max(4.5, this.size() * LANE_HALF_WIDTH);
    }

    /** Corridor height — one and a half body-heights, with a floor. */
    private double laneDepth() {
        return Math.max(2.6, this.height() * 1.5);
    }

    /** How far behind the caster streaks are born. */
    private double laneBehind() {
        return Math.max(5.0, this.size() * LANE_BEHIND);
    }

    private double laneAhead() {
        return Math.max(6.5, this.size() * LANE_AHEAD);
    }

    /** Progress through the wingbeat sweep — the larger of the two beat envelopes. */
    private float stroke(final float t) {
        // Taking the max rather than the sum keeps the sweep within 0..1 even if scaled beats
        // overlap on short durations.
        return Math.max(strokeAt(t, this.beatOne), strokeAt(t, this.beatTwo));
    }

    /** One beat's envelope: 0 by default, 0→1 over its first 40%, 1→0 over its last 60%, across STROKE_SPAN ticks. */
    private float strokeAt(final float t, final int beatTick) {
        final float k = (t - beatTick) / (float) STROKE_SPAN;
        if (k < 0.0F || k > 1.0F) {
            return 0.0F;
        }
        // Peaks at k = 0.4, so with STROKE_SPAN 6 the sweep tops out 2.4 ticks after the beat tick
        // and is back to 0 at 6 ticks.
        return k < 0.4F ? k / 0.4F : 1.0F - (k - 0.4F) / 0.6F;
    }

    /**
     * Wing opacity: full until the stream opens, fading to WING_HOLD by wingEnd, held there, then faded out over five
     * ticks once the lean starts.
     */
    private float wingAlpha(final float t) {
        // Ramps in over the first two ticks; every later phase multiplies by this, so a wing never
        // pops in at full opacity.
        final float in = Math.min(1.0F, t / 2.0F);
        if (t < this.streamStart) {
            return in;
        }
        if (t < this.wingEnd) {
            // The divisor is floored at 1 so a scaled timeline where wingEnd equals streamStart
            // never divides by zero.
            final float k = (t - this.streamStart) / Math.max(1, this.wingEnd - this.streamStart);
            // Fades by 0.78, ending at 0.22, which equals WING_HOLD, so the next phase starts
            // without a jump.
            return in * (1.0F - 0.78F * k);
        }
        if (t < this.leanStart) {
            return in * WING_HOLD;
        }
        // Reaches zero five ticks after leanStart and is clamped so it never turns negative.
        return Math.max(0.0F, in * WING_HOLD * (1.0F - (t - (float) this.leanStart) / 5.0F));
    }

    @Override
    protected void onTick() {
        updateFlow();
        if (age == 1) {
            sound(center(), SoundEvents.BREEZE_INHALE, 0.5F, 0.85F);
            gatherSelf(0.6F);
        }
        if (age < this.beatOne) {
            gatherSelf(0.5F);
        }

        // Beat gusts — flap sounds and motes blown along the flow; the second beat adds a little screen shake.
        if (age == this.beatOne || age == this.beatTwo) {
            final boolean second = age == this.beatTwo;
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.75F, second ? 0.85F : 0.72F);
            sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.55F, second ? 1.25F : 1.05F);
            if (second) {
                traumaNear(0.12F, 16.0);
            }
            final Vec3 c = center();
            for (int i = 0; i < 10; i++) {
                final Vec3 at = c.add(this.side.scale((this.rnd.nextDouble() - 0.5) * this.size() * 1.6))
                        .add(0.0, (this.rnd.nextDouble() - 0.5) * this.height() * 0.6, 0.0);
                mote(at, this.flow.scale(0.22 + this.rnd.nextDouble() * 0.16).add(jitter(0.02)),
                        12 + this.rnd.nextInt(8), 0.06F, PALE_CYAN, WHITE, -0.002F, 0.95F);
            }
        }

        // The stream — every RANK_EVERY ticks a rank of streaks spawns behind the caster across the lane width,
        // cycling through the height bands. The stream direction is locked when the stream opens.
        if (age >= this.streamStart) {
            if (age == this.streamStart) {
                // Copying flow here freezes the stream direction; later turning of the caster
                // moves the wings but not the lane, rails or new streaks.
                this.streamFlow = this.flow;
                this.streamSide = this.side;
                sound(center(), SoundEvents.BREEZE_SHOOT, 0.5F, 1.2F);
                sound(center(), SoundEvents.BEACON_POWER_SELECT, 0.4F, 1.6F);
                // Channel lasts from stream open to end, floored at 6 ticks for short effects.
                channelSelf(Math.max(6, this.endTick - this.streamStart));
            }
            // A rank is added only when all RANK_WIDTH streaks fit, so the list never exceeds
            // MAX_STREAKS; a skipped rank does not advance the band cycle.
            if ((age - this.streamStart) % RANK_EVERY == 0 && (this.streaks.size() + RANK_WIDTH) <= MAX_STREAKS) {
                final double half = laneHalf();
                // The 0.25 lift matches the rail height offset so streaks flow between the rails.
                final double band = 0.25 + RANK_BAND[this.rank % RANK_BAND.length] * laneDepth();
                final Vec3 back = this.feet().subtract(this.streamFlow.scale(laneBehind()));
                for (int i = 0; i < RANK_WIDTH; i++) {
                    final Streak s = new Streak();
                    // Spreads the rank evenly from -half to +half; with 5 streaks, fractions -1,
                    // -0.5, 0, 0.5, 1 of half.
                    final double lateral = ((i / (double) (RANK_WIDTH - 1)) - 0.5) * 2.0 * half;
                    // About one in three streaks is a shorter, wider green-gold grain.
                    final boolean grain = this.rnd.nextInt(3) == 0;
                    // Each streak keeps its own flow, so streaks spawned before a direction change
                    // keep moving along the old one.
                    s.flow = this.streamFlow;
                    s.origin = back.add(this.streamSide.scale(lateral)).add(0.0, band, 0.0);
                    // A random head start of up to 1.5 staggers the streaks within a rank.
                    s.travelled = this.rnd.nextDouble() * 1.5;
                    s.length = (2.4 + this.rnd.nextDouble() * 3.6) * (grain ? 0.5 : 1.0);
                    s.width = (0.13F + this.rnd.nextFloat() * 0.09F) * (grain ? 1.5F : 1.0F);
                    s.hue = grain ? GREEN_GOLD : PALE_CYAN;
                    streaks.add(s);
                }
                this.rank++;
            }
            if (age % 6 == 0) {
                sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.16F, 1.5F + this.rnd.nextFloat() * 0.3F);
            }
            if (age % 9 == 0) {
                sound(center(), SoundEvents.ALLAY_ITEM_GIVEN, 0.18F, 1.7F);
            }
        }

        // The lean brace is reapplied every tick from leanStart to the end.
        if (age >= this.leanStart) {
            braceSelf(0.45F);
            if (age == this.leanStart) {
                sound(center(), SoundEvents.BREEZE_IDLE_AIR, 0.35F, 1.35F);
            }
        }

        // Advance the wind: streaks move forward and are removed once they have crossed the whole lane.
        final double lane = laneBehind() + laneAhead();
        final Iterator<Streak> it = streaks.iterator();
        while (it.hasNext()) {
            final Streak s = it.next();
            s.travelled += STREAK_SPEED;
            if (s.travelled > lane) {
                it.remove();
            }
        }
    }

    @Override
    protected void renderCore(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
            final float t) {
        final Vec3 c = center();
        final Vec3 f = feet();

        // Lane rails open out along the stream direction from just before the stream starts.
        if (t >= this.streamStart - 1) {
            // Open grows from 0 to 1 over five ticks and stretches both rail ends outward from the
            // feet.
            final float open = Math.min(1.0F, (t - (this.streamStart - 1)) / 5.0F);
            final double half = laneHalf();
            final double depth = laneDepth();
            for (int i = 0; i < RAILS; i++) {
                final double up = 0.25 + RAIL_HEIGHT[i] * depth;
                final Vec3 a = f.subtract(this.streamFlow.scale(laneBehind() * open))
                        .add(this.streamSide.scale(RAIL_OFFSET[i] * half)).add(0.0, up, 0.0);
                final Vec3 b = f.add(this.streamFlow.scale(laneAhead() * open))
                        .add(this.streamSide.scale(RAIL_OFFSET[i] * half)).add(0.0, up, 0.0);
                FxGeometry.cylinder(buffer, cam, a, b, 0.09F, 0.05F, 6, DEEP_CYAN, PALE_CYAN,
                        0.18F * open * this.fade, 0.30F * open * this.fade);
            }
        }

        // Wind streaks — each a tapering ribbon with a shard head.
        final Vec3[] pts = new Vec3[STREAK_POINTS];
        for (final Streak s : this.streaks) {
            final Vec3 head = s.origin.add(s.flow.scale(s.travelled));
            for (int k = 0; k < STREAK_POINTS; k++) {
                // Points run from the head (k = 0) back to the tail, so the ribbon tapers from
                // full width at the head to a quarter width at the tail.
                final double back = s.length * k / (double) (STREAK_POINTS - 1);
                pts[k] = head.subtract(s.flow.scale(back));
            }
            final float alpha = 0.6F * this.fade;
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, s.width, s.width * 0.25F, WHITE, s.hue, alpha, 0.0F);
            FxGeometry.shard(buffer, cam, head.subtract(s.flow.scale(0.5)), head, s.width * 1.6F, WHITE, s.hue,
                    0.8F * this.fade);
        }

        // The wings on both flanks, swept rearward on the beats.
        final float wa = wingAlpha(t);
        // Below 0.02 the wings are skipped entirely, which also skips the stroke arc.
        if (wa > 0.02F) {
            final float sweep = stroke(t);
            drawWing(buffer, cam, camLeft, camUp, c, 1, sweep, wa * this.fade);
            drawWing(buffer, cam, camLeft, camUp, c, -1, sweep, wa * this.fade);

            // An arc in front of the caster flashes while a stroke is strong.
            if (sweep > 0.25F) {
                // Converts the live facing back to a yaw angle for the arc, the inverse of the
                // mapping in updateFlow.
                final float yaw = (float) Math.atan2(-this.flow.x, this.flow.z);
                FxGeometry.arc(buffer, cam, c.x + this.flow.x * 0.9, c.y,
                        c.z + this.flow.z * 0.9, yaw, -1.1F, 1.1F, (float) (this.size() * (0.9 + sweep * 0.7)),
                        (float) (this.height() * 0.5), PALE_CYAN, 0.30F * sweep * wa * this.fade, 12);
            }
        }

        // The powered lean — stacked crescents in front of the caster and a ring at the feet.
        if (t >= this.leanStart) {
            final float lean = Math.min(1.0F, (t - this.leanStart) / 6.0F);
            // The lean uses the locked stream direction, not the live facing, so it lines up with
            // the lane.
            final float yaw = (float) Math.atan2(-this.streamFlow.x, this.streamFlow.z);
            for (int i = 0; i < LEAN_CRESCENTS; i++) {
                final double y = f.y + height() * (0.32 + i * 0.24);
                final double push = 0.35 + 0.12 * Math.sin(t * 0.18 + i);
                FxGeometry.arc(buffer, cam, c.x + this.streamFlow.x * push, y, c.z + this.streamFlow.z * push, yaw,
                        -0.75F, 0.75F, (float) (this.size() * 0.62), 0.18F, i == 1 ? WHITE : PALE_CYAN,
                        0.26F * lean * this.fade, 10);
            }
            FxGeometry.ring(buffer, cam, f.x + this.streamFlow.x * 0.25, f.y + 0.06, f.z + this.streamFlow.z * 0.25,
                    (float) (this.size() * 0.9), 0.16F, PALE_CYAN, 0.22F * lean * this.fade, 22);
        }
    }

    /** Draw one wing — a four-joint spar that sweeps with the stroke, with swept feathers hung off its trailing edge. */
    private void drawWing(final VertexConsumer buffer, final Vec3 cam, final Vector3f camLeft, final Vector3f camUp,
            final Vec3 c, final int hand, final float sweep, final float alpha) {
        final double span = Math.max(1.6, this.size() * 1.5);
        final Vec3 shoulder = c.add(this.side.scale(hand * this.size() * 0.42)).add(0.0, this.height() * 0.12, 0.0);

        // Hung low along the flank (-0.45) caught up behind (+1.10) on the sweep.
        final double swing = -0.45 + sweep * 1.55;
        // Hand is +1 or -1 and mirrors the wing across the caster; a positive sin term pulls the
        // wing rearward against flow.
        final Vec3 out = this.side.scale(hand).scale(Math.cos(swing)).subtract(this.flow.scale(Math.sin(swing)))
                .normalize();

        // Spar, joint by joint, thinning toward the tip.
        Vec3 prev = shoulder;
        for (int j = 1; j <= BONE_SEGMENTS; j++) {
            final double k = j / (double) BONE_SEGMENTS;
            final Vec3 next = boneAt(shoulder, out, span, k);
            // Radius shrinks by 0.005 per joint from the shoulder to the tip, so neighbouring
            // segments meet at the same thickness.
            FxGeometry.cylinder(buffer, cam, prev, next, (float) (0.11 - 0.02 * (k - 0.25)), (float) (0.11 - 0.02 * k),
                    6, WHITE, PALE_CYAN, 0.75F * alpha, 0.45F * alpha);
            prev = next;
        }

        // Swept feathers hang from the spar, trailing behind-and-down and clamped above the floor — pale cyan at the
        // roots fading to white at the tips.
        final Vec3 hang = this.flow.scale(-0.7).add(0.0, -0.55, 0.0).normalize();
        final double floorY = this.feet().y + 0.08;
        for (int f = 0; f < FEATHERS; f++) {
            // Feather roots sit at 0.30 to 0.90 of the span, so none starts at the shoulder or the
            // tip.
            final double k = 0.30 + 0.12 * f;
            final Vec3 base = boneAt(shoulder, out, span, k);
            final double len = span * (0.62 - 0.05 * f);
            Vec3 tip = base.add(hang.scale(len)).subtract(out.scale(len * 0.12));
            // The clamp applies only to the tip, so a feather never dips below the ground plane
            // just above the feet.
            if (tip.y < floorY) {
                tip = new Vec3(tip.x, floorY, tip.z);
            }
            FxGeometry.shard(buffer, cam, base, tip, 0.075F, PALE_CYAN, WHITE, 0.55F * alpha);
        }
    }

    /** Point k of the spar — outward along the wing (span*k), lifted in a bow that sags slightly toward the tip. */
    private Vec3 boneAt(final Vec3 shoulder, final Vec3 out, final double span, final double k) {
        // The bow peaks mid-span at 0.22 of the span and the linear term drops the tip 0.10 of the
        // span below the shoulder.
        return shoulder.add(out.scale(span * k)).add(0.0, Math.sin(k * Math.PI) * span * 0.22 - k * span * 0.10, 0.0);
    }
}
