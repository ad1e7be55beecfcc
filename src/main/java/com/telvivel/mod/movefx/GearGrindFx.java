/*
 * Drives a timed metal-grinding move effect. The constructor rescales a nominal timeline into
 * spool, gesture, pass and cooling ticks for the real duration. Each onTick refreshes the cached
 * caster box and reach, fires whichever stages are due, and steps the simulated curls. Passes
 * record groove points relative to the target center and spawn curls into shared lists; renderCore
 * and renderDark read these each frame, together with flare, fade and passesMade. The first pass
 * fixes the pass axis, groove half-length, bite offset and swarf point for the rest, and onMissed
 * clears the groove, bite and swarf state.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gear grind: after a buzzing spool-up, two grinding passes each score a bright
 * groove across the target, throwing sparks, smoke and curling steel shavings.
 * The grooves then cool and smoke, and swarf settles under a grounded target.
 */
final class GearGrindFx extends AbstractMoveFx {

    private static final int STEEL = 0xFF8C959E, STEEL_DARK = 0xFF2B3138, GUNMETAL = 0xFF171B20;
    private static final int GRIND_BLUE = 0xFFB4DEFF, WHITE_GRIND = 0xFFF0F8FF, FILING = 0xFF5A646E;

    // Nominal timeline in ticks, rescaled to the actual duration: spool, two
    // passes, then cooling.
    private static final int NOMINAL = 46;
    /**
     * Each of these goes through beat(), so for a 23-tick duration SPOOL_NOMINAL becomes 6, the
     * passes become 11 and 14, and COOL_NOMINAL becomes 19.
     */
    private static final int SPOOL_NOMINAL = 12;
    private static final int PASS_ONE_NOMINAL = 22;
    private static final int PASS_TWO_NOMINAL = 27;
    private static final int COOL_NOMINAL = 38;

    // Passes land within this fraction of the duration; the thrust gesture leads
    // the first pass by THRUST_LAG ticks.
    private static final float CONTACT_MIN = 0.46f, CONTACT_MAX = 0.62f;
    /**
     * Subtracted from the first pass tick and floored at 1, so a first pass at tick 11 gives a
     * gesture at tick 7.
     */
    private static final int THRUST_LAG = 4;

    // Slant (radians) of each pass's groove around the pass axis, and each
    // pass's strike weight.
    private static final double[] PASS_SLANT = {0.42, -1.05};
    /**
     * Indexed by pass number, so its length sets the pass count used by passTick and the stage
     * checks in onTick.
     */
    private static final float[] PASS_WEIGHT = {0.80f, 0.95f};

    private static final int GROOVE_POINTS = 7;
    private static final double GROOVE_SPAN = 1.15;
    private static final double GROOVE_BOW = 0.22;
    /**
     * Ticks over which a new groove goes from hot to cool, narrowing its width and dimming its
     * bright core.
     */
    private static final float GROOVE_HOT = 6f;
    /**
     * Extra groove lifetime per pass index, so the second groove outlives the first by 3 ticks.
     */
    private static final float GROOVE_STAGGER = 3f;

    /**
     * With two passes at most 14 curls are spawned, and throwCurls drops the oldest whenever the
     * list passes MAX_CURLS.
     */
    private static final int CURLS_PER_PASS = 7, MAX_CURLS = 16;
    /**
     * Applied each flying tick as velocity = (velocity minus gravity) times drag, and CURL_LIFT
     * keeps landed curls just above the sampled floor.
     */
    private static final double CURL_GRAVITY = 0.032, CURL_DRAG = 0.945, CURL_LIFT = 0.04;
    private static final double CURL_SKID = 0.35;

    private static final int SPOOL_STEPS = 3;
    private static final double FLOOR_LIFT = 0.05;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Points are stored as offsets from targetCenter, so a groove follows the target if it moves
     * after the cut.
     */
    private static final class Groove {
        Vec3[] off;     // points relative to the target center, laying the groove
        float width;
        int born, order;
    }

    private static final class Curl {
        /**
         * floor stays NaN until the curl first moves downward, and is then sampled once and reused
         * for every later landing check.
         */
        Vec3 pos, vel, roll, rest; double floor = Double.NaN;
        boolean resting; float len, width; int age, life;
    }

    private final Entity user;
    private final int[] passTick = new int[PASS_WEIGHT.length];
    /**
     * All three derive from passTick, so they are assigned after the pass ticks are clamped.
     */
    private final int spoolEnd, gestureTick, coolEnd;
    private final float grooveLife;

    private final List<Groove> grooves = new ArrayList<>();
    private final List<Curl> curls = new ArrayList<>();

    private float spin, flare;
    private boolean spooled, smoking;
    private int passesMade, lastPassAt = -1;
    /**
     * Overwritten with dir on the first pass; the starting x axis only applies before any pass.
     */
    private Vec3 passAxis = new Vec3(1, 0, 0);
    private Vec3 biteOff;
    private double grooveHalf;
    private Vec3 swarfAt;
    /**
     * reachNow and bodyNow are refreshed at the start of each onTick; reach() and body() recompute
     * only while these are unset.
     */
    private double reachNow;
    private AABB bodyNow;

    GearGrindFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback,
                float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        contactMove();
        int contactMin = Math.round(duration * CONTACT_MIN);
        int contactMax = Math.round(duration * CONTACT_MAX);
        for (int i = 0; i < passTick.length; i++) {
            // Gives 22 for the first pass and 27 for the second; beat() then rescales these
            // values.
            int base = PASS_ONE_NOMINAL + (PASS_TWO_NOMINAL - PASS_ONE_NOMINAL) * i;
            // For duration 23 the window is round(10.58)=11 to round(14.26)=14, so beats 11 and 14
            // both stay unchanged.
            passTick[i] = Math.max(contactMin, Math.min(contactMax, beat(base)));
        }
        // Keeps the second pass at least 2 ticks after the first, even if that pushes it past
        // contactMax.
        passTick[1] = Math.max(passTick[0] + 2, passTick[1]);
        // Ends the spool at least 2 ticks before the first pass. For duration 23 this gives max(2,
        // min(9, 6)) = 6.
        spoolEnd = Math.max(2, Math.min(passTick[0] - 2, beat(SPOOL_NOMINAL)));
        gestureTick = Math.max(1, passTick[0] - THRUST_LAG);
        // At least 6 ticks after the last pass and at most 2 before the end. For duration 23 this
        // gives min(21, max(20, 19)) = 20.
        coolEnd = Math.min(duration - 2, Math.max(passTick[passTick.length - 1] + 6, beat(COOL_NOMINAL)));
        // For duration 23 with the last pass at 14, 23-14-3 = 6 is raised to the 10-tick floor.
        grooveLife = Math.max(10f, duration - passTick[passTick.length - 1] - GROOVE_STAGGER);
    }

    private int beat(int nominal) {
        // Float division keeps the scaling exact before rounding; duration 23 turns nominal 22
        // into 11. The result is never below 1.
        return Math.max(1, Math.round(nominal * duration / (float) NOMINAL));
    }

    private static float clamp01(float k) { return k < 0 ? 0 : k > 1 ? 1 : k; }

    /**
     * Builds a frame around axis and returns the unit vector at the given angle: 0 gives the
     * horizontal side vector, π/2 gives the perpendicular that leans upward.
     */
    private static Vec3 perp(Vec3 axis, double angle) {
        Vec3 side = axis.cross(UP);
        // A vertical axis has no usable cross product with UP, so the x axis stands in for the
        // side vector.
        if (side.lengthSqr() < 1.0e-6) side = new Vec3(1, 0, 0);
        side = side.normalize();
        Vec3 up = side.cross(axis).normalize();
        return side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle)));
    }

    private AABB hitbox() {
        // Without a live user, falls back to a 1-wide box around source, from 1 below it to 0.5
        // above.
        return user == null || user.isRemoved() ? new AABB(source.subtract(0.5, 1, 0.5), source.add(0.5, 0.5, 0.5))
                : drawnBox(user);
    }

    private AABB measureBody() {
        AABB posed = posedUserBox();
        return posed != null ? posed : hitbox();
    }

    private AABB body() { return bodyNow != null ? bodyNow : measureBody(); }

    private double measureReach() {
        AABB box = body();
        double longest = Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
        // The longest side of the body box, with 1.0 used for a degenerate box so groove sizes
        // never collapse to zero.
        return longest > 0.001 ? longest : 1.0;
    }

    private double reach() { return reachNow > 0 ? reachNow : measureReach(); }

    private double victimSpan() {
        // The posed target box is skipped after a miss; targetBox is used whenever no posed box is
        // available.
        AABB posed = missed ? null : posedTargetBox();
        AABB box = posed != null ? posed : targetBox;
        return Math.max(box.getYsize(), Math.max(box.getXsize(), box.getZsize()));
    }

    /** Groove half-length: scaled by the caster's reach, capped by the victim's size. */
    private double grooveReach() {
        // Example: a reach of 1.8 and a victim span of 1.8 give min(0.828, 0.936) = 0.828.
        return Math.min(reach() * 0.46, victimSpan() * 0.52);
    }

    /** Whether the target is close enough to the floor for swarf to settle under it. */
    private boolean victimGrounded() {
        double floor = surfaceUnder(targetCenter.x, targetCenter.z, targetBox.minY);
        // The allowed gap is the larger of 0.5 and 35% of target height, so a 1.8-tall target
        // counts as grounded within 0.63 of the floor.
        return targetBox.minY - floor <= Math.max(0.5, targetBox.getYsize() * .35);
    }

    @Override
    protected void onTick() {
        // Measured first, so every stage in this tick sees the same body box and reach.
        bodyNow = measureBody();
        reachNow = measureReach();
        if (age == 1) spoolAct();
        if (age > 1 && age <= spoolEnd) spoolTurn();
        if (age == gestureTick) thrustSelf(0f);
        // At most one pass fires per tick, because passesMade advances inside passAct before the
        // next check.
        if (passesMade < passTick.length && age >= passTick[passesMade]) passAct(passesMade);
        // Also runs in the gap between the two passes, so spin decays and smoke starts there too.
        if (passesMade > 0 && age > lastPassAt) coolAct();
        advanceCurls();
        // From 1 after a pass, flare drops below drawBite's 0.04 cutoff after 22 ticks (0.86^22 ≈
        // 0.036).
        flare *= 0.86f;
    }

    private void spoolAct() {
        spooled = true;
        spin = 0.12f;
        sound(hitbox().getCenter(), SoundEvents.CHAIN_HIT, 0.45f, 0.7f);
        sound(hitbox().getCenter(), SoundEvents.GRINDSTONE_USE, 0.4f, 0.75f);
    }

    private void spoolTurn() {
        // Example: with spoolEnd 6, spin rises by 1/6 per tick from 0.12 and is capped at 1.
        spin = Math.min(1f, spin + 1f / Math.max(2, spoolEnd));
        // Spaces the spool sounds; spoolEnd 6 gives a step of 2, so a sound plays on every even
        // tick.
        int step = Math.max(1, spoolEnd / SPOOL_STEPS);
        if (age % step == 0) {
            sound(hitbox().getCenter(), SoundEvents.GRINDSTONE_USE, 0.35f + 0.15f * spin, 0.85f + 0.45f * spin);
        }
        // Alternates the throw direction between the two sides of the aim line on each tick.
        int hand = age % 2 == 0 ? 1 : -1;
        for (int i = 0; i < 2; i++) {
            Vec3 at = onCasterBody();
            Vec3 tangent = dir.cross(UP);
            tangent = tangent.lengthSqr() > 1.0e-6 ? tangent.normalize() : new Vec3(1, 0, 0);
            Vec3 throwAt = tangent.scale(hand * (0.06 + rnd.nextDouble() * 0.07)).add(jitter(0.02)).add(0, 0.03, 0);
            mote(at, throwAt, 16 + rnd.nextInt(10), 0.030f * scale, GRIND_BLUE, WHITE_GRIND, 0.020f, 0.95f);
        }
        if (age % 3 == 0) {
            puff(onCasterBody(), jitter(0.014).add(0, 0.022, 0), 16, 0.13f, 0.020f, STEEL_DARK, 0.18f);
        }
    }

    private void passAct(int index) {
        passesMade = index + 1;
        lastPassAt = age;
        flare = 1f;
        // Each pass cuts spin to three quarters but keeps it at least 0.35.
        spin = Math.max(0.35f, spin * 0.75f);
        if (index == 0) {
            passAxis = dir;
            grooveHalf = grooveReach();
            // Stored as an offset so later passes and the bite drawing track the moving target; it
            // stays null after a miss.
            biteOff = missed ? null : impactPoint.subtract(targetCenter);
            swarfAt = !missed && victimGrounded() ? groundAt(targetCenter.x, targetCenter.z) : null;
        }
        float weight = PASS_WEIGHT[index];
        // Without a bite offset the impact point is used directly.
        Vec3 at = biteOff != null ? targetCenter.add(biteOff) : impactPoint;
        // Falls back to a fresh measurement if the first pass stored a zero half-length.
        double half = grooveHalf > 0 ? grooveHalf : grooveReach();

        // A long shallow cut: the groove points sweep along the slant around the
        // bite, bowing back against the pass axis in the middle.
        if (!missed && biteOff != null) {
            double slant = PASS_SLANT[index];
            Groove g = new Groove();
            g.off = new Vec3[GROOVE_POINTS];
            for (int p = 0; p < GROOVE_POINTS; p++) {
                // k runs 0 to 1 across the 7 points, so the angle spans the slant ±0.575 rad. At
                // the middle point (k=0.5) the radius is the full half-length and the point is
                // pulled back by 0.22 × half.
                double k = p / (double) (GROOVE_POINTS - 1);
                double a = slant + (k - 0.5) * GROOVE_SPAN;
                Vec3 on = at.add(perp(passAxis, a).scale(half * (0.55 + 0.45 * Math.sin(k * Math.PI))))
                        .subtract(passAxis.scale(half * GROOVE_BOW * Math.sin(k * Math.PI)));
                g.off[p] = on.subtract(targetCenter);
            }
            // The second groove is wider: 0.115 × half against 0.085 × half for the first.
            g.width = (float) (half * (0.085 + 0.030 * index));
            g.born = age;
            g.order = index;
            grooves.add(g);
        }

        // Impact: a RATTLE strike, camera trauma and layered metal sounds.
        strikeTarget(weight, React.RATTLE);
        traumaNear(0.22f + 0.10f * index, 26.0);
        sound(at, SoundEvents.ANVIL_LAND, 0.85f + 0.12f * index, index == 0 ? 1.15f : 0.95f);
        sound(at, SoundEvents.GRINDSTONE_USE, 0.6f, index == 0 ? 1.55f : 1.3f);
        sound(at, index == 0 ? SoundEvents.IRON_GOLEM_ATTACK : SoundEvents.NETHERITE_BLOCK_BREAK,
                0.7f, index == 0 ? 0.85f : 0.7f);

        // A hot spray of sparks along the slant.
        Vec3 along = perp(passAxis, PASS_SLANT[index]);
        for (int i = 0; i < 26; i++) {
            // Sparks fly either way along the slant, tilted back against the pass axis, and are
            // spread over ±half around the bite.
            Vec3 out = along.scale(rnd.nextBoolean() ? 1 : -1).add(passAxis.scale(-0.3)).add(jitter(0.22)).normalize();
            mote(at.add(along.scale((rnd.nextDouble() - 0.5) * 2.0 * half)).add(jitter(half * 0.14)),
                    out.scale(0.14 + rnd.nextDouble() * 0.26).add(0, 0.1, 0),
                    16 + rnd.nextInt(12), 0.042f * scale, rnd.nextBoolean() ? WHITE_GRIND : GRIND_BLUE,
                    STEEL, 0.026f, 0.94f);
        }
        for (int i = 0; i < 7; i++) {
            // Smoke drifts back against the pass axis and upward.
            puff(at.add(jitter(half * 0.5)), passAxis.scale(-0.035).add(jitter(0.018)).add(0, 0.022, 0),
                    20 + rnd.nextInt(10), 0.19f, 0.030f, STEEL_DARK, 0.26f, 0.0016f, 0.94f);
        }
        throwCurls(at, along, half, weight);

        if (swarfAt != null) {
            sound(swarfAt, SoundEvents.COPPER_BREAK, 0.3f, 1.4f);
            for (int i = 0; i < 6; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 flat = new Vec3(Math.cos(a), 0, Math.sin(a));
                // Swarf puffs land on a ring 0.14 to 0.42 reach out from the point under the
                // target, each snapped to the ground there.
                Vec3 on = swarfAt.add(flat.scale(reach() * (0.14 + rnd.nextDouble() * 0.28)));
                puff(groundAt(on.x, on.z).add(0, FLOOR_LIFT, 0).add(jitter(0.08)),
                        flat.scale(0.032 + rnd.nextDouble() * 0.026).add(0, 0.022, 0),
                        20 + rnd.nextInt(10), 0.17f, 0.028f, FILING, 0.22f, 0.0018f, 0.94f);
            }
        }
    }

    private void throwCurls(Vec3 at, Vec3 along, double half, float weight) {
        for (int i = 0; i < CURLS_PER_PASS; i++) {
            Vec3 out = along.scale(rnd.nextBoolean() ? 1 : -1).add(passAxis.scale(-0.25)).add(jitter(0.30)).normalize();
            Curl c = new Curl();
            // Curls start within 80% of the half-length along the slant; their speed scales with
            // the pass weight, plus a fixed upward kick.
            c.pos = at.add(along.scale((rnd.nextDouble() - 0.5) * 2.0 * half * 0.8)).add(jitter(half * 0.16));
            c.vel = out.scale((0.13 + rnd.nextDouble() * 0.20) * weight).add(0, 0.16, 0);
            c.roll = jitter(1).normalize();
            c.len = (float) (half * (0.22 + rnd.nextDouble() * 0.18));
            c.width = (float) (half * (0.055 + rnd.nextDouble() * 0.03));
            c.life = 40 + rnd.nextInt(24);
            curls.add(c);
            while (curls.size() > MAX_CURLS) curls.remove(0);
        }
    }

    private void advanceCurls() {
        Iterator<Curl> it = curls.iterator();
        while (it.hasNext()) {
            Curl c = it.next();
            if (!c.resting) {
                // Example: an upward speed of 0.16 becomes (0.16-0.032)×0.945 ≈ 0.121 after one
                // tick.
                c.vel = c.vel.add(0, -CURL_GRAVITY, 0).scale(CURL_DRAG);
                c.pos = c.pos.add(c.vel);
                if (c.vel.y < 0) {
                    // Sampled at the curl's position when it first starts falling, searching below
                    // the target box bottom.
                    if (Double.isNaN(c.floor)) c.floor = surfaceUnder(c.pos.x, c.pos.z, targetBox.minY);
                    if (c.pos.y < c.floor + CURL_LIFT) {
                        c.pos = new Vec3(c.pos.x, c.floor + CURL_LIFT, c.pos.z);
                        // On landing, drop the fall and keep a slowed horizontal skid.
                        c.vel = new Vec3(c.vel.x * CURL_SKID, 0, c.vel.z * CURL_SKID);
                        Vec3 lie = new Vec3(c.vel.x, 0, c.vel.z);
                        if (lie.lengthSqr() < 1.0e-8) lie = new Vec3(c.roll.x, 0, c.roll.z);
                        // The resting direction comes from the skid, or else from the flattened
                        // roll vector, or else defaults to x.
                        c.rest = lie.lengthSqr() > 1.0e-8 ? lie.normalize() : new Vec3(1, 0, 0);
                        c.resting = true;
                    }
                }
            } else if (c.vel.lengthSqr() > 1.0e-5) {
                // A landed curl slides with 72% of its speed each tick until its squared speed
                // drops to 1e-5 or less.
                c.vel = c.vel.scale(0.72);
                c.pos = c.pos.add(c.vel.x, 0, c.vel.z);
            }
            // Expired curls are removed through the iterator, which is what allows removal during
            // this loop.
            if (++c.age >= c.life) it.remove();
        }
    }

    private void coolAct() {
        spin *= 0.9f;
        // A miss clears the grooves, so cooling then only decays spin.
        if (grooves.isEmpty()) return;
        // The hiss plays once, from the fourth tick after the latest pass.
        if (!smoking && age > lastPassAt + 3) {
            smoking = true;
            sound(targetCenter.add(biteOff != null ? biteOff : Vec3.ZERO), SoundEvents.CHAIN_HIT, 0.32f, 0.8f);
        }
        if (age <= coolEnd && age % 3 == 0) {
            Groove g = grooves.get(rnd.nextInt(grooves.size()));
            // Smoke rises straight out of a scored groove.
            Vec3 on = targetCenter.add(g.off[1 + rnd.nextInt(GROOVE_POINTS - 1)]);
            mote(on.add(jitter(grooveHalf * 0.05)), new Vec3(0, 0.026, 0).add(jitter(0.01)),
                    15, 0.026f * scale, STEEL, GRIND_BLUE, -0.002f, 0.95f);
        } else if (age > coolEnd && age % 4 == 0) {
            mote(onTargetBody(), new Vec3(0, -0.016, 0).add(jitter(0.01)), 18, 0.024f * scale,
                    FILING, STEEL_DARK, 0.014f, 0.96f);
        }
    }

    @Override
    protected void onMissed() {
        grooves.clear();
        biteOff = null;
        swarfAt = null;
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // Nothing is drawn before the spool starts or once the effect has faded out.
        if (fade <= 0.03f || !spooled) return;
        drawBite(buffer, cam);
        drawGrooves(buffer, cam, camLeft, camUp, t);
        drawCurls(buffer, cam);
    }

    /** The latest contact: bright rings where the bite struck, with a raised disc and a fan of shards. */
    private void drawBite(VertexConsumer buffer, Vec3 cam) {
        if (flare <= 0.04f || biteOff == null || lastPassAt < 0) return;
        Vec3 at = targetCenter.add(biteOff);
        float a = flare * fade;
        // The ring widens as flare decays, from 0.55 × half at flare 1 toward 1.45 × half.
        float r = (float) (grooveHalf * (0.55 + (1f - flare) * 0.9));
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, passAxis, r, (float) (grooveHalf * 0.12 * flare + 0.01),
                GRIND_BLUE, 0.55f * a, 16);
        FxGeometry.ringDir(buffer, cam, at.x, at.y, at.z, passAxis, r * 0.6f, (float) (grooveHalf * 0.05 * flare + 0.006),
                WHITE_GRIND, 0.65f * a, 16);
        // Shards fan out around the latest pass's slant.
        Vec3 proud = at.subtract(passAxis.scale(r * 0.55f));
        FxGeometry.disc(buffer, cam, proud, passAxis, r * 0.5f, 14, WHITE_GRIND, STEEL, 0.5f * a, 0f);
        for (int i = 0; i < 5; i++) {
            // The latest pass's slant is used, with five shards offset from -0.44 to +0.44 rad
            // around it.
            Vec3 out = perp(passAxis, PASS_SLANT[Math.min(passesMade, PASS_SLANT.length) - 1] + (i - 2) * 0.22);
            FxGeometry.shard(buffer, cam, proud, proud.add(out.scale(r * 1.35 * flare)),
                    (float) (grooveHalf * 0.05 * flare), passAxis, STEEL, WHITE_GRIND, 0.55f * a);
        }
    }

    /**
     * The carved grooves: two-rail ribbons laid across the target, hot and bright
     * right after the cut and cooling to blued steel as they fade.
     */
    private void drawGrooves(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (grooves.isEmpty()) return;
        // Shifted by 8% of the half-length against the pass axis; drawChannels uses the unshifted
        // points.
        Vec3 lift = passAxis.scale(-grooveHalf * 0.08);
        for (Groove g : grooves) {
            float since = t - g.born;
            // The second groove lives 3 ticks longer, and since is measured against the
            // render-time t.
            float life = grooveLife + g.order * GROOVE_STAGGER;
            if (since < 0 || since >= life) continue;
            float k = clamp01(since / life);
            // hot falls linearly to 0 over 6 ticks, narrowing the ribbon from full width to 70%
            // and dimming its core.
            float hot = clamp01(1f - since / GROOVE_HOT);
            // A quadratic fade keeps the groove bright for most of its life; at half life alpha is
            // still 0.75.
            float a = (1f - k * k) * fade;
            Vec3[] pts = new Vec3[GROOVE_POINTS];
            for (int i = 0; i < GROOVE_POINTS; i++) pts[i] = targetCenter.add(g.off[i]).add(lift);
            float w = g.width * (0.7f + 0.3f * hot);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w, w * 0.4f, GRIND_BLUE, STEEL,
                    0.5f * a, 0.12f * a);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.35f, w * 0.12f, WHITE_GRIND, GRIND_BLUE,
                    (0.30f + 0.45f * hot) * a, 0.08f * a);
        }
    }

    /** The swarf: steel curls kicked off each contact, settling cold. */
    private void drawCurls(VertexConsumer buffer, Vec3 cam) {
        if (curls.isEmpty()) return;
        for (Curl c : curls) {
            float k = clamp01((float) c.age / c.life);
            float a = (1f - k * k) * fade;
            // Flying curls point along their motion and landed ones along their resting direction;
            // UP is the fallback for a zero-length vector.
            Vec3 axis = c.resting ? c.rest : c.vel;
            if (axis == null || axis.lengthSqr() < 1.0e-6) axis = UP;
            Vec3 tip = c.pos.add(axis.normalize().scale(c.len));
            // Flying curls shift from white to filing color as they age; landed ones show filing
            // color.
            int tipColor = c.resting ? FILING : FxGeometry.lerpColor(WHITE_GRIND, FILING, k);
            FxGeometry.shard(buffer, cam, c.pos, tip, c.width, c.roll, STEEL, tipColor, 0.75f * a);
        }
    }

    /**
     * The dark layer: fading channels under each groove, and a bed of swarf
     * spreading under a grounded target.
     */
    @Override
    protected void renderDark(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (fade <= 0.03f) return;
        drawChannels(fog, cam, camLeft, camUp, t);
        drawSwarfBed(fog, cam, t);
    }

    /** The carved channels: dark ribbons under each groove. */
    private void drawChannels(VertexConsumer fog, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        if (grooves.isEmpty()) return;
        for (Groove g : grooves) {
            float since = t - g.born;
            float life = grooveLife + g.order * GROOVE_STAGGER;
            if (since < 0 || since >= life) continue;
            float k = clamp01(since / life);
            // Follows the same life and quadratic fade as the grooves, capped at 70% alpha.
            float a = (1f - k * k) * 0.7f * fade;
            Vec3[] pts = new Vec3[GROOVE_POINTS];
            for (int i = 0; i < GROOVE_POINTS; i++) pts[i] = targetCenter.add(g.off[i]);
            FxGeometry.ribbon(fog, cam, camLeft, camUp, pts,
                    g.width * 1.4f, g.width * 0.5f, GUNMETAL, STEEL_DARK, a, 0f);
        }
    }

    /** The swarf bed spreads out from under the target after the first pass. */
    private void drawSwarfBed(VertexConsumer fog, Vec3 cam, float t) {
        if (swarfAt == null || lastPassAt < 0) return;
        // Timed from the first pass, not the latest. Example: duration 23 with the first pass at
        // 11 gives a life of 12.
        float life = Math.max(10f, duration - passTick[0]);
        float since = t - passTick[0];
        if (since < 0 || since >= life) return;
        float k = since / life;
        float a = (1f - k) * 0.36f * fade;
        // The radius grows linearly from 0.16 to 0.46 reach while the alpha fades linearly.
        FxGeometry.disc(fog, cam, swarfAt.add(0, FLOOR_LIFT, 0), UP, (float) (reach() * (0.16 + 0.30 * k)),
                14, STEEL_DARK, FILING, a, 0f);
    }

}
