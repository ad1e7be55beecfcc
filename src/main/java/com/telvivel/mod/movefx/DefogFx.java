/*
 * Plays a timed effect that sweeps the ground in front of the user. The constructor fixes a
 * horizontal frame (forward, lateral and the feet origin) and rescales tick marks from a 46-tick
 * plan to the actual duration. It also sizes a board from the user's size and scatters twenty
 * pieces of litter on it. Each tick, onTick compares age against those marks to fire one-off
 * sounds, motes and calls such as gatherSelf and traumaNear. It tears litter loose as the front's
 * offset passes it, throws everything once the sweep ends, and lets carry() move the pieces. Both
 * render passes read the same litter list at a smooth tick t: renderCore draws the airy shapes and
 * renderDark draws the litter bodies into a second buffer.
 */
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
 * A gust that sweeps the ground ahead of the user clear of litter. In the user's
 * frame everything runs toward +forward:
 *
 * <ol>
 *   <li>until the beat: the user gathers air, drawn as two curved walls ahead
 *   <li>from the stroke to the end of the sweep: a rolling front walks forward and
 *       tears loose each piece of litter it reaches
 *   <li>at the end of the sweep: all litter is thrown up and onward
 *   <li>afterwards: the front fades while the loose litter tumbles and dies out
 * </ol>
 * Litter comes in three kinds (caltrops, glass shards and clots) and everything is
 * drawn from vertex-coloured shapes.
 */
final class DefogFx extends AbstractSelfFx {

    private static final int AIR = 0xFFE8F6FF;
    private static final int AIR_PALE = 0xFFFFFFFF;
    private static final int SHEAR = 0xFFBBDFF7;
    private static final int STROKE_GREY = 0xFFF2F2F2;
    private static final int RUST = 0xFF7A5A3C;
    private static final int RUST_DARK = 0xFF2E2016;
    private static final int PANE = 0xFFFFD98A;
    private static final int PANE_DEEP = 0xFFB07A22;
    private static final int CLOT = 0xFFD9CCE8;
    private static final int CLOT_DEEP = 0xFF6B5F7C;

    /**
     * Tick marks planned for a NOMINAL-tick run; beat() rescales each one to the real duration, so
     * with duration 92, BEAT_N 14 becomes round(14 * 92 / 46) = 28.
     */
    private static final int NOMINAL = 46;
    private static final int BEAT_N = 14;
    private static final int SWEEP_N = 32;
    private static final int CLEAR_N = 46;
    private static final int STROKE_N = 8;

    /**
     * Draw resolution and population counts: PANELS segments span the front from edge to edge, and
     * SEEDS pieces of litter are placed once at construction.
     */
    private static final int PANELS = 12;
    private static final int ROLL_SIDES = 7;
    private static final int GATHER_SEGS = 6;
    private static final int STREAKS = 16;
    private static final int STREAK_POINTS = 5;
    private static final int SEEDS = 20;

    /**
     * BOW_SHARE is the fraction of halfWidth by which the middle of the front leads its edges;
     * FRONT_HEIGHT scales the user's height into the front's height.
     */
    private static final double BOW_SHARE = 0.22;
    private static final double FRONT_HEIGHT = 0.75;

    /**
     * Reference direction for building each piece's spin plane and turning arm.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private enum Kind { CALTROP, SHARD, CLOT }

    /**
     * Mutable state of one piece of litter. along and across fix its rest spot and never change
     * after seeding. prev and pos hold the last two tick positions so the renderers can
     * interpolate between them.
     */
    private static final class Litter {
        Kind kind;
        Vec3 pos;
        Vec3 prev;
        Vec3 vel;
        Vec3 spinAxis;
        /** Second axis of the spin plane, used by the renderers. */
        Vec3 planeN;

        double along;
        double across;
        double spin;
        double rate;
        float size;

        /**
         * Stays -1 while the piece rests; tear() stamps the current age here, and the renderers
         * and carry() measure remaining life from it.
         */
        int torn = -1;
        boolean loose;
    }

    /**
     * Shared by the tick and both render passes; carry() is the only place that removes entries.
     */
    private final List<Litter> litter = new ArrayList<>();

    /**
     * The frame and origin are captured once in the constructor, so the whole effect keeps its
     * heading and ground level even if the user turns or moves later.
     */
    private final Vec3 forward;
    private final Vec3 lateral;
    private final Vec3 origin;

    /**
     * Constructor clamps keep strokeTick at least 1 and below beatTick (unless beatTick is 1),
     * sweepEnd at least 6 ticks after beatTick, and clearEnd at least 4 ticks after sweepEnd.
     */
    private final int beatTick;
    private final int sweepEnd;
    private final int clearEnd;
    private final int strokeTick;
    private final float strokeLife;
    private final int litterLife;

    /**
     * Distances are in world blocks; speed is the front's mean advance per tick over the sweep,
     * not its instantaneous rate.
     */
    private final double span;
    private final double halfWidth;
    private final double bow;
    private final double frontH;
    private final double speed;

    // Drift streaks riding the front: lateral pick, rest height above the base, visual
    // flutter phase, and how far behind the front they idle.
    private final double[] streakU = new double[STREAKS];
    private final double[] streakHeight = new double[STREAKS];
    private final double[] streakPhase = new double[STREAKS];
    private final double[] streakLead = new double[STREAKS];

    /**
     * heave is set to 1 at the throw and decays by a factor of 0.88 each tick, driving the
     * widening ring; thrown latches once and switches off the forward drive on loose litter.
     */
    private float heave;
    private boolean thrown;

    /**
     * Field order matters here: lateral needs forward, sweepEnd needs beatTick, strokeTick and
     * speed need the sweep marks, and seedBoard() needs origin, span and halfWidth.
     */
    DefogFx(Entity user, Vec3 anchor, float scale, int durationTicks) {
        super(user, anchor, scale, durationTicks);

        forward = facingOf(user);
        // Turns forward a quarter turn in the horizontal plane, keeping unit length; forward
        // (1,0,0) gives lateral (0,0,1).
        lateral = new Vec3(-forward.z, 0.0, forward.x);
        beatTick = beat(BEAT_N);
        // With duration 10: beatTick = 3, beat(32) = 7, so sweepEnd = max(9, 7) = 9 and clearEnd =
        // max(13, 10) = 13.
        sweepEnd = Math.max(beatTick + 6, beat(SWEEP_N));
        clearEnd = Math.max(sweepEnd + 4, beat(CLEAR_N));
        origin = feet();

        // Floors keep the board at least 20 blocks long and 16 wide, however small size() is.
        span = Math.max(20.0, size() * 7.0);
        halfWidth = Math.max(8.0, size() * 3.2);
        bow = halfWidth * BOW_SHARE;
        frontH = Math.max(1.1, height() * FRONT_HEIGHT);

        // With duration 46, beat(8) = 8 and beatTick = 14, so strokeTick = 8; the stroke therefore
        // comes before the beat.
        strokeTick = Math.max(1, Math.min(beatTick - 1, beat(STROKE_N)));
        // At least 3 ticks; half of beatTick otherwise, so 7 ticks for a 46-tick run.
        strokeLife = Math.max(3.0f, beatTick * 0.5f);
        litterLife = Math.max(12, duration - beatTick);

        // For span 20, sweepEnd 32 and strokeTick 8, speed = 20 / 24, about 0.83 blocks per tick;
        // the max guards against a zero divisor.
        speed = span / Math.max(1, sweepEnd - strokeTick);

        // Per-instance streak layout. u stays within ±0.92 so streaks keep off the very edges. The
        // rest lead is zero or negative, up to 1.8 front heights behind the front.
        for (int i = 0; i < STREAKS; i++) {
            streakU[i] = (rnd.nextDouble() * 2.0 - 1.0) * 0.92;
            streakHeight[i] = 0.1 + rnd.nextDouble() * frontH * 0.85;
            streakPhase[i] = rnd.nextDouble() * Math.PI * 2.0;
            streakLead[i] = -rnd.nextDouble() * frontH * 1.8;
        }

        seedBoard();
    }

    /** Horizontal facing of the user, +X when there is no user or no usable direction. */
    private static Vec3 facingOf(Entity user) {
        // The sine and cosine of Minecraft yaw give a unit vector; yaw 0 faces +Z, and yaw 90
        // degrees gives (-1, 0, 0).
        if (user == null) return new Vec3(1.0, 0.0, 0.0);
        double yaw = Math.toRadians(user.getYRot());
        Vec3 f = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return f.lengthSqr() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : f.normalize();
    }

    /**
     * Rounds the scaled tick and never returns less than 1, so even very short durations keep
     * every mark after tick 0.
     */
    private int beat(int base) {
        return Math.max(1, Math.round(base * (float) duration / NOMINAL));
    }

    // --- The board ---------------------------------------------------------

    private void seedBoard() {
        // Kinds cycle in declaration order, so 20 seeds give 7 caltrops, 7 shards and 6 clots.
        for (int i = 0; i < SEEDS; i++) {
            Litter p = new Litter();
            p.kind = Kind.values()[i % Kind.values().length];
            // along lies between 10% and 96% of span. Because the front reaches span exactly at
            // sweepEnd, the sweep reaches every piece by then.
            p.along = span * (0.10 + 0.86 * rnd.nextDouble());
            p.across = (rnd.nextDouble() * 2.0 - 1.0) * halfWidth * 0.86;
            // Clots are half again as large as the other kinds; the random factor ranges from 0.7
            // to 1.4.
            p.size = (float) (size() * (p.kind == Kind.CLOT ? 0.30 : 0.20) * (0.7 + rnd.nextDouble() * 0.7));

            // sd is perpendicular to the spin axis, with a fixed fallback when the axis is nearly
            // vertical. Crossing back gives planeN, a second direction perpendicular to the axis.
            p.spinAxis = new Vec3(rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5, rnd.nextDouble() - 0.5).normalize();
            Vec3 sd = p.spinAxis.cross(UP);
            if (sd.lengthSqr() < 1.0e-6) sd = new Vec3(1, 0, 0);
            p.planeN = p.spinAxis.cross(sd.normalize());
            p.spin = rnd.nextDouble() * Math.PI * 2.0;
            // Spin in radians per tick, from 0.18 to 0.44. It is later multiplied by 2.1 on tear
            // and by 1.5 at the throw.
            p.rate = 0.18 + rnd.nextDouble() * 0.26;

            // prev starts equal to pos so the first interpolated frame does not draw a jump.
            p.pos = restPoint(p);
            p.prev = p.pos;
            p.vel = Vec3.ZERO;
            litter.add(p);
        }
    }

    /** Resting spot of a piece of litter on the board, lifted off the ground by its size. */
    private Vec3 restPoint(Litter p) {
        // The 0.7 * size lift matches the floor used in carry(), so bouncing litter settles at the
        // same height it rested at.
        return origin.add(forward.scale(p.along))
                .add(lateral.scale(p.across))
                .add(0.0, p.size * 0.7, 0.0);
    }

    /**
     * Each piece passes through here at most once, because both callers check loose first. It
     * launches at 55% of the front's mean speed, with a small sideways jitter and an upward kick
     * of 0.09 to 0.18.
     */
    private void tear(Litter p) {
        p.loose = true;
        p.torn = age;
        p.vel = forward.scale(speed * 0.55)
                .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.10))
                .add(0.0, 0.09 + rnd.nextDouble() * 0.09, 0.0);
        p.rate *= 2.1;

        switch (p.kind) {
            case CALTROP -> sound(p.pos, SoundEvents.COPPER_HIT, 0.35f, 1.3f + rnd.nextFloat() * 0.5f);
            case SHARD -> sound(p.pos, SoundEvents.GLASS_BREAK, 0.30f, 1.2f + rnd.nextFloat() * 0.5f);
            case CLOT -> sound(p.pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.30f, 0.8f + rnd.nextFloat() * 0.4f);
        }
        // A couple of motes where it came loose.
        for (int i = 0; i < 2; i++) {
            mote(p.pos.add(jitter(p.size)),
                    forward.scale(0.07).add(0.0, 0.04, 0.0).add(jitter(0.02)),
                    9 + rnd.nextInt(5), 0.04f, AIR_PALE, tint(p.kind), 0.002f, 0.95f);
        }
    }

    /**
     * Secondary mote colour per kind, used when a piece tears loose.
     */
    private int tint(Kind kind) {
        return switch (kind) {
            case CALTROP -> RUST;
            case SHARD -> PANE;
            case CLOT -> CLOT;
        };
    }

    /** Resting litter follows the board; loose litter flies, and is dropped once its life runs out. */
    private void carry() {
        // Until the throw, loose pieces gain 0.035 forward per tick so they keep pace with the
        // front; after it they only fall and slow.
        double drive = thrown ? 0.0 : 0.035;
        Iterator<Litter> it = litter.iterator();
        while (it.hasNext()) {
            Litter p = it.next();
            if (!p.loose) {
                // Resting pieces are recomputed from their board coordinates; prev = pos keeps
                // their interpolation flat.
                p.prev = p.pos;
                p.pos = restPoint(p);
                continue;
            }
            p.prev = p.pos;
            // Gravity 0.01 per tick, then 1.5% drag. A piece launched at 0.46 forward moves (0.46
            // + 0.035) * 0.985, about 0.49, on the next tick.
            p.vel = p.vel.add(forward.scale(drive)).add(0.0, -0.01, 0.0).scale(0.985);
            p.pos = p.pos.add(p.vel);
            p.spin += p.rate;
            // Bounce off the ground at resting height.
            double floor = origin.y + p.size * 0.7;
            if (p.pos.y < floor) {
                p.pos = new Vec3(p.pos.x, floor, p.pos.z);
                // The bounce keeps 35% of the vertical speed and points it upward; horizontal
                // speed passes through unchanged.
                p.vel = new Vec3(p.vel.x, Math.abs(p.vel.y) * 0.35, p.vel.z);
            }
            // Removed exactly when the renderers' life fraction reaches zero; the iterator's
            // remove avoids a concurrent modification error.
            if (age - p.torn >= litterLife) it.remove();
        }
    }

    // --- Timeline ----------------------------------------------------------

    /** Front's travel offset ahead of origin, along forward, at (smooth) tick t. */
    private double frontOffset(float t) {
        // Zero until the stroke. Across the sweep the offset eases in as span * k * (0.45 +
        // 0.55k), so k = 0.5 gives about 0.36 span and k = 1 gives span. Past the end it creeps on
        // at 30% of span per sweep length, so k = 1.5 gives 1.15 span.
        if (t <= strokeTick) return 0.0;
        double k = (double) (t - strokeTick) / Math.max(1, sweepEnd - strokeTick);
        if (k > 1.0) return span * (1.0 + (k - 1.0) * 0.30);
        return span * k * (0.45 + 0.55 * k);
    }

    /**
     * Linear fade from 1 at sweepEnd to 0 at clearEnd; with marks 32 and 46, t = 39 gives 0.5.
     */
    private float frontFade(float t) {
        if (t <= sweepEnd) return 1.0f;
        return Math.max(0.0f, 1.0f - (t - sweepEnd) / Math.max(1, clearEnd - sweepEnd));
    }

    /** Point on the front at lateral u [-1,1] and travel offset. */
    private Vec3 frontPoint(double u, double offset) {
        // The bulge is bow at u = 0 and zero at u = ±1, bowing the middle of the front forward;
        // halfWidth 8 gives bow 1.76.
        double bulge = (1.0 - u * u) * bow;
        return origin.add(forward.scale(offset + bulge)).add(lateral.scale(u * halfWidth));
    }

    // --- Simulation ---------------------------------------------------------

    @Override
    protected void onTick() {
        // Decays every tick; it falls below the ring's 0.04 cutoff 26 ticks after the throw.
        heave *= 0.88f;

        if (age == 1) {
            gatherSelf(0.5f);
            sound(origin, SoundEvents.BREEZE_INHALE, 0.65f, 0.85f);
            sound(center(), SoundEvents.PHANTOM_FLAP, 0.45f, 0.7f);
        }

        if (age < beatTick) {
            // Gather strength climbs from 0.35 toward 0.9 as age approaches beatTick.
            gatherSelf(0.35f + 0.55f * (age / (float) beatTick));
        }

        // One-off burst at the stroke: sounds, a shake, 14 air motes just ahead of the user and 10
        // low dust puffs.
        if (age == strokeTick) {
            thrustSelf(0.0f);
            sound(center(), SoundEvents.ENDER_DRAGON_FLAP, 0.85f, 0.95f);
            sound(center(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.75f, 0.7f);
            sound(center(), SoundEvents.WIND_CHARGE_THROW, 0.7f, 0.75f);
            traumaNear(0.12f, 22.0);
            for (int i = 0; i < 14; i++) {
                double u = rnd.nextDouble() * 2.0 - 1.0;
                Vec3 at = origin.add(forward.scale(0.6 + rnd.nextDouble()))
                        .add(lateral.scale(u * size() * 0.9))
                        .add(0.0, 0.2 + rnd.nextDouble() * frontH, 0.0);
                mote(at, forward.scale(0.12 + rnd.nextDouble() * 0.10).add(jitter(0.03)),
                        10 + rnd.nextInt(6), 0.045f, AIR_PALE, SHEAR, 0.002f, 0.96f);
            }
            for (int i = 0; i < 10; i++) {
                Vec3 spot = origin.add(lateral.scale((rnd.nextDouble() * 2.0 - 1.0) * size() * 1.1))
                        .add(forward.scale(0.3 + rnd.nextDouble() * 0.9));
                puff(spot.add(0.0, 0.05, 0.0),
                        forward.scale(0.05 + rnd.nextDouble() * 0.06).add(0.0, 0.02, 0.0),
                        18 + rnd.nextInt(10), 0.35f, 0.04f, CLOT_DEEP, 0.30f);
            }
        }

        if (age == beatTick) {
            sound(origin, SoundEvents.BREEZE_IDLE_AIR, 0.55f, 0.6f);
            sound(origin, SoundEvents.BREEZE_SHOOT, 0.9f, 0.6f);
        }

        // While the front sweeps forward it tears loose every piece of litter it reaches.
        if (age > strokeTick && age <= sweepEnd) {
            braceSelf(0.45f);
            traumaNear(0.05f, 26.0);
            double head = frontOffset(age);

            Vec3 at = frontPoint(0.0, head).add(0.0, frontH * 0.5, 0.0);
            if (age % 3 == 0) sound(at, SoundEvents.WIND_CHARGE_THROW, 0.30f, 0.6f + rnd.nextFloat() * 0.35f);
            if (age % 5 == 0) sound(at, SoundEvents.BREEZE_DEFLECT, 0.25f, 0.55f + rnd.nextFloat() * 0.3f);

            for (Litter p : litter) {
                // frontOffset only grows during the sweep, so a piece is torn on the first tick
                // the head passes its along distance.
                if (!p.loose && head >= p.along) tear(p);
            }
            for (int i = 0; i < 2; i++) {
                // Motes spawn anywhere across the front, up to 1.6 blocks behind the head.
                Vec3 spot = frontPoint(rnd.nextDouble() * 2.0 - 1.0, head - rnd.nextDouble() * 1.6);
                mote(spot.add(0.0, 0.08 + rnd.nextDouble() * frontH * 0.7, 0.0),
                        forward.scale(speed * 0.4).add(0.0, 0.03, 0.0).add(jitter(0.02)),
                        9 + rnd.nextInt(5), 0.045f, AIR_PALE, SHEAR, 0.003f, 0.95f);
            }
        }

        // Runs once, on the first tick at or after sweepEnd and after the sweep step of the same
        // tick.
        if (age >= sweepEnd && !thrown) {
            thrown = true;
            heave = 1.0f;
            swaySelf(2, 9.0f);
            sound(frontPoint(0.0, span), SoundEvents.BREEZE_DEFLECT, 0.8f, 0.6f);
            sound(frontPoint(0.0, span), SoundEvents.WIND_CHARGE_BURST.value(), 0.75f, 0.9f);
            sound(frontPoint(0.0, span), SoundEvents.GLASS_BREAK, 0.5f, 0.85f);
            sound(frontPoint(0.0, span), SoundEvents.CHAIN_PLACE, 0.45f, 0.8f);
            traumaNear(0.12f, 26.0);
            for (Litter p : litter) {
                if (!p.loose) tear(p);
                // Overwrites the velocity of every piece, already loose or just torn, with a
                // stronger upward launch; the tear sound and the torn stamp stay.
                p.vel = forward.scale(0.42 + rnd.nextDouble() * 0.20)
                        .add(lateral.scale((rnd.nextDouble() - 0.5) * 0.14))
                        .add(0.0, 0.30 + rnd.nextDouble() * 0.20, 0.0);
                // Stacks on the tear multiplier, so a piece ends up spinning 2.1 * 1.5 = 3.15
                // times its seeded rate.
                p.rate *= 1.5;
            }
            for (int i = 0; i < 18; i++) {
                Vec3 spot = frontPoint(rnd.nextDouble() * 2.0 - 1.0, span);
                mote(spot.add(0.0, 0.2 + rnd.nextDouble() * frontH, 0.0),
                        forward.scale(0.22 + rnd.nextDouble() * 0.18).add(0.0, 0.14 + rnd.nextDouble() * 0.12, 0.0),
                        14 + rnd.nextInt(10), 0.05f, AIR_PALE, SHEAR, 0.004f, 0.96f);
            }
        }

        // Every fourth tick until clearEnd, a soft gust sounds at the front's current position as
        // it creeps on.
        if (thrown && age % 4 == 0 && age < clearEnd) {
            sound(frontPoint(0.0, frontOffset(age)), SoundEvents.WIND_CHARGE_THROW, 0.22f,
                    0.9f + rnd.nextFloat() * 0.4f);
        }

        // Runs last so motion applies after this tick's tears and throw.
        carry();
    }

    // --- Rendering ---------------------------------------------------------

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        // t is a fractional tick, so every shape here moves smoothly between simulation ticks. The
        // front and streaks draw only from the stroke until the fade drops to 0.02.
        drawGather(buffer, cam, t);
        drawStroke(buffer, cam, t);
        float f = frontFade(t);
        if (t >= strokeTick && f > 0.02f) {
            drawFront(buffer, cam, camLeft, camUp, t, f);
            drawStreaks(buffer, cam, camLeft, camUp, t, f);
        }
        drawGlints(buffer, cam, camLeft, camUp, t);
    }

    /** The inhale: two curved walls sweeping in from the sides toward the ground ahead. */
    private void drawGather(VertexConsumer buffer, Vec3 cam, float t) {
        // Visible from tick 1 to two ticks past the stroke. It ramps to full by strokeTick, then
        // fades out over two ticks; with strokeTick 8, t = 4.5 gives ramp 0.5.
        if (t < 1.0f || t >= strokeTick + 2.0f) return;
        float ramp = Math.min(1.0f, (t - 1.0f) / Math.max(1, strokeTick - 1));
        float a = 0.35f * ramp * fade;
        if (t > strokeTick) a *= Math.max(0.0f, 1.0f - (t - strokeTick) / 2.0f);
        if (a <= 0.02f) return;

        double r = size() * 0.9;
        float h = (float) (frontH * 0.35);
        // s = -1 and s = +1 mirror the wall to both sides. Each starts at radius r beside the user
        // and bends inward and forward; the last segment, at 1.15 radians, ends about 41% of r
        // from the centre line.
        for (int s = -1; s <= 1; s += 2) {
            Vec3 prev = origin.add(lateral.scale(s * r));
            for (int i = 1; i <= GATHER_SEGS; i++) {
                double k = i / (double) GATHER_SEGS;
                double ang = k * 1.15;
                Vec3 next = origin.add(lateral.scale(s * r * Math.cos(ang)))
                        .add(forward.scale(r * Math.sin(ang) + k * size() * 0.45));
                FxGeometry.wall(buffer, cam, prev, next, h, AIR, AIR_PALE, a, a * 0.25f);
                prev = next;
            }
        }
    }

    /** The stroke: a pair of arcs on each side, widening and sinking as they fade. */
    private void drawStroke(VertexConsumer buffer, Vec3 cam, float t) {
        // k runs from 0 to 1 over strokeLife ticks after the stroke. The arcs sink from centre
        // height to just above the ground, widen from 0.7 to 2.2 times size() and lose opacity.
        float k = (t - strokeTick) / strokeLife;
        if (k <= 0.0f || k >= 1.0f) return;
        float a = (1.0f - k) * fade;
        // atan2(-x, z) inverts the formula in facingOf, recovering the facing yaw in radians.
        float yaw = (float) Math.atan2(-forward.x, forward.z);
        Vec3 at = center();
        double y = origin.y + 0.06 + (at.y - origin.y) * (1.0 - k);

        for (int s = -1; s <= 1; s += 2) {
            // Left and right arcs get mirrored ranges with a gap between them around the forward
            // direction.
            float from = s < 0 ? -2.0f : 0.25f;
            float to = s < 0 ? -0.25f : 2.0f;
            FxGeometry.arc(buffer, cam, at.x, y, at.z, yaw, from, to,
                    (float) (size() * (0.7 + k * 1.5)), (float) (frontH * 0.45 * (1.0 - k * 0.6)),
                    STROKE_GREY, 0.6f * a, 16);
            FxGeometry.arc(buffer, cam, at.x, y + frontH * 0.08, at.z, yaw, from, to,
                    (float) (size() * (0.7 + k * 1.5) * 1.07), (float) (frontH * 0.18),
                    0xFFFFFFFF, 0.45f * a, 16);
        }
    }

    /**
     * The front: a row of panels along the bowed front line, each with a swelling roll,
     * a paler inner roll, two trailing walls behind it and a pale line at its foot.
     */
    private void drawFront(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                           float t, float f) {
        // The offset is recomputed at the smooth tick, so the front glides instead of stepping
        // once per tick.
        double offset = frontOffset(t);
        double rollY = frontH * 0.42;
        float rollR = (float) (frontH * 0.30);
        float a = f * fade;

        Vec3 prev = frontPoint(-1.0, offset);
        for (int i = 1; i <= PANELS; i++) {
            // u steps from -1 to 1 in steps of 1/6; prev carries the last endpoint, so
            // neighbouring panels share edges.
            double u = -1.0 + 2.0 * i / PANELS;
            Vec3 next = frontPoint(u, offset);
            // A travelling wave between 0.84 and 1.16 ripples the roll's thickness along the
            // front.
            double swell = 1.0 + 0.16 * Math.sin(u * 3.4 + t * 0.55);

            // Outer roll, inner roll, two walls trailing behind, and a pale line at the foot.
            FxGeometry.cylinder(buffer, cam,
                    prev.add(0.0, rollY, 0.0), next.add(0.0, rollY, 0.0),
                    (float) (rollR * swell), (float) (rollR * swell), ROLL_SIDES,
                    AIR, AIR_PALE, 0.34f * a, 0.22f * a);
            // The inner roll's opacity pulses between 0.02 and 0.34 of the front alpha.
            float spin = 0.18f + 0.16f * (float) Math.sin(t * 0.9 + u * 3.0);
            Vec3 off = forward.scale(rollR * 0.45);
            FxGeometry.cylinder(buffer, cam,
                    prev.add(0.0, rollY, 0.0).add(off), next.add(0.0, rollY, 0.0).add(off),
                    (float) (rollR * swell * 0.55), (float) (rollR * swell * 0.55), ROLL_SIDES,
                    AIR_PALE, AIR, spin * a, spin * 0.6f * a);
            // The walls sit behind the front, 0.55 front heights back and then 0.5 block further,
            // with the farther one shorter and fainter.
            FxGeometry.wall(buffer, cam,
                    prev.subtract(forward.scale(frontH * 0.55)), next.subtract(forward.scale(frontH * 0.55)),
                    (float) (frontH * swell), AIR, SHEAR, 0.22f * a, 0.0f);
            FxGeometry.wall(buffer, cam,
                    prev.subtract(forward.scale(frontH * 0.55 + 0.5)), next.subtract(forward.scale(frontH * 0.55 + 0.5)),
                    (float) (frontH * swell * 0.8), AIR, SHEAR, 0.1f * a, 0.0f);

            FxGeometry.segment(buffer, cam, camLeft, camUp,
                    prev.add(0.0, 0.05, 0.0), next.add(0.0, 0.05, 0.0),
                    (float) (frontH * 0.10), AIR_PALE, 0.45f * a);
            prev = next;
        }

        // The ring grows from 0.3 to the full halfWidth as heave decays, and fades with it. It
        // only shows while the front itself is drawn.
        if (heave > 0.04f) {
            // A ring widening above the front after the throw.
            Vec3 mid = frontPoint(0.0, offset);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, mid.add(0.0, frontH * 0.7, 0.0),
                    (float) (halfWidth * (0.3 + (1.0f - heave) * 0.7)),
                    (float) (frontH * 0.12), AIR_PALE, 0.4f * heave * fade, 30);
        }
    }

    /**
     * Drift streaks riding the front: ribbons that start at the front and trail back,
     * their tails curling up over the roll. Streaks drifting too far ahead are skipped.
     */
    private void drawStreaks(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                             float t, float f) {
        double offset = frontOffset(t);
        double rollY = frontH * 0.42;
        // Each streak spans two front heights; with 5 points, neighbouring points are half a front
        // height apart.
        double step = frontH * 2.0 / (STREAK_POINTS - 1);
        Vec3[] pts = new Vec3[STREAK_POINTS];

        for (int i = 0; i < STREAKS; i++) {
            // The lead sways ±0.5 around its rest value.
            double lead = streakLead[i] + Math.sin(t * 0.18 + streakPhase[i]) * 0.5;
            if (lead > frontH * 1.5) continue;
            for (int m = 0; m < STREAK_POINTS; m++) {
                Vec3 p = frontPoint(streakU[i], offset + lead - m * step)
                        .add(0.0, streakHeight[i] + Math.sin(m * 0.8 + streakPhase[i]) * frontH * 0.08, 0.0);
                // The tail curls up and back over the roll.
                if (m >= 3) p = p.add(0.0, rollY * 1.4, 0.0).subtract(forward.scale(frontH * 0.6));
                pts[m] = p;
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts,
                    (float) (frontH * 0.075), 0.020f, AIR_PALE, SHEAR, 0.55f * f * fade, 0.0f);
        }
    }

    /** Bright highlights on loose litter as it tumbles. */
    private void drawGlints(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Fraction of the current tick already elapsed, clamped to 0 to 1, used to blend prev
        // toward pos.
        float partial = Math.max(0.0f, Math.min(1.0f, t - age));

        for (Litter p : litter) {
            if (!p.loose) continue;
            Vec3 at = p.prev.lerp(p.pos, partial);
            // Same life clock as carry(). Alpha stays full until life drops below 0.625, then
            // falls linearly to 0.
            float life = 1.0f - (t - p.torn) / litterLife;
            if (life <= 0.0f) continue;
            float a = Math.min(1.0f, life * 1.6f) * fade;

            switch (p.kind) {
                case CALTROP -> {
                    caltropGlint(buffer, cam, at, p, a);
                    FxGeometry.starBurst(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                            0.22f, 0.07f, 4, AIR_PALE, RUST, 0.28f * a, (float) p.spin);
                }
                case SHARD -> {
                    Vec3 arm = spinArm(p);
                    FxGeometry.segment(buffer, cam, camLeft, camUp,
                            at.subtract(arm.scale(p.size)), at.add(arm.scale(p.size)),
                            p.size * 0.25f, PANE, 0.55f * a);
                }
                case CLOT -> FxGeometry.puff(buffer, cam, camLeft, camUp, at.x, at.y, at.z,
                        p.size * 0.65f, CLOT, CLOT_DEEP, 0.18f * a, 8);
            }
        }
    }

    /** Bright tips on the caltrop's four spikes. */
    private void caltropGlint(VertexConsumer buffer, Vec3 cam, Vec3 at, Litter p, float alpha) {
        Vec3 arm = spinArm(p);
        Vec3 other = p.planeN;
        float rod = p.size * 0.09f;
        for (int k = 0; k < 3; k++) {
            // Three arms 120 degrees apart in the plane of arm and planeN, turning at half the
            // spin rate; a fourth spike lies along spinAxis. Only the outer part of each spike is
            // lit, from 0.70 to 1.18 of size.
            double a = 2.0 * Math.PI / 3.0 * k + p.spin * 0.5;
            Vec3 axis = arm.scale(Math.cos(a)).add(other.scale(Math.sin(a))).normalize();
            FxGeometry.cylinder(buffer, cam, at.add(axis.scale(p.size * 0.70)), at.add(axis.scale(p.size * 1.18)),
                    rod, rod * 0.25f, 4, RUST, AIR_PALE, 0.45f * alpha, 0.90f * alpha);
        }
        FxGeometry.cylinder(buffer, cam, at.add(p.spinAxis.scale(p.size * 0.62)), at.add(p.spinAxis.scale(p.size * 1.08)),
                rod, rod * 0.25f, 4, RUST, AIR_PALE, 0.45f * alpha, 0.90f * alpha);
    }

    /** Unit vector in the litter's spin plane, turning as it spins. */
    private Vec3 spinArm(Litter p) {
        // side is perpendicular to spinAxis, falling back to lateral when the axis is vertical. At
        // spin 0 the arm points along side, and at a quarter turn along spinAxis.
        Vec3 side = p.spinAxis.cross(UP);
        if (side.lengthSqr() < 1.0e-6) side = lateral;
        side = side.normalize();
        return side.scale(Math.cos(p.spin)).add(p.spinAxis.scale(Math.sin(p.spin))).normalize();
    }

    /**
     * Draws every piece of litter, resting or loose, into the second buffer. Resting pieces get
     * 0.92 of the fade; loose pieces also fade out over the last 45% of their life.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp,
                              float t) {
        if (fade <= 0.03f) return;
        float partial = Math.max(0.0f, Math.min(1.0f, t - age));

        for (Litter p : litter) {
            Vec3 at = p.prev.lerp(p.pos, partial);
            float a = 0.92f * fade;
            if (p.loose) {
                float life = 1.0f - (t - p.torn) / litterLife;
                if (life <= 0.0f) continue;
                a *= Math.min(1.0f, life * 2.2f);
            }

            switch (p.kind) {
                case CALTROP -> caltrop(fog, cam, at, p, a);
                case SHARD -> shard(fog, cam, at, p, a);
                case CLOT -> {
                    FxGeometry.sphereBand(fog, cam, at, spinArm(p), p.size, -1.57f, 1.57f,
                            2, 7, CLOT_DEEP, CLOT, a * 0.6f, a * 0.45f);
                    FxGeometry.sphereBand(fog, cam, at, spinArm(p), p.size * 1.25f, -1.57f, 1.57f,
                            3, 7, CLOT_DEEP, CLOT, a * 0.25f, a * 0.18f);
                }
            }
        }
    }

    /**
     * The body mirrors caltropGlint: three shards at 120 degrees plus one along spinAxis. Each
     * starts a quarter size behind the centre, so the spikes cross at the middle.
     */
    private void caltrop(VertexConsumer fog, Vec3 cam, Vec3 at, Litter p, float alpha) {
        Vec3 arm = spinArm(p);
        Vec3 other = p.planeN;
        for (int k = 0; k < 3; k++) {
            double a = 2.0 * Math.PI / 3.0 * k + p.spin * 0.5;
            Vec3 axis = arm.scale(Math.cos(a)).add(other.scale(Math.sin(a))).normalize();
            FxGeometry.shard(fog, cam, at.subtract(axis.scale(p.size * 0.25)), at.add(axis.scale(p.size)),
                    p.size * 0.26f, RUST_DARK, RUST, alpha);
        }
        FxGeometry.shard(fog, cam, at.subtract(p.spinAxis.scale(p.size * 0.25)), at.add(p.spinAxis.scale(p.size * 0.9)),
                p.size * 0.24f, RUST_DARK, RUST, alpha);
    }

    /**
     * The pane is a quad 1.1 size wide at the +arm end and 0.8 size at the -arm end. Bars along
     * those two short edges, the thicker on the wider end, make the rim.
     */
    private void shard(VertexConsumer fog, Vec3 cam, Vec3 at, Litter p, float alpha) {
        Vec3 arm = spinArm(p);
        Vec3 other = p.planeN;
        // A broadside shard: one pane face tilting as it spins, rimmed bars at the edges.
        Vec3 a0 = at.add(arm.scale(p.size)).add(other.scale(p.size * 0.55));
        Vec3 a1 = at.add(arm.scale(p.size)).subtract(other.scale(p.size * 0.55));
        Vec3 a2 = at.subtract(arm.scale(p.size)).subtract(other.scale(p.size * 0.40));
        Vec3 a3 = at.subtract(arm.scale(p.size)).add(other.scale(p.size * 0.40));
        FxGeometry.quadFace(fog, cam, a0.x, a0.y, a0.z, a1.x, a1.y, a1.z, a2.x, a2.y, a2.z, a3.x, a3.y, a3.z,
                PANE_DEEP, alpha * 0.75f);
        FxGeometry.cylinder(fog, cam, a0, a1, p.size * 0.11f, p.size * 0.11f, 4, PANE, PANE_DEEP, alpha, alpha);
        FxGeometry.cylinder(fog, cam, a2, a3, p.size * 0.09f, p.size * 0.09f, 4, PANE, PANE_DEEP, alpha, alpha);
    }
}
