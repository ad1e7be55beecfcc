/*
 * Animates nine tumbling leaves that rise around the source, fly scheduled three-leg paths to the
 * impact point, then fall and lie on the target's floor. The constructor rescales the nominal
 * phase marks to the actual duration and gives each leaf its own launch, corner and connect ticks.
 * onTick plays phase sounds while age is within fallEnd and then advances every leaf every tick,
 * and advance drives each leaf through the states unlaunched, flying, connected and landed. Corner
 * turns add chevrons, and the last leaf's connection sets finishGlow, which renderCore turns into
 * a fading ring, chevrons and burst; renderDark fills the leaf faces.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Magical Leaf. Nine leaves rise around the caster, then each flies its own bent path: out to a
 * first corner, across to a second corner near the target, then onto the impact point, every
 * corner marked with a short-lived chevron. Each leaf strikes the target on arrival; the last one
 * triggers the finishing ring and burst. Connected leaves fall to the floor and their rims and
 * colors dull away.
 */
final class MagicalLeafFx extends AbstractMoveFx {

    /**
     * Packed ARGB with full alpha; the face and back colors renderDark blends toward LEAF_DULL
     * after connection.
     */
    private static final int LEAF_GREEN = 0xFF4E9B34;
    private static final int LEAF_DARK  = 0xFF1F4A18;
    private static final int LEAF_DULL  = 0xFF5E6B45; // color a connected leaf fades toward
    private static final int VEIN       = 0xFFCDF58F;

    /** Nominal tempo; beat() scales every phase to the actual duration. */
    private static final int NOMINAL_TICKS   = 46;
    /**
     * Phase marks on the 46-tick scale; the constructor converts each with beat() and then
     * enforces a minimum gap between phases.
     */
    private static final int LIFT_END_N      = 14;
    private static final int CONNECT_START_N = 30;
    private static final int CONNECT_END_N   = 38;
    private static final int FALL_END_N      = 46;
    private static final int LEAVES = 9;
    /**
     * Capacity of each leaf's trail buffer; once full, the oldest point is shifted out.
     */
    private static final int TRAIL = 14;
    /**
     * Ticks a corner chevron takes to fade from full to nothing.
     */
    private static final float CHEVRON_TICKS = 12f;
    private static final double FLIGHT_FLOOR = 0.3; // leaves never fly below this much above the floor
    private static final int FINISH_CHEVRONS = 6;

    /**
     * Per-leaf state: flying, connected and landed are set in that order and never cleared.
     * cornerA is absolute, but offsetB is relative to targetCenter so the second corner follows
     * the target.
     */
    private static final class Leaf {
        Vec3 pos, vel, spinAxis, cornerA, offsetB;
        Vec3[] trail = new Vec3[TRAIL];
        int trailLen;
        float size, spin, spinRate, hue;
        int launchAt, cornerAAt, cornerBAt, connectAt, connectedAt;
        boolean flying, connected, landed;
    }

    /**
     * A corner mark: knee position, two unit arm directions, and the tick it was made, used for
     * fading.
     */
    private static final class Chevron {
        Vec3 at, armIn, armOut;
        float hue;
        int born;
    }

    private final List<Leaf> leaves = new ArrayList<>();
    private final List<Chevron> chevrons = new ArrayList<>();
    /**
     * Set to 1 when the last leaf connects and multiplied by 0.88 each tick.
     */
    private float finishGlow;

    /**
     * Absolute tick marks derived once from duration; each is forced at least a few ticks after
     * the one before.
     */
    private final int liftEnd, connectStart, connectEnd, fallEnd;

    MagicalLeafFx(Vec3 source, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        // Worked example for duration 23: liftEnd = max(4, 7) = 7, connectStart = max(15, 15) =
        // 15, connectEnd = max(23, 19) = 23, fallEnd = max(28, min(23, 23)) = 28, so the minimum
        // gaps can push fallEnd past duration.
        liftEnd      = Math.max(4, beat(LIFT_END_N));
        connectStart = Math.max(liftEnd + 8, beat(CONNECT_START_N));
        connectEnd   = Math.max(connectStart + LEAVES - 1, beat(CONNECT_END_N));
        fallEnd      = Math.max(connectEnd + 5, Math.min(duration, beat(FALL_END_N)));

        for (int i = 0; i < LEAVES; i++) {
            Leaf l = new Leaf();
            // 0.698 radians per index spreads the nine leaves over almost a full turn around the
            // aim, at a random radius of 0.35 to 0.7 times scale.
            l.pos = source.add(aroundAim(i * 0.698).scale((0.35 + rnd.nextDouble() * 0.35) * scale))
                        .add(dir.scale(0.2 * scale));
            l.vel = dir.scale(0.05);
            l.spinAxis = aroundAim(rnd.nextDouble() * Math.PI * 2);
            l.size = (0.26f + rnd.nextFloat() * 0.10f) * scale;
            l.spin = rnd.nextFloat() * 6.28f;
            // Random spin direction with a magnitude of 0.16 to 0.30 radians per tick.
            l.spinRate = (rnd.nextBoolean() ? 1 : -1) * (0.16f + rnd.nextFloat() * 0.14f);
            l.hue = i / (float) LEAVES;
            // Leaves launch one tick apart just after the lift phase, so leaf 8 leaves eight ticks
            // after leaf 0.
            l.launchAt = liftEnd + i;
            // Staggered connect, at least six ticks after the leaf's launch.
            l.connectAt = Math.max(l.launchAt + 6, connectStart + i);
            // Corner schedule relative to each leaf's own launch.
            int run = l.connectAt - l.launchAt;
            // At duration 46, leaf 0 has launchAt 14 and connectAt 30, so run is 16 and each of
            // the first two legs takes round(6) ticks: cornerA at 20, cornerB at 26, then 4 ticks
            // to impact.
            l.cornerAAt = l.launchAt + Math.max(2, Math.round(run * 0.375f));
            l.cornerBAt = l.cornerAAt + Math.max(2, Math.round(run * 0.375f));
            // These clamps keep the order cornerA < cornerB < connectAt when run is short, so each
            // leg has at least one tick.
            if (l.cornerBAt >= l.connectAt) l.cornerBAt = l.connectAt - 1;
            if (l.cornerAAt >= l.cornerBAt) l.cornerAAt = l.cornerBAt - 1;
            leaves.add(l);
        }
    }

    /**
     * Maps a nominal tick n to the real duration by proportion, rounded and never below 1; for
     * example, 30 at duration 23 gives 15.
     */
    private int beat(int n) { return Math.max(1, Math.round(n * duration / (float) NOMINAL_TICKS)); }
    /**
     * The target's box size, with a floor of 0.9 so the corner distances and proximity radii stay
     * usable for tiny targets.
     */
    private double span() { return Math.max(0.9, targetBox.getSize()); }
    private double floorY() { return targetBox.minY; }
    /** Lifts a point to at least FLIGHT_FLOOR above the target's floor. */
    private Vec3 above(Vec3 p) { return p.y >= floorY() + FLIGHT_FLOOR ? p : new Vec3(p.x, floorY() + FLIGHT_FLOOR, p.z); }

    @Override
    protected void onTick() {
        // Decays before leaves advance, so a glow set by the last connection this tick stays at
        // full strength until the next tick.
        finishGlow *= 0.88f;
        // Only sounds and the lift are gated by phase; leaves keep advancing after fallEnd.
        if (age <= fallEnd) {
            if (age == 1) {
                sound(source, SoundEvents.GRASS_BREAK, 0.6f, 0.8f);
                sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.55f, 1.5f);
            }
            if (age <= liftEnd) {
                liftAct();
            } else {
                // Fires once, on the first tick after the lift.
                if (age == liftEnd + 1) thrustSelf(0.0f);
                if (age <= connectStart && age % 4 == 0)
                    sound(source.add(dir.scale(surfaceDist * 0.45)), SoundEvents.WIND_CHARGE_THROW,
                            0.24f, 1.7f + rnd.nextFloat() * 0.25f);
                // Soft landing sounds once all leaves have connected.
                if (age > connectEnd && age % 5 == 0)
                    sound(ground(), SoundEvents.MOSS_BREAK, 0.22f, 0.85f + rnd.nextFloat() * 0.2f);
            }
        }
        // Runs every tick regardless of phase; leaves that have not launched return early inside
        // advance.
        for (int i = 0; i < LEAVES; i++) advance(leaves.get(i), i);
    }

    /**
     * Runs only while age ≤ liftEnd: leaves drift up 0.012 times scale per tick with small jitter,
     * and every second tick one random leaf emits a mote.
     */
    private void liftAct() {
        gatherSelf(0.5f);
        if (age % 3 == 0) sound(source, SoundEvents.AZALEA_LEAVES_BREAK, 0.22f, 1.2f + rnd.nextFloat() * 0.6f);
        for (Leaf l : leaves) l.pos = l.pos.add(0, 0.012 * scale, 0).add(jitter(0.01));
        if (age % 2 == 0) {
            Leaf l = leaves.get(rnd.nextInt(LEAVES));
            mote(l.pos, jitter(0.03), 8, 0.045f * scale, hue(l.hue), VEIN, -0.002f, 0.94f);
        }
    }

    /**
     * Per-tick state machine for one leaf. Spin always advances. Connected leaves fall under
     * gravity with damping until they hit the floor, and flying leaves are steered leg by leg
     * toward their next scheduled point.
     */
    private void advance(Leaf l, int index) {
        l.spin += l.spinRate;
        if (l.landed) return; // landed leaves stay put
        if (l.connected) {
            // Gravity of 0.03 per tick, then 7% damping, applied to the scatter velocity set in
            // connect.
            l.vel = l.vel.add(0, -0.03, 0).scale(0.93);
            l.pos = l.pos.add(l.vel);
            double floor = floorY() + 0.05;
            if (l.pos.y <= floor) {
                l.pos = new Vec3(l.pos.x, floor, l.pos.z);
                Vec3 lie = new Vec3(l.vel.x, 0, l.vel.z);
                // The horizontal part of the fall velocity becomes the lie direction; if it is
                // nearly zero, the horizontal aim is used so leafOutline still has an along axis.
                l.vel = lie.lengthSqr() > 1.0E-6 ? lie.normalize() : new Vec3(dir.x, 0, dir.z).normalize();
                l.spinAxis = new Vec3(0, 1, 0);
                l.spin = 0;             // lie flat along the direction it fell
                l.spinRate = 0;         // and stop spinning
                l.landed = true;
            }
            // After connecting, the trail shrinks by one point every second tick until it is gone.
            if (l.trailLen > 0 && age % 2 == 0) {
                System.arraycopy(l.trail, 1, l.trail, 0, l.trailLen - 1);
                l.trailLen--;
            }
            return;
        }
        // One-time launch setup: picks both corner targets and plays a chime whose pitch rises
        // with index.
        if (!l.flying) {
            if (age < l.launchAt) return;
            l.flying = true;
            // First corner: out along a fanned horizontal direction.
            Vec3 spread = aroundAim(index * 0.698);
            Vec3 radial = new Vec3(spread.x, 0, spread.z);
            if (radial.lengthSqr() > 1.0E-6) radial = radial.normalize();
            else {
                Vec3 flank = new Vec3(-dir.z, 0, dir.x);
                radial = flank.lengthSqr() > 1.0E-6 ? flank.normalize() : new Vec3(1, 0, 0);
            }
            // The first corner lies 1.15 to 2.0 spans out; offsetB reuses that direction at 55–95%
            // of the same distance.
            double out = (1.15 + rnd.nextDouble() * 0.85) * span();
            l.cornerA = above(l.pos.add(radial.scale(out)));
            // Second corner: a per-leaf offset from the target center, so the legs spread out.
            l.offsetB = radial.scale(out * (0.55 + rnd.nextDouble() * 0.40));
            sound(source, SoundEvents.NOTE_BLOCK_CHIME.value(), 0.42f, 0.90f + index * 0.11f);
        }

        // Steer the remaining distance at the current corner so every leg lands on schedule.
        Vec3 goal; int due;
        // Legs are chosen by tick, not by arrival: after cornerAAt the leaf heads for cornerB even
        // if it was held up by the floor clamp.
        if (age <= l.cornerAAt) { goal = l.cornerA; due = l.cornerAAt; }
        else if (age <= l.cornerBAt) { goal = cornerB(l); due = l.cornerBAt; }
        else { goal = impactPoint; due = l.connectAt; }
        Vec3 was = l.vel;
        Vec3 step = goal.subtract(l.pos);
        // Ticks remaining including this one, so at age == due the leaf covers the whole remaining
        // gap. For example, 6 units away with 3 ticks left gives a velocity of 2 per tick.
        int left = Math.max(1, due - age + 1);
        // When the leaf already sits on its goal, a small forward velocity keeps along defined for
        // the outline.
        l.vel = step.lengthSqr() > 1.0E-9 ? step.scale(1.0 / left) : dir.scale(0.05);
        // On the first tick of a new leg, was still holds the previous leg's velocity, so the
        // chevron gets both the incoming and outgoing directions.
        if (age == l.cornerAAt + 1 || age == l.cornerBAt + 1) stampCorner(l, was);

        l.pos = above(l.pos.add(l.vel)); // kept above the flight floor
        // The trail is filled in order, oldest first; once full, it shifts left and puts the
        // newest point at the end.
        if (l.trailLen < TRAIL) l.trail[l.trailLen++] = l.pos;
        else { System.arraycopy(l.trail, 1, l.trail, 0, TRAIL - 1); l.trail[TRAIL - 1] = l.pos; }

        // Early connection is allowed only on the final leg, when within about 0.42 spans (the
        // square root of 0.18) of the impact point; otherwise it happens at connectAt.
        boolean close = age > l.cornerBAt && l.pos.distanceToSqr(impactPoint) < 0.18 * span() * span();
        if (close || age >= l.connectAt) connect(l, index);
    }

    /** Second corner: target center plus this leaf's offset, kept above the flight floor. */
    private Vec3 cornerB(Leaf l) { return above(targetCenter.add(l.offsetB)); }

    /**
     * Skips when either velocity is near zero, since normalize would have no direction to give.
     */
    private void stampCorner(Leaf l, Vec3 wasVel) {
        if (wasVel.lengthSqr() < 1.0E-9 || l.vel.lengthSqr() < 1.0E-9) return;
        Chevron ch = new Chevron();
        ch.at = l.pos;
        ch.armIn = wasVel.normalize().scale(-1); // the arm that came in
        ch.armOut = l.vel.normalize();           // the arm it leaves along
        ch.hue = l.hue;
        ch.born = age;
        chevrons.add(ch);
        sound(ch.at, SoundEvents.NOTE_BLOCK_BIT.value(), 0.26f, 1.75f + l.hue * 0.2f);
    }

    /**
     * Marks the leaf connected once, moves it to a scattered spot near the impact point, and gives
     * it a backward and sideways pop with 0.06 upward. Only index 8 triggers the finisher; the
     * others play lighter hits.
     */
    private void connect(Leaf l, int index) {
        l.connected = true;
        l.connectedAt = age;
        // Close any last gap in the trail up to the impact point.
        if (l.pos.distanceToSqr(impactPoint) > 0.6 * span() * span()) {
            if (l.trailLen < TRAIL) l.trail[l.trailLen++] = impactPoint;
            else { System.arraycopy(l.trail, 1, l.trail, 0, TRAIL - 1); l.trail[TRAIL - 1] = impactPoint; }
        }
        l.pos = impactPoint.add(jitter(0.18 * span())); // touchdown scatter keeps it off the other leaves' exact spots
        Vec3 away = dir.scale(-(0.10 + rnd.nextDouble() * 0.10))
                .add(aroundAim(rnd.nextDouble() * Math.PI * 2).scale(0.12 + rnd.nextDouble() * 0.12));
        l.vel = away.add(0, 0.06, 0);
        // The finisher keys on the last index, not on the last leaf to arrive; leaf 8 has the
        // latest connectAt, but the early proximity check can change arrival order.
        boolean last = index == LEAVES - 1;
        if (last) {
            finishGlow = 1f;
            sound(impactPoint, SoundEvents.GENERIC_EXPLODE.value(), 0.85f, 1.55f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 1.1f);
            sound(impactPoint, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.7f, 1.4f);
            traumaNear(0.7f, 28);
            strikeTarget(1.3f, AbstractMoveFx.React.SNAP);
        } else {
            sound(impactPoint, SoundEvents.GLASS_PLACE, 0.38f, 1.55f + index * 0.06f);
            sound(impactPoint, SoundEvents.PLAYER_ATTACK_CRIT, 0.32f, 1.25f + index * 0.05f);
            traumaNear(0.07f, 18);
            strikeTarget(0.35f, AbstractMoveFx.React.SNAP);
        }
        // Eight motes burst along 1.6 times the pop direction, with a slight upward drift value
        // and 12 to 19 ticks of life.
        for (int i = 0; i < 8; i++)
            mote(l.pos, away.scale(1.6).add(jitter(0.14)), 12 + rnd.nextInt(8),
                    0.055f * scale, hue(l.hue), VEIN, 0.014f, 0.95f);
    }

    /**
     * Draws in layers: chevrons first, then each leaf's trail and rim, then the finisher while
     * finishGlow is above 0.04, which is about 25 ticks at 0.88 decay per tick.
     */
    @Override
    protected void renderCore(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        drawChevrons(buf, cam, partialTick);
        for (Leaf l : leaves) {
            drawTrail(buf, cam, camLeft, camUp, l);
            drawRim(buf, cam, camLeft, camUp, l, partialTick);
        }
        if (finishGlow > 0.04f) {
            // Grows from 0 to nearly 1 as the glow decays, so the ring radius expands from 0.35 to
            // about 2.25 spans.
            float spread = 1f - finishGlow;
            MoveFxDraw.camRing(buf, cam, camLeft, camUp, impactPoint, (float) (span() * (0.35 + spread * 1.9)),
                    0.12f * scale, hue(partialTick * 0.03f % 1f), 0.6f * finishGlow * fade, 26);
            float arm = (float) (span() * (0.35 + 0.55 * spread));
            for (int i = 0; i < FINISH_CHEVRONS; i++) {
                // Six chevrons spaced π/3 apart, slowly rotating with partialTick; each has arms
                // 0.9 radians to either side of its knee angle.
                double a = Math.PI / 3 * i + partialTick * 0.05;
                Vec3 knee = impactPoint.add(aroundAim(a).scale(span() * (0.35 + 0.85 * spread)));
                Vec3 armIn = knee.add(aroundAim(a + 0.9).scale(arm));
                // The outgoing arm is pulled back against dir by 35% of the arm length, giving the
                // chevrons a slant along the aim.
                Vec3 armOut = knee.add(aroundAim(a - 0.9).scale(arm)).subtract(dir.scale(arm * 0.35));
                int c = hue((i / (float) FINISH_CHEVRONS + partialTick * 0.03f) % 1f);
                FxGeometry.shard(buf, cam, knee, armIn, 0.07f * scale * finishGlow, c, VEIN, 0.85f * finishGlow * fade);
                FxGeometry.shard(buf, cam, knee, armOut, 0.07f * scale * finishGlow, c, VEIN, 0.85f * finishGlow * fade);
            }
            FxGeometry.starBurst(buf, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.3f * scale * finishGlow, 0.09f * scale, 6, VEIN, -1, 0.28f * finishGlow * fade, partialTick * 0.2f);
        }
    }

    /**
     * Each segment's width and alpha grow with k, so the head is widest and brightest; the alpha
     * rises as k squared.
     */
    private void drawTrail(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, Leaf l) {
        if (l.trailLen < 2) return;
        for (int i = 0; i < l.trailLen - 1; i++) {
            float k = i / (float) (l.trailLen - 1); // 0 tail → 1 head
            int c = hue((l.hue + k * 0.75f) % 1f);
            // Bright thin core over a wide dim wash, both fading toward the tail.
            float a = k * k * 0.9f * fade;
            // The wide dim wash is drawn first and the narrow bright core second, over the same
            // segment.
            FxGeometry.segment(buf, cam, camLeft, camUp, l.trail[i], l.trail[i + 1], 0.13f * scale * k, c, 0.22f * a);
            FxGeometry.segment(buf, cam, camLeft, camUp, l.trail[i], l.trail[i + 1], 0.045f * scale * k, c, 0.85f * a);
        }
    }

    /**
     * Draws the outline base→left→tip→right→base with a thinner vein from base to tip, and hides
     * it once dull has nearly reached 1.
     */
    private void drawRim(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, Leaf l, float partialTick) {
        float a = (1f - dull(l, partialTick)) * fade;
        if (a <= 0.02f) return;
        Vec3[] p = leafOutline(l, partialTick);
        int c = hue((l.hue + partialTick * 0.02f) % 1f);
        // Point indices come from leafOutline: 0 base, 1 tip, 2 left, 3 right, 4 ridge.
        FxGeometry.segment(buf, cam, camLeft, camUp, p[0], p[2], 0.035f * scale, c, 0.95f * a);
        FxGeometry.segment(buf, cam, camLeft, camUp, p[2], p[1], 0.035f * scale, c, 0.95f * a);
        FxGeometry.segment(buf, cam, camLeft, camUp, p[1], p[3], 0.035f * scale, c, 0.95f * a);
        FxGeometry.segment(buf, cam, camLeft, camUp, p[3], p[0], 0.035f * scale, c, 0.95f * a);
        FxGeometry.segment(buf, cam, camLeft, camUp, p[0], p[1], 0.02f * scale, VEIN, 0.8f * a);
    }

    /** 0 → 1 over six ticks after a leaf connects. */
    private float dull(Leaf l, float partialTick) {
        return l.connected ? Math.max(0f, Math.min(1f, (partialTick - l.connectedAt) / 6f)) : 0f;
    }

    /**
     * Chevron arm length and width scale with span; chevrons are kept in the list after fading,
     * and are just skipped once k ≤ 0.02.
     */
    private void drawChevrons(VertexConsumer buf, Vec3 cam, float partialTick) {
        double s = span();
        float w = (float) (0.06 * s);
        float len = (float) (0.35 * s);
        for (Chevron ch : chevrons) {
            // Uses partialTick as a tick count comparable with born; k falls linearly from 1 to 0
            // over CHEVRON_TICKS.
            float k = 1f - Math.max(0f, partialTick - ch.born) / CHEVRON_TICKS;
            if (k <= 0.02f) continue;
            int c = hue((ch.hue + 0.12f) % 1f);
            FxGeometry.shard(buf, cam, ch.at, ch.at.add(ch.armIn.scale(len)), w, c, VEIN, 0.85f * k * fade);
            FxGeometry.shard(buf, cam, ch.at, ch.at.add(ch.armOut.scale(len)), w, c, VEIN, 0.85f * k * fade);
        }
    }

    /**
     * Fills each leaf as two quads sharing the base–ridge–tip spine; the face moves fully to
     * LEAF_DULL as the leaf dulls, while the back moves only halfway.
     */
    @Override
    protected void renderDark(VertexConsumer buf, Vec3 cam, Vector3f camLeft, Vector3f camUp, float partialTick) {
        for (Leaf l : leaves) {
            Vec3[] p = leafOutline(l, partialTick);
            float dull = dull(l, partialTick);
            int face = FxGeometry.lerpColor(LEAF_GREEN, LEAF_DULL, dull);
            int back = FxGeometry.lerpColor(LEAF_DARK, LEAF_DULL, dull * 0.5f);
            float a = 0.92f * fade;
            // The face quad runs base, left, tip, ridge and the back runs base, ridge, tip, right,
            // so the two halves meet along the raised ridge.
            FxGeometry.quadFace(buf, cam, p[0].x, p[0].y, p[0].z, p[2].x, p[2].y, p[2].z, p[1].x, p[1].y, p[1].z,
                    p[4].x, p[4].y, p[4].z, face, a);
            FxGeometry.quadFace(buf, cam, p[0].x, p[0].y, p[0].z, p[4].x, p[4].y, p[4].z, p[1].x, p[1].y, p[1].z,
                    p[3].x, p[3].y, p[3].z, back, a);
        }
    }

    /** Five-point tumbling leaf outline in world space: base, tip, left, right, ridge. */
    private Vec3[] leafOutline(Leaf l, float partialTick) {
        // Builds an orthonormal frame: along is the flight direction, across is perpendicular to
        // the spin axis, and fold is perpendicular to both.
        Vec3 axis = l.spinAxis.lengthSqr() < 1.0E-9 ? new Vec3(0, 1, 0) : l.spinAxis.normalize();
        Vec3 along = l.vel.lengthSqr() > 1.0E-6 ? l.vel.normalize() : dir;
        Vec3 across = along.cross(axis);
        // When along is parallel to the axis the cross product vanishes, so world up is used
        // instead.
        across = across.lengthSqr() < 1.0E-6 ? along.cross(new Vec3(0, 1, 0)) : across.normalize();
        Vec3 fold = along.cross(across).normalize();
        // Interpolates spin within the current tick by taking at most one tick's worth of spinRate
        // past age.
        double sp = l.spin + l.spinRate * Math.max(0f, Math.min(1f, partialTick - age));
        // Rotates the width direction and the ridge direction by sp within the across–fold plane;
        // after landing, spin is 0, so wide equals across.
        Vec3 wide = across.scale(Math.cos(sp)).add(fold.scale(Math.sin(sp)));
        Vec3 rise = across.scale(-Math.sin(sp)).add(fold.scale(Math.cos(sp)));
        Vec3 base = l.pos.subtract(along.scale(l.size));
        Vec3 tip = l.pos.add(along.scale(l.size * 1.25));
        Vec3 left = l.pos.add(wide.scale(l.size * 0.55));
        Vec3 right = l.pos.subtract(wide.scale(l.size * 0.55));
        Vec3 ridge = l.pos.add(rise.scale(l.size * 0.16));
        return new Vec3[]{base, tip, left, right, ridge};
    }

    /**
     * Fully saturated hue wheel with channels between 56 and 255, and wraps any real h into [0,
     * 1). For example, h = 0.25 gives x = 1.5, i = 1, f = 0.5 and dim = 155, which yields RGB
     * (155, 255, 56).
     */
    private static int hue(float h) {
        float x = (h - (float) Math.floor(h)) * 6f;
        int i = (int) x;
        float f = x - i;
        // mid ramps from lo to hi and dim ramps from hi to lo across each sixth of the wheel.
        int hi = 255, lo = 56, mid = (int) (lo + (hi - lo) * f), dim = (int) (hi - (hi - lo) * f);
        int rgb = switch (i) {
            case 0 -> (hi << 16) | (mid << 8) | lo;
            case 1 -> (dim << 16) | (hi << 8) | lo;
            case 2 -> (lo << 16) | (hi << 8) | mid;
            case 3 -> (lo << 16) | (dim << 8) | hi;
            case 4 -> (mid << 16) | (lo << 8) | hi;
            default -> (hi << 16) | (lo << 8) | dim;
        };
        return 0xFF000000 | rgb;
    }
}
