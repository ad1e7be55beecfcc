package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;
import com.telvivel.mod.rig.RigGestures;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Vine Whip. The caster coils a vine while sap glows along its edge, reaches
 * out and lashes the target. On contact: a crack and star-burst at the
 * impact, a dark welt held on the struck body, splinter motes, stripped
 * leaves that tumble to the ground and rest, and a soil scuff under a
 * grounded target.
 * ## Layers
 *   - fog: welt, soil scuff, tumbling leaves.
 *   - core: sap edge, impact crack + star-burst, welt heat shards.
 */
final class VineWhipFx extends AbstractMoveFx {

    private static final int VINE = 0xFF2A6E2C;         // vine body
    private static final int VINE_DEEP = 0xFF123A15;    // dark vine green
    private static final int SEAM = 0xFF9BE05C;         // sap seam
    private static final int LEAF = 0xFF4FA83A;         // leaf green
    private static final int PALE = 0xFFF3FFE4;         // pale highlight
    private static final int WELT_DARK = 0xFF2A1C14;    // welt bruise
    private static final int SOIL = 0xFF3A2C1E;         // crushed-soil scuff

    // nominal cast length the beats are authored against
    private static final int NOMINAL = 42;
    private static final int COIL_END = 11;
    private static final int LASH_NOMINAL = 21;
    // the lash lands within this fraction window of the duration
    private static final float CONTACT_MIN = 0.46f;
    private static final float CONTACT_MAX = 0.62f;
    private static final float PUNCH_CONTACT = 0.46f;
    private static final int LEAD = 1;                  // tick the coil starts

    private static final int STING_NOMINAL = 32;

    private static final double WELT_RUN = 0.46;        // welt length x reach
    private static final double WELT_SLANT = -0.62;     // welt slant around the aim
    private static final int WELT_POINTS = 6;
    private static final float WELT_HOT = 6f;
    private static final float CRACK_TICKS = 9f;
    private static final int CRACK_SIDES = 16;
    private static final double TEAR_SPAN = 1.05;
    private static final int LEAVES = 14;
    private static final double LEAF_GRAVITY = 0.012;
    private static final double LEAF_DRAG = 0.905;
    private static final double LEAF_SWAY = 0.09;
    private static final double LEAF_SKID = 0.22;       // horizontal speed kept on landing
    private static final double LEAF_REST = 0.04;       // resting lift above the ground
    private static final double GROUND_CLEAR = 0.5;     // max gap for a target to count as grounded
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    private static final class Fleck {
        Vec3 pos, prev, vel, roll, drift; float size; double phase; int age, life;
        /** Ground height under the fleck, cached while it falls; NaN while rising. */
        double floor = Double.NaN; boolean resting;
    }

    private final Entity user;          // the caster
    private final int coilEnd;
    private final int lashTick;
    private final int stingEnd;
    private final float markLife;
    private final List<Fleck> flecks = new ArrayList<>();

    private float sap;                    // edge glow, rising while coiled
    private boolean coiled;
    private boolean reaching;
    private boolean lashed;
    /** Tick the lash landed; -1 until then. */
    private int lashAt = -1;
    private Vec3 lashAxis = new Vec3(1, 0, 0);
    private Vec3 lashAlong = new Vec3(0, 1, 0);
    /** Welt endpoints relative to the target centre (null on a miss). */
    private Vec3 weltA, weltB;
    /** Ground under the target at the lash (null if airborne or missed). */
    private Vec3 scuffAt;
    private double weltHalf;
    /** Per-tick measures, refreshed in onTick. */
    private double reachNow;
    private AABB bodyNow;

    VineWhipFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        int con = Math.round(duration * PUNCH_CONTACT);
        // the lash lands at its nominal beat, kept inside the contact window
        lashTick = Math.max(con, Math.min(Math.round(duration * CONTACT_MAX), beat(LASH_NOMINAL)));
        // The coil ends at least three ticks before the lash but never before tick 2; at duration
        // 42 that is min(18, 11) = 11.
        coilEnd = Math.max(2, Math.min(lashTick - 3, beat(COIL_END)));
        // The sting lasts at least six ticks past the lash yet ends two ticks before the duration;
        // at duration 42 that is min(40, max(27, 32)) = 32.
        stingEnd = Math.min(duration - 2, Math.max(lashTick + 6, beat(STING_NOMINAL)));
        // Welt and scuff marks live for the rest of the cast but never under ten ticks, so a lash
        // late in a short cast still shows its mark.
        markLife = Math.max(10f, duration - lashTick);
    }

    // ===== measures =====

    /** Scales a tick count authored at the nominal length to the actual duration. */
    private int beat(int ticks) {
        // Rounded and floored at 1 so no beat collapses to tick 0; e.g. 11 ticks at duration 21
        // gives round(5.5) = 6.
        return Math.max(1, Math.round(ticks * duration / (float) NOMINAL));
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    private int targetId() {
        Entity e = targetEntity();
        return e == null ? -1 : e.getId();
    }

    private AABB hitbox() {
        // With no live caster, a box around the source stands in: 1.2 wide, reaching 1.2 below and
        // 0.4 above it.
        return user == null || user.isRemoved()
                ? new AABB(source.subtract(0.6, 1.2, 0.6), source.add(0.6, 0.4, 0.6))
                : drawnBox(user);
    }

    private AABB measureBody() {
        AABB p = posedUserBox();
        return p != null ? p : hitbox();
    }

    private AABB body() {
        return bodyNow != null ? bodyNow : measureBody();
    }

    private double measureReach() {
        AABB b = body();
        double m = Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
        // Falls back to 1.0 so a degenerate box never yields a zero reach that would shrink every
        // effect to nothing.
        return m > 1e-3 ? m : 1.0;
    }

    private double reach() {
        // Uses the per-tick cached reach once onTick has run, and measures directly before the
        // first tick.
        return reachNow > 0 ? reachNow : measureReach();
    }

    /** The victim's largest extent, so the welt is sized against the struck body. */
    private double victimSpan() {
        // On a miss, or when no posed box is available, the unposed target box is used instead.
        AABB b = missed ? null : posedTargetBox();
        if (b == null) b = targetBox;
        return Math.max(b.getYsize(), Math.max(b.getXsize(), b.getZsize()));
    }

    private double weltReach() {
        // half-length: capped by the caster's reach and by the victim's extent
        return 0.5 * Math.min(reach() * WELT_RUN, victimSpan() * 0.62);
    }

    /** The lead hand position at the current aim. */
    private Vec3 lead() {
        AABB b = body();
        // The chest point sits forward along the aim by 0.44 of the body width and a tenth of the
        // height above the centre.
        Vec3 chest = b.getCenter().add(dir.scale(b.getXsize() * 0.44)).add(0, b.getYsize() * 0.1, 0);
        return mainHand(chest);
    }

    private boolean targetGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // The allowed gap grows with tall targets: a 2.0-high box counts as grounded up to 0.7
        // above the floor, shorter ones up to 0.5.
        return targetBox.minY - floor <= Math.max(GROUND_CLEAR, targetBox.getYsize() * 0.35);
    }

    // ===== clock =====

    @Override
    protected void onTick() {
        // Body and reach are refreshed before any act runs so every act in this tick sees the same
        // measures.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == LEAD) coilAct();
        if (age > LEAD && age <= coilEnd) windAct();
        if (age > coilEnd && age < lashTick) reachAct();
        // Fires once, on the first tick at or after lashTick, guarded by the lashed flag.
        if (age >= lashTick && !lashed) lashAct();
        // The sting starts the tick after the lash, so the lash tick only carries the impact.
        if (lashed && age > lashTick) stingAct();
        advanceFlecks();
    }

    private void coilAct() {
        coiled = true;
        sap = 0.12f;
        Vec3 c = hitbox().getCenter();
        sound(c, SoundEvents.CAVE_VINES_BREAK, 0.55f, 0.75f);
        sound(c, SoundEvents.HANGING_ROOTS_BREAK, 0.4f, 0.65f);
        if (user != null) {
            // The gesture length divides the lead-up by 0.46, matching PUNCH_CONTACT, so the rig's
            // contact lands at lashTick.
            RigGestures.punch(user.getId(), LEAD, Math.round((lashTick - LEAD) / 0.46f), targetId());
        }
    }

    private void windAct() {
        // The glow climbs evenly over the coil and stops at 0.65; the reach phase carries it the
        // rest of the way to 1.
        sap = Math.min(0.65f, sap + 0.65f / Math.max(2, coilEnd));
        if (age % 2 == 0) {
            // sap welling off the coiled vine
            mote(onCasterBody(), dir.scale(0.035).add(0, 0.02, 0).add(jitter(0.016)),
                    12, 0.032f * scale, VINE, SEAM, 0.008f, 0.94f);
        }
    }

    private void reachAct() {
        // Adds at most 0.45 across the reach phase on top of the coil's 0.65, capped at 1.
        sap = Math.min(1f, sap + 0.45f / Math.max(2, lashTick - coilEnd));
        // The swing sound plays once, on the first reach tick.
        if (!reaching) {
            reaching = true;
            sound(hitbox().getCenter(), SoundEvents.MACE_SMASH_AIR, 0.7f, 1.55f);
        }
        // short bright motes trailing the lead hand
        Vec3 lead = lead();
        for (int i = 0; i < 2; i++) {
            mote(lead.subtract(dir.scale(reach() * (0.05 + rnd.nextDouble() * 0.12)))
                            .add(jitter(reach() * 0.05)),
                    dir.scale(-0.07).add(jitter(0.02)), 8, 0.034f * scale, SEAM, PALE, 0.006f, 0.94f);
        }
    }

    /** The lash lands: lock axes, place the welt, strike, spray, strip the leaves, scuff. */
    private void lashAct() {
        lashed = true;
        lashAt = age;
        // Zeroing sap here, along with the lashed flag, stops the edge glow from drawing after
        // contact.
        sap = 0f;
        // The aim at contact is frozen so the welt, crack and leaves keep one orientation while
        // the aim moves on.
        lashAxis = dir;
        lashAlong = aroundAim(WELT_SLANT);
        // the scuff sits on the ground under a grounded target
        scuffAt = missed || !targetGrounded() ? null : groundAt(targetCenter.x, targetCenter.z);
        double half = weltReach();
        // Kept so the crack and welt art stay at contact size even as reach changes later.
        weltHalf = half;
        if (missed) {
            weltA = weltB = null;
        } else {
            // stored relative to the target centre so the welt follows the body
            weltA = impactPoint.subtract(lashAlong.scale(half)).subtract(targetCenter);
            weltB = impactPoint.add(lashAlong.scale(half)).subtract(targetCenter);
        }
        strikeTarget(0.85f, AbstractMoveFx.React.SNAP);
        traumaNear(0.36f, 26);
        Vec3 at = impactPoint;
        sound(at, SoundEvents.PLAYER_ATTACK_CRIT, 0.95f, 1.15f);
        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.8f);
        sound(at, SoundEvents.AZALEA_LEAVES_BREAK, 0.8f, 0.85f);
        sound(at, SoundEvents.VINE_BREAK, 0.55f, 0.7f);
        double r = reach();
        // splinter motes thrown out along the welt
        for (int i = 0; i < 22; i++) {
            Vec3 out = lashAlong.scale(rnd.nextBoolean() ? 1 : -1)
                    .add(lashAxis.scale(-0.3)).add(jitter(0.30)).normalize();
            // Splinters spawn spread over the whole welt length, from -half to +half around the
            // impact.
            mote(at.add(lashAlong.scale((rnd.nextDouble() - 0.5) * 2 * half))
                            .add(jitter(half * 0.22)),
                    out.scale(0.13 + rnd.nextDouble() * 0.24).add(0, 0.09, 0),
                    16 + rnd.nextInt(10), 0.05f * scale,
                    rnd.nextBoolean() ? PALE : SEAM, VINE, 0.026f, 0.94f);
        }
        // dark puffs drifting back from the impact
        for (int i = 0; i < 7; i++) {
            puff(at.add(jitter(half * 0.7)),
                    lashAxis.scale(-0.04).add(jitter(0.02)).add(0, 0.02, 0),
                    20 + rnd.nextInt(10), 0.2f, 0.032f, VINE_DEEP, 0.26f, 0.0016f, 0.94f);
        }
        stripLeaves(at, half);
        // soil scuff under a grounded target
        if (scuffAt != null) {
            sound(scuffAt, SoundEvents.GRASS_BREAK, 0.35f, 1.05f);
            // dust puffs kicked up off the ground around the feet
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 on = scuffAt.add(flat.scale(r * (0.14 + rnd.nextDouble() * 0.30)));
                // Each puff is dropped to the ground under its own spot, so uneven terrain around
                // the feet still holds the dust.
                puff(new Vec3(on.x, surfaceUnder(on.x, on.z, scuffAt.y), on.z)
                                .add(0, 0.05, 0).add(jitter(0.10)),
                        flat.scale(0.045 + rnd.nextDouble() * 0.035).add(0, 0.026, 0),
                        20 + rnd.nextInt(10), 0.18f, 0.030f, SOIL, 0.24f, 0.0018f, 0.93f);
            }
        }
    }

    private void stripLeaves(Vec3 at, double half) {
        for (int i = 0; i < LEAVES; i++) {
            Fleck f = new Fleck();
            f.pos = at.add(lashAlong.scale((rnd.nextDouble() - 0.5) * 2 * half))
                    .add(jitter(half * 0.30));
            f.prev = f.pos;
            Vec3 out = lashAlong.scale(rnd.nextBoolean() ? 1 : -1)
                    .add(lashAxis.scale(-0.25)).add(jitter(0.35)).normalize();
            f.vel = out.scale(0.09 + rnd.nextDouble() * 0.13).add(0, 0.07 + rnd.nextDouble() * 0.08, 0);
            Vec3 roll = jitter(1);
            // A near-zero random vector would not normalise, so UP is used as the roll axis
            // instead.
            f.roll = roll.lengthSqr() > 1e-6 ? roll.normalize() : UP;
            Vec3 sway = aroundAim(rnd.nextDouble() * Math.PI * 2);
            f.drift = sway.lengthSqr() > 1e-6 ? sway.normalize() : UP;
            // Leaf size follows the caster's reach, not the welt, so leaves stay visible on small
            // targets.
            f.size = (float) (reach() * (0.030 + rnd.nextDouble() * 0.028));
            f.phase = rnd.nextDouble() * Math.PI * 2;
            // Leaves live 70 to 103 ticks, which can outlast the cast itself.
            f.life = 70 + rnd.nextInt(34);
            flecks.add(f);
        }
    }

    private void stingAct() {
        if (age <= stingEnd) {
            // sap motes dripping off the welt
            if (age % 3 == 0 && weltA != null) {
                // A random point between the two welt ends, rebuilt from the current target
                // centre.
                Vec3 on = targetCenter.add(weltA).lerp(targetCenter.add(weltB), rnd.nextDouble());
                mote(on.add(jitter(reach() * 0.025)), new Vec3(0, -0.022, 0).add(jitter(0.012)),
                        16, 0.03f * scale, SEAM, VINE_DEEP, 0.018f, 0.95f);
            }
        } else if (age % 4 == 0) {
            // occasional dark motes off the struck body afterwards
            mote(onTargetBody(), new Vec3(0, -0.018, 0).add(jitter(0.012)),
                    18, 0.026f * scale, VINE, VINE_DEEP, 0.016f, 0.96f);
        }
    }

    /**
     * Each leaf falls under gravity with drag, sways on a sine along its drift
     * axis, and on reaching the ground skids flat until it slows enough to rest
     * just above it.
     */
    private void advanceFlecks() {
        Iterator<Fleck> it = flecks.iterator();
        while (it.hasNext()) {
            Fleck f = it.next();
            // prev is saved before moving so drawFlecks can interpolate between ticks.
            f.prev = f.pos;
            if (!f.resting) {
                f.vel = f.vel.add(0, -LEAF_GRAVITY, 0).scale(LEAF_DRAG);
                // The sway amplitude scales with leaf size, so large leaves rock further.
                double s = Math.sin(f.phase + f.age * 0.34) * f.size * LEAF_SWAY;
                f.pos = f.pos.add(f.vel).add(f.drift.scale(s));
                if (f.vel.y < 0) {
                    // ground scan cached for the fall
                    if (Double.isNaN(f.floor)) f.floor = surfaceUnder(f.pos.x, f.pos.z, f.pos.y);
                    if (f.pos.y < f.floor + LEAF_REST) {
                        f.pos = new Vec3(f.pos.x, f.floor + LEAF_REST, f.pos.z);
                        // Each landing keeps 0.22 of the horizontal speed, so a leaf at 0.1 skids
                        // at 0.022, then 0.0048, then rests.
                        f.vel = new Vec3(f.vel.x * LEAF_SKID, 0, f.vel.z * LEAF_SKID);
                        // Once resting, a leaf stops moving but still ages and is removed at the
                        // end of its life.
                        if (f.vel.lengthSqr() < 1e-4) f.resting = true;
                    }
                } else {
                    f.floor = Double.NaN;  // rising resets the cached floor
                }
            }
            if (++f.age >= f.life) it.remove();
        }
    }

    // ===== miss =====

    /** On a miss there is no welt and no scuff. */
    @Override
    protected void onMissed() {
        weltA = weltB = null;
        scuffAt = null;
    }

    // ===== art =====

    @Override
    protected void renderCore(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        // Nothing core draws before the coil starts or once the effect has all but faded.
        if (fade <= 0.03f || !coiled) return;
        drawEdge(c, cam, left, up);
        drawCrack(c, cam, left, up, time);
        drawWeltHeat(c, cam, left, up, time);
    }

    /** The sap-lit edge while the vine is coiled and reaching. */
    private void drawEdge(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up) {
        if (sap <= 0.05f || lashed || dying) return;
        double r = reach();
        float a = sap * fade;
        float w = (float) (r * 0.046);
        // falls back to the other hand when the first edge can't be drawn
        if (!edgeFlow(c, cam, left, up, LEAD, 240, w, VINE, SEAM, 0.88f * a)) {
            edgeFlow(c, cam, left, up, -LEAD, 240, w, VINE, SEAM, 0.88f * a);
        }
    }

    /** The impact crack, fading over CRACK_TICKS after the lash. */
    private void drawCrack(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (!lashed || lashAt < 0 || missed) return;
        float tt = time - lashAt;
        // The crack only shows in the first CRACK_TICKS ticks after the lash, measured in
        // partial-tick time.
        if (tt < 0 || tt >= CRACK_TICKS) return;
        float k = tt / CRACK_TICKS;
        float a = (1f - k) * fade;
        double r = weltHalf;
        // The crack centre sits just in front of the impact, back along the lash by a tenth of the
        // welt half-length.
        Vec3 at = impactPoint.subtract(lashAxis.scale(r * 0.1));
        // expanding disc facing along the lash
        FxGeometry.disc(c, cam, at, lashAxis, (float) (r * (0.26 + 0.5 * k)), CRACK_SIDES,
                PALE, SEAM, 0.55f * a, 0f);
        // widening tail trailing back from the impact
        FxGeometry.cylinder(c, cam, at, at.subtract(lashAxis.scale(r * 1.4)),
                (float) (r * 0.060), (float) (r * (0.34 + 0.55 * k)),
                CRACK_SIDES, PALE, VINE, 0.42f * a, 0f);
        // expanding partial ring around the impact
        FxGeometry.ringArcDir(c, cam, at.x, at.y, at.z, lashAxis,
                (float) (r * (1.0 + 1.5 * k)), (float) (r * 0.14 * (1f - k) + 0.01), -1.67, 0.43000000000000005,
                SEAM, 0.46f * a, 14);
        FxGeometry.starBurst(c, cam, left, up, at.x, at.y, at.z,
                (float) (r * 0.40 * (0.6f + k)), (float) (r * 0.09), 4,
                PALE, SEAM, 0.34f * a, time * 0.16f);
    }

    /** Bright heat shards along the welt for WELT_HOT ticks after the lash. */
    private void drawWeltHeat(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (weltA == null || lashAt < 0) return;
        float tt = time - lashAt;
        if (tt < 0 || tt >= WELT_HOT) return;
        float a = (1f - tt / WELT_HOT) * fade;
        double r = weltHalf;
        Vec3 lift = lashAxis.scale(-r * 0.09);
        Vec3 from = targetCenter.add(weltA).add(lift);
        Vec3 to = targetCenter.add(weltB).add(lift);
        Vec3 mid = from.lerp(to, 0.5);
        float w = (float) (r * 0.13);
        FxGeometry.shard(c, cam, mid, from, w, VINE, SEAM, 0.55f * a);
        FxGeometry.shard(c, cam, mid, to, w, VINE, SEAM, 0.55f * a);
        FxGeometry.segment(c, cam, left, up, from, to, w * 0.42f, PALE, 0.8f * a);
    }

    // ===== fog =====

    @Override
    protected void renderDark(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (fade <= 0.03f) return;
        drawWelt(c, cam, left, up, time);
        drawScuff(c, cam, time);
        drawFlecks(c, cam, left, up, time);
    }

    /** The welt: one dark wavering ribbon along the strike on the struck body. */
    private void drawWelt(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        if (weltA == null || lashAt < 0) return;
        float tt = time - lashAt;
        if (tt < 0 || tt >= markLife) return;
        float k = clamp01(tt / markLife);
        float a = (1f - k * k) * 0.72f * fade;
        double r = weltHalf;
        Vec3 p0 = targetCenter.add(weltA);
        Vec3 p1 = targetCenter.add(weltB);
        Vec3 run = p1.subtract(p0);
        Vec3 perp = run.cross(lashAxis);
        // A welt lying along the lash axis has no cross direction, so UP stands in.
        perp = perp.lengthSqr() > 1e-6 ? perp.normalize() : UP;
        // wavering polyline, pinned at both ends
        Vec3[] pts = new Vec3[WELT_POINTS];
        for (int i = 0; i < WELT_POINTS; i++) {
            double t = i / (double) (WELT_POINTS - 1);
            // The second sine is zero at both ends, so the wobble never moves the welt endpoints.
            double wander = Math.sin(t * 5.4 + 1.3) * r * 0.07
                    * Math.sin(t * Math.PI);
            pts[i] = p0.lerp(p1, t).add(perp.scale(wander));
        }
        // the welt widens over the first few ticks
        float open = (float) (r * 0.13 * (0.55 + 0.45 * Math.min(1f, tt * 0.35f)));
        FxGeometry.ribbon(c, cam, left, up, pts, open, open * 0.30f,
                WELT_DARK, VINE_DEEP, a, 0f);
    }

    /** Crushed-soil scuff under a grounded body. */
    private void drawScuff(VertexConsumer c, Vec3 cam, float time) {
        if (!lashed || lashAt < 0 || scuffAt == null) return;
        float tt = time - lashAt;
        if (tt < 0 || tt >= markLife) return;
        float k = tt / markLife;
        float a = (1f - k) * 0.42f * fade;
        double r = reach();
        // small flat pad just above the ground, growing as it fades
        FxGeometry.disc(c, cam, scuffAt.add(0, FLOOR_LIFT, 0), UP,
                (float) (r * (0.16 + 0.30 * k)), 12, WELT_DARK, SOIL, a, 0f);
    }

    private void drawFlecks(VertexConsumer c, Vec3 cam, Vector3f left, Vector3f up, float time) {
        // The fraction of the current tick already passed, clamped so leaves never overshoot their
        // positions.
        float partial = clamp01(time - age);
        for (Fleck f : flecks) {
            float k = f.age / (float) f.life;
            // The squared age keeps the leaf bright most of its life and fades it quickly near the
            // end.
            float a = (1f - k * k) * 0.85f * fade;
            if (a <= 0.02f) continue;
            Vec3 pos = f.prev.lerp(f.pos, partial);
            // the leaf points along its flight path
            Vec3 tip = f.vel.lengthSqr() > 1e-6 ? f.vel.normalize() : lashAlong;
            Vec3 blade = pos.add(tip.scale(f.size * 2.2));
            // leaf shard plus a fainter spike over it
            FxGeometry.shard(c, cam, pos, blade, f.size, f.roll, VINE_DEEP, LEAF, a);
            FxGeometry.spike(c, cam, left, up, pos, blade, f.size * 0.75f, VINE_DEEP, LEAF, a * 0.5f);
        }
    }
}
