/*
 * Plays a timed visual and sound effect: a trail leaves the caster, strikes the target, circles
 * and tightens around it, arcs back past the caster's starting spot and leaves a fading mark
 * there. The constructor turns the duration into tick boundaries. onTick compares the inherited
 * age against those boundaries to pick a phase, then appends trail beads, spawns particles and
 * sounds, and updates shared state (burst, cinch, ring radius and angle, loopExit). renderCore
 * only reads that state: the bead list, the decaying burst and cinch strengths, and markFade.
 * burnDown ages beads out, so the trail shortens once the RUN ends.
 */
package com.telvivel.mod.movefx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.telvivel.mod.combat.fx.FxGeometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// U-turn phases:
//   0–25%   DART   leaf-tube trail darts forward, trailing emerald leaf-dust
//   25–42%  HIT    impact burst at the target
//   42–63%  LOOP   the trail circles the target, then cinches into a tightening ring
//  63–71%   RUN    the trail runs from the loop back past the user's standing ground
//  71–100%  MARK   an emerald mark at the user's standing ground, fading out
final class UTurnFx extends AbstractMoveFx {
    private static final int EMERALD = 0xFF1FBF5A, LIME = 0xFF9BF53C, PALE_LEAF = 0xFFD8FF9A,
                             WHITE_FLASH = 0xFFF4FFE6, SCUFF = 0xFF3B3A2E;
    /**
     * Fractions of the duration at which each phase ends; the constructor can push a boundary
     * later to keep each phase a minimum length.
     */
    private static final float DART_END_F = 0.25f, HIT_END_F = 0.417f, LOOP_END_F = 0.625f, RUN_END_F = 0.708f;
    /**
     * The cinch lasts this many ticks, and its ring shrinks to CINCH_TO (40%) of the opening
     * radius.
     */
    private static final int CINCH_TICKS = 3;
    private static final double CINCH_TO = 0.4;
    /**
     * A bead lives TRAIL_LIFE ticks until the RUN ends; LOOP_STEPS and RUN_STEPS are beads added
     * per tick in those phases, and TUBE_SIDES is the tube resolution.
     */
    private static final int TRAIL_LIFE = 15, MAX_BEADS = 80, LOOP_STEPS = 2, RUN_STEPS = 3, TUBE_SIDES = 5, FRAY_ENDS = 6;
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** A point of the fast trail, timestamped so it burns away in a time window. */
    private static final class Bead { final Vec3 pos; final int born; Bead(Vec3 p, int b) { pos = p; born = b; } }

    /**
     * Ordered oldest first, newest last; renderCore treats the last bead as the trail head.
     */
    private final List<Bead> trail = new ArrayList<>();
    private final Entity user;
    /**
     * Inclusive upper ticks: each phase runs while age is at most its boundary.
     */
    private final int dartEnd, hitEnd, circleEnd, loopEnd, runEnd;
    /**
     * One-shot latches: struck makes the hit branch run once, and noosed does the same for the
     * cinch's first-tick shake and sounds.
     */
    private boolean struck, noosed;
    /**
     * Set to 1 on the hit tick, then multiplied by 0.84 each later tick; the burst is drawn only
     * while it stays above 0.03, roughly 21 ticks.
     */
    private float burst;
    /**
     * Recomputed from 0 to 1 on each cinch tick, then decays by 0.9 per tick, so the cinch ribbon
     * and rings linger briefly after loopEnd.
     */
    private float cinch;
    private double loopAngle;            // ring angle, set on the hit and advanced during LOOP
    private double loopRadius, loopRadiusOpen, loopHeight;
    private Vec3 loopExit;               // the last loop point — the RUN hand-off
    private final Vec3 mark;             // the MARK position (the user's standing ground)

    /**
     * Example with a duration of 24: dartEnd = 6; hitEnd = max(8, 10) = 10; loopEnd = max(17, 15)
     * = 17, so circleEnd = 14; runEnd = max(19, 17) = 19. The minimums win over the fractions
     * here.
     */
    UTurnFx(Vec3 source, Entity user, Entity target, Vec3 targetFallback, float scale, int durationTicks) {
        super(source, target, targetFallback, scale, durationTicks);
        this.user = user;
        this.dartEnd = Math.max(2, Math.round(duration * DART_END_F));
        this.hitEnd = Math.max(dartEnd + 2, Math.round(duration * HIT_END_F));
        // Guarantees at least 4 circling ticks, which also keeps the circleSpan divisor above
        // zero.
        int circleLen = 4;
        this.loopEnd = Math.max(hitEnd + circleLen + CINCH_TICKS, Math.round(duration * LOOP_END_F));
        this.circleEnd = loopEnd - CINCH_TICKS;
        this.runEnd = Math.max(loopEnd + 2, Math.round(duration * RUN_END_F));
        // The mark is fixed at construction and does not follow the caster afterwards.
        this.mark = user != null ? user.position() : source.subtract(0, 1.2, 0);
    }

    /** Source body, live from the caster while it is present, else a box around the source. */
    private AABB body() {
        // The fallback box spans 1 block across, from 1.0 below the source to 0.5 above it.
        return user != null && !user.isRemoved() ? drawnBox(user)
                : new AABB(source.subtract(0.5, 1.0, 0.5), source.add(0.5, 0.5, 0.5));
    }

    private void bead(Vec3 at) {
        // Beads are appended at the end, so removing index 0 drops the oldest once the cap of
        // MAX_BEADS is passed.
        trail.add(new Bead(at, age));
        while (trail.size() > MAX_BEADS) trail.remove(0);
    }

    /** Drop beads older than the current fade window — age-out beads burn from the TAIL. */
    private void burnDown() {
        // After runEnd the lifetime shrinks by one per tick, down to 2. With runEnd 19, at age 25
        // life is 9, so beads born before tick 17 are removed.
        int life = age <= runEnd ? TRAIL_LIFE : Math.max(2, TRAIL_LIFE - (age - runEnd));
        Iterator<Bead> it = trail.iterator();
        while (it.hasNext()) if (age - it.next().born >= life) it.remove();
    }

    @Override
    protected void onTick() {
        AABB box = body();
        Vec3 center = box.getCenter();
        boolean struckNow = false;
        // Launch sounds fire once, on the first tick.
        if (age == 1) {
            sound(center, SoundEvents.BEE_POLLINATE, 0.9f, 0.7f);
            sound(center, SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.5f);
        }

        if (age <= dartEnd) {                                                     // ---- DART ----
            // During DART the trail head follows the caster's body centre, so the trail traces the
            // caster's actual path.
            bead(center);
            for (int i = 0; i < 3; i++) {
                mote(center.add(jitter(box.getXsize() * 0.35)),
                        dir.scale(-0.12 - rnd.nextDouble() * 0.1).add(jitter(0.04)),
                        8 + rnd.nextInt(5), 0.07f * scale, LIME, EMERALD, 0.002f, 0.94f);
            }
            // Ground scuff puffs at the body's feet every second tick.
            if (age % 2 == 0) {
                puff(new Vec3(center.x, box.minY + 0.05, center.z).add(jitter(0.25)),
                        dir.scale(-0.05).add(0, 0.03, 0), 16, 0.22f, 0.03f, SCUFF, 0.22f);
            }
            if (age % 3 == 0) sound(center, SoundEvents.ELYTRA_FLYING, 0.45f, 1.7f);

        } else if (!struck) {                                                     // ---- HIT (one tick) ----
            // Runs exactly once, on the first tick after dartEnd; struckNow stops burst from
            // decaying on this same tick.
            struck = true; struckNow = true; burst = 1f;
            // The ring opens at least 1.35 wide and grows with the target's size.
            loopRadiusOpen = Math.max(1.35, targetBox.getSize() * 0.95);
            loopRadius = loopRadiusOpen;
            loopHeight = impactPoint.y;
            // Starts the ring at the impact point's horizontal angle around the target centre, so
            // the loop begins where the hit landed.
            loopAngle = Math.atan2(impactPoint.z - targetCenter.z, impactPoint.x - targetCenter.x);
            thrustSelf(0f);
            strikeTarget(1f, React.SNAP);
            traumaNear(0.45f, 24);
            sound(impactPoint, SoundEvents.BEE_STING, 1f, 0.8f);
            sound(impactPoint, SoundEvents.AZALEA_LEAVES_BREAK, 0.85f, 1.35f);
            sound(impactPoint, SoundEvents.WIND_CHARGE_BURST.value(), 0.6f, 1.65f);
            // 22 motes are thrown out around the aim direction; about one in three uses the flash
            // colour.
            for (int i = 0; i < 22; i++) {
                Vec3 out = aroundAim(rnd.nextDouble() * Math.PI * 2);
                mote(impactPoint, out.scale(0.18 + rnd.nextDouble() * 0.26).add(0, 0.06, 0),
                        12 + rnd.nextInt(8), 0.08f * scale, rnd.nextInt(3) == 0 ? WHITE_FLASH : LIME,
                        EMERALD, 0.012f, 0.93f);
            }

        } else if (age <= hitEnd) {                                               // ---- HIT hold ----
            bead(center);
            if (age % 2 == 0) mote(onTargetBody(), jitter(0.05), 8, 0.06f * scale, LIME, EMERALD, 0, 0.92f);

        } else if (age <= circleEnd) {                                            // ---- LOOP (circling) ----
            // Each tick adds LOOP_STEPS (2) steps of 2π / (ticks × 2), so the circling phase makes
            // exactly one full turn. For example, 4 ticks gives 8 steps of π/4.
            double circleSpan = Math.PI * 2 / ((circleEnd - hitEnd) * 2.0);
            for (int s = 0; s < LOOP_STEPS; s++) {
                loopAngle += circleSpan;
                Vec3 at = ringPoint(loopAngle);
                bead(at);
                loopExit = at;
                if (rnd.nextInt(2) == 0) {
                    mote(at, UP.scale(0.02).add(jitter(0.05)), 10, 0.06f * scale, PALE_LEAF, EMERALD, 0, 0.92f);
                }
            }
            // The pitch rises with the ticks elapsed since the hit, giving an accelerating whirl.
            if (age % 3 == 0) sound(targetCenter, SoundEvents.BREEZE_WHIRL, 0.55f, 1.1f + (age - hitEnd) * 0.05f);
            if (age % 2 == 0) sound(targetCenter, SoundEvents.ELYTRA_FLYING, 0.5f, 1.4f + (age - hitEnd) * 0.06f);

        } else if (age <= loopEnd) {                                              // ---- LOOP (cinching) ----
            // Screen shake and noose sounds fire only on the first cinch tick.
            if (!noosed) { noosed = true; traumaNear(0.2f, 20);
                sound(targetCenter, SoundEvents.CHAIN_PLACE, 0.85f, 0.75f);
                sound(targetCenter, SoundEvents.AZALEA_LEAVES_BREAK, 0.7f, 1.7f); }
            // With CINCH_TICKS 3, the first cinch tick gives cinch 1/3 and radius 0.8 × open; at
            // loopEnd, cinch is 1 and the radius is 0.4 × open.
            cinch = (age - circleEnd) / (float) CINCH_TICKS;
            loopRadius = loopRadiusOpen * (1 - (1 - CINCH_TO) * cinch);
            // Moves the ring from the impact height to the target's centre height as it tightens.
            loopHeight = targetCenter.y;
            double cinchSpan = 0.44505895925855404;                               // 25.5 degrees per step
            for (int s = 0; s < LOOP_STEPS; s++) {
                loopAngle += cinchSpan;
                Vec3 at = ringPoint(loopAngle);
                bead(at);
                loopExit = at;
                mote(at, targetCenter.subtract(at).normalize().scale(0.10).add(jitter(0.04)),
                        9, 0.07f * scale, WHITE_FLASH, LIME, 0, 0.93f);
            }

        } else if (age <= runEnd) {                                               // ---- RUN (behind you) ----
            // Falls back to the impact point if no loop point was recorded.
            Vec3 from = loopExit != null ? loopExit : impactPoint;
            Vec3 to = exitPoint();
            // Example with loopEnd 17 and runEnd 19: total is 6. Tick 18 places k = 1/6, 2/6, 3/6
            // and tick 19 places 4/6, 5/6, 1, so the last bead lands exactly on exitPoint.
            int total = (runEnd - loopEnd) * RUN_STEPS;
            int done = (age - loopEnd - 1) * RUN_STEPS;
            for (int s = 0; s < RUN_STEPS; s++) {
                double k = Math.min(1, (done + s + 1) / (double) total);
                // The sine lift arches the path up to 0.35 at its middle and back to zero at both
                // ends.
                bead(from.lerp(to, k).add(0, Math.sin(k * Math.PI) * 0.35, 0));
            }
            // Swoop sounds fire once, on the first RUN tick.
            if (age == loopEnd + 1) {
                sound(targetCenter, SoundEvents.PHANTOM_SWOOP, 0.8f, 1.5f);
                sound(targetCenter, SoundEvents.PHANTOM_FLAP, 0.8f, 1.6f);
                sound(mark, SoundEvents.FIREWORK_ROCKET_LAUNCH, 0.7f, 1.3f);  // the whipping-back buzz
            }

        } else {                                                                  // ---- MARK ----
            // Chime and the caster's flick fire once, on the first MARK tick.
            if (age == runEnd + 1) {
                sound(mark, SoundEvents.BEE_POLLINATE, 0.6f, 1.45f);
                sound(mark, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.8f);
                swaySelf(1, 6f);                                                  // the whip-back flick
                recoilSelf(0.5f, 0f);
            }
            if (age % 2 == 0) {                                                   // leaf wisps rising
                double a = rnd.nextDouble() * Math.PI * 2;
                // The wisp ring's radius shrinks with markFade, from 0.5 towards zero.
                Vec3 at = MoveFxDraw.onFlatRing(mark.add(0, 0.05, 0), (float) (0.5 * markFade()), a);
                mote(at, new Vec3(0, 0.16 + rnd.nextDouble() * 0.1, 0), 12, 0.06f * scale,
                        LIME, EMERALD, -0.004f, 0.95f);
            }
        }

        // Runs after this tick's beads are added. The decays below run last, so renderCore sees
        // the already-decayed cinch and burst.
        burnDown();
        cinch *= 0.90f;
        if (!struckNow) burst *= 0.84f;       // freeze the impact flash on its hit tick
    }

    /** A point on the current loop ring around the target, bobbing twice per turn. */
    private Vec3 ringPoint(double angle) {
        Vec3 flat = MoveFxDraw.onFlatRing(new Vec3(targetCenter.x, loopHeight, targetCenter.z),
                (float) loopRadius, angle);
        // sin(2·angle) gives two bobs per turn, with an amplitude of 22% of the target's height.
        return flat.add(0, Math.sin(angle * 2) * targetBox.getYsize() * 0.22, 0);
    }

    /** End of the RUN: past the mark, on the side away from the target. */
    private Vec3 exitPoint() {
        Vec3 away = mark.subtract(targetCenter);
        Vec3 flat = new Vec3(away.x, 0, away.z);
        // When the mark sits almost straight above or below the target centre, the horizontal
        // direction is undefined, so it falls back to the reverse of dir.
        Vec3 out = flat.lengthSqr() > 1e-6 ? flat.normalize() : dir.scale(-1);
        // Ends 2.2 blocks beyond the mark, raised by at least 0.9 or 55% of the body height.
        return mark.add(out.scale(2.2)).add(0, Math.max(0.9, body().getYsize() * 0.55), 0);
    }

    /** The MARK's fade: full until the RUN ends, then fading linearly over the rest of the effect. */
    private float markFade() {
        if (age <= runEnd) return 1f;
        // Example with duration 24 and runEnd 19: the divisor is 5, so age 20 gives 0.8 and age 24
        // gives 0.2. The divisor of at least 2 avoids division by zero.
        return Math.max(0f, 1f - (age - runEnd) / (float) Math.max(2, duration - runEnd));
    }

    @Override
    protected void renderCore(VertexConsumer buffer, Vec3 cam, Vector3f camLeft, Vector3f camUp, float t) {
        // ---- the fast trail: ribbons plus a tapering tube ----
        if (trail.size() > 1) {
            // Copies the bead positions in order, so index 0 is the oldest bead.
            Vec3[] pts = new Vec3[trail.size()];
            for (int i = 0; i < pts.length; i++) pts[i] = trail.get(i).pos;
            // Trail width scales with the body's width, with a floor of 0.35.
            float w = (float) Math.max(0.35, body().getXsize() * 0.55);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.12f, w,
                    EMERALD, LIME, 0.05f * fade, 0.45f * fade);
            FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.04f, w * 0.34f,
                    LIME, WHITE_FLASH, 0.08f * fade, 0.7f * fade);
            // Tube segment radius and alpha scale with k, so the tube tapers to nothing at the
            // tail.
            for (int i = 1; i < pts.length; i++) {
                float k = i / (float) (pts.length - 1);                            // 1 = head, 0 = tail
                Vec3 a = pts[i - 1], b = pts[i];
                FxGeometry.cylinder(buffer, cam, a, b, w * 0.22f * k, w * 0.30f * k, TUBE_SIDES,
                        EMERALD, LIME, 0.2f * k * fade, 0.3f * k * fade);
            }
            // An extra inner ribbon appears only while the cinch is active.
            if (cinch > 0.03f) {                                                  // pale silvery pull inside
                FxGeometry.ribbon(buffer, cam, camLeft, camUp, pts, w * 0.10f, w * 0.7f,
                        LIME, WHITE_FLASH, 0.1f * cinch * fade, 0.85f * cinch * fade);
            }
            Vec3 head = pts[pts.length - 1];
            // A sphere band at the newest bead, oriented along dir, marks the head.
            FxGeometry.sphereBand(buffer, cam, head, dir, w * 0.45f, -1.3f, 1.3f, 2, 8,
                    LIME, WHITE_FLASH, 0.3f * fade, 0.55f * fade);               // the fleet leaf-bullet
        }

        // ---- the CINCHING LOOP: camera-facing rings drawn tight around the target ----
        if (cinch > 0.03f) {
            // Two concentric rings at the current loop radius and height, with the inner one at
            // 74% of that radius.
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    new Vec3(targetCenter.x, loopHeight, targetCenter.z), (float) loopRadius,
                    0.20f * scale, LIME, 0.8f * cinch * fade, 26);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp,
                    new Vec3(targetCenter.x, loopHeight, targetCenter.z), (float) loopRadius * 0.74f,
                    0.09f * scale, WHITE_FLASH, 0.6f * cinch * fade, 20);
        }

        // ---- the impact burst (HIT) ----
        if (burst > 0.03f) {
            // The burst radius tracks the target's size, with a floor of 0.6.
            float r = (float) Math.max(0.6, targetBox.getSize() * 0.42);
            // As burst decays, (1 − burst) grows, so the sphere and ring expand while fading; the
            // ring grows to about 3.1 × r.
            FxGeometry.sphereBand(buffer, cam, impactPoint, dir, r * (0.7f + 0.5f * (1 - burst)),
                    -0.55f, 0.55f, 2, 12, EMERALD, WHITE_FLASH, 0.3f * burst * fade, 0.6f * burst * fade);
            MoveFxDraw.camRing(buffer, cam, camLeft, camUp, impactPoint,
                    r * (1f + 2.1f * (1 - burst)), 0.16f * scale, LIME, 0.55f * burst * fade, 22);
            // open runs from 0 on the hit tick towards 1, lengthening the shaft and shards.
            float open = 1 - burst;
            FxGeometry.cylinder(buffer, cam, impactPoint.subtract(dir.scale(r * (0.9 + 0.8 * open))),
                    impactPoint.add(dir.scale(r * 0.25)), r * 0.72f * burst, 0.03f, 10,
                    EMERALD, WHITE_FLASH, 0.35f * burst * fade, 0.85f * burst * fade);     // god-ray shaft
            for (int i = 0; i < 6; i++) {                                         // forked leaf-shards
                // Six shards spaced π/3 apart, slowly rotated by the partial tick t.
                Vec3 out = aroundAim(Math.PI / 3 * i + t * 0.1);
                Vec3 knee = impactPoint.add(out.scale(r * (0.35 + 0.85 * open)));
                Vec3 tip = knee.add(out.scale(r * 0.45)).subtract(dir.scale(r * (0.35 + 0.9 * open)));
                FxGeometry.cylinder(buffer, cam, impactPoint, knee, r * 0.14f * burst, r * 0.08f * burst, TUBE_SIDES,
                        WHITE_FLASH, LIME, 0.8f * burst * fade, 0.5f * burst * fade);
                FxGeometry.cylinder(buffer, cam, knee, tip, r * 0.08f * burst, 0.012f, TUBE_SIDES,
                        LIME, EMERALD, 0.5f * burst * fade, 0f);
            }
            FxGeometry.starBurst(buffer, cam, camLeft, camUp, impactPoint.x, impactPoint.y, impactPoint.z,
                    0.30f * burst, 0.09f, 5, LIME, WHITE_FLASH, 0.28f * burst * fade, t * 0.35f);
        }

        // ---- the MARK: two shrinking shafts at the user's standing ground ----
        float m = markFade();
        // Drawn only after the RUN; both shafts shrink in height and radius with markFade.
        if (age > runEnd && m > 0.02f) {
            double y = mark.y + 0.04;
            FxGeometry.cylinder(buffer, cam, new Vec3(mark.x, y, mark.z), new Vec3(mark.x, y + 2.6 * m, mark.z),
                    0.55f * m, 0.02f, 10, EMERALD, WHITE_FLASH, 0.5f * m * fade, 0f);   // pale leaf shaft
            FxGeometry.cylinder(buffer, cam, new Vec3(mark.x, y, mark.z), new Vec3(mark.x, y + 1.7 * m, mark.z),
                    0.20f * m, 0.01f, 8, LIME, WHITE_FLASH, 0.7f * m * fade, 0f);
        }
    }
}
