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
 * Baton Pass, a self cast.
 *
 * <p>Gold motes and rings gather around the caster into a baton held in front of the chest. The
 * baton is tossed up, tumbling end over end, hangs near the apex, then falls to the floor. A light
 * column opens under it as it falls; on landing the column flares and beads drop down it, leaving
 * small rings where they hit the floor.
 *
 * <p>The baton is drawn as a shaft with a white core, rounded caps at both ends and a band around
 * the middle.
 */
final class BatonPassFx extends AbstractSelfFx {

    // --- palette (ARGB ints) ---
    private static final int GOLD = 0xFFFFF4D0;     // warm cream-gold
    private static final int PALE_GOLD = 0xFFFFEFB4;
    private static final int CREAM = 0xFFFFF8E4;
    private static final int WHITE = 0xFFFFFFFF;

    // --- timeline (ticks @ 44-tick nominal) ---
    private static final int NOMINAL_TICKS = 44;
    private static final int GATHER_N = 14;   // end of the gather, the baton is thrown
    private static final int APEX_N = 22;     // top of the throw
    private static final int PASS_N = 28;     // start of the fall, the column opens
    private static final int LAND_N = 34;     // latest landing

    // --- geometry ---
    private static final int GATHER_RINGS = 3;
    private static final int GATHER_HOOPS = 2;
    private static final int GATHER_STRANDS = 4;
    private static final int STRAND_POINTS = 8;
    private static final int TRAIL_POINTS = 12;
    private static final int BEADS = 14;
    private static final int BEAD_LIFE = 8;
    private static final float BEAD_FALL = 6.0F;
    private static final int BEADS_PER_TICK = 3;
    private static final int SPEND_LIFE = 4;
    private static final int COLUMN_SIDES = 14;
    private static final float COLUMN_OPEN = 5.0F;   // ticks the shaft takes to bloom
    private static final float SPIN_RATE = 0.46F;    // airborne roll, rad/tick
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    /** A bead dropping down the column after the landing. */
    private static final class Bead {
        Vec3 pos;
        Vec3 vel;
        int born;
        float size;
        int color;
    }

    /** A ring left where a bead hit the floor. */
    private static final class Spend {
        Vec3 at;
        int born;
        int color;
    }

    /** Recent baton positions, newest first. */
    private final List<Vec3> trail = new ArrayList<>();

    private final List<Bead> beads = new ArrayList<>();
    private final List<Spend> spent = new ArrayList<>();

    // --- beat boundaries (ticks) ---
    private final int gatherEnd;
    /** Top of the throw. */
    private final int apexTick;
    private final int passStart;   // -> fall
    private final int landBy;

    // --- state ---
    private Vec3 front = new Vec3(1, 0, 0);
    private Vec3 baton;     // baton position
    private Vec3 batonVel = Vec3.ZERO;
    private double floorY;
    private double climb;
    private double fall;
    private float spin;
    private float forge;
    private float column;
    private float flare;
    private float batonLight = 1.0F;
    private boolean tossed;
    private boolean opened;
    private boolean landed;
    private int beadsSent;

    BatonPassFx(Entity user, Vec3 feet, float scale, int durationTicks) {
        super(user, feet, scale, durationTicks);
        // Nominal beats scale to the real duration, then each later beat is pushed at least a few
        // ticks past the one before. This keeps a short duration from collapsing the phases:
        // beat(22) and beat(14) can round to the same tick when the duration is small.
        this.gatherEnd = beat(GATHER_N);
        this.apexTick = Math.max(gatherEnd + 4, beat(APEX_N));
        this.passStart = Math.max(apexTick + 2, beat(PASS_N));
        this.landBy = Math.max(passStart + 6, beat(LAND_N));
        this.floorY = feet().y;
        this.baton = center().add(0, size() * 0.12, 0);
    }

    /** A nominal-timeline beat, stretched/shrunk to the duration actually in play. */
    private int beat(int nominalTicks) {
        // Scales linearly and rounds, never below tick 1. With a 22-tick duration, beat(14) =
        // round(14 * 22 / 44) = 7.
        return Math.max(1, Math.round(nominalTicks * duration / (float) NOMINAL_TICKS));
    }

    /** The hold point in front of the chest, used until the throw. */
    private Vec3 hold() {
        return orbAnchor(center().add(front.scale(size() * 0.45)).add(0, size() * 0.12, 0));
    }

    private float batonLength() {
        return (float) Math.max(0.6, size() * 0.55);
    }

    private float batonRadius() {
        return batonLength() * 0.17F;
    }

    /** The baton's long axis, turning in the plane of the facing direction and up. */
    private Vec3 batonAxis(float partialTick) {
        // Moves the axis forward from the last ticked spin by the partial-tick offset, at the
        // rate the tick spin turns in the current phase: slow in the hand, the airborne roll in
        // flight, and none after landing.
        float rate = landed ? 0.0F : tossed ? SPIN_RATE : 0.115F;
        double a = spin + (partialTick - age) * rate;
        return front.scale(Math.cos(a)).add(0, Math.sin(a), 0).normalize();
    }

    private Vec3 columnFoot() {
        return new Vec3(baton.x, floorY + 0.04, baton.z);
    }

    /** Full height of the light column. */
    private float columnHeight() {
        return (float) Math.max(3.0, size() * 1.8);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    @Override
    protected void onTick() {
        // On the first tick the facing direction and floor height are taken from the current
        // entity, so the effect faces where the caster turned. When there is no target, yaw 0 is
        // used.
        if (age == 1) {
            floorY = feet().y;
            Entity e = targetEntity();
            double yaw = Math.toRadians(e != null ? e.getYRot() : 0);
            // The yaw in degrees becomes a horizontal unit vector: yaw 0 faces +Z and yaw 90 faces
            // -X.
            front = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
            baton = hold();
            sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7F, 0.8F);
            sound(center(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.6F, 0.9F);
        }

        // ---- gather: motes stream in toward the hold point ----
        if (age <= gatherEnd) {
            // The pull grows from 0.35 to 0.9 over the gather. This divides by gatherEnd, which
            // beat() keeps at 1 or more.
            cupSelf(0.35F + 0.55F * ((float) age / gatherEnd));
            forge = age / (float) gatherEnd;
            baton = hold();
            for (int i = 0; i < 2; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                double r = size() * (1.5 - forge * 0.9);
                Vec3 at = center().add(Math.cos(a) * r, (rnd.nextDouble() - 0.5) * height() * 0.7, Math.sin(a) * r);
                mote(at, baton.subtract(at).normalize().scale(0.14 + forge * 0.1),
                        10, 0.06F, rnd.nextBoolean() ? GOLD : CREAM, PALE_GOLD, 0.0F, 0.96F);
            }
            // a rising chime every third tick while it winds up
            if (age % 3 == 0) {
                sound(center(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.45F, 0.8F + forge * 0.8F);
            }
            if (age == gatherEnd) {
                sound(baton, SoundEvents.CONDUIT_ACTIVATE, 0.8F, 1.3F);
                sound(baton, SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, 1.5F);
                for (int i = 0; i < 14; i++) {
                    mote(baton, jitter(0.2), 10, 0.06F, WHITE, GOLD, 0.0F, 0.92F);
                }
            }
            spin += 0.115F;        // slow turning in the hand, speeds up below
            // No throw, fall or landing logic runs during the gather. Beads, spent rings and flare
            // therefore stay untouched until it ends.
            return;
        }

        // ---- the throw: the baton leaves the hand and climbs ----
        if (!tossed) {
            tossed = true;
            thrustSelf(0.0F);
            swaySelf(1, 10.0F);
            // Constant deceleration chosen so the baton climbs about rise0 and stops near apexTick.
            int rise = Math.max(1, apexTick - gatherEnd);
            double rise0 = size() * 1.1 + 1.2; // height of the climb
            // Chosen so that starting at climb * rise and losing climb each tick stops the rise
            // after `rise` ticks, about rise0 up. For rise0 = 2.3 and rise = 8 this gives climb =
            // 4.6 / 64 ≈ 0.072 and a start speed of about 0.575.
            climb = 2.0 * rise0 / (rise * rise);
            // a slight forward drift so it doesn't go straight up
            batonVel = front.scale(0.03).add(0, climb * rise, 0);
            sound(baton, SoundEvents.PLAYER_ATTACK_SWEEP, 0.8F, 1.5F);
            sound(baton, SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, 1.8F);
            sound(baton, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6F, 1.6F);
        }
        if (!landed) {
            spin += SPIN_RATE;     // end over end while airborne

            if (age <= apexTick) {
                // Subtracted before the move, so the baton rises by climb * (rise - k) on the k-th
                // tick and comes to rest at apexTick.
                batonVel = batonVel.add(0, -climb, 0);  // decelerates to the apex
            } else if (age < passStart) {
                // hang near the apex: damp whatever velocity is left
                batonVel = batonVel.scale(0.45);
            } else {
                // The fall acceleration is worked out once, on the first falling tick, from the
                // height the baton reached. Later ticks reuse it, because fall stays positive from
                // then on.
                if (fall <= 0) {
                    // constant acceleration that covers the drop in n ticks: fall * n(n+1)/2 = drop
                    double drop = baton.y - (floorY + batonLength() * 0.5);
                    // At least two ticks, so a compressed timeline cannot divide by zero or ask
                    // for a one-tick drop.
                    int n = Math.max(2, landBy - passStart);
                    // A floor of 0.02 keeps the baton moving down even when it is already at or
                    // below the landing height. In that case drop is zero or negative.
                    fall = Math.max(0.02, 2.0 * drop / (n * (n + 1)));
                }
                batonVel = batonVel.add(0, -fall, 0);
            }
            baton = baton.add(batonVel);

            // Newest position goes first, and the list is capped at TRAIL_POINTS entries, dropping
            // the oldest from the end.
            trail.add(0, baton);
            while (trail.size() > TRAIL_POINTS) {
                trail.remove(trail.size() - 1);
            }
            if (age % 2 == 0) {
                mote(baton.add(jitter(0.12)), jitter(0.02), 10, 0.055F, GOLD, PALE_GOLD, 0.004F, 0.95F);
            }
        }

        // ---- the column opens under the baton as the fall begins ----
        if (age >= passStart && !opened) {
            opened = true;
            sound(columnFoot(), SoundEvents.CONDUIT_ACTIVATE, 0.9F, 1.2F);
            sound(columnFoot(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, 1.4F);
        }
        if (opened) {
            column = Math.min(1.0F, column + 1.0F / COLUMN_OPEN);
        }

        // ---- landing: snap to the floor, flare and burst ----
        if (opened && !landed && (baton.y <= floorY + batonLength() * 0.5 || age >= landBy)) {
            landed = true;
            flare = 1.0F;
            // Snaps to the rest height, so the baton never ends up below the floor from
            // overshooting.
            baton = new Vec3(baton.x, floorY + batonLength() * 0.5, baton.z);
            batonVel = Vec3.ZERO;
            if (!trail.isEmpty()) {
                // The newest trail point moves to the snapped spot so the ribbon ends at the
                // resting baton.
                trail.set(0, baton);
            }
            crushSelf();
            sound(columnFoot(), SoundEvents.CONDUIT_ACTIVATE, 0.9F, 0.9F);
            sound(columnFoot(), SoundEvents.EXPERIENCE_ORB_PICKUP, 0.9F, 1.4F);
            sound(columnFoot(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.5F, 1.8F);
            traumaNear(0.08F, 18.0);
            for (int i = 0; i < 16; i++) {
                double a = rnd.nextDouble() * Math.PI * 2.0;
                Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a));
                mote(columnFoot().add(out.scale(0.4)).add(0, 0.1, 0),
                        out.scale(0.16 + rnd.nextDouble() * 0.12).add(0, 0.05, 0),
                        14 + rnd.nextInt(8), 0.07F, GOLD, CREAM, 0.01F, 0.94F);
            }
        }
        if (landed) {
            // The baton fades by 28% per tick after landing. This fade also dims the trail.
            batonLight *= 0.72F;
            // release beads down the column, a few per tick up to BEADS in total
            for (int i = 0; i < BEADS_PER_TICK && beadsSent < BEADS; i++) {
                sendBead();
            }
            if (age % 4 == 0) {
                sound(columnFoot(), SoundEvents.NOTE_BLOCK_PLING.value(), 0.35F, 1.1F + beadsSent * 0.05F);
            }
        }

        advanceBeads();
        spent.removeIf(s -> age - s.born > SPEND_LIFE);
        // Decays every tick, including before the landing sets it to 1.
        flare *= 0.86F;
    }

    private void sendBead() {
        beadsSent++;
        Bead b = new Bead();
        double a = rnd.nextDouble() * Math.PI * 2.0;
        double r = Math.max(0.2, size() * 0.28) * (0.4 + rnd.nextDouble() * 0.6);
        Vec3 foot = columnFoot();
        b.pos = foot.add(Math.cos(a) * r, columnHeight() * (0.55 + rnd.nextDouble() * 0.45), Math.sin(a) * r);
        double up = b.pos.y - (floorY + 0.06);
        // Speed is set so a bead falls its height in about BEAD_FALL ticks, with at least 0.1 per
        // tick.
        b.vel = new Vec3(0, -Math.max(0.1, up / BEAD_FALL), 0);
        b.born = age;
        b.size = (float) (size() * (0.07 + rnd.nextDouble() * 0.05));
        b.color = beadsSent % 4 == 0 ? WHITE : GOLD;
        beads.add(b);
    }

    private void advanceBeads() {
        // The explicit iterator allows removal while looping.
        Iterator<Bead> it = beads.iterator();
        while (it.hasNext()) {
            Bead b = it.next();
            b.pos = b.pos.add(b.vel);
            // A bead reaching the floor leaves a spent ring. One that outlives BEAD_LIFE first is
            // removed with no ring.
            if (b.pos.y <= floorY + 0.06) {
                Spend s = new Spend();
                s.at = new Vec3(b.pos.x, floorY + 0.03, b.pos.z);
                s.born = age;
                s.color = b.color;
                spent.add(s);
                sound(s.at, SoundEvents.NOTE_BLOCK_PLING.value(), 0.4F, 1.3F);
                it.remove();
            } else if (age - b.born > BEAD_LIFE) {
                it.remove();
            }
        }
    }

    /**
     * Draw order puts the column under the trail and baton, and the beads last.
     */
    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        drawGather(buffer, cam, camLeft, camUp, t);
        drawColumn(buffer, cam, camLeft, camUp, t);
        drawTrail(buffer, cam, camLeft, camUp);
        drawBaton(buffer, cam, camLeft, camUp, t);
        drawBeads(buffer, cam, t);
    }

    private void drawGather(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // The gather art is drawn only before the throw and once forge has built up a little.
        if (tossed || forge <= 0.02F) {
            return;
        }
        // t is the partial-tick age here. Clamping keeps k in 0..1 past the end of the gather.
        float k = clamp01(t / gatherEnd);
        float a = (1.0F - k * 0.5F) * fade;
        Vec3 f = feet();
        for (int i = 0; i < GATHER_RINGS; i++) {
            double y = f.y + height() * (0.18 + i * 0.32);
            float r = (float) (size() * (1.5 - k * 1.15) * (1.0 - i * 0.12));
            FxGeometry.ring(buffer, cam, f.x, y, f.z, r, 0.22F, (i % 2 == 0) ? GOLD : CREAM, 0.45F * a, 30);
        }
        // camera-facing arcs circling the body, shrinking as the gather completes
        for (int i = 0; i < GATHER_HOOPS; i++) {
            float r = (float) (size() * (1.2 - k * 0.85));
            MoveFxDraw.camArc(buffer, cam, camLeft, camUp, center(), r, 0.18F, PALE_GOLD, 0.4F * a, 20,
                    t * 0.08 + i * Math.PI, t * 0.08 + i * Math.PI + Math.PI * 0.8);
        }
        // spiral strands running from the body toward the hold point
        Vec3 anchor = hold();
        Vec3 mid = center();
        double sz = size();
        double hgt = height();
        Vec3[] strand = new Vec3[STRAND_POINTS];
        for (int s = 0; s < GATHER_STRANDS; s++) {
            double base = s * (Math.PI / 2.0) + t * 0.1;
            for (int i = 0; i < STRAND_POINTS; i++) {
                double u = i / (double) (STRAND_POINTS - 1);
                double turn = base + u * 2.2;
                double r = sz * (1.35 - k * 1.0) * (1.0 - u);
                strand[i] = anchor.lerp(mid, 1.0 - u).add(
                        Math.cos(turn) * r,
                        (0.5 - u) * hgt * 0.35 * (1.0F - k),
                        Math.sin(turn) * r);
            }
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, strand, 0.16F, 0.05F,
                    GOLD, WHITE, 0.3F * a, 0.75F * a);
        }
    }

    private void drawBaton(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Alpha rises with forge during the gather, then is cut by batonLight after landing. Below
        // 0.02 nothing is drawn.
        float a = (0.35F + 0.65F * forge) * batonLight * fade;
        if (a <= 0.02F) {
            return;
        }
        // the tumble is a rotation of this axis
        Vec3 axis = batonAxis(t);
        // shaft with a white core, rounded caps at both ends and a band around the middle
        float half = batonLength() * 0.5F;
        float r = batonRadius();
        Vec3 end0 = baton.subtract(axis.scale(half));
        Vec3 end1 = baton.add(axis.scale(half));
        FxGeometry.cylinder(buffer, cam, end0, end1, r, r, 10, GOLD, PALE_GOLD, 0.75F * a, 0.75F * a);
        FxGeometry.cylinder(buffer, cam, end0, end1, r * 0.42F, r * 0.42F, 8, WHITE, WHITE, 0.95F * a, 0.95F * a);
        FxGeometry.sphereBand(buffer, cam, end0, axis, r * 1.35F, -HALF_PI, HALF_PI, 2, 10,
                CREAM, WHITE, 0.85F * a, 0.85F * a);
        FxGeometry.sphereBand(buffer, cam, end1, axis, r * 1.35F, -HALF_PI, HALF_PI, 2, 10,
                CREAM, WHITE, 0.85F * a, 0.85F * a);
        FxGeometry.sphereBand(buffer, cam, baton, axis, r * 1.5F, -0.22F, 0.22F, 1, 10,
                WHITE, PALE_GOLD, 0.7F * a, 0.7F * a);
    }

    private void drawTrail(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp) {
        // A ribbon needs at least two points.
        if (trail.size() < 2) {
            return;
        }
        FxGeometry.ribbon(buffer, cam, camLeft, camUp, trail.toArray(new Vec3[0]),
                batonRadius() * 1.6F, 0.03F, CREAM, GOLD, 0.8F * batonLight * fade, 0.0F);
    }

    private void drawColumn(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (column <= 0.02F) {
            return;
        }
        Vec3 foot = columnFoot();
        float h = columnHeight() * column;
        Vec3 top = foot.add(0, h, 0);
        float r = (float) Math.max(0.35, size() * 0.34);
        float a = column * fade;
        // the shaft: gold walls, a white core and a cap on top
        FxGeometry.cylinder(buffer, cam, foot, top, r * 1.7F, r * 1.1F, COLUMN_SIDES, GOLD, PALE_GOLD,
                0.35F * a, 0.05F * a);
        FxGeometry.cylinder(buffer, cam, foot, top, r * 0.7F, r * 0.45F, 10, WHITE, CREAM, 0.55F * a, 0.1F * a);
        FxGeometry.disc(buffer, cam, top, new Vec3(0, 1, 0), r * 1.9F, 18, CREAM, GOLD, 0.35F * a, 0.0F);
        // ground ring at the foot of the column
        FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.02, foot.z, r * 2.0F, 0.3F, GOLD, 0.55F * a, 30);

        if (flare > 0.03F) {
            float spread = 1.0F - flare;
            // landing shockwave spreading along the ground
            FxGeometry.ring(buffer, cam, foot.x, foot.y + 0.05, foot.z, r * (1.5F + spread * 7.0F), 0.55F,
                    CREAM, 0.7F * flare * fade, 40);
            // and a camera-facing ring just above the foot
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, foot.add(0, 0.4, 0), r * (1.0F + spread * 4.5F), 0.24F,
                    WHITE, 0.55F * flare * fade, 32);
        }
    }

    private void drawBeads(VertexConsumer buffer, Vec3 cam, float t) {
        // expanding rings where beads hit the floor
        for (Spend s : spent) {
            // Each ring grows and fades over SPEND_LIFE ticks. Entries older than that are removed
            // in onTick.
            float k = clamp01((t - s.born) / (float) SPEND_LIFE);
            float r = (float) (size() * (0.25 + 0.35 * k));
            FxGeometry.ring(buffer, cam, s.at.x, s.at.y, s.at.z, r, 0.22F, s.color, 0.6F * (1.0F - k) * fade, 24);
        }
        // falling beads with a short streak above them
        for (Bead b : beads) {
            float k = (t - b.born) / (float) BEAD_LIFE;
            float a = (1.0F - clamp01(k)) * fade;
            if (a <= 0.02F) {
                continue;
            }
            FxGeometry.sphereBand(buffer, cam, b.pos, new Vec3(0, 1, 0), b.size, -HALF_PI, HALF_PI, 2, 8,
                    b.color, WHITE, 0.9F * a, 0.9F * a);
            FxGeometry.cylinder(buffer, cam, b.pos.add(0, b.size * 3.0, 0), b.pos,
                    b.size * 0.25F, b.size * 0.7F, 6, b.color, WHITE, 0.0F, 0.6F * a);
        }
    }
}
